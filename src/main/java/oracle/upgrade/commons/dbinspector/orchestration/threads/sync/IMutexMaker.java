package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Makes the locks that keep fixups of one container from running at once.
 */
public interface IMutexMaker {

    /**
     * Puts a lock for each container the stage works on into the map, keyed by container name.
     */
    void prepareMutexes(Map<String, Semaphore> mutexes, UpgradeConfig uc, Stage stage);
}
