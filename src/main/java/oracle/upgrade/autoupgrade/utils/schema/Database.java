/*
 * Starts, stops, opens and closes an Oracle instance, its CDB root and its PDBs for upgrade and
 * patching jobs, and answers questions about their state. It does this by sending SQL*Plus
 * statements through the ExecuteSql chosen by the static factories. Most operations follow the
 * same steps: build the command text, run it with doSqlCmds or quickSQL, log the returned buffer,
 * scan it with the shared CheckForErrors, and turn the result into an int status or an
 * AutoUpgException. The stage field and the inherited config decide which PDBs are in scope.
 * Instance restarts shut down before starting up, then open PDBs in a mode that matches the root's
 * mode. An upgrade abort kills leftover catcon and sqlplus OS processes before it issues any
 * shutdown.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.COM129;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.commonx.utils.wallet.KeyStoreUtils;
import oracle.commonx.utils.wallet.WalletStatus;
import oracle.upgrade.autoupgrade.dbupgrade.CallCompile;
import oracle.upgrade.autoupgrade.dbupgrade.DatapatchRu;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgInterruptedException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1003;
import oracle.upgrade.autoupgrade.utils.errors.UPG1604;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordRequired;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.TdeContext;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PDBStateInfo;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.PdbOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class Database extends CommonDatabase<UpgradeConfig> {

    /**
     * Stage this instance works for. It picks the PDB list from config, is checked by openAllPdbs
     * to skip opening PDBs on clusterware in SYSUPDATES and GRPRESTORE, and is named in the
     * failure reason that processAuException writes.
     */
    private final Stage stage;

    /**
     * One scanner per instance, built from the Oracle home, the SID and the configured ignore
     * list, so every checkBuf call in this class uses the same ignore rules.
     */
    private final CheckForErrors checkForErrors;

    /**
     * checkForErrors is built after super(...) because createCheckForErrors reads oracleHome,
     * config and logger, which come from the superclass.
     */
    private Database(ExecuteSql executeSql, UpgLogger logger, UpgradeConfig config, Stage stage) {
        super(executeSql, logger, config);
        this.stage = stage;
        this.checkForErrors = createCheckForErrors();
    }

    /**
     * Takes config.getIgnoreErrorsAry() once, at construction, so a later change to the config's
     * ignore list does not reach this instance.
     */
    private CheckForErrors createCheckForErrors() {
        logger.debug("Creating instance of CheckForErrors");
        CheckForErrors checkForErrors = new CheckForErrors(oracleHome, config.getSid(), this.logger,
                this.config.getIgnoreErrorsAry());
        logger.debug("Database instance creation in progress");
        return checkForErrors;
    }

    /**
     * init instance of Database using smart execution to determine when/where to execute SQL statements
     *
     * @param logger
     * @param upgCfg
     * @param stage
     * @return
     */
    public static Database useSmartDB(UpgLogger logger, UpgradeConfig upgCfg, Stage stage) {
        // The SQL runner comes from ExecuteSql.smartExec, which takes the stage into account,
        // unlike the fixed source, target and target-CDB variants below.
        return new Database(ExecuteSql.smartExec(logger, upgCfg, stage), logger, upgCfg, stage);
    }

    /**
     * init instance of Database using only source database to execute SQL statements
     *
     * @param logger
     * @param upgCfg
     * @param stageName
     * @return
     */
    public static Database useSource(UpgLogger logger, UpgradeConfig upgCfg, String stageName) {
        // Stage.valueOf is matched on the upper-cased name, so "preupgrade" resolves to
        // PREUPGRADE, while a name with no matching constant throws IllegalArgumentException.
        return new Database(ExecuteSql.execFromSource(logger, upgCfg), logger, upgCfg,
                Stage.valueOf(stageName.toUpperCase()));
    }

    /**
     * init instance of Database using only target database to execute SQL statements
     *
     * @param logger
     * @param upgCfg
     * @param stageName
     * @return
     */
    public static Database useTarget(UpgLogger logger, UpgradeConfig upgCfg, String stageName) {
        return new Database(ExecuteSql.execFromTarget(logger, upgCfg), logger, upgCfg,
                Stage.valueOf(stageName.toUpperCase()));
    }

    /**
     * init instance of Database using only target container to execute SQL statements
     *
     * @param logger
     * @param upgCfg
     * @param stageName
     * @return
     */
    public static Database useTargetCDB(UpgLogger logger, UpgradeConfig upgCfg, String stageName) {
        return new Database(ExecuteSql.execFromTargetCDB(logger, upgCfg), logger, upgCfg,
                Stage.valueOf(stageName.toUpperCase()));
    }

    /**
     * init instance of Database using only custom ExecuteSql from ExecEnv to execute SQL statements
     *
     * @param logger
     * @param sql
     * @param stage
     * @return
     */
    public static Database useCustomDB(UpgLogger logger, ExecuteSql sql, Stage stage) {
        // The config is taken from the supplied ExecuteSql and cast, so that runner must have been
        // built with an UpgradeConfig, otherwise a ClassCastException is thrown here.
        return new Database(sql, logger, (UpgradeConfig)sql.getConfig(), stage);
    }

    /**
     * check if the database instance is in upgrade mode
     *
     * @param isErrorCheck should check execution errors
     * @return either true or false (OPEN in upgrade mode)
     */
    public boolean isDBOpenedUpgrade(boolean isErrorCheck) {
        boolean isOpened = false;

        logger.info(lang.entxt("START"));

        // A null container makes isDBOpen query the default connection, and passing true accepts
        // only the OPEN MIGRATE status.
        isOpened = this.isDBOpen((String) null, isErrorCheck, true);

        logger.info(lang.entxt("STOP"));
        return isOpened;
    }

    /**
     * check if the database instance is open, either in upgrade mode or in normal open state
     *
     * @param isErrorCheck should check execution errors
     * @return either true or false (either OPEN MIGRATE or OPEN)
     */
    public boolean isDBOpened(boolean isErrorCheck) {
        boolean isOpened = false;

        logger.info(lang.entxt("START"));

        // Upgrade mode is tested first, and the plain OPEN check runs only if it failed, so at
        // most two status queries are made.
        isOpened = this.isDBOpen((String) null, isErrorCheck, true);
        if (!isOpened) {
            isOpened = this.isDBOpen((String) null, isErrorCheck, false);
        }

        logger.info(lang.entxt("STOP"));
        return isOpened;
    }

    /**
     * check if the container is open, either in upgrade mode or in normal open state
     *
     * @param containerName container
     * @param isErrorCheck  should check execution errors
     * @return either true or false (either OPEN MIGRATE or OPEN)
     */
    public boolean isDBOpened(String containerName, boolean isErrorCheck) {
        boolean isOpened = false;

        logger.info(lang.entxt("START"));

        // Same two-step check as the instance-level variant, but every query runs inside the named
        // container.
        isOpened = this.isDBOpen(containerName, isErrorCheck, true);
        if (!isOpened) {
            isOpened = this.isDBOpen(containerName, isErrorCheck, false);
        }

        logger.info(lang.entxt("STOP"));
        return isOpened;
    }

    /**
     * check if the container is open in the given mode
     *
     * @param containerName
     * @param isErrorCheck
     * @param openDbMode    true is upgrade mode, false is normal open state
     * @return
     */

    public boolean isDBOpened(String containerName, boolean isErrorCheck, boolean openDbMode) {
        boolean isOpened = false;

        logger.info(lang.entxt("START"));

        isOpened = this.isDBOpen(containerName, isErrorCheck, openDbMode);

        logger.info(lang.entxt("STOP"));
        return isOpened;
    }


    /**
     * check if the specified container is open in upgrade mode or in normal open state
     *
     * @param containerName      container
     * @param isErrorCheck       error checking
     * @param isDBOpenedForUpgrade true to check for upgrade mode, false to check for normal open state
     * @return either true or false {true = in the requested state, false = not in it}
     */
    private boolean isDBOpen(String containerName, boolean isErrorCheck, boolean isDBOpenedForUpgrade) {

        // Starts at status 0, so when isErrorCheck is false the buffer is compared directly
        // without any error scan.
        CheckForErrorsStatus status = new CheckForErrorsStatus(0);

        boolean isOpened = false;
        String msgeng = null;
        String msgloc = null;
        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN"));

        List<String> sqlCommands = new ArrayList<>();
        // The instance status row is the only input used here; the result depends on its exact
        // text.
        sqlCommands.add("select status from sys.v$instance;");

        String sqlRetBuffer;

        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_VALIDATE"));
        try {
            // Any SQLException is logged and reported as not opened, so callers cannot tell a
            // failed query from a closed database.
            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, containerName,null,  true);
        } catch (SQLException se) {
            msgeng = lang.entxt("DBOPEN_ERROR");
            msgloc = lang.txt("DBOPEN_ERROR");
            logger.info(msgeng, se, msgloc);
            return isOpened;
        }

        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

        if (isErrorCheck) {
            status = this.checkForErrors.checkBuf(containerName, sqlRetBuffer);
        }

        logger.info(lang.entxt("END") + lang.entxt("DBOPEN_VALIDATE"));

        if ((status.getStatus() == 0) && (sqlRetBuffer != null)) {
            // Newlines are removed before an exact equals, so a buffer of "OPEN" followed by a
            // newline matches DBStatus.OPEN's column value, while output with extra spaces or
            // headings would not.
            sqlRetBuffer = sqlRetBuffer.replaceAll(Constants.NEW_LINE, "");
            if (!isDBOpenedForUpgrade && sqlRetBuffer.equals(DBStatus.OPEN.getColumnVal())) {
                isOpened = true;
            }
            if (isDBOpenedForUpgrade && sqlRetBuffer.equals(DBStatus.OPEN_MIGRATE.getColumnVal())) {
                isOpened = true;
            }
        }

        if (isOpened) {
            msgeng = lang.entxt("DBOPEN_OKAY");
            msgloc = lang.txt("DBOPEN_OKAY");
        } else {
            msgeng = lang.entxt("DBOPEN_ERROR");
            msgloc = lang.txt("DBOPEN_ERROR");
        }

        // Only the error-checking path logs the localized message as well as the English one.
        if (isErrorCheck) {
            logger.info(msgeng, msgloc);
        } else {
            logger.info(msgeng);
        }

        logger.info(lang.entxt("END") + lang.entxt("DBOPEN"));
        logger.info(lang.entxt("STOP"));
        return isOpened;
    }

    /**
     * Check if the database instance is in open state
     *
     * @return either true or false (OPEN)
     */

    public boolean isDBOpen() {
        logger.info(lang.entxt("START"));

        // Any successful query returns the literal 'open', so this is true whenever the instance
        // answers a query at all, whatever its open mode.
        String result = executeSql.simpleQueryNoError("select 'open' from sys.dual;");

        logger.info(lang.entxt("STOP"));
        return ((result != null) && (result.equals("open")));

    }

    /*
    Open PDB in UPGRADE mode
     */
    @Override
    public int dbOpenPdbForUpgrade(String containerName) {
        // Delegates to the inherited dbOpenPdb, with true selecting upgrade mode; the restricted
        // variant below passes false.
        return dbOpenPdb(containerName, true);
    }

    /*
    Open PDB in NORMAL RESTRICTED mode
     */
    public int dbOpenPdbNormalRestricted(String containerName) {
        logger.info(lang.entxt("START"));
        int dbOpenPdb = dbOpenPdb(containerName, false);
        logger.info(lang.entxt("STOP"));
        return dbOpenPdb;
    }


    /**
     * Close a specific PDB and reopen it in the given state
     *
     * @param pdbStateInfo PDB expected open mode and status
     */
    public int dbOpenPdbInAnyMode(final String pdbName, PDBStateInfo pdbStateInfo) {
        // Unpacks the three parts of the saved state so the overload below can validate them
        // together.
        return dbOpenPdbInAnyMode(pdbName, pdbStateInfo.getDbStatus(), pdbStateInfo.getOpenMode(),
                pdbStateInfo.getLoginStatus());
    }

    /**
     * Close a specific PDB and reopen it in the given state
     *
     * @param dbStatus    PDB expected open status (OPEN)
     * @param openMode    PDB expected open mode (READ ONLY|READ WRITE)
     * @param loginStatus PDB expected open type (RESTRICTED|ALLOWED)
     */
    public int dbOpenPdbInAnyMode(final String pdbName, DBStatus dbStatus, DBOpenMode openMode,
                                  DBLoginStatus loginStatus) {

        logger.info(lang.entxt("START"));
        // Exactly one of these flags can be true for a valid combination. Each fixes all three
        // inputs, for example OPEN, READ_WRITE, RESTRICTED is restrictedMode and OPEN_MIGRATE,
        // READ_WRITE, RESTRICTED is upgradeMode.
        final boolean normalMode = dbStatus == DBStatus.OPEN && openMode == DBOpenMode.READ_WRITE && loginStatus == DBLoginStatus.ALLOWED;
        final boolean restrictedMode = dbStatus == DBStatus.OPEN && openMode == DBOpenMode.READ_WRITE && loginStatus == DBLoginStatus.RESTRICTED;
        final boolean upgradeMode = dbStatus == DBStatus.OPEN_MIGRATE && openMode == DBOpenMode.READ_WRITE && loginStatus == DBLoginStatus.RESTRICTED;

        final boolean readOnlyMode = dbStatus == DBStatus.OPEN && openMode == DBOpenMode.READ_ONLY && loginStatus == DBLoginStatus.ALLOWED;
        final boolean readOnlyRestrictedMode = dbStatus == DBStatus.OPEN && openMode == DBOpenMode.READ_ONLY && loginStatus == DBLoginStatus.RESTRICTED;

        // Either a CLOSED status or a CLOSED open mode counts as closed, whatever the other two
        // values are.
        final boolean closed = dbStatus == DBStatus.CLOSED || openMode == DBOpenMode.CLOSED;
        final boolean consistentInput = normalMode || restrictedMode || upgradeMode || readOnlyMode || readOnlyRestrictedMode || closed;

        // Any other mix, such as OPEN_MIGRATE with READ_ONLY, returns 1 before anything is closed,
        // so the PDB is left as it was.
        if (!consistentInput) {
            // something went wrong while reading the status of the PDB
            return 1;
        }

        // always close
        closePDB(pdbName);

        // Set only after closePDB has run unconditionally, so every accepted state, closed
        // included, passes through a close first.
        final int status;
        // Example: OPEN, READ_ONLY, ALLOWED closes the PDB, then reopens it read only through
        // dbOpenPDB and reports 0 without checking the result; restricted and upgrade modes
        // instead return the int from their own open calls.
        if (normalMode || readOnlyMode || readOnlyRestrictedMode) {
            // we need to keep the PDB open
            dbOpenPDB(openMode, loginStatus, pdbName);
            status = 0;
        } else if (restrictedMode) {
            // we need to reopen it in restricted mode
            status = dbOpenPdbNormalRestricted(pdbName);
        } else if (upgradeMode) {
            // the PDB was in upgrade mode so try to go back to that
            status = dbOpenPdbForUpgrade(pdbName);
        } else if (closed) {
            // leave in closed state
            status = 0;
        } else {
            // no idea what state the PDB should be in
            status = 1;
        }
        logger.info(lang.entxt("STOP"));
        return status;
    }


    /*
    Open PDB in ALLOWED mode
     */
    @Override
    public void dbOpenPDB(DBOpenMode openMode, String conName) {
        dbOpenPDB(openMode, DBLoginStatus.ALLOWED, conName);
    }

    @Override
    public void dbOpenPDB(DBOpenMode openMode, DBLoginStatus loginStatus, String conName) {
        logger.info(lang.entxt("START"));

        // Appended right after the mode words, so RESTRICTED yields "open <mode> restricted
        // instances=all" and ALLOWED leaves the suffix out.
        final String restricted = loginStatus == DBLoginStatus.RESTRICTED ? " restricted" : "";

        final String closeDML;
        final String openDML;
        // Application PDB clones and PDB$SEED get the _oracle_script session setting on the same
        // line batch as the close and open statements; other PDBs get the bare statements.
        if (AppUtils.pdbIsAppPDBClone(conName, this.config, this.stage) || conName.equals("PDB$SEED")) {
            closeDML = String.join(Constants.NEW_LINE, "alter session set \"_oracle_script\" = true;",
                    "alter pluggable database \"" + conName + "\" close immediate instances=all;");

            openDML = String.join(Constants.NEW_LINE, "alter session set \"_oracle_script\" = true;",
                    "alter pluggable database \"" + conName + "\" open " + openMode.getColumnVal().toLowerCase()
                            + restricted + " instances=all;");
        } else {
            closeDML = "alter pluggable database \"" + conName + "\" close immediate instances=all;";
            openDML = "alter pluggable database \"" + conName + "\" open " + openMode.getColumnVal().toLowerCase()
                    + restricted + " instances=all;";
        }

        try {
            // Closes only when the PDB is neither CLOSED nor MOUNTED, and getDbStatus throws
            // AutoUpgException for a name outside the configured PDB list, which ends up in the
            // catch below.
            final DBStatus status = this.getDbStatus(conName);
            if (status != DBStatus.CLOSED && status != DBStatus.MOUNTED) {
                executeSql.quickSQL("CDB$ROOT", closeDML);
            }
        } catch (AutoUpgException | SQLException e) {
            // A failure whose message contains ORA-65020 is dropped without logging; any other
            // close failure is only logged, and the open step still runs.
            if (e.getMessage() != null &&  e.getMessage().contains("ORA-65020")) {
                // ignore
            } else {
                logger.info(e.getMessage(), e);
            }
        }

        try {
            // The open mode is read after the close step, so it reflects the state the close left
            // behind; no statement runs when the PDB already has the requested mode.
            final DBOpenMode currentOpenMode = this.getDbOpenMode(conName);
            if (currentOpenMode != openMode) {
                executeSql.quickSQL("CDB$ROOT", openDML);
            }
        } catch (AutoUpgException | SQLException e) {
            // A message carrying ORA-65019 is logged at info level. So is the "Warning: PDB
            // altered with errors" text, but only when the job recorded skip_tde_key_import for
            // this container or the run is patching in normal mode. Everything else is logged as
            // an error; nothing is rethrown, so callers get no failure signal.
            boolean ora65019 = e.getMessage() != null &&  e.getMessage().contains("ORA-65019");
            boolean isWarning = e.getMessage() != null && e.getMessage().contains("Warning: PDB altered with errors");
            final Optional<UpgradeJob> job = UpgradeUtilities.getJobFromUpgradeConfig(this.config);
            final boolean ignorePdbOpenError = isWarning && job.isPresent() && job.get()
                    .getFromDB(conName, ContextValues.skip_tde_key_import).isPresent();
            final boolean ignorePdbOpenErrorForPatching = isWarning && this.config.isPatchingInNormalMode();
            if (ora65019 || ignorePdbOpenError || ignorePdbOpenErrorForPatching) {
                logger.info(e.getMessage());
            } else {
                logger.error(e.getMessage(), e);
            }
        }

        logger.info(lang.entxt("STOP"));
    }

    /**
     * Tries to close PDB safely
     *
     * @param conName PDB name to close
     */
    public void closePDB(String conName) {
        // Always sets _oracle_script, unlike dbOpenPDB, so this close works the same for seed,
        // clones and ordinary PDBs, and it is run from CDB$ROOT.
        String closeDML = String.join(Constants.NEW_LINE, "alter session set \"_oracle_script\" = true;",
                "alter pluggable database \"" + conName + "\" close immediate instances=all;");

        try {
            executeSql.quickSQL("CDB$ROOT", closeDML);
        } catch (SQLException e) {
            // Only SQLException is caught; text containing ORA-65020 is skipped silently and any
            // other failure is logged.
            if (e.getMessage() != null &&  e.getMessage().contains("ORA-65020")) {
                // ignore
            } else {
                logger.error(e.getMessage(), e);
            }
        }
    }
    
    /**
     * The four public wrappers differ only in the two flags given to dbOpen: upgrade or restricted
     * startup, and whether PDBs are then opened (for a CDB); the RootOnly variants skip the PDB
     * step.
     */
    public int dbOpenForUpgrade(String pFile) {
        logger.info(lang.entxt("START"));

        int dbOpen = dbOpen(pFile, true, true);

        logger.info(lang.entxt("STOP"));
        return dbOpen;
    }

    public int dbOpenRestricted(String pFile) {
        logger.info(lang.entxt("START"));

        int dbOpen = dbOpen(pFile, false, true);

        logger.info(lang.entxt("STOP"));
        return dbOpen;
    }

    public int dbOpenForUpgradeRootOnly(String pFile) {
        logger.info(lang.entxt("START"));

        int dbOpen = dbOpen(pFile, true, false);

        logger.info(lang.entxt("STOP"));
        return dbOpen;
    }

    public int dbOpenRestrictedRootOnly(String pFile) {
        logger.info(lang.entxt("START"));

        int dbOpen = dbOpen(pFile, false, false);

        logger.info(lang.entxt("STOP"));
        return dbOpen;
    }

    /**
     * restart the instance in upgrade or restricted mode with the given pfile
     *
     * @param pFile
     * @param isUpgradeMode
     * @param isPdbsOpened
     * @return status of the startup
     */
    private int dbOpen(String pFile, boolean isUpgradeMode, boolean isPdbsOpened) {
        List<String> openCommands = null;

        CheckForErrorsStatus retStat = new CheckForErrorsStatus(0);

        logger.info(lang.entxt("START"));

        // A missing pfile stops the restart before shutdown, so the running instance is not
        // touched.
        File file = new File(pFile);

        if (!file.exists()) {
            // A synthetic ORA-01078 text naming the pfile is run through the error checker before
            // returning 1, the same status used for the other early failures.
            retStat = this.checkForErrors.checkBuf("ORA-01078:" + pFile);
            logger.error(lang.entxt("PFILE", pFile), lang.txt("PFILE", pFile));
            return 1;
        }

        String shutdownCmd = "shutdown immediate;";
        List<String> shutdownCommands = Collections.singletonList(shutdownCmd);
        String shutdownBuffer;

        try {
            // The instance is shut down immediately before the restart; if the shutdown itself
            // throws, no startup is tried and 1 is returned.
            shutdownBuffer = executeSql.doSqlCmds(shutdownCommands, null, null,  true);
        } catch (SQLException se) {
            logger.error(lang.entxt("DBCLOSE_FAILED", dbName, se.getMessage()), se,
                    lang.txt("DBCLOSE_FAILED", dbName, se.getLocalizedMessage()));
            return 1;
        }
        logger.info(lang.entxt("SQLPLUS_BUF") + shutdownBuffer);

        String startUpgrade = "startup upgrade";
        String startRestricted = "startup restrict";
        // With pFile "/u01/init.ora" and upgrade mode the single command becomes "startup upgrade
        // pfile='/u01/init.ora';", and restricted mode gives "startup restrict
        // pfile='/u01/init.ora';".
        String withPFile = "pfile='" + pFile + "';";

        if (isUpgradeMode) {
            // UPGRADE
            openCommands = Collections.singletonList(startUpgrade + " " + withPFile);
        } else {
            // RESTRICTED
            openCommands = Collections.singletonList(startRestricted + " " + withPFile);
        }

        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_UPGRADE", openCommands));
        String openBuffer;
        try {
            openBuffer = executeSql.doSqlCmds(openCommands, null, null, true);
        } catch (SQLException se) {
            logger.error(lang.entxt("DBOPEN_FAILED", dbName, se.getMessage()), se,
                    lang.txt("DBOPEN_FAILED", dbName, se.getLocalizedMessage()));
            return 1;
        }
        logger.info(lang.entxt("SQLPLUS_BUF") + openBuffer);

        // The startup buffer is scanned, and if the scan reports an unknown init parameter, the
        // helper edits the pfile and retries the same command until the status changes.
        retStat = this.checkForErrors.checkBuf(openBuffer);
        logger.info(lang.entxt("END") + lang.entxt("DBOPEN_UPGRADE", openCommands));
        retStat = checkForUnknownParametersWhenDbOpen(retStat, openCommands, "DBOPEN_UPGRADE");
        if (retStat.getStatus() != 0) {
            logger.error(lang.entxt("DBOPEN_FAILED", dbName, openBuffer), lang.txt("DBOPEN_FAILED", dbName, openBuffer));
            return retStat.getStatus();
        }
        // For a CDB with PDB opening requested, PDBs follow the root: OPEN_MIGRATE after an
        // upgrade startup, otherwise plain OPEN, and restricted in both cases. A non-zero PDB
        // result replaces the root's success status.
        if (this.config.isCdb() && isPdbsOpened) {
            int ret = openAllPDBsInUC(isUpgradeMode ? DBStatus.OPEN_MIGRATE : DBStatus.OPEN, DBLoginStatus.RESTRICTED);
            if (ret != 0) {
                return ret;
            }
        }

        logger.info(lang.entxt("STOP"));
        return retStat.getStatus();
    }

    /**
     * open the instance in normal mode
     *
     * @param pFile pfile to start the instance with, empty to start without one
     * @return status of command success
     */
    public int dbOpenNormal(String pFile) {
        // pFile must be non-null because isEmpty is called on it; an empty string means start
        // without a pfile, and a non-empty path that does not exist returns 1 before the status is
        // queried.
        logger.info(lang.entxt("START"));

        // init pfile
        if (!pFile.isEmpty()) {
            File file = new File(pFile);
            boolean bExist = file.exists();

            if (bExist == false) {
                this.checkForErrors.checkBuf("ORA-01078:" + pFile);
                logger.errorBoth("PFILE", pFile);
                return 1;
            }
        }
        // getDbStatus() maps any AutoUpgException to CLOSED. A CLOSED instance gets a startup
        // command and a MOUNTED one gets "alter database open;". Any other status runs no command,
        // and only the PDB step below applies.
        final DBStatus dbStatus = getDbStatus();
        final String startUpCmd;
        switch (dbStatus)
        {
            case CLOSED:
                startUpCmd = pFile.isEmpty() ? "startup" : String.format("startup pfile='%s';", pFile);
                break;
            case MOUNTED:
                startUpCmd = "alter database open;";
                break;
            default:
                startUpCmd = null;
        }
        if (startUpCmd != null) {
            logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_NORMAL", startUpCmd));

            String openBuffer;

            try {
                openBuffer = executeSql.doSqlCmds(Collections.singletonList(startUpCmd), null, null, true);
            } catch (SQLException se) {
                logger.error(lang.entxt("DBOPEN_FAILED", dbName, se.getMessage()), se,
                        lang.txt("DBOPEN_FAILED", dbName, se.getLocalizedMessage()));
                return 1;
            }
            logger.info(lang.entxt("SQLPLUS_BUF") + openBuffer);

            CheckForErrorsStatus retStat = this.checkForErrors.checkBuf(openBuffer);
            logger.info(lang.entxt("END") + lang.entxt("DBOPEN_NORMAL", startUpCmd));
            retStat = checkForUnknownParametersWhenDbOpen(retStat, Collections.singletonList(startUpCmd), "DBOPEN_NORMAL");
            if (retStat.getStatus() != 0) {
                logger.errorBoth("DBOPEN_FAILED", dbName, openBuffer);
                return retStat.getStatus();
            }
        }
        // This runs even when no startup command was needed, so an already-open CDB still has its
        // PDBs opened OPEN and ALLOWED, which openAllPdbs turns into plain "open".
        if (this.config.isCdb()) {
            int ret = openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
            if (ret != 0) {
                return ret;
            }
        }
        logger.info(lang.entxt("STOP"));
        return 0;
    }

    /**
     * Identify the unsupported parameters in the pfile, delete them and retry the startup.
     *
     * @param retStat      invalid parameter stdout
     * @param openCommands SQL open commands
     * @param loggingKey   message key used for logging the retries
     */
    private CheckForErrorsStatus checkForUnknownParametersWhenDbOpen(CheckForErrorsStatus retStat, List<String> openCommands, String loggingKey) {
        // status 4 marks an unknown init parameter
        while (retStat.getStatus() == 4) {
            // Each pass removes the parameter named in the current status from the pfile and
            // reruns the unchanged commands, so the loop ends only when a rerun returns some
            // status other than 4 or throws.
            logger.warn(lang.entxt("DBOPEN_INITPARAM_ERROR"));
            UpgradeUtilities.deleteUnknownParameterFromPfile(retStat, this.config, this.logger);
            logger.info(lang.entxt("BEGIN") + lang.entxt(loggingKey, openCommands));
            final String openBufferAux;
            try {
                openBufferAux = executeSql.doSqlCmds(openCommands, null, null, true);

            } catch (SQLException se) {
                logger.error(lang.entxt("DBOPEN_FAILED", dbName, se.getMessage()), se,
                        lang.txt("DBOPEN_FAILED", dbName, se.getLocalizedMessage()));
                // A SQLException during a retry ends the loop with status 1, whatever the earlier
                // status was.
                return new CheckForErrorsStatus(1);
            }
            logger.info(lang.entxt("SQLPLUS_BUF") + openBufferAux);
            retStat = this.checkForErrors.checkBuf(openBufferAux);
            logger.info(lang.entxt("END") + lang.entxt(loggingKey, openCommands));
        }
        return retStat;
    }

    /**
     * Tries to open all PDBs
     *
     * @return 1 if errors happen, 0 if everything went fine
     */
    public int openAllPDBsInUC(final DBStatus dbStatus, final DBLoginStatus dbLoginStatus) {
        // Whatever buffer openAllPdbs returns, including null when it skipped the work or an
        // exception message, goes straight to checkBuf; the status from that scan is the return
        // value.
        String pdbOpenBuffer = openAllPdbs(dbStatus, dbLoginStatus);
        final CheckForErrorsStatus retStat = this.checkForErrors.checkBuf(pdbOpenBuffer);
        if (retStat.getStatus() != 0) {
            logger.error(lang.entxt("DBOPEN_FAILED", dbName, pdbOpenBuffer),
                    lang.txt("DBOPEN_FAILED", dbName, pdbOpenBuffer));
        }
        return retStat.getStatus();
    }

    /**
     * Tries to open all PDBs
     *
     * @param allPdbs should open all the PDBs or only pdbName
     * @return 1 is errors happen, 0 if everything went fine
     */
    public int openRACPDBs(String pdbName, boolean allPdbs) {

        if (pdbName == null || pdbName.isEmpty() || pdbName.trim().equals("")) {
            // a missing or empty PDB name is rejected instead of opening anything
            logger.errorBoth(lang.entxt("DBOPEN_FAILED", dbName, "Invalid PDB Name"));
            return 1;
        }

        List<String> openPdbSQL;
        if (allPdbs) {
            // With allPdbs true the name is only validated and not used, and every PDB is opened
            // READ WRITE on all instances.
            openPdbSQL = Collections.singletonList("alter pluggable database all OPEN READ WRITE instances=all;");
        } else {
            openPdbSQL = Collections.singletonList("alter pluggable database \"" + pdbName + "\"" + " OPEN READ WRITE instances=all;");
        }

        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_NORMAL_PDBS", openPdbSQL));
        String pdbOpenBuffer;

        try {
            pdbOpenBuffer = executeSql.doSqlCmds(openPdbSQL, null, null, true);
        } catch (SQLException se) {
            logger.error(lang.entxt("DBOPEN_FAILED", dbName, se.getMessage()), se,
                    lang.txt("DBOPEN_FAILED", dbName, se.getLocalizedMessage()));
            return 1;
        }
        logger.info(lang.entxt("SQLPLUS_BUF") + pdbOpenBuffer);
        logger.info(lang.entxt("END"));

        // A failed scan is still reported as 0 when the buffer contains ORA-65019 or the words
        // "already open", so reopening an open PDB counts as success.
        final CheckForErrorsStatus retStat = this.checkForErrors.checkBuf(pdbOpenBuffer);
        if (retStat.getStatus() != 0) {
            if (pdbOpenBuffer.contains("ORA-65019") || pdbOpenBuffer.contains("already open")) {
                return 0;
            }
            logger.errorBoth(lang.entxt("DBOPEN_FAILED", dbName, pdbOpenBuffer));
        }
        return retStat.getStatus();
    }

    private String openAllPdbs(final DBStatus dbStatus, final DBLoginStatus loginStatus){
        // On a clusterware-managed RAC during SYSUPDATES or GRPRESTORE, as for a non-CDB, null is
        // returned and no PDB statement is sent.
        boolean canWeOpenAllPdbs = config.getRACInfo().isClusterwareResource() && (this.stage == Stage.SYSUPDATES ||
                this.stage == Stage.GRPRESTORE);
        if (!this.config.isCdb() || canWeOpenAllPdbs) {
            return null;
        }

        final String openMode;
        // OPEN_MIGRATE wins over the login status and gives "open upgrade"; otherwise RESTRICTED
        // gives "open read write restricted", and ALLOWED gives plain "open".
        if (dbStatus == DBStatus.OPEN_MIGRATE) {
            openMode = "open upgrade";
        } else if (loginStatus == DBLoginStatus.RESTRICTED) {
            openMode = "open read write restricted";
        } else {
            openMode = "open";
        }

        final List<String> pdbs = this.config.getPdbNamesList(this.stage);
        Map<String, PdbOpenMode> pdbStatusMap;
        try {
            // If the CDB status query fails, the map is empty, so no PDB is seen as already open
            // and none is closed first.
            pdbStatusMap = this.getPdbStatusFromCDB();
        } catch (SQLException e) {
            pdbStatusMap = Collections.emptyMap();
        }
        // PDBs counted as already open exclude PDB$SEED, application root clones and those
        // reported MOUNTED; every other status, read only included, means the PDB will be closed
        // before it is reopened.
        final List<String> alreadyOpenPdbs = pdbStatusMap.entrySet()
                .stream()
                .filter(e ->  ! e.getKey().equals("PDB$SEED"))
                .filter(e -> !this.config.getContainer(e.getKey()).map(Container::isApplicationRootClone).orElse(false))
                .filter(e -> e.getValue() != PdbOpenMode.MOUNTED)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        logger.info(alreadyOpenPdbs.toString());
        List<String> openPdbSQL;
        // Example: config PDBs [A, B] and map {A=MOUNTED, B=READ_WRITE} have equal sizes, but B is
        // already open, so per-PDB statements are used: open A, then close B and open B. Only when
        // the sizes match and nothing is open does a single "all" statement run. Two empty lists
        // also pass this test.
        if ((pdbs.size() == pdbStatusMap.size())  && alreadyOpenPdbs.size() ==0) {
            openPdbSQL = Collections.singletonList("alter pluggable database all " + openMode + this.getAllInstances() + ";");
        } else {
            openPdbSQL = new ArrayList<>();
            pdbs.stream()
                    .filter(pdb -> !pdb.equals("PDB$SEED"))
                    .filter(pdb -> !this.config.getContainer(pdb).map(Container::isApplicationRootClone).orElse(false))
                    .forEach(pdb -> {
                        // The close comes before the open for the same PDB, because reopening in
                        // another mode needs the PDB closed first.
                        if (alreadyOpenPdbs.contains(pdb)) {
                            openPdbSQL.add(String.format("alter pluggable database \"%s\" %s %s;", pdb, "close immediate", this.getAllInstances()));
                        }
                        openPdbSQL.add(
                                String.format("alter pluggable database \"%s\" %s %s %s;", pdb, openMode, this.getAllInstances(), "services=all"));
                    });
        }
        // The joined text is used only for logging; the list itself goes to doSqlCmds as separate
        // commands.
        final String openPdbStr = String.join(Constants.NEW_LINE, openPdbSQL);
        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_NORMAL_PDBS", openPdbStr));
        String pdbOpenBuffer;
        try {
            pdbOpenBuffer = executeSql.doSqlCmds(openPdbSQL, null, null, true);
        } catch (SQLException se) {
            logger.error(lang.entxt("DBOPEN_FAILED", dbName, se.getMessage()), se,
                    lang.txt("DBOPEN_FAILED", dbName, se.getLocalizedMessage()));
            // The exception message is returned in place of SQL*Plus output so that the caller's
            // error scan sees the failure text.
            return se.getMessage();
        }
        logger.info(lang.entxt("SQLPLUS_BUF") + pdbOpenBuffer);
        logger.info(lang.entxt("END"));
        return pdbOpenBuffer;
    }

    /**
     * Check if a specified container exists
     *
     * @param container Container name to check for
     * @return true if PDB name exists
     * @throws SQLException if the query fails
     */
    public boolean hasPdb(String container) throws SQLException {
        // The container name is put into the quoted literal as given, so the match depends on its
        // exact case and spelling as stored in v$pdbs.
        String query = String.format("select count(*) from v$pdbs where name='%s';", container);

        String out;
        try {
            out = executeSql.simpleQuery(query);
        } catch (SQLException e) {
            logger.error(lang.entxt("SQLEXCEPTION"), e);
            throw e;
        }

        // The query result is parsed as an int, so a null or non-numeric reply throws
        // NumberFormatException; only a count of exactly 1 counts as existing.
        final int pdbCount = Integer.parseInt(out);
        final boolean pdbExists = (pdbCount == 1);

        logger.info(lang.entxt("PDB_EXISTS", container, this.config.getSid(), pdbExists));
        return pdbExists;
    }

    /**
     * Get the Application Root name for an Application PDB
     *
     * @param containerName Application PDB name
     * @return Application Root name
     */
    public String getAppRootFromAppPdb(String containerName) {
        // Looks up the container's APPLICATION_ROOT_CON_ID and returns the name of the container
        // with that id, queried from CDB$ROOT.
        String query = "select name from SYS.V$CONTAINERS WHERE CON_ID = (select APPLICATION_ROOT_CON_ID FROM SYS.V$CONTAINERS " +
                " where name = '" + containerName + "');";
        String value = "";
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + query);

        List<String> sqlCommands = new ArrayList<>();
        sqlCommands.add(query);

        try {
            value = executeSql.doSqlCmds(sqlCommands, "CDB$ROOT", null, true);
        } catch (SQLException se) {
            logger.info(lang.entxt("UNABLE_TO_DETERMINE_APP_ROOT", containerName), se);
            // Returns the exception message on SQLException but null when the buffer scan finds an
            // error, so callers see three kinds of value: a name, a message or null.
            return se.getMessage();
        }
        CheckForErrorsStatus status = this.checkForErrors.checkBuf(containerName, value);
        logger.info(lang.entxt("SQLPLUS_BUF") + value);
        if (status.getStatus() != 0) {
            logger.info(lang.entxt("UNABLE_TO_DETERMINE_APP_ROOT", containerName));
            value = null;
        }

        logger.info(lang.entxt("END") + query);
        logger.info(lang.entxt("STOP"));
        return value;
    }

    /**
     * check if container is present
     *
     * @param containerName container name
     * @param query         SQL statement
     * @return true indicate container is present
     */
    private boolean isPresent(String containerName, String query) throws SQLException {
        String value = null;
        boolean retStat = false;

        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("BEGIN") + query);
        // Only the first row of the quickSQL result is read; an empty result list makes get(0)
        // throw IndexOutOfBoundsException.
        value = executeSql.quickSQL(containerName, query).get(0);

        // Only the exact text "1" is true, so a count of "2" or "0" both give false.
        if (value.equals("1")) {
            retStat = true;
        }

        logger.info(lang.entxt("END") + query + " [" + value + "]");
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Determine if database is ARPDB.
     *
     * @param containerName Database name
     * @return true if database is app root pdb
     */
    public boolean isApplicationRootPDB(String containerName) throws SQLException {
        // Counts rows that are an application root and not an application root clone, queried from
        // CDB$ROOT through isPresent.
        String query = "select count(*) from sys.v$containers where name = '" +
                containerName + "' AND APPLICATION_ROOT = 'YES' AND APPLICATION_ROOT_CLONE = 'NO';";

        logger.info(lang.entxt("START"));

        boolean retStat = isPresent("CDB$ROOT", query);

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Determine if database is not application Root / Seed / App PDB / App Clone / PDB
     *
     * @param containerName Database name
     * @return true if database is PDB (Level 1)
     */
    public boolean isLevel1(String containerName) throws SQLException {
        String query = "select count(*) from sys.v$containers where name = '" +
                containerName + "' AND APPLICATION_PDB  = 'NO' AND APPLICATION_SEED = 'NO' " +
                "AND APPLICATION_ROOT_CLONE  = 'NO';";

        boolean retStat = false;

        logger.info(lang.entxt("START"));

        // CDB$ROOT is excluded without a query, so it always yields false here.
        if (!containerName.equals("CDB$ROOT")) {
            retStat = isPresent("CDB$ROOT", query);
        }

        logger.info(lang.entxt("STOP"));

        return retStat;
    }

    /**
     * Determine the application root clones of an application root PDB.
     *
     * @param containerName database name
     * @return comma separated names of the application root clones, or null
     */
    public String isLevel2or3(String containerName) throws SQLException    {
        // Joins the names of all application clones of the given root into one comma-separated
        // string, ordered by application root id, for example "CLONE1,CLONE2".
        String query = "select listagg(app_pdbs.pdb_name,',') within group (order by app_pdbs.application_root_con_id) " +
                "from sys.dba_pdbs app_pdbs, sys.dba_pdbs app_root, sys.v$pdbs pdbs " +
                "where app_root.pdb_name = '" + containerName + "' and app_pdbs.application_root_con_id = " +
                "app_root.pdb_id and app_pdbs.application_clone = 'YES' " +
                "and app_pdbs.pdb_id = pdbs.con_id;";

        String sqlRetBuffer = null;
        List<String> sqlCommands = null;
        CheckForErrorsStatus status = new CheckForErrorsStatus(0);

        boolean isPdbAppRoot = false;

        logger.info(lang.entxt("START"));

        isPdbAppRoot = this.isApplicationRootPDB(containerName);

        if (isPdbAppRoot) {
            sqlCommands = new ArrayList<String>();
            sqlCommands.add(query);

            logger.info(lang.entxt("BEGIN") + query);
            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, "CDB$ROOT", null, true);
            status = this.checkForErrors.checkBuf(containerName, sqlRetBuffer);

            logger.info(lang.entxt("END") + query + " [" + sqlRetBuffer + "]");

            // Non-application roots never reach the query and return null, as do buffers that fail
            // the scan; a good buffer is returned with its newlines removed.
            if (status.getStatus() != 0) {
                sqlRetBuffer = null;
            } else {
                sqlRetBuffer = sqlRetBuffer.replaceAll(Constants.NEW_LINE, "");
            }
        }

        logger.info(lang.entxt("STOP"));
        return sqlRetBuffer;
    }

    /**
     * Determine if ARPDB is an application pdb.
     *
     * @param containerName database name
     * @return true if database is app pdb
     */
    public boolean isLevel4(String containerName) throws SQLException {
        String query = "select count(*) from sys.v$containers where name = '" +
                containerName + "' AND APPLICATION_PDB = 'YES' AND APPLICATION_ROOT = 'NO' " +
                "AND APPLICATION_ROOT_CLONE = 'NO';";

        logger.info(lang.entxt("START"));

        boolean retStat = isPresent("CDB$ROOT", query);

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /*******************************************************************
     ***** SCHEDULER SPECIFIC METHODS                               ****
     *******************************************************************/

    /**
     * abort a upgrade job
     *
     * @param jobId
     * @param stage
     * @param containerName
     * @return status of successful completion
     */

    public int dbAbortUpgrade(int jobId, Stage stage, String containerName) {

        logger.info(lang.entxt("START"));

        CheckForErrorsStatus retStat = new CheckForErrorsStatus(0);

        try {
            final String sJobId = String.valueOf(jobId);
            // The display name is dbName-container when a container is given; without one it falls
            // back to the config's database name.
            final String dbNamDsp = containerName != null ? dbName + "-" + containerName : this.config.getDbName();
            final DatapatchRu datapatchRu = new DatapatchRu(this.config, this.logger, stage);
            logger.infoBoth("START_ABORT_JOB", sJobId, stage.name(), dbNamDsp);
            ExecuteProcess executeProcess = datapatchRu.getExecuteProcess();
            // For a CDB, a single named container or every PDB of the stage is checked in
            // parallel, and each that is open has its catcon and sqlplus OS processes killed.
            if (this.config.isCdb()) {
                final List<String> pdbList;
                if (containerName != null) {
                    pdbList = Collections.singletonList(containerName);
                } else {
                    pdbList = this.config.getPdbNamesList(stage);
                }
                pdbList
                        .stream()
                        .parallel()
                        .filter(conName -> this.isDBOpened(conName, false))
                        .forEach(conName->this.killSqlProcessors(conName, this.dbName, executeProcess));

                // Root processes are killed only for a whole-CDB abort: outside PDBSUPG, with no
                // container given, not in an unplug work option, with the root included, and with
                // the root open.
                boolean notPdbUpg = stage != Stage.PDBSUPG;
                boolean conIsNull = containerName == null;
                boolean nonUnplugRelocate = !this.config.getWorkOption().isUnplug();
                if (notPdbUpg && conIsNull && nonUnplugRelocate && this.config.isIncludeCDBRoot() && this.isDBOpened(false)) {
                    logger.info(lang.entxt("DB_M6", "CDB$ROOT"));
                    this.killSqlProcessors("CDB$ROOT", this.dbName, executeProcess);
                }
            } else if (this.isDBOpened(false)){
                logger.info(lang.entxt("DB_M6", containerName));
                this.killSqlProcessors(containerName, this.dbName, executeProcess);
            }
            logger.info(lang.entxt("DB_M1"));
            boolean notPdbUpg = stage != Stage.PDBSUPG;
            boolean nonUnplugRelocate = !this.config.getWorkOption().isUnplug();
            List<String> sqlCommands = new ArrayList<>();
            // A named non-root container gets "shutdown immediate" in that container. Otherwise
            // "shutdown abort" is issued only outside PDBSUPG, unplug, plugin-before-upgrade and
            // PDB upgrade options. With neither, no shutdown is sent and the status stays 0.
            if (containerName != null && !containerName.equals("CDB$ROOT")) {
                String shutdownCmdPdb = "shutdown immediate;";
                logger.info(lang.entxt("DB_M2",containerName));               //running 'shutdown immediate' on a pdb
                sqlCommands.add(shutdownCmdPdb);
            }
            else if (notPdbUpg && nonUnplugRelocate && !this.config.getWorkOption().pluginBeforeUpgrade() && !config.getWorkOption().isPdbUpgrade() ) {
                logger.info(lang.entxt("DB_M3",containerName));            //running 'shutdown abort' on cdb
                String shutdownCmd = "shutdown abort;";
                logger.info(lang.entxt("DB_M5","shutdown abort;")); //running 'shutdown <>'
                sqlCommands.add(shutdownCmd);
            }
            if (!sqlCommands.isEmpty()) {
                logger.info(lang.entxt("DB_M4"));
                String sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, containerName,null,  true);
                logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
                retStat = this.checkForErrors.checkBuf(containerName, sqlRetBuffer);
                logger.infoBoth("END_ABORT_JOB", sJobId, stage.name(), dbNamDsp);
            }
            if (retStat.getStatus() != 0) {
                logger.errorBoth("FAILED_TO_ABORT_JOB", sJobId, stage.name(), dbNamDsp);
            } else {
                logger.errorBoth("SUCCESS_ABORTING_JOB", sJobId, stage.name(), dbNamDsp);
            }
        } catch (Exception e) {
            // Every exception is logged as a warning and swallowed, so the method returns whatever
            // status was last assigned, which is 0 unless the shutdown buffer scan ran.
            logger.warn(e.getMessage(), e);
        }
        logger.info(lang.entxt("STOP"));
        return retStat.getStatus();
    }

    /**
     * Obtain PDB or NON-CDB DB Open Status
     *
     * @param conName Connection String to obtain the Open Status for
     * @return DBStatus instance
     * @throws AutoUpgException when input PDB is not part of the CDB
     */
    public DBStatus getDbStatus(String conName) throws AutoUpgException {
        return getDbStatus(conName, null);
    }

    /**
     * Obtain PDB or NON-CDB DB Open Status
     *
     * @param conName Connection String to obtain the Open Status for
     * @return DBStatus instance
     * @throws AutoUpgException when input PDB is not part of the CDB
     */
    public DBStatus getDbStatus(String conName, DBLink dbLink) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // A name is accepted if it equals CDB$ROOT or the SID ignoring case, or is contained in
        // the stage's PDB list; that last test is case-sensitive.
        final List<String> pdbNames = this.config.getPdbNamesList(this.stage, true);
        boolean containerIsRoot = conName.equalsIgnoreCase("CDB$ROOT");
        final boolean containerIsANonCDB = conName.equalsIgnoreCase(this.config.getSid());
        final boolean containerIsPDB = pdbNames.contains(conName);
        if (!containerIsPDB && !containerIsANonCDB && !containerIsRoot) {
            String originalPdbNames = this.config.getPdbNamesList(Stage.SETUP).toString();
            final UPG1003 auException = new UPG1003(conName, originalPdbNames, pdbNames.toString());
            // The status info and reason are filled in before the exception is thrown, so the
            // caller receives a UPG1003 that already points at the log line.
            this.processAuException(logger, auException,
                    lang.entxt("INVALID_CONTAINER", conName, originalPdbNames, pdbNames.toString()));
            logger.errorBoth("INVALID_CONTAINER", conName, originalPdbNames, pdbNames.toString());
            logger.info(lang.entxt("STOP"));
            throw auException;
        }
        // When the status query yields nothing, the container is reported CLOSED rather than
        // unknown.
        final DBStatus dbStatus = this.queryDbStatus(conName, dbLink).orElse(DBStatus.CLOSED);
        logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "][" + dbStatus.name() + "]");
        logger.info(lang.entxt("STOP"));
        return dbStatus;
    }

    /**
     * Obtain PDB or NON-CDB DB Open Status
     *
     * @return DBStatus instance, CLOSED if it cannot be determined
     */
    public DBStatus getDbStatus() {
        // The root is queried for a CDB and the SID for a non-CDB; an invalid-container exception
        // also maps to CLOSED.
        try {
            if (this.config.isCdb()) {
                return getDbStatus("CDB$ROOT");
            } else {
                return getDbStatus(this.config.getSid());
            }
        } catch (final AutoUpgException e) {
            return DBStatus.CLOSED;
        }
    }

    /**
     * Obtain PDB or NON-CDB DB Open Mode
     *
     * @param conName Connection String to obtain the Open Mode for
     * @return DBOpenMode instance
     * @throws AutoUpgException when input PDB is not part of the CDB
     */
    public DBOpenMode getDbOpenMode(String conName) throws AutoUpgException {
        return getDbOpenMode(conName, null);
    }


    /**
     * Obtain PDB or NON-CDB DB Open Mode
     *
     * @param conName Connection String to obtain the Open Mode for
     * @return DBOpenMode instance
     * @throws AutoUpgException when input PDB is not part of the CDB
     */
    public DBOpenMode getDbOpenMode(String conName, DBLink dbLink) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // Same container validation as getDbStatus, with the same UPG1003 thrown for a name
        // outside root, SID and PDB list.
        final List<String> pdbNames = this.config.getPdbNamesList(this.stage, true);
        boolean containerIsRoot = conName.equalsIgnoreCase("CDB$ROOT");
        final boolean containerIsANonCDB = conName.equalsIgnoreCase(this.config.getSid());
        final boolean containerIsPDB = pdbNames.contains(conName);
        if (!containerIsPDB && !containerIsANonCDB && !containerIsRoot) {
            String originalPdbNames = this.config.getPdbNamesList(Stage.SETUP).toString();
            final UPG1003 auException = new UPG1003(conName, originalPdbNames, pdbNames.toString());
            this.processAuException(logger, auException,
                    lang.entxt("INVALID_CONTAINER", conName, originalPdbNames, pdbNames.toString()));
            logger.errorBoth("INVALID_CONTAINER", conName, originalPdbNames, pdbNames.toString());
            logger.info(lang.entxt("STOP"));
            throw auException;
        }
        final DBOpenMode openMode = this.queryDbOpenMode(conName, dbLink).orElse(DBOpenMode.CLOSED);
        logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "][" + openMode.name() + "]");
        logger.info(lang.entxt("STOP"));
        return openMode;
    }

    /**
     * Obtain PDB or NON-CDB DB Open Mode
     *
     * @return DBOpenMode instance, CLOSED if it cannot be determined
     */
    public DBOpenMode getDbOpenMode() {
        try {
            if (this.config.isCdb()) {
                return getDbOpenMode("CDB$ROOT");
            } else {
                return getDbOpenMode(this.config.getSid());
            }
        } catch (final AutoUpgException e) {
            return DBOpenMode.CLOSED;
        }
    }

    /**
     * retrieve database open status and open mode
     *
     * @param pdbName Connection String to obtain the state information for
     * @return PDBStateInfo instance
     * @throws AutoUpgException when input PDB is not part of the CDB
     */
    public PDBStateInfo getPdbStateInfo(final String pdbName) throws AutoUpgException {
        // Status, open mode and login mode come from three separate calls, so they are not one
        // atomic snapshot; any of them can throw AutoUpgException for an unknown name.
        return new PDBStateInfo(this.getDbStatus(pdbName), this.getDbOpenMode(pdbName), this.getLoginMode(pdbName));
    }

    /**
     * check for valid open state
     *
     * @param containerName container name
     * @return true for open state
     * @throws AutoUpgException when input PDB is not part of the CDB
     */
    public boolean isDbOpened(String containerName) throws AutoUpgException {
        logger.info(lang.entxt("START"));

        // Only MOUNTED yields false; every other mode, including the CLOSED default used when no
        // mode is returned, yields true.
        final boolean isDbOpenMode = this.getDbOpenMode(containerName) != DBOpenMode.MOUNTED;

        logger.info(lang.entxt("STOP"));
        return isDbOpenMode;
    }

    /**
     * Shutdown given DB or all DBs in the case of CDB.
     */
    @Override
    public void shutDownDatabase() throws AutoUpgException {
        shutDownDatabase(null);
    }

    /**
     * Shutdown given DB or all DBs in the case of CDB.
     */
    @Override
    public void shutDownDatabase(String conName) throws AutoUpgException {
        try {
            // The inherited shutdown throws CommonException, which is converted and given log and
            // stage details before it leaves this class.
            super.shutDownDatabase(conName);

        } catch (CommonException e) {
            final AutoUpgException auException = AutoUpgException.convertToUpgrade(e);
            this.processAuException(logger, auException, e.getMessage());
            throw auException;

        }
    }

    /**
     * enable local undo at CDB level
     * This method enables Local Undo
     * 1.) At the CDB Level
     * 2.) If LOCAL_UNDO_ON is false and cdb_root
     * 3.) If cdb
     *
     * @throws SQLException
     */
    public void enableLocalUndo() throws SQLException {
        // 3
        if (!this.config.isCdb()) {
            return;
        }

        // 2
        if (this.isLocalUndoEnabled("CDB$ROOT")) {
            return;
        }

        // 1
        String sid = this.config.getSid();
        try {
            logger.info(lang.entxt("DB_2", sid), lang.txt("DB_2", sid));
            // Runs with a null container on the current connection, and only after the CDB check
            // and the already-enabled check above have both passed.
            executeSql.quickSQL(null, "ALTER DATABASE LOCAL UNDO ON;",false);
        } catch (SQLException e) {
            logger.info(lang.entxt("DB_3", sid), e);
            throw e;
        }
    }

    /**
     * Try to restart a PDB in READ-WRITE once again in case we have restarted CDB$ROOT while
     * patching
     */
    public void restartPdb(String containerName) {
        logger.info(lang.entxt("START"));
        // Acts only when patching in normal mode, for a CDB, and for a named container that is not
        // CDB$ROOT; every other call returns without querying.
        if (!this.config.isPatchingInNormalMode()) {
            logger.info(lang.entxt("STOP"));
            return;
        }
        // 1.) If Non-CDB
        // 2.) If ROOT_CDB
        if (!this.config.isCdb() || (containerName == null || containerName.equals("CDB$ROOT"))) {
            logger.info(lang.entxt("STOP"));
            return;
        }

        // A restricted PDB is closed and reopened READ WRITE with ALLOWED logins; the status from
        // dbOpenPdbInAnyMode is not checked.
        if (this.isPdbInRestrictedMode(containerName)) {
            /* reopen in read write */
            this.dbOpenPdbInAnyMode(containerName, DBStatus.OPEN,
                    DBOpenMode.READ_WRITE, DBLoginStatus.ALLOWED);
            /* check */
            this.isPdbInRestrictedMode(containerName);
        }
        logger.info(lang.entxt("STOP"));
    }

    public void restartDB(Stage stage) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // The bounce runs only for PREUPGRADE or an in-place upgrade. It goes shutdown immediate,
        // confirm CLOSED, then startup, and each failure throws UPG1604. The PDB handling below
        // runs in every case.
        if (stage == Stage.PREUPGRADE || this.config.getWorkOption().isInPlaceUpgrade()) {
            String shutDownBuf;
            try {
                shutDownBuf = executeSql.doSqlCmds(Collections.singletonList("shutdown immediate"), null,
                        null, false, false);
            } catch (SQLException se) {
                logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", se.getMessage()), se);
                throw new UPG1604(se, lang.entxt("DISPATCHER_FAILED_CAUSE", se.getMessage()));
            }
            logger.info(lang.entxt("SQLPLUS_BUF") + shutDownBuf);
            // getDbStatus() returns CLOSED when the container is invalid, so that case also passes
            // this check.
            final DBStatus dbStatus = getDbStatus();
            if (dbStatus != DBStatus.CLOSED) {
                logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", shutDownBuf), shutDownBuf);
                throw new UPG1604();
            }
            String startUpBuf;
            try {
                startUpBuf = executeSql.doSqlCmds(Collections.singletonList("startup"), null, null, false, false);
            } catch (SQLException se) {
                logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", se.getMessage()), se);
                throw new UPG1604(se, lang.txt("DISPATCHER_FAILED_CAUSE", se.getMessage()));
            }
            logger.info(lang.entxt("SQLPLUS_BUF") + startUpBuf);
            CheckForErrorsStatus retStat = this.checkForErrors.checkBuf(startUpBuf);
            if (retStat.getStatus() != 0) {
                throw new UPG1604(lang.txt("DISPATCHER_FAILED_CAUSE", startUpBuf));
            }
        }
        // PDBs are not reopened for an unplug-relocate job in PREUPGRADE; proactiveFixups opens
        // them for upgrade whether or not the database is a CDB.
        final boolean relocateDuringDrain = this.config.getWorkOption() == WorkOption.unplugRelocate
                && stage == Stage.PREUPGRADE;
        if (this.config.getWorkOption() == WorkOption.proactiveFixups) {
            DBUtils.openPDBsForUpgrade(this.config, stage, this.logger);
        } else if (this.config.isCdb() && !relocateDuringDrain) {
            try {
                DBUtils.openPDBsInFinalMode(this.config, stage, this.logger, this);
            } catch (final COM129 e) {
                throw AutoUpgException.convertToUpgrade(e);
            }
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Start standby database in mount state when dataguard job fails
     *
     * @param jobId job id for data guard
     * @throws AutoUpgException
     */
    public void dbStartStandbyInMountState(int jobId) throws AutoUpgException {
        logger.info(lang.entxt("START"));

        // A bare "startup mount" uses the instance's default parameter file, since no pfile is
        // given.
        List<String> mountCommand = Collections.singletonList("startup mount");
        logger.info(lang.entxt("DG_START_STANDBY_MOUNT_STATE", jobId));
        String mountBuffer;
        try {
            mountBuffer = executeSql.doSqlCmds(mountCommand, null, null, true);
        } catch (SQLException se) {
            // A SQLException and a failed buffer scan both become UPG1604 with status info filled
            // in; the message holds the exception text in the first case and the raw buffer in the
            // second.
            String errorMessage = lang.txt("DG_START_STANDBY_MOUNT_STATE_ERROR", this.dbName, jobId, se.getLocalizedMessage());
            final UPG1604 upg1604 = new UPG1604(se, errorMessage);
            this.processAuException(logger, upg1604, errorMessage);
            logger.errorBoth(se, errorMessage);
            throw upg1604;
        }
        logger.info(lang.entxt("SQLPLUS_BUF") + mountBuffer);
        CheckForErrorsStatus executionStatus = this.checkForErrors.checkBuf(mountBuffer);

        if (executionStatus.getStatus() != 0) {
            String errorMessage = lang.txt("DG_START_STANDBY_MOUNT_STATE_ERROR", this.dbName, jobId, mountBuffer);
            final UPG1604 upg1604 = new UPG1604(errorMessage);
            this.processAuException(logger, upg1604, errorMessage);
            logger.errorBoth(errorMessage);
            throw upg1604;
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Start standby database on Active Data Guard when dataguard job fails
     *
     * @param jobId job id for data guard
     * @throws AutoUpgException
     */
    public void dbStartStandbyOnActiveDG(int jobId) throws AutoUpgException {
        logger.info(lang.entxt("START"));

        List<String> startupCommand = Collections.singletonList("startup");
        logger.info(lang.entxt("DG_START_STANDBY_IN_ACTIVE_DATA_GUARD", jobId));
        String startUpBuf;
        try {
            // Uses the five-argument doSqlCmds with both trailing flags false, as restartDB does
            // for its startup, unlike the mount variant above.
            startUpBuf = executeSql.doSqlCmds(startupCommand, null, null, false, false);
        } catch (SQLException se) {
            String errorMessage = lang.txt("DG_START_STANDBY_IN_ACTIVE_DATA_GUARD_ERROR", this.dbName, se.getLocalizedMessage(),jobId);
            final UPG1604 upg1604 = new UPG1604(se, errorMessage);
            this.processAuException(logger, upg1604, errorMessage);
            logger.errorBoth(se, errorMessage);
            throw upg1604;
        }
        logger.info(lang.entxt("SQLPLUS_BUF") + startUpBuf);
        CheckForErrorsStatus executionStatus = this.checkForErrors.checkBuf(startUpBuf);

        if (executionStatus.getStatus() != 0) {
            String errorMessage = lang.txt("DG_START_STANDBY_IN_ACTIVE_DATA_GUARD_ERROR", this.dbName, startUpBuf,jobId);
            final UPG1604 upg1604 = new UPG1604(errorMessage);
            this.processAuException(logger, upg1604, errorMessage);
            logger.errorBoth(errorMessage);
            throw upg1604;
        }
        logger.info(lang.entxt("STOP"));
    }

    public void openDBReadOnlyOnMount(final UpgradeJob job, final String targetPdbName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // Passes false, so no mount step is run and the keystore and read-only open go to the
        // instance as it currently stands.
        this.processDBReadOnly(job, targetPdbName, false);
    }

    public void openDBReadOnly(final UpgradeJob job, final String targetPdbName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        this.processDBReadOnly(job, targetPdbName, true);
    }

    public void mountDatabase() throws UPG1604 {
        logger.info(lang.entxt("START"));

        // The pfile is the "before" location when plugging in before upgrade and the "after"
        // location otherwise; for a path p the command is "startup mount pfile='p';".
        final String pfileLocation = this.config.getWorkOption().pluginBeforeUpgrade()
                ? PFileLocation.getBeforePFileLocation(this.config)
                : PFileLocation.getAfterPFileLocation(this.config);
        final List<String> mountCommands = Collections.singletonList(String.format("startup mount pfile='%s';", pfileLocation));
        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_READ_ONLY", mountCommands));
        final String mountBuffer;
        try {
            mountBuffer = executeSql.doSqlCmds(mountCommands, null, null, true);
        } catch (SQLException se) {
            // Both a thrown SQLException and a failed scan give UPG1604 with an empty detail; the
            // raw buffer stays only in the log.
            throw new UPG1604(se, lang.txt("DBOPEN_FAILED_READ_ONLY", dbName,""));
        }
        logger.info(lang.entxt("SQLPLUS_BUF") + mountBuffer);

        final CheckForErrorsStatus mountStatus = this.checkForErrors.checkBuf(mountBuffer);
        logger.info(lang.entxt("END") + lang.entxt("DBOPEN_READ_ONLY", mountCommands));

        if (mountStatus.getStatus() != 0) {
            throw new UPG1604(lang.txt("DBOPEN_FAILED_READ_ONLY", dbName, ""));
        }

    }

    private void processDBReadOnly(final UpgradeJob job, final String targetPdbName, final boolean mountDatabase)
            throws AutoUpgException {
        logger.info(lang.entxt("START"));

        // Mounting, when asked for, comes first because the keystore and open-read-only commands
        // below need a mounted instance.
        if (mountDatabase) {
            mountDatabase();
        }

        // The source TDE context decides whether a keystore password is needed: YES opens the
        // keystore if required, NO and NO_TDE skip it, and any other value throws
        // IllegalArgumentException.
        final PasswordRequired passwordRequired = TDEUtils.getSourceTdeContextOrElse(job, targetPdbName)
                .getPasswordRequired();

        final String alterKeyStoreCmd;
        final List<SqlplusReplacement> sqlReplacements;
        switch (passwordRequired) {
            case YES:
                try {
                    final WalletStatus walletStatus = KeyStoreUtils.getKeyStoreDetailsForDb(this.executeSql, this.logger)
                            .getWalletStatus();
                    // The keystore is opened only when the wallet is not already OPEN; otherwise
                    // the first command is an empty string, and the open-read-only command still
                    // runs second.
                    alterKeyStoreCmd = walletStatus != WalletStatus.OPEN ?
                            String.format("ADMINISTER KEY MANAGEMENT SET KEYSTORE OPEN IDENTIFIED BY %s;", "&pw") : "";

                    final TdeContext tdeContext = TDEUtils.getSourceTdeContextOrElse(job, targetPdbName);
                    // The command text carries only the &pw placeholder, and this replacement maps
                    // it to the TDE keystore alias of the source database for TDEUtils.executeSQL
                    // to fill in.
                    sqlReplacements = Collections.singletonList(
                            SqlplusReplacement.keystoreReplacement("&pw", tdeContext.getAliasHelper(this.config).getAlias(PasswordGroup.TDE, ExecutionEnv.SelectDB.SOURCE))
                    );
                } catch (SQLException e) {
                    throw new UPG1604(lang.txt("DBOPEN_FAILED_READ_ONLY", dbName, ""));
                }
                break;
            case NO:
            case NO_TDE:
                alterKeyStoreCmd = "";
                sqlReplacements = Collections.emptyList();
                break;
            default:
                throw new IllegalArgumentException(passwordRequired.name());
        }

        // The keystore step is placed before the read-only open, since the datafiles may need the
        // keystore open.
        final List<String> openCommands = Arrays.asList(
                alterKeyStoreCmd,
                "alter database open read only;"
        );
        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_READ_ONLY", openCommands));
        String openBuffer;
        try {
            openBuffer = TDEUtils.executeSQL(this.config, openCommands, sqlReplacements, Collections.emptyList(), null,
                    this.genEnv(), this.logger);
        } catch (final IOException e) {
            // An IOException leaves the buffer null and only warns, so the outcome depends on how
            // checkBuf handles null.
            this.logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            openBuffer = null;
        } catch (final InterruptedException e) {
            // The interrupt flag is restored before the exception is wrapped, so code further up
            // the stack still sees the thread as interrupted.
            Thread.currentThread().interrupt();
            throw new AutoUpgInterruptedException(e);
        } catch (final CommonException e) {
            AutoUpgException auException  = AutoUpgException.convertToUpgrade(e);
            this.processAuException(logger, auException, e.getMessage());
            throw auException;
        }
        logger.info(lang.entxt("SQLPLUS_BUF") + openBuffer);

        final CheckForErrorsStatus openStatus = this.checkForErrors.checkBuf(openBuffer);
        logger.info(lang.entxt("END") + lang.entxt("DBOPEN_READ_ONLY", openCommands));

        if (openStatus.getStatus() != 0) {
            throw new UPG1604(lang.txt("DBOPEN_FAILED_READ_ONLY", dbName, ""));
        }

        logger.info(lang.entxt("STOP"));
    }

    public boolean isRAC() throws SQLException {
        // isPresent treats only a count of exactly 1 as true, so this is true when
        // CLUSTER_DATABASE is set to TRUE; the query runs on the default connection.
        String query = "select count(1) from sys.v$parameter WHERE upper(name) = 'CLUSTER_DATABASE' and value = 'TRUE';";

        logger.info(lang.entxt("START"));

        boolean retStat = isPresent(null, query);

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Method to issue 'kill -9' on left-over sqlplus or catcon processes
     *
     * @param containerName
     * @param dbName
     */
    private void killSqlProcessors(String containerName, String dbName, ExecuteProcess executeProcess) {
        logger.info(lang.entxt("START"));
        // catcon sessions are handled before sqlplus ones; each module gets its own query and kill
        // pass.
        this.killDBSqlProcessors(containerName, dbName, executeProcess, "catcon");
        this.killDBSqlProcessors(containerName, dbName, executeProcess, "sqlplus");
        logger.info(lang.entxt("STOP"));
    }

    private void killDBSqlProcessors(String containerName, String dbName, ExecuteProcess executeProcess, String module) {
        // The module prefix length is computed from the name, so "catcon" gives
        // substr(s.module,1,6)='catcon' and "sqlplus" gives length 7.
        String moduleLen = Integer.toString(module.length());
        List<String> sqlCommand = new ArrayList<>(Arrays
                .asList("select s.process from sys.v$process p, v$session s where p.addr=s.paddr " +
                        "and substr(s.module,1," + moduleLen + ")='" + module + "';"));
        boolean isFound = false;

        // Used only in log messages, as dbName-container or dbName alone when no container is
        // given.
        final String dspName = containerName != null ? dbName + "-" + containerName : dbName;

        logger.info(lang.entxt("START"));

        String sqlPlusProcIds;
        try {
            sqlPlusProcIds = executeSql.doSqlCmds(sqlCommand, containerName, null, true);
        } catch (SQLException se) {
            logger.info(lang.entxt("NO_FORCED_ABORT", dspName), se);
            logger.info(lang.entxt("STOP"));
            return;
        }
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlPlusProcIds);
        CheckForErrorsStatus retStat = this.checkForErrors.checkBuf(sqlPlusProcIds);

        // A failed scan, a null buffer or an empty buffer means nothing is killed.
        if ((retStat.getStatus() != 0) || (sqlPlusProcIds == null) || (sqlPlusProcIds.length() == 0)) {
            logger.info(lang.entxt("NO_FORCED_ABORT", dspName));
            logger.info(lang.entxt("STOP"));
            return;
        }

        // Each find takes one run of digits as the PID and lets .* eat the rest of that line,
        // since . does not match a newline; "1234\n5678" yields two kills.
        Pattern pattern = Pattern.compile("(\\d+)(.*)");
        Matcher matcher = pattern.matcher(sqlPlusProcIds);
        List<String> killCommand = new ArrayList<>();

        while (matcher.find()) {
            isFound = true;
            // Windows uses taskkill /F /PID; other systems run "kill -9 <pid>" through /bin/sh -c.
            // The list is cleared after each run, so every process call carries one PID.
            if (Constants.IS_WINDOWS) {
                killCommand.add("taskkill");
                killCommand.add("/F");
                killCommand.add("/PID");
                killCommand.add(matcher.group(1));
            } else {
                killCommand.add("/bin/sh");
                killCommand.add("-c");
                killCommand.add("kill -9 " + matcher.group(1));
            }
            logger.info(lang.entxt("FORCE_ABORT", matcher.group(1), dspName));
            ExecuteProcess.ProcessResult pResults = executeProcess.doCmds(killCommand, null, null, true);
            logger.info(lang.entxt("FORCED_ABORT_RESULTS", Integer.toString(pResults.getErrorCode()), dspName));

            killCommand.clear();
        }

        if (!isFound) {
            logger.info(lang.entxt("NO_FORCED_ABORT", dspName));
        }
        logger.info(lang.entxt("STOP"));
    }

    public List<String> getSpfileInfo() throws SQLException {
        // Each row reads instance id, '@', then the spfile value, for example "1@<path>", one row
        // per instance from gv$parameter queried in CDB$ROOT.
        final String query = "select inst_id||'@'||value from gv$parameter where name='spfile';";
        return this.executeSql.quickSQL("CDB$ROOT",
                "select inst_id||'@'||value from gv$parameter where name='spfile';");
    }

    public void dropPdbFromTargetCdb(Container container) throws SQLException {
        final PDBOptions pdbOptions = this.config.getPdbOptions(container);
        // Two preconditions: the PDB must use the COPY conversion option and this object must run
        // against the target CDB; otherwise IllegalStateException is thrown before any SQL.
        if (pdbOptions.getConversionOption().getBaseOption() != PdbConversionOption.BaseOption.COPY) {
            //ONLY call this when CopyPdb
            throw new IllegalStateException();
        }
        if (this.executeSql.getEnv().getSelectDB() != ExecutionEnv.SelectDB.TARGET_CDB) {
            // ONLY call this from TARGET CDB
            throw new IllegalStateException();
        }
        final String targetPdbName = this.config.getPdbOptions(container).getTargetName();
        // Drops the copy's target name, not the source container name, together with its
        // datafiles, from CDB$ROOT; a failure is logged and rethrown.
        final String dropPdb = String.format("drop pluggable database \"%s\" including datafiles;", targetPdbName);
        try {
            this.executeSql.quickSQL("CDB$ROOT", dropPdb);
        } catch (final SQLException e) {
            this.logger.warn(lang.entxt("PDB_DROPPED_FAILED", targetPdbName, config.getTargetCdb()), e);
            throw e;
        }
        this.logger.info(lang.entxt("PDB_DROPPED", targetPdbName, config.getTargetCdb()));
    }

    public ExecutionEnv genEnv() {
        return this.executeSql.getEnv();
    }

    public String getAllInstances() {
        // " instances=all", with its leading space, is returned only for an in-place upgrade on a
        // clusterware resource, otherwise an empty string, so callers can append it directly.
        final boolean openInstances = this.config.getWorkOption().isInPlaceUpgrade() && this.config.getRACInfo()
                .isClusterwareResource();
        return openInstances ? " instances=all" : "";
    }

    private void processAuException(final UpgLogger logger, final AutoUpgException e, final String message) {
        // The log file name and its next line number default to "" and 1 when the logger has no
        // local file, so the status info is always filled in.
        final long num = logger.getLocalFileNextLineNumber().orElse(1L);
        final String str = logger.getLocalFileName().orElse("" );
        e.setStatusInfo(Language.getInstance().entxt("CHECK_LOG", str,Long.toString(num)));
        e.setStatusReason(Language.getInstance().txt("PHASE_FAILED", message, this.stage.name()));
    }

    public String getPathPrefix(String conName, DBLink dbLink, UpgradeJob job) {

        logger.info(lang.entxt("START"));
        // A prefix already saved in the job for this container is returned without a query;
        // otherwise the queried value is trimmed, null becomes "", and it is saved for later
        // calls.
        if (job.getFromDB(conName, ContextValues.source_path_prefix).isPresent()) {
            final String value = job.getFromDB(conName, ContextValues.source_path_prefix).get().toString();
            logger.info(lang.entxt("LOG_TWO_VALUES", "->", value));
            return value;
        }
        // The link's SQL suffix is appended right after database_properties, so with a link the
        // query reads the remote database's property; without one it reads the local one.
        final String sqlLink = dbLink != null ? dbLink.getSqlLink() : "";
        final String query = String
                .format("select property_value from database_properties%s where property_name='PATH_PREFIX';", sqlLink);
        try {
            final String pathString = this.executeSql.simpleQuery(conName, query);
            final String pathStr = pathString != null ? pathString.trim() : "";
            logger.info(lang.entxt("LOG_TWO_VALUES", "-->", pathStr));
            job.saveToDB(conName, ContextValues.source_path_prefix, pathStr);
            logger.info(lang.entxt("STOP"));
            return pathStr;
        } catch (SQLException e) {
            // A SQLException is wrapped unchecked, so callers get a RuntimeException instead of an
            // error status.
            throw new RuntimeException(e);
        }
    }

    public void callRecompile(final String containerName, final CallCompile<?,?,?,?> callCompile) {
        logger.info(lang.entxt("START"));
        // Non-CDBs return at once without compiling; for a CDB, the seed needs extra handling only
        // when patching in normal mode.
        if (!this.config.isCdb()) {
            logger.info(lang.entxt("STOP"));
            return;
        }
        try {
            final boolean isPDBSeed = this.config.isPatchingInNormalMode() && containerName.equalsIgnoreCase("PDB$SEED");
            if (isPDBSeed) {
                final CommonDatabase<?> seedDb = CommonDatabase.useCustomDB(this.executeSql, this.logger);
                final DBOpenMode dbOpenMode = seedDb.queryDbOpenMode("PDB$SEED").orElse(DBOpenMode.CLOSED);
                // The seed is reopened READ WRITE RESTRICTED only when it is not already read
                // write; if the reopen fails, compilation is skipped and only warnings are logged.
                if (dbOpenMode != DBOpenMode.READ_WRITE) {
                    final int retStat = this.dbOpenPdbInAnyMode(containerName, DBStatus.OPEN,
                            DBOpenMode.READ_WRITE, DBLoginStatus.RESTRICTED);
                    if (retStat != 0) {
                        logger.warn(lang.entxt("DBOPEN_FAILED", containerName, DBOpenMode.READ_WRITE));
                        logger.warn(lang.entxt("COMPILE_FAILED", containerName));
                        return;
                    }
                }
            }
            // A compile status of 1 is logged as a failure and any other value as success;
            // exceptions are logged as warnings and not rethrown.
            final int compileStatus =callCompile.doCompilations(false);
            logger.info(lang.entxt(compileStatus == 1 ? "COMPILE_FAILED" : "COMPILE_SUCCESS", containerName));
        } catch (CommonException | SQLException e) {
            logger.warn(lang.entxt("COMPILE_FAILED", containerName), e);
        }
        logger.info(lang.entxt("STOP"));
    }
}
