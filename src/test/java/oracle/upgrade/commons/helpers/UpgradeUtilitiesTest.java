/*
 * Exercises UpgradeUtilities on configs that carry only identity, log dir and the two versions.
 * Supported source and target pairs pass validation, and rejected pairs throw UPG1606 or UPG1607
 * depending on the case. getDefaultCompatible maps a release string to its default compatible
 * value, or "N/A".
 */
package oracle.upgrade.commons.helpers;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import oracle.commons.helpers.Utilities;
import oracle.upgrade.autoupgrade.utils.errors.UPG1606;
import oracle.upgrade.autoupgrade.utils.errors.UPG1607;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * The versions of the build (build.supported_target_versions) decide which upgrades are run.
 */
class UpgradeUtilitiesTest {

    /**
     * The builder needs sid, dbName and logDir; the log dir is the JVM's temp folder, so no
     * project path is required.
     */
    private static UpgradeConfig config(String source, String target) {
        return new UpgradeConfigBuilder().sid("ORCL").dbName("ORCL").logDir(System.getProperty("java.io.tmpdir"))
                                         .sourceVersion(source).targetVersion(target).build();
    }

    @Test
    void supportedVersionsOfTheUpgrade() {
        assertDoesNotThrow(() -> UpgradeUtilities.validateSupportedVersionForTheUpgradeScenario(
                config("12.2.0.1.0", "19.3.0.0.0"), Utilities.getNoLoggingLogger()));
        assertThrows(UPG1606.class, () -> UpgradeUtilities.validateSupportedVersionForTheUpgradeScenario(
                config("11.2.0.3", "19"), Utilities.getNoLoggingLogger()));
        // A source newer than the target, 19.21 to 19.3, is also refused with UPG1606.
        assertThrows(UPG1606.class, () -> UpgradeUtilities.validateSupportedVersionForTheUpgradeScenario(
                config("19.21.0.0.0", "19.3.0.0.0"), Utilities.getNoLoggingLogger()));
        // Target 22 gives UPG1607 rather than UPG1606.
        assertThrows(UPG1607.class, () -> UpgradeUtilities.validateSupportedVersionForTheUpgradeScenario(
                config("19", "22"), Utilities.getNoLoggingLogger()));
        assertEquals("19.0.0", UpgradeUtilities.getDefaultCompatible("19.3.0.0.0"));
        assertEquals("12.2.0", UpgradeUtilities.getDefaultCompatible("12.2.0.1"));
        assertEquals("N/A", UpgradeUtilities.getDefaultCompatible("22"));
    }
}
