/*
 * Adds a wrapper for the config pointers file, paired with that path after
 * ZipUtils.removeLastWord, but only when the gear reports one.
 */
package oracle.commonx.config.links.ziplinks;

import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commonx.helpers.ZipUtils;

public class ZipConfigPointersFile<GEAR extends CommonGear<?, ?, ?, ?>, SETTINGS extends CommonSettings<?, ?, ?>>
        extends ZipLink<GEAR, SETTINGS> {

    @Override
    public void process(final ZipContainer<GEAR, SETTINGS> zipContainer) {

        final ZipWrapper configPointerFileWrapper = new ZipWrapper();
        final String pointersFile = zipContainer.getGear().getConfigPointerFile();
        // A utility that keeps no pointers file has nothing to add.
        if (pointersFile != null) {
            final String choppedOffFile = ZipUtils.removeLastWord(pointersFile);

            configPointerFileWrapper.addToWrapper(pointersFile, choppedOffFile);

            zipContainer.addZipWrapperToList(configPointerFileWrapper);
        }

        // Forwarding happens in both branches, so a missing pointers file never stops the chain.
        nextLink(zipContainer);
    }
}
