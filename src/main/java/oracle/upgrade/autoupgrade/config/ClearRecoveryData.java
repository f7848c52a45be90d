/*
 * Clears saved recovery state before a run. If the state file is missing, it only logs. If no job
 * numbers were given, it deletes the whole file. Otherwise it opens the file through KaiserWriter,
 * deserializes the last written record into a job map, and resets each listed job to the setup
 * stage. The map is then copied into the shared jobsTable, and jobsTable is serialized back
 * through the same writer. The kaiser field is set in clearData before getRawObject and
 * writeStateFile use it, so those two steps are only valid in that order. I/O, class, parse and
 * lookup failures are logged, printed to stderr and raised as ConfigurationError.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.utils.collector.state.KaiserWriter;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.commons.pojo.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class ClearRecoveryData {
    private final Language lang = Language.getInstance();

    /**
     * The caller's shared job map; jobs read from the file are copied into it, and it is what gets
     * written back.
     */
    private final Map<Integer, Job> jobsTable;
    private final UpgLogger logger;
    private final SettingsGear gear;

    private final File stateFile;
    /**
     * Job numbers kept as strings and parsed in removeJobs. A value such as "abc" throws
     * NumberFormatException, which the general catch turns into ConfigurationError.
     */
    private final List<String> jobsToRemove;
    /**
     * Assigned only on the job-removal path of clearData; it stays null when the whole file is
     * deleted.
     */
    private KaiserWriter kaiser;

    public ClearRecoveryData(Map<Integer, Job> jobsTable, SettingsGear gear) {
        this.jobsTable = jobsTable;
        this.gear = gear;
        this.stateFile = new File(gear.getStateFile());
        this.jobsToRemove = gear.getRemoveJobs();
        this.logger = gear.getLogger();
    }

    public void clearData() {
        logger.info(lang.entxt("SK_NO_CONTEXT_NOTICE"));
        // A missing path, or a path that is not a regular file, leaves nothing to clear.
        if (!stateFile.exists() || !stateFile.isFile()) {
            logger.infoBoth("CTX_7");
            return;
        }

        // Without a job list, the whole file is removed instead of resetting single jobs.
        if (!gear.isRemoveJobs()) {
            deleteStateFile();
            return;
        }

        kaiser = KaiserWriter.newRecoveryInstance(stateFile.getAbsolutePath());
        final Object rawObject = getRawObject();

        // Null means there was no record at the last write position, or deserialization gave null;
        // in both cases nothing is reset or written.
        if(rawObject == null){
            return;
        }
        removeJobs(rawObject);
        writeStateFile();
    }

    /**
     * deleteIfExists does not fail if the file is already gone; an IOException becomes
     * ConfigurationError.
     */
    private void deleteStateFile() {
        try {
            logger.infoBoth("CTX_15");
            Files.deleteIfExists(Paths.get(gear.getStateFile()));
        } catch (IOException e) {
            logger.errorBoth("SK_9", e, gear.getStateFile());
            StdUtil.errPrintln(lang.txt("SK_9", gear.getStateFile()));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }
    }

    private Object getRawObject() {
        Object rawObj;
        try {
            logger.info(lang.entxt("CTX_17", stateFile.getAbsoluteFile()));
            // Only the record at the last write position is read back.
            final int lastWrite = kaiser.getLastWrite();
            final byte[] buffer = kaiser.readData(lastWrite);
            if(buffer == null){
                logger.infoBoth("CTX_14", stateFile.getAbsoluteFile());
                return null;
            }
            logger.info(lang.entxt("SK_10"));
            rawObj = ObjectSerializer.deserialize(buffer);

            if(rawObj==null){
                logger.errorBoth("SK_5", stateFile.getAbsoluteFile());
            }
        } catch (IOException e) {
            logger.errorBoth("SK_UNEXPECT_IO", e);
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        } catch (ClassNotFoundException c) {
            logger.errorBoth("SK_UNEXPECT_IO", c);
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }
        return rawObj;
    }

    private void removeJobs(Object rawObject) {
        String jobsNotFound = "";

        logger.info(lang.entxt("SK_11"));
        try {
            // The cast is unchecked; an object of any other type throws ClassCastException here,
            // and the outer catch reports it as ConfigurationError.
            final ConcurrentHashMap<Integer, Job> map = ((ConcurrentHashMap<Integer, Job>) rawObject);
            // Each requested number is compared with every job's id, not with the map key. For
            // example, with ["101", "999"] and only job 101 saved, 101 is reset and "999 " is
            // collected for the error below.
            for (String jobNo : jobsToRemove) {
                final int jobIntNo = Integer.parseInt(jobNo);
                boolean isJobNotFound = true;
                for (Map.Entry<Integer, Job> entry : map.entrySet()) {
                    final Job job = entry.getValue();
                    if (job.getJobId() == jobIntNo) {
                        logger.infoBoth("CTX_16", jobNo);
                        final Integer key = entry.getKey();
                        // The job object is reset in place: stage SETUP, operation PREPARING, a
                        // new message, and a cleared job context.
                        job.setStage(Stage.SETUP);
                        job.setOperation(Operation.PREPARING);
                        job.setMessage(lang.txt("JS_7"));
                        logger.infoBoth("RESETTING_JOB_CONTEXT", jobNo);
                        job.resetJobContext();
                        // Puts back the same object that was already changed above.
                        map.replace(key, job);
                        isJobNotFound = false;
                    }
                }
                if (isJobNotFound) {
                    jobsNotFound += jobNo + " ";
                }
            }

            // An empty map leaves jobsTable untouched.
            if (!map.isEmpty()) {
                jobsTable.putAll(map);
            }
        } catch (Exception e) {
            logger.errorBoth("SK_6", stateFile.getAbsoluteFile(), e);
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }

        // Unknown numbers are reported together, separated by spaces. This happens after the map
        // has been copied into jobsTable, and writeStateFile then never runs.
        if (!jobsNotFound.equals("")) {
            logger.errorBoth("CTX_18", jobsNotFound);
            throw new ConfigurationError(lang.txt("CTX_18", jobsNotFound));
        }
    }

    /**
     * Serializes the whole shared jobsTable, not only the map read from the file.
     */
    private void writeStateFile() {
        byte[] buffer = null;
        try {
            logger.info(lang.entxt("SK_13"));
            buffer = ObjectSerializer.serialize(jobsTable);
        } catch (IOException e) {
            logger.errorBoth(e, "SK_1");
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }

        try {
            logger.info(lang.entxt("SK_12", stateFile.getAbsoluteFile()));
            // Writes through the same writer that read the state file in getRawObject.
            kaiser.saveData(buffer);
        } catch (IOException e) {
            logger.errorBoth(e, "SK_2", stateFile.getAbsoluteFile());
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }

    }
}
