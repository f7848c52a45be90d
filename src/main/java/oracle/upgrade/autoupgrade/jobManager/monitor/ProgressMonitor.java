package oracle.upgrade.autoupgrade.jobManager.monitor;

import java.util.Observable;
import java.util.Observer;

import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ProgressMonitor implements Observer {

    /**
     * Created lazily by getInstance; reset sets it back to null so the next call builds a new one.
     */
    private static ProgressMonitor progressMonitor = null;

    /**
     * Return a thread-safe progress monitor, which will forward updates to
     * progress manager.
     *
     * @return Progress monitor.
     */
    public synchronized static ProgressMonitor getInstance() {
        if (progressMonitor == null) {
            progressMonitor = new ProgressMonitor();
        }

        return progressMonitor;
    }
    
    
    /**
     * Resetting progressMonitor, so it will be re-created.
     */
    public static void reset(){
        // Not synchronized, unlike getInstance, so a reset racing a getInstance may leave either
        // instance in place.
        progressMonitor = null;
    }

    /**
     * Gets any progress updates from backbone and forwards them to the
     * progress manager.
     * <p>
     * @param observable often jobObjects within jobManager.
     * @param arg is not used.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void update(Observable observable, Object arg) {
        // Only backbone objects carry progress; anything else is ignored.
        if (!(observable instanceof CommonBackBone)) {
            return;
        }

        CommonProgressEvent<Stage> pEvent =
            ((CommonBackBone<?, ?, ?>)observable).progress.getProgressEvent();

        // Updates without a progress event are skipped.
        if (pEvent != null) {
            try {
                ProgressManager pManager = ProgressManager.getInstance();
                pManager.updateProgress(pEvent);
            } catch (Exception e) {
                // A failing progress update is logged against the event and never stops the
                // caller.
                pEvent.getLogger().warn(e.getMessage(), e);
            }
        }
    }
}
