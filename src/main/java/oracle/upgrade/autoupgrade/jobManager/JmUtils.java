/*
 * Builds the directory layout for one upgrade job and records every path in the UpgradeConfig
 * under the name of its UpgradeDirectory constant, so later code can look paths up by name. Most
 * paths nest under the job directory, which is the config's log directory plus the job id; the
 * temp directory sits directly under the log directory and the status directory under the global
 * logs directory from the settings.
 */
package oracle.upgrade.autoupgrade.jobManager;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Utility methods for Job Manager.
 */
public class JmUtils {

    /**
     * Private constructor: the class only offers static methods.
     */
    private JmUtils() {
    }

    /**
     * Utility method to add paths in the UpgradeConfig.
     * @param uc UpgradeConfig with paths added to it.
     * @param jobId Job Id.
     * @param settings Settings Object.
     */
    public static void addPaths(UpgradeConfig uc, int jobId, CommonSettings<?, ?, ?> settings) {
        // Example: a log directory of /logs and job id 7 give /logs/7, and each stage directory
        // below is /logs/7 followed by the separator and that constant's val().
        String jobsDirectory = uc.getLogDir() + Constants.FILE_SEP + jobId;
        // Shared by all jobs using this config's log directory, because it does not include the
        // job id.
        String tempDir = uc.getLogDir() + Constants.FILE_SEP + UpgradeDirectory.TEMP_DIR.val();
        // Taken from the settings rather than the config, so it does not depend on the config's
        // log directory.
        String status = settings.getGlobalLogsDir() + Constants.FILE_SEP + UpgradeDirectory.STATUS_DIR.val();
        String setup = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.SETUP_DIR.val();
        String clonePdb = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.CLONEPDB_DIR.val();
        String preupgrade = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.PREUPGRADE_DIR.val();
        String postupgrade = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.POSTUPGRADE_DIR.val();
        String sysupdates = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.SYSUPDATES_DIR.val();
        String dbupgrade = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.DBUPGRADE_DIR.val();
        String prechecks = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.PRECHECKS_DIR.val();
        String prefixups = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.PREFIXUPS_DIR.val();
        String postchecks = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.POSTCHECKS_DIR.val();
        String postfixups = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.POSTFIXUPS_DIR.val();
        String drain = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.DRAIN_DIR.val();
        String createOracleHome = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.CREATEORACLEHOME_DIR.val();
        String noncdb = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.NONCDB_TO_PDB_DIR.val();
        String unplug = jobsDirectory + Constants.FILE_SEP + UpgradeDirectory.UNPLUG_DIR.val();
        String grp = jobsDirectory;//The GRP stage does not have a dedicated folder.

        // Keys come from name() while folder names come from val(); code reading a path back must
        // use the constant's name.
        uc.addPath(UpgradeDirectory.TEMP_DIR.name(), tempDir);
        uc.addPath(UpgradeDirectory.JOB_DIRECTORY.name(), jobsDirectory);
        uc.addPath(UpgradeDirectory.SETUP_DIR.name(), setup);
        uc.addPath(UpgradeDirectory.CLONEPDB_DIR.name(), clonePdb);
        uc.addPath(UpgradeDirectory.PREUPGRADE_DIR.name(), preupgrade);
        uc.addPath(UpgradeDirectory.POSTUPGRADE_DIR.name(), postupgrade);
        uc.addPath(UpgradeDirectory.SYSUPDATES_DIR.name(), sysupdates);
        uc.addPath(UpgradeDirectory.STATUS_DIR.name(), status);
        uc.addPath(UpgradeDirectory.DBUPGRADE_DIR.name(), dbupgrade);
        uc.addPath(UpgradeDirectory.PRECHECKS_DIR.name(), prechecks);
        uc.addPath(UpgradeDirectory.PREFIXUPS_DIR.name(), prefixups);
        uc.addPath(UpgradeDirectory.POSTCHECKS_DIR.name(), postchecks);
        uc.addPath(UpgradeDirectory.POSTFIXUPS_DIR.name(), postfixups);
        uc.addPath(UpgradeDirectory.DRAIN_DIR.name(), drain);
        uc.addPath(UpgradeDirectory.CREATEORACLEHOME_DIR.name(), createOracleHome);
        uc.addPath(UpgradeDirectory.NONCDB_TO_PDB_DIR.name(),noncdb);
        uc.addPath(UpgradeDirectory.UNPLUG_DIR.name(),unplug);
        // GRP_DIR resolves to the same path as JOB_DIRECTORY.
        uc.addPath(UpgradeDirectory.GRP_DIR.name(),grp);
    }
}
