/*
 * Clones one remote database into the target CDB as a pluggable database, logging to its own
 * copydb_ file named after the lower-cased remote name. call() runs cloneDatabase() and then, for
 * a refreshable link, hands the clone to the refresh orchestrator, stopping the logger in every
 * case. cloneDatabase() first asks the CDB whether a PDB with the target name exists and accepts
 * it only when it is refreshable or the link is clone-only. Otherwise it loads the source TDE
 * details into the shared properties and creates the PDB from them, reporting RUNNING and FINISHED
 * progress events.
 */
package oracle.upgrade.autoupgrade.migration;

import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.Callable;

import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.clonepdb.AutoPDBRefreshOrchestrator;
import oracle.upgrade.autoupgrade.clonepdb.RefreshMode;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AddTDEJobContext;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG5000;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DatabaseCloner extends BackBone implements Callable<Void> {

	private final Language lang = Language.getInstance();
	
	private final ExecuteSql sql;
	private final String targetPdbNameLocalName;
	private final UpgLogger logger;
	private final NonCDBToPDBProperties properties;
	private final AutoPDBRefreshOrchestrator refreshOrchestrator;
	private final ClonedDB clonedDB;

	private DatabaseCloner(ClonedDB clonedDB, UpgradeConfig uc, AutoPDBRefreshOrchestrator refreshOrchestrator, String logsBase, int jobid) {
		super(jobid);

		String remoteDatabase = clonedDB.getRemoteDbName();

		logger = new UpgLoggerBuilder(logsBase).newAppender("copydb_"
				+ remoteDatabase.toLowerCase(Locale.ENGLISH) + ".log").create();

		sql = ExecuteSql.execFromTargetCDB(logger, uc);

		// A name of "N/A" means no local name was given, so the PDB keeps the remote name; for
		// remote SALES with name N/A the target is SALES.
		if (clonedDB.getName().equals("N/A")) {
			this.targetPdbNameLocalName = remoteDatabase;
		} else {
			this.targetPdbNameLocalName = clonedDB.getName();
		}

		Container container = clonedDB.getContainerOrElse(uc);

		// getJob() reads the job set up by super(jobid), so these properties carry that job's id
		// and stage.
		properties = new NonCDBToPDBProperties.NonCDBBuilder()
				.job(getJob().getJobId())
				.logger(logger)
				.uc(uc)
				.container(container)
				.stage(getJob().getStage())
				.build();
		this.clonedDB = clonedDB;
		this.refreshOrchestrator = refreshOrchestrator;
	}

	public static DatabaseCloner newInstance(ClonedDB clonedDB, UpgradeConfig uc, AutoPDBRefreshOrchestrator refreshOrchestrator, String logsBase, int jobid) {
		return new DatabaseCloner(clonedDB, uc,refreshOrchestrator, logsBase, jobid);
	}

	@Override public Void call() throws AutoUpgException, SQLException {
		try {
			cloneDatabase();

			// Add the cloned PDB to the refresh list when it has a refresh rate.
			if (clonedDB.getDbLink().hasRefreshRate() && this.properties.getUc().getClonedDBs().size() > 1) {
				// Registration also needs more than one cloned database in the configuration, so a
				// configuration with a single clone never reaches here.
				logger.info(lang.entxt("MA_M23",clonedDB.getName()));
				refreshOrchestrator.addRefreshOperation(clonedDB);
			}

		} finally {
			// The per-database log is closed whether cloning succeeded or threw.
			logger.stopLogger();
		}
		return null;
	}

	public void cloneDatabase() throws AutoUpgException, SQLException {
		
		logger.info(lang.entxt("START"));
		
		// An accepted existing PDB skips creation and the END log line.
		if (pdbAlreadyExists()){
			return;
		}
		
		cloneRemoteDatabase();
		
		logger.info(lang.entxt("END"));

	}
	
	private void cloneRemoteDatabase() 
			throws AutoUpgException
	{
		logger.info(lang.entxt("MA_M2",clonedDB.getRemoteDbName(),getJob().getJobId(),clonedDB.getName()));
		
		StdUtil.println(lang.txt("MA_M2",clonedDB.getRemoteDbName(),getJob().getJobId(),clonedDB.getName()));
		// FINISHED is only reported if both actions below return without throwing.
		progress.addProgressEvent(CommonProgressStatus.RUNNING, lang.entxt("MA_M2",clonedDB.getRemoteDbName(),getJob().getJobId(),clonedDB.getName()));
		
		// the TDE details of the source, which the create statement takes its keystore clause from
		new AddTDEJobContext(properties).action();
		CreatePluggableDatabase createPdb = new CreatePluggableDatabase(properties);
		createPdb.action();
		
		// Updating log for cloning
		StdUtil.println(lang.txt("MA_M1",clonedDB.getRemoteDbName(),clonedDB.getName(),getJob().getJobId()));
		logger.info(lang.txt("MA_M1",clonedDB.getRemoteDbName(),clonedDB.getName(),getJob().getJobId()));
		progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.txt("MA_M1",clonedDB.getRemoteDbName(),clonedDB.getName(),getJob().getJobId()));
	}
	
	private boolean pdbAlreadyExists()
			throws AutoUpgException
	{
		logger.info(lang.entxt("START"));

		try {
			// Step 1: pdb exists?
			String pdbCountQuery = String.format(
					"select count(1) from v$containers where upper(name)=upper('%s');",
					targetPdbNameLocalName.replace("'", "''"));

			// Single quotes are doubled so the name stays one SQL literal, e.g. O'X becomes
			// 'O''X'; a null or "0" count means no such container.
			String pdbCount = sql.simpleQuery(pdbCountQuery);

			if (pdbCount == null || pdbCount.equals("0")) {
				return false;
			}

			// Step 2: pdb is refreshable?
			String refreshableQuery = String.format("SELECT UPPER(REFRESH_MODE) FROM DBA_PDBS WHERE "
							+ "UPPER(PDB_NAME)=UPPER('%s');",
					targetPdbNameLocalName.replace("'", "''"));

			String refreshable = sql.simpleQuery(refreshableQuery);
			
			// A null result for a PDB that was just counted is treated as a failure.
			if (refreshable == null){ // Something went wrong
				UPG5000 upg5000 = new UPG5000();
				upg5000.setStatusErrorMsg(upg5000.getCustomCause(false));
				throw upg5000;
			}
			// valueOf throws IllegalArgumentException for text matching no RefreshMode constant,
			// and that escapes the SQLException handler below.
			RefreshMode refreshMode = RefreshMode.valueOf(refreshable);

			// Step 3: an existing non-refreshable PDB fails the cloning process unless it is clone only
			logger.info(lang.entxt("MA_M22",targetPdbNameLocalName,refreshMode.name()));

			// A NONE PDB on a clone-only link falls through to return true, so the existing PDB is
			// reused instead of recreated.
			if (refreshMode == RefreshMode.NONE && !clonedDB.getDbLink().isCloneOnly()) {
				UPG5000 upg5000 = new UPG5000();
				upg5000.setStatusErrorMsg(upg5000.getCustomCause(false));
				throw upg5000;
			}
			logger.info(lang.entxt("END"));
			return true;
		} catch (SQLException sqlErr) {
			// For some reason, the query failed (pdb probably does not exist).
			logger.warn(sqlErr.getMessage(),sqlErr);
			// Any query failure is treated as no PDB existing, so cloning goes ahead.
			return false;
		}		
	}

}
