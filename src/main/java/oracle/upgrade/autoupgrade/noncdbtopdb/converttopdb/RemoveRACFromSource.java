package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.commons.context.Constants;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.RACStatic;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;

/**
 * Class {@code RemoveRACFromSource} removes the RAC configuration
 * of the source database.
 */
public class RemoveRACFromSource extends AbstractNonCDBToPDB {

	/**
	 * Constructor for {@code RemoveRACFromSource}
	 * 
	 * @param nonCDBToPDBProperties
	 */
	public RemoveRACFromSource(NonCDBToPDBProperties nonCDBToPDBProperties) {
		super(nonCDBToPDBProperties);
	}

	@Override
	public void action() throws AutoUpgException {
		// Skipped on Windows
		if (Constants.IS_WINDOWS) {
			// Windows is skipped entirely, so no START or STOP entry is written and the RAC
			// configuration of the source is left as it is.
			return;
		}
		
		upgLogger.info(lang.entxt("START"));
		
		this.removeRACInSource();
		
		upgLogger.info(lang.entxt("STOP"));
	}

	/**
	 * Attempt to remove source from RAC configuration.
	 * 
	 * @throws AutoUpgException
	 */
	private void removeRACInSource() throws AutoUpgException {
		// The DispatcherHelper is built around the source database for the current stage, so the
		// RAC removal acts on the source only and never on the target CDB.
		Database dbn = Database.useSource(upgLogger, upgcfg,
				getJob().getStageName());

		DispatcherHelper dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder().db(dbn)
				.uc(upgcfg).logger(upgLogger).job(getJob().getJobId()).build();

		// Together with the entries in action(), a successful run writes START and STOP twice,
		// nested.
		upgLogger.info(lang.entxt("START"));

		RACStatic.removeRACSource(dispatcherHelper);

		upgLogger.info(lang.entxt("STOP"));
	}
}
