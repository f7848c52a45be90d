package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.config.CommonSettings;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Assistant of a follower of a distributed upgrade: it writes the follower's jobs to its state
 * file, where the leader reads what the follower knows.
 */
public class StatePublisher implements Runnable {

    private final Language lang = Language.getInstance();
    private final CommonSettings<?, ?, ?> settings;
    private final Map<Integer, UpgradeJob> jobsTable;

    public StatePublisher(final CommonSettings<?, ?, ?> settings, final Map<Integer, UpgradeJob> jobsTable) {
        this.settings = settings;
        this.jobsTable = jobsTable;
    }

    @Override
    public void run() {
        save();
    }

    /**
     * Writes the jobs to the state file.
     */
    public void save() {
        // the monitor's checkpoints write the same file under the same lock
        synchronized (settings) {
            try {
                // A copy is written, as a ConcurrentHashMap whatever type the jobs table has;
                // changes made to the table after the copy do not change what is written.
                ObjectSerializer.serialize(new ConcurrentHashMap<>(jobsTable), settings.getStateFile(), settings.getLogger());
            }
            catch (IOException e) {
                // A failed write is logged, not thrown, so the caller goes on; the next call
                // writes again.
                settings.getLogger().warn(lang.entxt("SK_ERR_WRITE", settings.getStateFile()), e);
            }
        }
    }
}
