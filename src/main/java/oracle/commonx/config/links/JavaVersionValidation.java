/*
 * Checks the running JVM before the rest of the chain runs. It logs the specification version, VM
 * vendor and VM name, then turns the specification version into a whole number. When that number
 * is above the highest version the utility supports, it stops startup with a ConfigurationError;
 * otherwise it hands the gear to the next link.
 */
package oracle.commonx.config.links;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Utility class which checks if a supported version of JAVA is present.
 *
 * @param <GEAR> any class which extends CommonGear
 */

public class JavaVersionValidation<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    private final String utilityName = BootSettings.utilityName.get();

    @Override
    public void process(final GEAR gear) {

        final UpgLogger logger = gear.getLogger();
        final Language lang = Language.getInstance();

        final String version = "java.specification.version";
        final String vendor = "java.vm.vendor";
        final String vmName = "java.vm.name";

        final String iVersion = System.getProperty(version);
        final String iVendor = System.getProperty(vendor);
        final String iVmName = System.getProperty(vmName);

        logger.info(String.format("%s: %s", version, iVersion));
        logger.info(String.format("%s: %s", vendor, iVendor));
        logger.info(String.format("%s: %s", vmName, iVmName));

        final int javaVersion = getVersion(iVersion);
        final int maxJavaVersion = Utilities.getMaxSupportedJavaVersion();
        // Only an upper bound is checked, so any version at or below the maximum passes.
        if (javaVersion > maxJavaVersion) {
            throw new ConfigurationError(lang.entxt("JVV_M1", iVersion, utilityName, maxJavaVersion));
        }

        nextLink(gear);
    }

    private int getVersion(String specificVersion) {
        // A legacy "1.x" value keeps the part after the first dot, so "1.8" gives 8, while "17"
        // has no dot and parses as 17.
        final int index = specificVersion.indexOf(".");
        final String version;
        if (index != -1) {
            version = specificVersion.substring(index + 1);
        } else {
            version = specificVersion;
        }
        return Integer.parseInt(version);
    }
}
