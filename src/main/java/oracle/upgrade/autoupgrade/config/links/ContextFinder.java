/*
 * Decides whether startup continues a previous run and, if so, loads that run's jobs and settings.
 * process first clears recovery data when asked, stopping startup if no mode was given. It then
 * looks for the state file, and recoverData fills the jobs map shared with the caller from the
 * newest readable copy. When jobs were recovered, or a later run regenerates hashes, process
 * reloads the serialized settings. It rejects the run if the configuration files or the deploy
 * mode have changed, and otherwise installs those settings as the global Settings instance before
 * passing the gear on.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.config.Settings;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.ClearRecoveryData;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.commonx.utils.collector.state.KaiserWriter;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commons.helpers.Utilities;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks for data from a previous run.
 */
public final class ContextFinder extends CLILink<UpgradeSettingsGear> {

    private final Language lang = Language.getInstance();

    /**
     * The caller supplies this map and recoverData fills it in place, so recovered jobs are
     * visible to the caller; it is also handed to ClearRecoveryData.
     */
    private final Map<Integer, UpgradeJob> jobsTable;
    /**
     * Set from the gear at the start of process; the private methods rely on it having been set
     * first.
     */
    private UpgLogger logger = null;

    /**
     * Constructor
     *
     * @param jobsTable reference for jobs, if not empty there is data to be
     * processed
     */
    public ContextFinder(Map<Integer, UpgradeJob> jobsTable) {
        this.jobsTable = jobsTable;
    }

