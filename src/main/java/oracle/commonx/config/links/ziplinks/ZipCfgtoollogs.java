/*
 * Adds one wrapper for the logs base directory, paired with the part of that path before its
 * cfgtoollogs segment, then forwards the container.
 */
package oracle.commonx.config.links.ziplinks;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;

public class ZipCfgtoollogs<GEAR extends CommonGear<?, ?, ?, ?>, SETTINGS extends CommonSettings<?, ?, ?>>
        extends ZipLink<GEAR, SETTINGS> {

    @Override
    public void process(final ZipContainer<GEAR, SETTINGS> zipContainer) {

        final ZipWrapper cfgtoollogsWrapper = new ZipWrapper();

        final String cleanCfg = getSplitCfg(zipContainer.getGear().getLogsBase());

        // create a wrapper for the 'cfgtoollogs' dir
        cfgtoollogsWrapper.addToWrapper(zipContainer.getGear().getLogsBase(), cleanCfg);
        zipContainer.addZipWrapperToList(cfgtoollogsWrapper);

        nextLink(zipContainer);
    }

    /**
     * Returns the text before the first match of separator, cfgtoollogs, separator and lowercased
     * DIR_NAME. Where the separator is / and that name is tool, "/base/cfgtoollogs/tool/run"
     * yields "/base". A path without the segment comes back whole.
     */
    private String getSplitCfg(final String path) {
        String regex;

        if (Constants.IS_WINDOWS) {
            regex = "\\\\cfgtoollogs\\\\"+BootSettingConstants.DIR_NAME.toLowerCase();
        } else {
            regex = Constants.FILE_SEP + "cfgtoollogs"+ Constants.FILE_SEP +BootSettingConstants.DIR_NAME.toLowerCase();
        }

        final String[] splitPath = path.split(regex);
        return splitPath[0];
    }
}
