package oracle.upgrade.autoupgrade.upgStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Collects the upgrade statistics of the jobs: for each job, the times at which its stage or
 * status changed, as the job monitor reports its updates.
 */
public final class StatOrchestrator {

    private static final StatOrchestrator instance = new StatOrchestrator();

    /**
     * Keyed by job id; the map makes only the lookup thread-safe, so each list is guarded by its
     * own lock.
     */
    private final Map<Integer, List<String>> timelines = new ConcurrentHashMap<>();

    private volatile boolean stopped = false;

    private StatOrchestrator() {
    }

    public static StatOrchestrator getInstance() {
        return instance;
    }

    /**
     * Records the stage and status of the job when they differ from the last ones recorded.
     *
     * @param job a job that changed
     */
    public void enqueueJobUpdate(final UpgradeJob job) {
        // After stopNow, updates are dropped without any notice.
        if (stopped) {
            return;
        }
        String state = job.getStageName() + " " + job.getStatusName();
        // Each job gets its list on its first update.
        List<String> timeline = timelines.computeIfAbsent(job.getJobId(), id -> new ArrayList<>());
        synchronized (timeline) {
            // An update whose stage and status match the last recorded entry is skipped, so
            // repeated updates of an unchanged job add nothing; entries read "<time> <stage>
            // <status>".
            if (timeline.isEmpty() || !timeline.get(timeline.size() - 1).endsWith(" " + state)) {
                timeline.add(job.getLastUpdate() + " " + state);
            }
        }
    }

    /**
     * @return the recorded changes of the job, "time stage status", oldest first
     */
    public List<String> getTimeline(final int jobId) {
        // An unknown job gets an empty list; a copy is taken under the list's lock, so callers can
        // iterate while updates go on.
        List<String> timeline = timelines.getOrDefault(jobId, new ArrayList<>());
        synchronized (timeline) {
            return new ArrayList<>(timeline);
        }
    }

    /**
     * No more updates are recorded.
     */
    public void stopNow() {
        stopped = true;
    }
}
