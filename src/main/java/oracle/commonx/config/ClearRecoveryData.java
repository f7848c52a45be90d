/*
 * Clears saved recovery state for a job run. With no specific jobs requested, or when the
 * requested ids match exactly the jobs in the state file, it deletes the whole file. Otherwise it
 * reads the last record through a KaiserWriter, deserializes it into a job map, and resets each
 * requested job back to the configured stage. It then merges the map into the caller's jobs table
 * and writes that table back to the file. Any I/O, deserialization or lookup failure is logged,
 * printed to stderr and turned into a ConfigurationError.
 */
package oracle.commonx.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.collector.state.KaiserWriter;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * The unchecked warning comes from casting the deserialized Object to a ConcurrentHashMap of jobs
 * in clearData.
 */
@SuppressWarnings("unchecked")
public final class ClearRecoveryData<STAGE extends Enum<STAGE>, GEAR extends CommonGear<?, ?, ?, ?>, JOB extends CommonJob<STAGE, ?, JOB>> {

    private final Language lang = Language.getInstance();
    /**
     * Caller-owned table that receives the recovered jobs and is what gets serialized back to the
     * state file.
     */
    private final Map<Integer, JOB> jobsTable;
    private final UpgLogger logger;
    private final GEAR gear;
    private final File stateFile;
    /**
     * Job ids as strings from the gear; each must parse as an int, and a non-numeric entry makes
     * Integer.parseInt throw in clearData before any job is changed.
     */
    private final List<String> jobsToRemove;
    /**
     * Created only when specific jobs are requested, so it is still null when the whole file is
     * deleted without being opened.
     */
    private KaiserWriter kaiser;
    private final STAGE stage;
    private final String utilityName = BootSettings.utilityName.get();

    public ClearRecoveryData(final Map<Integer, JOB> jobsTable, final GEAR gear, final STAGE stage) {
        this.jobsTable = jobsTable;
        this.gear = gear;
        this.stage = stage;

        stateFile = new File(gear.getStateFile());
        jobsToRemove = gear.getRemoveJobs();
        logger = gear.getLogger();
    }

    public void clearData() {
        logger.info(lang.entxt("SK_NO_CONTEXT_NOTICE"));

        // A missing path or a directory counts as having nothing to clear, so the method logs and
        // returns without touching anything.
        if (!stateFile.exists() || !stateFile.isFile()) {
            logger.infoBoth("CTX_7");
            return;
        }

        /* No specific jobs requested: drop the whole state file */
        if (!gear.isRemoveJobs()) {
            deleteStateFile();
            return;
        }

        /* Only the requested jobs are cleared */
        kaiser = KaiserWriter.newRecoveryInstance(stateFile.getAbsolutePath());
        // Null here means the last record was empty or could not be deserialized; both cases were
        // already logged, so the method just stops.
        final Object rawObject = getRawObject();

        if (rawObject == null) {
            return;
        }

        final ConcurrentHashMap<Integer, JOB> existingRecoverableJobs = (ConcurrentHashMap<Integer, JOB>) rawObject;
        // Collecting into a set collapses repeated ids, e.g. ["2","2","5"] becomes {2, 5}.
        final Set<Integer> jobIdsToRemove = jobsToRemove.stream().map(Integer::parseInt).collect(Collectors.toSet());
        logger.info(lang.entxt("LOG_TWO_VALUES", jobIdsToRemove.toString(), existingRecoverableJobs.keySet().toString()));

        // Exact set equality decides full removal: requesting {1,2} against stored {1,2} deletes
        // the file, while {1} against {1,2} goes on to reset only job 1.
        if (jobIdsToRemove.equals(existingRecoverableJobs.keySet())) {
            logger.infoBoth("CTX_COMPLETE_REMOVAL");
            deleteStateFile();
            // Empties the remove-jobs list taken from the gear in the constructor, since all
            // requested jobs were handled by deleting the file.
            jobsToRemove.clear();
            return;
        }

        // The file is rewritten only after removeJobs returns normally, so an unknown job id
        // leaves the state file as it was.
        removeJobs(existingRecoverableJobs);
        writeStateFile();
    }

