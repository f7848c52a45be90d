/*
 * An immutable holder filled through a fluent builder. Each builder setter stores one value and
 * returns the builder, and build copies the values into a new helper, so later setter calls leave
 * helpers already built unchanged. The cluster and Windows steps read the job id, logger and
 * configuration from it.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * What the drain helper steps (Windows services, cluster, database jobs) work with: the database,
 * the configuration, the logger, the job and the stage they run in. Built with
 * {@link DispatcherHelperBuilder}; the database and the stage may be left out.
 */
public final class DispatcherHelper {

    private final Database db;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Stays 0 when the builder never got a job; RACWork uses it to look the job up in the jobs
     * table.
     */
    private final int jobId;
    private final String stage;

    private DispatcherHelper(final DispatcherHelperBuilder builder) {
        this.db = builder.db;
        this.uc = builder.uc;
        this.logger = builder.logger;
        this.jobId = builder.jobId;
        this.stage = builder.stage;
    }

    /**
     * Null when the builder got no database; StartupRACTarget checks for null before shutting the
     * database down.
     */
    public Database getDb() {
        return db;
    }

    public UpgradeConfig getUc() {
        return uc;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public int getJobId() {
        return jobId;
    }

    /**
     * Null when no stage was set, as with the helpers DispUtils builds.
     */
    public String getStage() {
        return stage;
    }

    public static final class DispatcherHelperBuilder {
        private Database db;
        private UpgradeConfig uc;
        private UpgLogger logger;
        private int jobId;
        private String stage;

        public DispatcherHelperBuilder db(final Database db) {
            this.db = db;
            return this;
        }

        public DispatcherHelperBuilder uc(final UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public DispatcherHelperBuilder logger(final UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public DispatcherHelperBuilder job(final int jobId) {
            this.jobId = jobId;
            return this;
        }

        public DispatcherHelperBuilder stage(final String stage) {
            this.stage = stage;
            return this;
        }

        /**
         * Nothing is checked here, so a missing configuration or logger shows up only when a step
         * uses it.
         */
        public DispatcherHelper build() {
            return new DispatcherHelper(this);
        }
    }
}