    /**
     * Recovers the jobs and settings of a previous run, if any, and checks
     * that they match the current configuration
     *
     * @param gear holds the instances for the process
     *
     * @throws BootStopRequest recovery data was cleared and no mode was given
     * @throws ConfigurationError previous context cannot be used
     */
    @Override
    public void process(UpgradeSettingsGear gear) {
        logger = gear.getLogger();
        logger.debug(this.getClass().getName());

        // Clearing runs before the state file is looked at. Without a deploy mode the run only
        // cleans up and stops here, printing SK_CLEAN_MSG3 when specific jobs were named for
        // removal.
        if (gear.isDisableRecovery()) {
            removeRecoveryData(gear);
            if (gear.getDeployMode() == null) {
                if (gear.isRemoveJobs()) {
                    StdUtil.println(lang.txt("SK_CLEAN_MSG3"));
                    logger.infoBoth("SK_CLEAN_MSG3");
                } else {
                    StdUtil.println(lang.txt("SK_CLEAN_MSG1"));
                    logger.infoBoth("SK_CLEAN_MSG1");
                }
                throw new BootStopRequest();
            }
            // With a mode the run continues after cleanup, and the steps below see whatever
            // recovery data is left.
            if (gear.isRemoveJobs()) {
                StdUtil.println(lang.txt("SK_CLEAN_MSG3"));
                logger.infoBoth("SK_CLEAN_MSG3");
            } else {
                StdUtil.println(lang.txt("SK_CLEAN_MSG2"));
                logger.infoBoth("SK_CLEAN_MSG2");
            }
        }

        try {
            findPreviousJobs(gear);
        } catch (IOException ex) {
            logger.warn(lang.entxt("SK_EXCEP_RECOV_FROM_FILE"), ex, lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }

        // The current checksum is stored on the gear and compared below with the value the
        // previous run saved.
        String currentConfigFileCheckSum = Utilities.configFileChecksum(gear.getUserConfigFile());

        logger.info(lang.entxt("CTX_11", gear.getUserConfigFile(), currentConfigFileCheckSum));

        gear.setUserConfigChecksum(currentConfigFileCheckSum);

        // True only when the run is not a first execution and regen-hash was given;
        // findPreviousJobs marks a run as not first when a state file exists. It forces the
        // settings checks below even when no jobs were recovered.
        boolean isVersionValidationIgnored = !gear.isFirstExecution() && gear.isRegenHash();

        // With no recovered jobs there is nothing to resume, so only a request to restore on this
        // system is an error.
        if (jobsTable.size() <= 0 && !isVersionValidationIgnored) {
            // No jobs to restore but we were asked to restore on "this" system
            if (!gear.getSystemRestores().isEmpty()) {
                throw new ConfigurationError(lang.txt("CTX_19"));
            }
        } else {
            logger.info(lang.entxt("CTX_1", jobsTable.size()));

            UpgradeSettings settings;

            // Load the settings saved by the previous run
            try {
                // The settings file sits in the config files base directory, under the name given
                // by Parameters.SETTINGS.
                String path = gear.getConfigFilesBase() + File.separator + Parameters.SETTINGS.val();
                logger.info(lang.entxt("CTX_2", path));
                settings = (UpgradeSettings) ObjectSerializer.deserialize(path, logger);
                settings.setLogger(logger);
                // The loaded settings are marked as a continuation and given the current logger.
                settings.setFirstExecution(false);
                logger.info(lang.entxt("CTX_3", path));
                logger.info(lang.entxt("CTX_10", currentConfigFileCheckSum, settings.getUserConfigChecksum()));

                // Any change to the user config file since the previous run rejects the run. The
                // internal config is checked the same way unless its name is "default".
                if (!currentConfigFileCheckSum.equals(settings.getUserConfigChecksum())) {
                    logger.error(lang.entxt("CTX_8", gear.getUserConfigFile()), lang.txt("CTX_8", gear.getUserConfigFile()));
                    throw new ConfigurationError(lang.entxt("CTX_8", gear.getUserConfigFile()));
                }
                if (!gear.getInternalConfigFile().equals("default")) {
                    String currentInternalConfigFileChecksum = Utilities.configFileChecksum(gear.getInternalConfigFile());
                    if (!currentInternalConfigFileChecksum.equals(settings.getInternalConfigChecksum())) {
                        logger.error(lang.entxt("CTX_9", gear.getInternalConfigFile()), lang.txt("CTX_9", gear.getInternalConfigFile()));
                        throw new ConfigurationError(lang.entxt("CTX_9", gear.getInternalConfigFile()));
                    }
                }
                DeployMode specifiedMode = gear.getDeployMode();
                DeployMode previousMode = settings.getDepMode().userDeployMode();

                // System restore passes in deploy and upgrade mode
                boolean validSystemRestoreExecution = gear.isSystemRestore() && (previousMode == DeployMode.DEPLOY || previousMode == DeployMode.UPGRADE);

                boolean validLoadPassword = gear.isLoadPassword();

                if (previousMode != specifiedMode && !validSystemRestoreExecution && !validLoadPassword) {
                    // The message depends on the previous mode: CTX_12 when it was DEPLOY, CTX_13
                    // for any other mode.
                    if (previousMode == DeployMode.DEPLOY) {
                        logger.error(lang.entxt("CTX_12", gear.getUserConfigFile()), lang.txt("CTX_12", gear.getUserConfigFile()));
                        throw new ConfigurationError(lang.entxt("CTX_12", gear.getUserConfigFile()));
                    } else {
                        logger.error(lang.entxt("CTX_13", gear.getUserConfigFile()), lang.txt("CTX_13", gear.getUserConfigFile()));
                        throw new ConfigurationError(lang.entxt("CTX_13", gear.getUserConfigFile()));
                    }
                }
            } catch (IOException | ClassCastException iox) {
                // A missing or unreadable settings file, or one that holds something other than
                // UpgradeSettings, ends startup with CTX_4.
                logger.error(lang.entxt("CTX_4", iox.getMessage()), iox);
                throw new ConfigurationError(lang.txt("CTX_4", iox.getMessage()));
            }

            // Make use with what we just received.
            settings.setConsole(gear.isConsole());
            // The restore list, like the console flag set just above, comes from the current
            // command line rather than from the saved settings.
            settings.setRestoreJobs(gear.getSystemRestores());

            // Makes the recovered settings the process-wide instance that later code reads.
            Settings.setInstance(settings);

        }
        nextLink(gear);

    }

    /**
     * @param gear with system parameters
     */
    private void removeRecoveryData(UpgradeSettingsGear gear) {
        // Cleanup is done for the SETUP stage, using the shared jobs map.
        ClearRecoveryData<Stage, UpgradeSettingsGear, UpgradeJob> clearRecoveryData = new ClearRecoveryData<>(jobsTable, gear, Stage.SETUP);
        clearRecoveryData.clearData();

    }

    /**
     * It finds for jobs that we can recover. If previous state was not
     * corrupted, it will retrieve jobs and settings
     *
     * @param gear refers to {@link UpgradeSettingsGear}
     * @throws IOException if there is a problem with the file.
     */
    private void findPreviousJobs(UpgradeSettingsGear gear) throws IOException {

        logger.info(lang.entxt("CTX_5"));// find previous jobs

        logger.info(lang.entxt("SK_GET_CTX"));

        // look for the state file
        File stateFile = new File(gear.getStateFile());

        // Only an existing regular file counts. The first-execution flag is cleared before
        // recovery, so it stays cleared even if no job is recovered.
        if (stateFile.exists() && stateFile.isFile()) {
            logger.info(lang.entxt("CTX_6"));
            gear.setFirstExecution(false);
            // there is a state file, let's try to restore state
            recoverData(stateFile, gear);
            logger.info(lang.entxt("SK_GET_CTX_END"));
        } else {
            logger.info(lang.entxt("CTX_7"));
        }
    }

    /**
     * Tries to read latest jobs until it reads properly
     *
     * @param stateFile the file containing the jobs.
     * @param gear with system parameters
     * @throws IOException
     */
    private void recoverData(File stateFile, UpgradeSettingsGear gear) throws IOException {

        StdUtil.println(lang.txt("SK_RECOV_MESSAGE"));
        logger.info(lang.entxt("SK_RECOV_MESSAGE"), lang.txt("SK_RECOV_MESSAGE"));

        // The state is read through a KaiserWriter recovery instance, which reports the index of
        // the latest write and the number of redundant files.
        KaiserWriter kaiser = KaiserWriter.newRecoveryInstance(stateFile.getAbsolutePath());

        // find latest write
        int lastWrite = kaiser.getLastWrite();

        int redundancyFiles = kaiser.totalFiles();

        logger.info(lang.entxt("SK_RECOVER", stateFile.getAbsolutePath(), lastWrite));

        // The first attempt reads the latest index; each later attempt steps back with
        // getPreviousState from the index just tried.
        int recoveryAttempts = 0;

        int currentFileIndex = lastWrite;

        // The loop runs at most redundancyFiles + 1 times, so with 3 files it tries up to 4
        // indexes. It stops early once the jobs map holds at least one entry.
        do {

            logger.info(lang.entxt("SK_4", currentFileIndex, recoveryAttempts, redundancyFiles));

            if (recoveryAttempts == 0) {
                currentFileIndex = lastWrite;
            } else {
                currentFileIndex = kaiser.getPreviousState(currentFileIndex);
            }

            byte[] buffer = null;
            try {
                // A read failure is logged and leaves buffer null, so the attempt is still counted
                // and the loop moves on to an older copy.
                buffer = kaiser.readData(currentFileIndex);
                logger.info(lang.entxt("SK_7", buffer.length, currentFileIndex, recoveryAttempts));
            } catch (IOException exi) {
                logger.warn(lang.entxt("SK_3", currentFileIndex, recoveryAttempts, redundancyFiles), exi, lang.txt("SK_3", currentFileIndex, recoveryAttempts, redundancyFiles));
            }
            recoveryAttempts++;

            if (buffer != null) {

                Object rawObject = null;

                try {
                    // Deserialization failures are logged, not thrown, so a damaged copy only
                    // costs one attempt.
                    rawObject = ObjectSerializer.deserialize(buffer);
                } catch (Exception ecx) {
                    logger.warn(lang.entxt("SK_5", recoveryAttempts), ecx, lang.txt("SK_5", recoveryAttempts));
                }

                if (rawObject != null) {
                    try {
                        // Remember that we need to process previous tasks.
                        @SuppressWarnings("unchecked")
                        ConcurrentHashMap<Integer, UpgradeJob> map = (ConcurrentHashMap<Integer, UpgradeJob>) rawObject;

                        // The cast above checks only that the object is a ConcurrentHashMap, and a
                        // mismatch is caught below so the next copy is tried. An empty map adds
                        // nothing, and the search goes on.
                        jobsTable.putAll(map);

                        if (jobsTable.size() > 0) {
                            break;
                        }

                    } catch (Exception ec) {
                        logger.warn(lang.entxt("SK_6", recoveryAttempts), ec, lang.txt("SK_6", recoveryAttempts));
                    }
                }
            }
        } while (recoveryAttempts <= redundancyFiles);

        // With system restore, the count reported is the number of jobs named on the command line,
        // not the number recovered.
        if (!gear.isSystemRestore()) {
            int jobCount = jobsTable.size();
            StdUtil.println(lang.txt("SK_TOTAL_JOBS", jobCount));
            logger.infoBoth("SK_TOTAL_JOBS", jobCount);
        } else {
            int restoreCount = gear.getSystemRestores().size();
            StdUtil.println(lang.txt("SK_TOTAL_JOBS_SYSTEM_RESTORE", restoreCount));
            logger.infoBoth("SK_TOTAL_JOBS_SYSTEM_RESTORE", restoreCount);
        }
    }
}
