package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.util.Map;

import oracle.commons.config.CommonSettings;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Assistant of the leader of a distributed upgrade, meant to follow the jobs its followers run on
 * other hosts. Following them is not part of this build: it tells so once in the log.
 */
public class RemoteUpgMonitor implements Runnable {

    private final CommonSettings<?, ?, ?> settings;
    private boolean told = false;

    public RemoteUpgMonitor(final CommonSettings<?, ?, ?> settings, final Map<Integer, UpgradeJob> jobsTable) {
        this.settings = settings;
    }

    @Override
    public void run() {
        // Set on the first run and never cleared, so only the first round logs.
        if (!told) {
            told = true;
            settings.getLogger().warn(Language.getInstance().entxt("JM_REMOTE_NOT_AVAILABLE"));
        }
    }
}
