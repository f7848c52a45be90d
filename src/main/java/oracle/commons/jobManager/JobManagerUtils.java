package oracle.commons.jobManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;

/**
 * Job numbers, job directories and the settings saved for a later run.
 */
public final class JobManagerUtils {

    private static final Language lang = Language.getInstance();

    private JobManagerUtils() {
    }

    /**
     * Takes the next job number: one more than the last one taken, 100 for the first. The number is
     * saved at once, so a later run goes on from it.
     *
     * @return the job number
     */
    public static synchronized int calculateJobId() {
        // The number is held in a file under the config files base, so numbering goes on across
        // runs.
        final CommonSettings<?, ?, ?> settings = Settings.getInstance();
        final UpgLogger logger = settings.getLogger();
        final String target = settings.getConfigFilesBase() + Constants.FILE_SEP + Parameters.JOBS_INDEX.val();
        int jobId = 100;
        if (new File(target).isFile()) {
            try {
                // An index that cannot be read or does not hold an Integer stops the run rather
                // than restarting at 100, which would reuse job numbers.
                jobId = (Integer) ObjectSerializer.deserialize(target, logger) + 1;
            }
            catch (IOException | RuntimeException e) {
                logger.warn(lang.entxt("JS_11"), e);
                throw new IllegalStateException(lang.txt("JS_12", target), e);
            }
        }
        try {
            // Saved before returning, and the method is synchronized, so two calls in this JVM
            // never get the same number.
            ObjectSerializer.serialize(jobId, target, logger);
        }
        catch (IOException e) {
            logger.error(lang.entxt("JS_8", target, e));
            throw new IllegalStateException(lang.entxt("JS_9", target), e);
        }
        return jobId;
    }

    /**
     * Creates the temporary, status and job directories of a job's database.
     *
     * @param config the database, with its paths added
     */
    public static void createDirTree(final CommonConfig config) {
        final UpgLogger logger = Settings.getInstance().getLogger();
        for (final Directory dir : new Directory[]{Directory.TEMP_DIR, Directory.STATUS_DIR, Directory.JOB_DIRECTORY}) {
            final Path path = config.getPath(dir);
            // A directory with no path, or one that already exists, is skipped. A failed mkdirs is
            // only logged; the job goes on.
            if (path != null && !path.toFile().isDirectory() && !path.toFile().mkdirs()) {
                logger.warn(lang.entxt("MKDIRS_ERROR", path), lang.txt("MKDIRS_ERROR", path));
            }
        }
    }

    /**
     * Saves the settings, with the jobs, for a later run of the same configuration; only deploy and
     * upgrade runs go on in a later run.
     */
    public static synchronized void saveSettings() {
        final CommonSettings<?, ?, ?> settings = Settings.getInstance();
        final DeployMode mode = settings.getDepMode();
        // Any other mode returns without writing, so a later run has no saved settings from it.
        if (!mode.isDeploy() && mode != DeployMode.UPGRADE) {
            return;
        }
        final String target = settings.getConfigFilesBase() + Constants.FILE_SEP + Parameters.SETTINGS.val();
        try {
            ObjectSerializer.serialize(settings, target, settings.getLogger());
        }
        catch (IOException e) {
            settings.getLogger().warn(lang.entxt("JS_10", e.getMessage()), e);
            throw new IllegalStateException(lang.entxt("JS_10", e.getMessage()), e);
        }
    }

    /**
     * @param job the job
     * @return the seconds until the job's start time, 0 when it has passed
     */
    public static long calculateJobStartTime(final CommonJob<?, ?, ?> job) {
        // until is negative once the start time has passed. For example, a start 90 s ago gives
        // -90, which is returned as 0. Partial seconds are cut off.
        final long seconds = LocalDateTime.now().until(job.getStartTime(), ChronoUnit.SECONDS);
        return Math.max(seconds, 0);
    }
}
