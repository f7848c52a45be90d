/*
 * Logs the running JVM's specification version, vendor and VM name. It rejects a specification
 * version above 8 and warns when the VM name does not contain the expected name.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Locale;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Check Java version for consistency and stability
 *
 */
public class JavaVersionValidation extends CLILink {

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        Language lang = Language.getInstance();
        final String version = "java.specification.version";
        final String vendor = "java.vm.vendor";
        final String vmName = "java.vm.name";
        final String iVersion = System.getProperty(version);
        final String iVendor = System.getProperty(vendor);
        final String iVmName = System.getProperty(vmName);
        logger.info(String.format("%s: %s", version, iVersion));
        logger.info(String.format("%s: %s", vendor, iVendor));
        logger.info(String.format("%s: %s", vmName, iVmName));
        // For "1.8" the part after the first dot gives 8, which passes. "11" has no dot, and 11
        // exceeds the limit.
        final int javaVersion = getVersion(iVersion);
        final int maxJavaVersion = 8;
        if (javaVersion > maxJavaVersion) {
            throw new ConfigurationError(lang.entxt("JVV_M1", iVersion, maxJavaVersion));
        }

        final String expectedVmName = "HotSpot";
        // A VM name mismatch only warns, on standard error and in the log; the chain still
        // continues.
        if (false == iVmName.toLowerCase(Locale.ENGLISH)
                .contains(expectedVmName.toLowerCase(Locale.ENGLISH))) {
            final String message = lang.entxt("JVV_M2", iVmName);
            StdUtil.errPrintln(message);
            logger.warn(message);
        }

        nextLink(gear);
    }

    /**
     * Takes the text after the first dot, or the whole value when there is no dot. A value such as
     * "1.8.0" leaves "8.0", and parseInt throws NumberFormatException for it.
     */
    private int getVersion(String specificVersion) {
        final int index = specificVersion.indexOf(".");
        String version;
        if (index != -1) {
            version = specificVersion.substring(index + 1);
        } else {
            version = specificVersion;
        }
        return Integer.parseInt(version);
    }
}
