package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Mutex maker for a CDB. At this point, it considers all the containers available in the upgrade config.
 *
 */
public class CDBMutex implements IMutexMaker {

    /**
     * One single-permit semaphore per container, so one thread at a time per container. A repeated
     * name replaces the earlier semaphore.
     */
    @Override
    public void prepareMutexes(Map<String, Semaphore> mutexes, UpgradeConfig uc, Stage stage) {
        /* In case the CDB$ROOT is included, add it as well */
        if (uc.isIncludeCDBRoot()) {
            mutexes.put("CDB$ROOT", new Semaphore(1));
        }
        /* Add the mutexes of each individual container */
        for (String conName : uc.getPdbNamesList(stage)) {
            mutexes.put(conName, new Semaphore(1));
        }

    }

}