    private void deleteStateFile() {
        try {
            if (kaiser != null) {
                // Releases the writer's open files before the delete.
                kaiser.closeFiles();
            }
            logger.infoBoth("CTX_15", gear.getStateFile());
            // deleteIfExists does not fail when the file is already gone, so only real I/O errors
            // reach the catch.
            Files.deleteIfExists(Paths.get(gear.getStateFile()));
        } catch (final IOException e) {
            logger.errorBoth("SK_9", e, gear.getStateFile());
            StdUtil.errPrintln(lang.txt("SK_9", gear.getStateFile()));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE", utilityName));
        }
    }

    private Object getRawObject() {
        try {
            logger.info(lang.entxt("CTX_17", stateFile.getAbsoluteFile()));
            // Reads the record at the last write position, i.e. the most recent saved snapshot of
            // the job map.
            final int lastWrite = kaiser.getLastWrite();
            final byte[] buffer = kaiser.readData(lastWrite);

            if (buffer.length == 0) {
                logger.infoBoth("CTX_14", stateFile.getAbsoluteFile());
                return null;
            }

            logger.info(lang.entxt("SK_10"));
            final Object rawObj = ObjectSerializer.deserialize(buffer);
            if (rawObj == null) {
                logger.errorBoth("SK_5", stateFile.getAbsoluteFile());
            }
            return rawObj;
        } catch (IOException | ClassNotFoundException e) {
            logger.errorBoth("SK_UNEXPECT_IO", e);
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE", utilityName));
        }
    }

    /**
     * Jobs are matched on getJobId() rather than on the map key, and a matched job is not removed.
     * It is reset to the given stage, the PREPARING operation and a fresh job context, and then
     * put back under its key.
     */
    private void removeJobs(final ConcurrentHashMap<Integer, JOB> existingRecoverableJobs) {
        final StringBuilder jobsNotFound = new StringBuilder();
        logger.info(lang.entxt("SK_11"));
        try {
            for (final String jobNo : jobsToRemove) {
                final int jobIntNo = Integer.parseInt(jobNo);
                boolean isJobNotFound = true;
                for (final Map.Entry<Integer, JOB> entry : existingRecoverableJobs.entrySet()) {
                    final JOB job = entry.getValue();
                    if (job.getJobId() == jobIntNo) {
                        logger.infoBoth("CTX_16", jobNo);
                        final Integer key = entry.getKey();
                        job.setStage(stage);
                        job.setOperation(Operation.PREPARING);
                        job.setMessage(lang.txt("JS_7"));
                        logger.infoBoth("RESETTING_JOB_CONTEXT", jobNo);
                        job.resetJobContext();
                        existingRecoverableJobs.replace(key, job);
                        isJobNotFound = false;
                    }
                }
                // Ids with no matching job are gathered with a trailing space each; e.g. missing 7
                // and 9 produce "7 9 ".
                if (isJobNotFound) {
                    jobsNotFound.append(jobNo).append(" ");
                }
            }

            // All stored jobs, reset or not, are copied into the caller's table, overwriting
            // entries that share a key.
            if (!existingRecoverableJobs.isEmpty()) {
                /* Return the non cleared jobs if any */
                jobsTable.putAll(existingRecoverableJobs);
            }
        } catch (final Exception e) {
            logger.errorBoth("SK_6", stateFile.getAbsoluteFile(), e);
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE", utilityName));
        }

        // The not-found error is raised only after the loop, so the caller's table has already
        // received the merged jobs when it is thrown.
        if (jobsNotFound.length() > 0) {
            logger.errorBoth("CTX_18", jobsNotFound.toString());
            throw new ConfigurationError(lang.txt("CTX_18", jobsNotFound.toString()));
        }
    }

    private void writeStateFile() {
        byte[] buffer;
        try {
            logger.info(lang.entxt("SK_13"));
            // Serializes the whole caller table, so entries it held before the merge are written
            // back as well.
            buffer = ObjectSerializer.serialize(jobsTable);
        } catch (final IOException e) {
            logger.errorBoth(e, "SK_1");
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE", utilityName));
        }

        try {
            logger.info(lang.entxt("SK_12", stateFile.getAbsoluteFile()));
            // Serialization and saving are in separate try blocks so each failure logs its own
            // message key before the common ConfigurationError.
            kaiser.saveData(buffer);
        } catch (final IOException e) {
            logger.errorBoth(e, "SK_2", stateFile.getAbsoluteFile(), utilityName);
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE", utilityName));
        }
    }
}
