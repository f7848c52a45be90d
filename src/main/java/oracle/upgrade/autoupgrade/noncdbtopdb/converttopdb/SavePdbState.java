package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.Optional;

import oracle.commons.utils.errors.SQL100;
import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.PDBStateInfo;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Class {@code SavePdbState} represents the PDB save state step.
 *
 */
public class SavePdbState extends AbstractNonCDBToPDB
	implements PostUpgradeStep, DrainStep {
	
	private final String pdbName;
	private final String contextKey;
	private final Database db;
	private final ExecuteSql sql;
	private final boolean changePdbState;
	private final UpgradeJob job;
	private final Language lang = Language.getInstance();

	private PostActions.PostStatus validationStatus = PostActions.PostStatus.PENDING;
	private Exception validationException;
	
	/**
	 * Constructor for {@code SavePdbState}
	 * 
	 * @param nonCDBToPDBProperties
	 * @param selectDB
	 * @param changePdbState
	 */
	public SavePdbState(NonCDBToPDBProperties nonCDBToPDBProperties,
			ExecutionEnv.SelectDB selectDB, boolean changePdbState) {
		super(nonCDBToPDBProperties);
		// Any value other than TARGET_CDB selects the source container, both for the PDB name and
		// for the database used.
		boolean isTargetCDB = selectDB == ExecutionEnv.SelectDB.TARGET_CDB;
		this.pdbName = isTargetCDB
				? nonCDBToPDBProperties.getTargetPdbName()
				: nonCDBToPDBProperties.getContainer().getName();
		this.db = getDatabase(isTargetCDB);
		this.sql = db.getExecuteSql();
		this.changePdbState = changePdbState;
		this.job = AutoUpgradeMain.jobsTable
				.get(nonCDBToPDBProperties.getJobId());
		// The context key is always the target PDB name, even when the step operates on the source
		// container.
		this.contextKey = nonCDBToPDBProperties.getTargetPdbName();
	}

	@Override
	public void action() throws AutoUpgException {
		try {
			this.actionIfNecessary();
			// The recorded status and exception feed getDetails() and getENDetails(); only
			// AutoUpgException marks FAILURE, and any other exception leaves the status PENDING.
			validationStatus = PostActions.PostStatus.SUCCESS;
		} catch (AutoUpgException e) {
			validationStatus = PostActions.PostStatus.FAILURE;
			validationException = e;
			throw e;
		}
	}

	private void actionIfNecessary() throws AutoUpgException {
		// The PDB state captured earlier in the job decides whether the
		// save state is needed; without it, or with a saved state already
		// present, this step is a NOOP.
		Optional<PDBStateInfo> pdbState 
			= job.getFromDB(this.contextKey, ContextValues.pdb_save_state);
		if (!pdbState.isPresent()) {
			upgLogger.info(lang.entxt("SPS_NOOP", pdbName));
			return;
		}
		
		// check saved state existence.
		String query 
			= String.format("select count(1) from dba_pdb_saved_states "+ 
							"where con_name = upper('%s');",
							String.valueOf(pdbName).replace("'", "''"));
		String queryResult = sql.simpleQueryNoError(pdbName, query);
		// Any existing saved state, with whatever mode it records, is left untouched and is never
		// overwritten.
		if (Integer.parseInt(queryResult) > 0) {
			upgLogger.info(lang.entxt("SPS_NOOP", pdbName));
			return;
		}
		
		saveState(pdbState.get());
	}
	
	/**
	 * Logic behind executing alter pluggable database save state command.
	 * If the PDB is not in the captured state and changing it is allowed,
	 * the PDB is moved to the captured state, the state is saved and the
	 * PDB is moved back to its current state.
	 */
	private void saveState(PDBStateInfo pdbStateInfo) throws AutoUpgException {
		try {
			PDBStateInfo currentPdbState = db.getPdbStateInfo(pdbName);
			upgLogger.info(lang.entxt("SPS_DEBUG_INFO",
					pdbStateInfo.getDbStatus(), pdbStateInfo.getOpenMode(),
					pdbStateInfo.getLoginStatus()));
			upgLogger.info(lang.entxt("SPS_DEBUG_INFO",
					currentPdbState.getDbStatus(),
					currentPdbState.getOpenMode(),
					currentPdbState.getLoginStatus()));
			// The states are compared with != because they are enum-like values; a difference in
			// any one of the three fields counts as a mismatch.
			boolean notInCorrectState =
					currentPdbState.getDbStatus() != pdbStateInfo.getDbStatus()
					|| currentPdbState.getOpenMode() != pdbStateInfo.getOpenMode()
					|| currentPdbState.getLoginStatus() != pdbStateInfo.getLoginStatus();
			if (notInCorrectState) {
				// change PDB state
				if (!changePdbState) {
					upgLogger.info(lang.entxt("SPS_WRONG_STATE"));
					return;
				}
				
				upgLogger.info(lang.entxt("SPS_CHANGING_STATE"));
				
				int changeStatus = db.dbOpenPdbInAnyMode(pdbName, pdbStateInfo);
				// A return of 1 means the PDB could not be opened in the captured state, so saving
				// is skipped instead of recording the wrong state.
				if (changeStatus == 1) {
					// the requested state could not be reached
					upgLogger.warn(lang.entxt("SPS_UNSUPPORTED_STATE"));
					return;
				}

				upgLogger.info(lang.entxt("SPS_DEBUG_INFO",
						db.getDbStatus(pdbName),
						db.getDbOpenMode(pdbName),
						db.getLoginMode(pdbName)));
			}
			// save the state
			sql.quickSQL(pdbName, "alter pluggable database save state;");
			
			// restore back original state of the PDB
			if (notInCorrectState && changePdbState) {
				db.dbOpenPdbInAnyMode(pdbName, currentPdbState);
			}
			
		} catch (SQLException e) {
			AutoUpgException ae = AutoUpgException.convertToUpgrade(new SQL100(e));
			ProgressManager.processAuException(this, upgLogger, ae, ae.getMessage());
			throw ae;
		}	
	}

	/**
	 * @see PostUpgradeStep#executeStep()
	 */
	@Override
	public void executeStep() throws AutoUpgException {
		this.action();
	}

	/**
	 * @see DrainStep#getMessage()
	 */
	@Override
	public String getMessage() {
		return lang.txt("SPS_MSG");
	}

	/**
	 * @see DrainStep#getErrorMessage()
	 */
	@Override
	public Optional<String> getErrorMessage() {
		return Optional.empty();
	}
	
	/**
	 * @see PostUpgradeStep#getDetails()
	 */
	@Override
	public String getDetails() {
		String details
			= validationStatus == PostActions.PostStatus.FAILURE 
			? lang.txt("SPS_DETAILS", pdbName, validationStatus,
						validationException.toString())
			: lang.txt("SPS_DETAILS_NONE", pdbName, validationStatus);
		return details;
	}

	/**
	 * @see PostUpgradeStep#getENDetails()
	 */
	@Override
	public String getENDetails() {
		String details
			= validationStatus == PostActions.PostStatus.FAILURE 
			? lang.txt("SPS_DETAILS", pdbName, validationStatus,
						validationException.toString())
			: lang.txt("SPS_DETAILS_NONE", pdbName, validationStatus);
		return details;
	}
}
