package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * The plugin compatibility check of {@link CheckPluginCompatibility}, run early: as a task it
 * runs only when the description file of the database is already there (a resumed conversion);
 * {@link #runPluginCompatibility()} only asks the target whether the file can be plugged.
 */
public class QuickPluginCompatibility extends CheckPluginCompatibility {

    public QuickPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    /**
     * @return YES or NO, the answer of the target
     * @throws SQLException when the target cannot read the description file
     */
    public String runPluginCompatibility() throws SQLException {
        // Unlike action(), this asks the target whether or not the description file exists.
        String output = getPluginOutput();
        upgLogger.info(lang.entxt("CHECK_PLUGIN_COMPATIBILITY", output));
        return output;
    }

    @Override
    public void action() throws AutoUpgException {
        // Without a description file the check is skipped rather than failed, so a fresh
        // conversion goes on to write it.
        if (!Files.exists(Paths.get(getNonCDBToPDBProperties().getXmlDescFullPath()))) {
            upgLogger.info(lang.entxt("FILE_DOES_NOT_EXIST", getNonCDBToPDBProperties().getXmlDescFullPath()));
            return;
        }
        super.action();
    }
}
