/*
 * Adds one wrapper for the user's config file, paired with that path after
 * ZipUtils.removeLastWord, to the shared container, then forwards it to the next step.
 */
package oracle.commonx.config.links.ziplinks;

import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commonx.helpers.ZipUtils;

public class ZipConfigFile<GEAR extends CommonGear<?, ?, ?, ?>, SETTINGS extends CommonSettings<?, ?, ?>>
        extends ZipLink<GEAR, SETTINGS> {

    @Override
    public void process(final ZipContainer<GEAR, SETTINGS> zipContainer) {

        final ZipWrapper configFileWrapper = new ZipWrapper();
        final String configFile = zipContainer.getGear().getUserConfigFile();
        final String choppedOffFile = ZipUtils.removeLastWord(configFile);

        configFileWrapper.addToWrapper(configFile, choppedOffFile);

        zipContainer.addZipWrapperToList(configFileWrapper);

        nextLink(zipContainer);
    }
}
