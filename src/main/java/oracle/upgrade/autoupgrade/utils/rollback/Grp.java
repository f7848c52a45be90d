package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.GRP100;
import oracle.commons.utils.errors.GRP101;
import oracle.commons.utils.errors.GRP102;
import oracle.commons.utils.errors.GRP103;
import oracle.commons.utils.errors.GRP104;
import oracle.commons.utils.errors.GRP105;
import oracle.commons.utils.errors.GRP106;
import oracle.commons.utils.errors.GRP107;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Defines what <code>Grp</code> does. Since the creation of a restore point
 * and its removal share quite a bit of the code, both call an upper class
 * <code>Grp</code>
 * 
 *
 * @param <STAGE>
 * @param <CONTEXT>
 * @param <JOB>
 */
public abstract class Grp<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonBackBone<STAGE, CONTEXT, JOB> {

	/**
	 * points to the CommonConfig of the database
	 */
	private final CommonConfig              config;
	/**
	 * A reference to an instance of ExecuteSql
	 */
	private final ExecuteSql sql;

	/**
	 * name of the guaranteed restore point
	 */
	private final String							grpName;

	/**
	 * A reference to an instance of logger factory
	 */
	protected final UpgLogger               logger;
	/**
	 * A reference to an instance of Language class
	 */
	protected final Language                      lang    = Language.getInstance();

	/**
	 * Picks the connection once for the object's lifetime: useSource runs every statement against
	 * the source home, otherwise the target home. The restore point name is also fixed here, so
	 * create, drop and flashback always use the same name.
	 */
	public Grp(CommonConfig config, JOB job, UpgLogger logger, boolean useSource) {
		super(job, logger);

		this.config = config;
		this.logger = logger;

		if (useSource) {
			sql = ExecuteSql.execFromSource(logger, config);
		} else {
			sql = ExecuteSql.execFromTarget(logger, config);
		}
		this.grpName = Utilities.getGRPName(config);
	}

	/**
	 * Invokes the process exception methods. The actual method depends on the
	 * outcome of a Restore creation. The implementation of this method needs
	 * to be located in the invoking class.
	 *
	 * @param e
	 *            a CommonException
	 * @param phase
	 *            a message key
	 */
	protected abstract void processAuException(CommonException e,String phase);

	/*
	 * ===============================================================
	 *
	 * Public methods ====
	 * ===============================================================
	 */

	/**
	 * A central method for creating GRP (restore point)
	 * 
	 * @param xConName (container name for code)
	 * @throws CommonException if an error occurs
	 */
	public void createGRP(String xConName) throws CommonException {

		logger.info(lang.entxt("START"));
		progress.updateProgressPercentage(1);

		// Upper-cases the container name so it matches the form dropGRP also upper-cases to before
		// recording or removing the name.
		String conName = xConName.toUpperCase();

		/*
		 * Test if it is possible for a given db/pdb to be used with GRP.
		 */
		try {
			// Order matters: the prerequisite checks run before any drop. A stale point with the
			// same name is then dropped so the CREATE below does not collide with it. Any failure
			// is reported through processAuException and then rethrown unchanged.
			isDbReadyToCreateGrp(conName);
			dropGRP(conName);
		} catch (GRP100 | GRP102 | GRP106 e) {
			processAuException(e,e.getMessage());
			throw e;
		}

		/*
		 *                      C R E A T E    -    G R P
		 *                             C O R E    S E C T I O N
		 */
		String sqlCode = "CREATE RESTORE POINT " + this.grpName + " GUARANTEE FLASHBACK DATABASE;";
		// Error 38708 is mapped to GRP105 (recovery area space). Every other SQL error becomes
		// GRP101. Each is reported, logged and put in the details before being thrown.
		try {
			sql.quickSQL(conName, sqlCode);
		} catch (SQLException e) {
			String errMessage;
			CommonException errAUException;
			// 38708 is reported as a lack of space in the recovery area
			if (e.getErrorCode() == 38708) {
				errMessage = "GRP_CREATION_FAILED_SPACE";
				errAUException = new GRP105();
			} else {
				errMessage = "GRP_CREATION_FAILED";
				errAUException = new GRP101();
			}

			processAuException(errAUException,errMessage);
			logger.errorBoth(e, errMessage, conName);
			logger.debug(lang.entxt("SQLEXCEPTION")+e.getMessage());
			updateDetails(lang.txt(errMessage,conName));
			throw errAUException;
		}
		/*
		 * A new GRP point, record its name.
		 */

		logger.info(lang.entxt("GRP_ADD", this.grpName, getJob().getJobId()));
		// The name is recorded only after the CREATE succeeded, so a failed creation leaves
		// nothing recorded.
		addGrpName(conName, this.grpName);

		/*
		 * GRP creation was successful. Update upgrade status details and return.
		 */
		progress.updateProgressPercentage(100);
		progress.updateProgressStatusSuccess();

		logger.infoBoth("GRP_CREATION_SUCCESSFUL", conName, grpName);
		updateDetails(lang.txt("GRP_CREATION_SUCCESSFUL"));
		logger.info(lang.entxt("STOP"));

	}

