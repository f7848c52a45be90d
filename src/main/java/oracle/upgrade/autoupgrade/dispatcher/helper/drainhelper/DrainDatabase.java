/*
 * Reads and switches the open mode of the PDB$SEED container through the Database held by a
 * DispatcherHelper. The helper's database and logger are fetched once in the constructor, so every
 * call works on that same Database instance. The read-write and read-only setters both leave the
 * seed alone while CDB$ROOT reports OPEN_MIGRATE, and they turn any CommonException into an
 * AutoUpgException carrying only ERROR1603.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;

public class DrainDatabase {
	
	private final Database db;
	private final DispatcherHelper dispatcherHelper;
	private final UpgLogger logger;

	public DrainDatabase(final DispatcherHelper dispatcherHelper) {
		this.dispatcherHelper = dispatcherHelper; 
		db = dispatcherHelper.getDb();
		logger = dispatcherHelper.getLogger();
	}
	
	public final String checkOpenModeSeed() throws AutoUpgException{
		String openMode;
		// Returns the raw column value of the seed's open-mode query as a string, without
		// translating it.
		openMode = db.getDbOpenMode("PDB$SEED").getColumnVal();
		return openMode;
	}
	
	/**
	 * Skipped when CDB$ROOT reports OPEN MIGRATE, so the seed keeps its mode during an
	 * upgrade-mode open. A failure is logged in full but rethrown as ERROR1603 alone.
	 */
	public final void setReadWriteSeed() throws AutoUpgException {
		try {
			if (db.getDbStatus("CDB$ROOT") != DBStatus.OPEN_MIGRATE) { 
				db.setPdbSeedReadWrite();
			}
		} catch (CommonException e) {
			logger.info(Constants.ERROR1603+"#"+e.getMessage(),e);
			throw new AutoUpgException(Constants.ERROR1603);
		}
	}
	
	public final void setReadOnlySeed() throws AutoUpgException {
		try {
			// Uses the same guard and error mapping as setReadWriteSeed: with the root in
			// OPEN_MIGRATE nothing is changed and no exception is raised.
			if (db.getDbStatus("CDB$ROOT") != DBStatus.OPEN_MIGRATE) { 
				db.setPdbSeedReadOnly();
			}
		} catch(CommonException e) {
			logger.info(Constants.ERROR1603+"#"+e.getMessage(),e);
			throw new AutoUpgException(Constants.ERROR1603);
		}
	}
}
