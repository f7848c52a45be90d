/*
 * Tracks the progress of every configured upgrade job in memory and converts it to and from the
 * JSON layout described in the class comment. A Status is built either from UpgradeSettings, with
 * one JobStatus per config entry keyed by its SID, or from a JSON object previously produced by
 * getJson. During a run, addStatus, the one synchronized method, finds the job and then, through
 * JobStatus.getModule, the ModuleStatus to update, creating the module on first use. getJson walks
 * jobs and modules in insertion order.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class to manage status for AutoUpgrade work. The class keeps in memory a linked hashmap with all jobs, keyed by
 * SID, so the order of the configuration entries is preserved.
 * The method addStatus updates one specific job, given the SID, module name and status code.
 * <p>
 * The structure of the json status is summarized by:
 * <p>
 * at the top level, we have these elements:
 * - totalJobs (number of jobs)
 * - lastUpdateTime
 * - an array of jobs (one per job and with details about the job)
 * <p>
 * Each job will have:
 * - the sid of the job
 * - job number inside autoupgrade
 * - name of the log directory
 * - number of containers affected by the job
 * - lastUpdateTime
 * - and an array with all modules
 * <p>
 * Each module will contain:
 * - moduleName
 * - status number
 * - array with all errors found (each error will have: cause, reason, action, info, isExecutionError and errorMsg)
 * - last time the module state changed
 */
public class Status {

    /**
     * Set from the number of config entries or from JSON, and never recomputed. If two entries
     * share a SID, the map keeps one job but this still counts both, e.g. SIDs a, b, a give 3 here
     * and 2 jobs.
     */
    protected int totalJobs = 0;

    protected String lastUpdateTime = null;

    /**
     * Keyed by SID exactly as the config gives it; insertion order is the config order, which
     * getJobs and getJson follow.
     */
    private final LinkedHashMap<String, JobStatus> jobs = new LinkedHashMap<>();

    public Status(final UpgradeSettings cfg) {
        this.totalJobs = cfg.getConfigEntries().size();
        for (final UpgradeConfig config : cfg.getConfigEntries()) {
            final String sid = config.getSID();
            final JobStatus jobStatus = new JobStatus(config);
            this.jobs.put(sid, jobStatus);
        }
        this.lastUpdateTime = UpgradeUtilities.getUtcDate();
    }

    /**
     * Jobs rebuilt here come from the JSON constructor of JobStatus, so their UpgradeConfig stays
     * null.
     */
    public Status(final JsonObject status) {
        this.totalJobs = status.getInt("totalJobs");
        this.lastUpdateTime = status.getString("lastUpdateTime");
        final JsonArray array = status.getJsonArray("jobs");
        for (int i = 0; i < array.size(); i++) {
            final JsonObject job = array.getJsonObject(i);
            final String sid = job.getString("sid");
            final JobStatus jobStatus = new JobStatus(job);
            this.jobs.put(sid, jobStatus);
        }
    }

    /**
     * The SID is tried as given, then upper-cased, then lower-cased, e.g. a key ORCL is found for
     * orcl on the second try, while a mixed-case key such as Orcl matches only exactly. The SID
     * must resolve under one of these, or the null job fails at the timestamp update. Status 0
     * only refreshes times and makes sure the module entry exists; a nonzero status replaces the
     * module's code and appends one error. The job's new time is copied to the top level so both
     * agree.
     */
    public synchronized void addStatus(final String sid, final String moduleName, final int status, final String cause, final String reason, final String action, final String info, final boolean isExecutionError, final String errorMsg) {
        JobStatus job = this.jobs.get(sid);
        if (job == null) {
            job = this.jobs.get(sid.toUpperCase());
        }
        if (job == null) {
            job = this.jobs.get(sid.toLowerCase());
        }
        job.lastUpdateTime = UpgradeUtilities.getUtcDate();
        final ModuleStatus mStatus = job.getModule(moduleName);
        if (status != 0) {
            mStatus.setStatus(status);
            mStatus.addError(cause, reason, action, info, isExecutionError, errorMsg);
        }
        this.lastUpdateTime = job.lastUpdateTime;
    }

    public int getTotalJobs() {
        return this.totalJobs;
    }

    /**
     * Unknown SIDs are ignored here, and the lookup is exact, without the case retries of
     * addStatus.
     */
    public void setJobNo(final String sid, final int jobNo) {
        if (this.jobs.get(sid) != null) {
            this.jobs.get(sid).setJobNo(jobNo);
        }
    }

    public void setLogDirectory(final String sid, final String logDirectory) {
        if (this.jobs.get(sid) != null) {
            this.jobs.get(sid).setlogDirectory(logDirectory);
        }
    }