	/**
	 * Get a list of available restore points
	 * 
	 * @return a list of all GRP names
	 */
	private List<String> getGrps() {
		// Runs with a null container. Ordered oldest first. On SQL failure the error is logged and
		// an empty list is returned, and restoreGRP then reports the point as missing (GRP107).
		String query="select name from sys.v$restore_point order by time asc;";
		try {
			return sql.quickSQL(null, query);
		} catch (SQLException e) {
			logger.error(lang.entxt("SQLEXCEPTION"),e);
		}
			return Collections.emptyList();
	}

	/**
	 * Performs a restore GRP (flashback database) for the given container
	 */
	public void restoreGRP(String conName) throws CommonException {
		logger.info(lang.entxt("START"));

		final List<String> grps = getGrps();
		logger.info(lang.entxt("REST_GRPS_FOUND", grps, getJob().getJobId(), config.getSid()));
		// The match ignores case, because the view may report the name in a different case than
		// grpName.
		final boolean grpExists = grps.stream()                 // Convert to Stream
				.anyMatch(grp -> grp.equalsIgnoreCase(grpName));
		if (!grpExists) {
			throw new GRP107(grpName);
		}

		final String recoverSql = "flashback database to restore point " + this.grpName + ";";
		// Readiness is checked before flashback. A not-ready database throws GRP104 from inside
		// the check, so the GRP103 on the next line is reached only on a false return. The
		// flashback itself may run up to 3600 * 1000 ms, which is one hour.
		try {
			if (!isDbReadyToRestoreGrp(conName)) {
				throw new GRP103();
			}
			sql.quickSQL(conName, recoverSql, 3600 * 1000L);
		} catch (SQLException e) {
			logger.error(lang.entxt("GRP_RECOVER_FAILED"), e, lang.txt("GRP_RECOVER_FAILED"));
			logger.debug(lang.entxt("GRP_RECOVER_FAILED"));
			throw new GRP103(e);
		}
		logger.infoBoth("GRP_RECOVER_SUCCESSFUL", conName, grpName);

		logger.info(lang.entxt("STOP"));

	}
	

	/*
	 * ===============================================================
	 *
	 * Core methods for the above public methods ====
	 * ===============================================================
	 */

	
	/**
	 * Checks if a database is ready for restore point recovery.
	 *
	 * @param conName
	 * @return true - if db is ready for restore point
	 * @throws CommonException
	 */
	private boolean isDbReadyToRestoreGrp(String conName) throws CommonException {
		logger.info(lang.entxt("START"));

		// In a CDB, flashback is accepted only from CDB$ROOT. Any other container is rejected
		// before the database state is read.
		if (config.isCdb() && !conName.equals("CDB$ROOT")) {
			throw (new GRP104());
		}

		/*
		 *         This code is independent of any phase. Is it ok to use Source or
		 *         should we have a database for the phase?
		 */
		CommonDatabase<?> database = CommonDatabase.useSource(this.config, this.logger);
		// An unknown status counts as CLOSED. Only MOUNTED returns true; every other state throws
		// GRP104, so this method never returns false.
		DBStatus dbStatus = database.queryDbStatus().orElse(DBStatus.CLOSED);

		if (dbStatus == DBStatus.MOUNTED) {
			logger.info(lang.entxt("STOP"));
			return true;
		}
		logger.warn(lang.entxt("GRP_RECOVER_INV_DB_STATE", conName), lang.txt("GRP_RECOVER_INV_DB_STATE", conName));
		logger.debug(conName + " is not ready to recover");

		logger.info(lang.entxt("STOP"));
		throw (new GRP104());
	}

