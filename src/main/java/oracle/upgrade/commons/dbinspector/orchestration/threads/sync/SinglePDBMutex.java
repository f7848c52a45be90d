/*
 * Registers a single-permit semaphore for the one PDB that the config lists for the given stage.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Mutex maker for a single PDB.
 *
 */
public class SinglePDBMutex implements IMutexMaker {

	@Override
	public void prepareMutexes(Map<String, Semaphore> mutexes, UpgradeConfig uc, Stage stage) {
		List<String> containerList = uc.getPdbNamesList(stage);
		// Any count other than one, including an empty list, fails with IllegalStateException
		// before the map is touched.
		if (containerList.size() != 1) {
			/* Exactly one PDB is expected */
			throw new IllegalStateException();
		}
		String conName = containerList.get(0);
		mutexes.put(conName, new Semaphore(1));
	}

}