    public String getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    /**
     * Returns a new list in config order; the JobStatus objects in it are the live ones.
     */
    public List<JobStatus> getJobs() {
        final List<JobStatus> ret = new ArrayList<>();
        for (final JobStatus status : this.jobs.values()) {
            ret.add(status);
        }
        return ret;
    }

    public JobStatus getJob(final String sid) {
        return this.jobs.get(sid);
    }

    /**
     * Changes only the top-level time, not any job's or module's.
     */
    public void update(final String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public JsonObject getJson() {
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("totalJobs", this.totalJobs);
        builder.add("lastUpdateTime", this.lastUpdateTime);
        final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (final JobStatus jobStatus : this.jobs.values()) {
            arrayBuilder.add(jobStatus.getJson());
        }
        builder.add("jobs", arrayBuilder.build());
        return builder.build();
    }

    /**
     * An inner class, so each JobStatus belongs to an enclosing Status.
     */
    public class JobStatus {
        protected String sid = "";

        /**
         * Stays -1 until setJobNo is called.
         */
        protected int jobNo = -1;

        protected String logDirectory = "";

        /**
         * Counted from the config: a CDB gives its PDB list size plus one, e.g. 3 PDBs give 4, and
         * a non-CDB gives 1.
         */
        protected int conNumber = 0;

        protected String lastUpdateTime = null;

        protected LinkedHashMap<String, ModuleStatus> modules = new LinkedHashMap<>();

        /**
         * Set only by the config constructor; null for jobs read from JSON.
         */
        protected UpgradeConfig uc;

        public JsonObject getJson() {
            final JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("sid", this.sid);
            builder.add("jobNo", this.jobNo);
            builder.add("logDirectory", this.logDirectory);
            builder.add("conNumber", this.conNumber);
            builder.add("lastUpdateTime", this.lastUpdateTime);
            final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            for (final ModuleStatus module : this.modules.values()) {
                arrayBuilder.add(module.getJson());
            }
            builder.add("modules", arrayBuilder.build());
            return builder.build();
        }

        public JobStatus(final UpgradeConfig uc) {
            this.sid = uc.getSID();
            if (uc.isCdb()) {
                this.conNumber = uc.getPdbList()
                        .size() + 1;
            } else {
                this.conNumber = 1;
            }
            this.uc = uc;
            this.lastUpdateTime = UpgradeUtilities.getUtcDate();
        }

        public JobStatus(final JsonObject status) {
            this.sid = status.getString("sid");
            this.jobNo = status.getInt("jobNo");
            this.logDirectory = status.getString("logDirectory");
            this.conNumber = status.getInt("conNumber");
            this.lastUpdateTime = status.getString("lastUpdateTime");
            final JsonArray array = status.getJsonArray("modules");
            for (int i = 0; i < array.size(); i++) {
                final JsonObject module = array.getJsonObject(i);
                // Keyed by moduleName, so a repeated name in the JSON keeps only the last module.
                this.modules.put(module.getString("moduleName"), new ModuleStatus(module));
            }
        }

        /**
         * Scans the modules case-insensitively instead of using the map key, so asking for
         * DBUPGRADE returns a stored dbupgrade. When none matches, it creates a module with status
         * 0 under the name as the caller spelled it and stores it, so every call returns a
         * non-null ModuleStatus.
         */
        public ModuleStatus getModule(final String moduleName) {
            ModuleStatus mStatus = null;
            for (final ModuleStatus status : this.modules.values()) {
                if (status.getModuleName()
                        .equalsIgnoreCase(moduleName)) {
                    mStatus = status;
                    break;
                }
            }
            if (mStatus == null) {
                mStatus = new ModuleStatus(this.sid, moduleName, 0);
                this.modules.put(moduleName, mStatus);
            }
            return mStatus;
        }

        public List<ModuleStatus> getModules() {
            final List<ModuleStatus> ret = new ArrayList<>();
            for (final ModuleStatus status : this.modules.values()) {
                ret.add(status);
            }
            return ret;
        }

        public String getsid() {
            return this.sid;
        }

        public int getJobNo() {
            return this.jobNo;
        }

        public void setJobNo(final int jobNo) {
            this.jobNo = jobNo;
        }

        public String getlogDirectory() {
            return this.logDirectory;
        }

        public void setlogDirectory(final String logDirectory) {
            this.logDirectory = logDirectory;
        }

        public int getConNumber() {
            return this.conNumber;
        }

        public String getLastUpdateTime() {
            return this.lastUpdateTime;
        }
    }

}