	/**
	 *                     R   E   M   O   V   E  -  G R P 
	 *                           C O R E   C O D E 
	 * Drops the restore point; a missing restore point is ignored.
	 * @param conName
	 * @throws GRP102
	 */
	public void dropGRP(String conName) throws GRP102 {
	
		logger.info(lang.entxt("START"));

		conName = conName.toUpperCase();
		// The PL/SQL block turns ORA-38780 (restore point does not exist) into a no-op. Dropping
		// is therefore idempotent, and createGRP can call it unconditionally. Any other error is
		// re-raised and becomes GRP102.
		final String sqlCode = String.join("\n", "BEGIN",
				"   EXECUTE IMMEDIATE 'DROP RESTORE POINT " + this.grpName + "';",
				"EXCEPTION WHEN OTHERS THEN", "   IF SQLCODE = -38780 THEN",
				"     NULL;-- RESTORE POINT DOES NOT EXIST.", "   ELSE", "     RAISE;",
				"   END IF;",
				"END;", "/");

		try {
			sql.quickSQL(conName, sqlCode);
		} catch (SQLException e) {
			logger.error(lang.entxt("GRP_REMOVAL_FAILED", conName, this.grpName), e,
					lang.txt("GRP_REMOVAL_FAILED", conName, this.grpName));
			updateMessage(lang.txt("GRP_REMOVAL_FAILED", conName, this.grpName));
			throw new GRP102(e);
		}

		// The recorded name is cleared only after a successful drop, including when the point did
		// not exist.
		rmGrpName(conName);
		logger.info(lang.entxt("GRP_REMOVAL_SUCCESSFUL", conName, this.grpName),
				lang.txt("GRP_REMOVAL_SUCCESSFUL", conName, this.grpName));
		updateDetails(lang.txt("GRP_REMOVAL_SUCCESSFUL", conName, this.grpName));

		logger.info(lang.entxt("STOP"));

	}

	/**
	 * Checks whether a database is ready for GRP creation. The following
	 * requirements are checked:
	 * <ul>
	 * <li>Archive log status</li>
	 * <li>Recovery File Destination</li>
	 * </ul>
	 *
	 * @param conName
	 * @throws GRP100
	 * @throws GRP106
	 */
	private void isDbReadyToCreateGrp(String conName) throws GRP100, GRP106 {

		// Archive log mode is checked first (GRP106), then the recovery file destination (GRP100).
		// Only the first failure is reported.
		if (!isDbInArchiveMode(conName)) {
			throw new GRP106(lang.entxt("GRP_IS_NOT_READY_TO_BE_CREATED"));
		}
		if (!isRecoveryFileDest(conName)) {
			throw new GRP100(lang.entxt("GRP_NO_RECOVERY_FILE_DEST"));
		}

	}

	/**
	 * Checks whether a database is in archive mode. Queries v$database
	 * @param conName - container name
	 * @return True if db in archive mode
	 */
	private boolean isDbInArchiveMode(String conName) {
		final String sqlCode = "select log_mode from sys.v$database;";

		final String log_mode = sql.simpleQueryNoError(conName, sqlCode);

		boolean isRetStat;
		// A null result (query failed) counts as not in ARCHIVELOG mode.
		if (log_mode != null && log_mode.equals("ARCHIVELOG")) {
			isRetStat = true;
		} else {
			isRetStat = false;
			logger.error(lang.entxt("GRP_IS_NOT_READY_TO_BE_CREATED"),
					lang.txt("GRP_IS_NOT_READY_TO_BE_CREATED"));
		}

		return isRetStat;
	}
	
	/**
	 * Check if the <code>Recovery File Destination</code> exists.
	 * 
	 * @param conName - container name
	 * @return True if Recovery File Destination exists 
	 */
	private boolean isRecoveryFileDest(String conName) {

		final String sqlCode = "select count(*) FROM SYS.V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;";

		final String recoveryFileDest = sql.simpleQueryNoError(conName, sqlCode);
		boolean isRetStat;
		// A null result (query failed) or a count of "0" means no destination is configured.
		if (recoveryFileDest != null && !recoveryFileDest.equals("0")) {
			isRetStat = true;
		} else {
			logger.error(lang.entxt("GRP_NO_RECOVERY_FILE_DEST"),
					lang.txt("GRP_NO_RECOVERY_FILE_DEST"));
			isRetStat = false;
		}
		return isRetStat;
	}

	/**
	 * Stop all pending SQL statements
	 */
	public void killSwitch() {
		sql.stopAllSql();
	}
}
