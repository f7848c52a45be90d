/*
 * Holds run-wide totals and one AutoJobProgress per configured database, keyed by the lower-cased
 * name so that getJob lookups ignore case. Each job gets a reference to this object and calls
 * update and addFinishedJobs on it, and the whole object is serialized into each job's
 * progress.json.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class is the POJO representation of global progress.
 */
public class Progress {
    protected int totalJobs = 0;
    protected int totalFinishedJobs = 0;
    /**
     * Set once when the object is built; it is also the first lastUpdateTime.
     */
    protected final String startTime = Utilities.getUtcDate();
    protected String lastUpdateTime = null;

    private final Map<String, JobProgress> jobsProgress = new HashMap<>();
    public Progress(Settings cfg){
        // Counts configured databases, including names that collide once lower-cased.
        totalJobs =  cfg.getDbs().size();
        this.lastUpdateTime = this.startTime;
        for (UpgradeConfig config: cfg.getDbs()) {
            String dbName = config.getDbName();
            JobProgress jobProgress = new AutoJobProgress(config, this);
            // Two names that differ only in case share one key, so the later job replaces the
            // earlier.
            this.jobsProgress.put(dbName.toLowerCase(),jobProgress);
        }
    }

    public int getTotalJobs(){
        return this.totalJobs;
    }

    public int getTotalFinishedJobs() {
        return this.totalFinishedJobs;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void addFinishedJobs() {
        this.totalFinishedJobs += 1;
    }

    public List<JobProgress> getJobs(){
        List<JobProgress> ret = new ArrayList<>();
        for (JobProgress progress: this.jobsProgress.values()) {
            ret.add(progress);
        }
        return ret;
    }

    public JobProgress getJob(String dbname) {
        // Returns null for an unknown name; dbname must not be null.
        return this.jobsProgress.get(dbname.toLowerCase());
    }

    public void update(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
