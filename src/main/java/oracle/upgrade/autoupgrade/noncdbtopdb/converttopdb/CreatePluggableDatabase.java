/*
 * Creates the target pluggable database by writing a SQL*Plus script and running it against the
 * target CDB, either from the XML descriptor or, when a cloned source is resolved, from a remote
 * database over its link. action first queries DBA_PDBS for the target name to choose between
 * failing, skipping or going on. On going on it prepares target directories, writes the script
 * from getScriptContent, executes it and caches "VALID" under pdbCreationStatus. A later execution
 * reads that cache entry and skips creation when the PDB is already NORMAL or NEW. The
 * file-name-convert option is resolved once in the constructor, and the keystore clause fills
 * sqlReplacements, which execScript then consumes.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.PdbExistsAction;
import oracle.upgrade.autoupgrade.noncdbtopdb.PdbStatusEnum;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3004;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.PdbConversionOption;

public class CreatePluggableDatabase extends AbstractNonCDBToPDB implements DrainStep {

    /**
     * Descriptor path put into the "using" clause, but only when there is no clone source.
     */
    private final String     xmlDescFullPath;
    /**
     * Script kept in TEMP_DIR under a fixed name, so getConversionOption can read back a copy that
     * already exists on disk.
     */
    private final Path       createPdbScript;
    private final Path       createPdbLog;
    private final PdbConversionOption pdbConversionOption;
    /**
     * Null when no cloned DB is resolved; a non-null value switches the script to the FROM
     * remote@link form and drops the "using" clause.
     */
    private final ClonedDB   cloneDb;

    /**
     * Stays null unless the script fails and the PDB is not found afterwards.
     */
    private String           errorMessage;

    /**
     * Named parameter replacements filled while building the keystore clause and passed to the script execution
     */
    private final List<SqlplusReplacement> sqlReplacements = new ArrayList<>();


    public CreatePluggableDatabase(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        xmlDescFullPath = nonCDBToPDBProperties.getXmlDescFullPath();
        createPdbScript = Paths.get(upgcfg.path(UpgradeDirectory.TEMP_DIR.name()), "createpdb_" + upgcfg.getDbName().toLowerCase() + "_" + targetPdbName + Constants.FileType.SQL);
        createPdbLog = Paths.get(upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()), "createpdb_" + upgcfg.getDbName().toLowerCase() + "_" + targetPdbName + Constants.FileType.LOG);
        // Must come after createPdbScript is assigned, because getConversionOption checks whether
        // that file exists.
        pdbConversionOption = getConversionOption();
        upgLogger.info(lang.entxt("CREATE_PDB_FILE_NAME_CONVERT", pdbConversionOption.getFileNameConvert()));
        this.cloneDb               = UpgradeUtilities.getClonedDB(getNonCDBToPDBProperties().getContainer(), upgcfg).orElse(null);
    }

    /**
     * Every path that can't read, match or validate a value from the script on disk returns the
     * job's own option unchanged.
     */
    private PdbConversionOption getConversionOption() {
        // Extract the fileNameConvert expression from the job
        final PdbConversionOption originalPdbOption = getPdbOptions().getConversionOption();
        final String originalExpression = originalPdbOption.getFileNameConvert();
        // Reads the script only when both the descriptor and the script already exist, so an
        // edited define line in the script can override the job setting.
        if (Files.exists(Paths.get(getNonCDBToPDBProperties().getXmlDescFullPath())) && Files.exists(createPdbScript)) {
            try {
                // Both the xml descriptor and the creation script exist:
                // reuse the expression written in the script when it is valid
                final String contentOnDisk = UpgradeUtilities.readFile(createPdbScript.toString());
                // Accepts the optional "Rem " prefix that getScriptContent adds for long
                // expressions; group 2 is COPY or NOCOPY and group 3 is the rest up to the closing
                // quote, e.g. "COPY FILE_NAME_CONVERT=('a','b')" gives COPY and
                // FILE_NAME_CONVERT=('a','b').
                final Pattern convertPattern = Pattern.compile( "^(Rem\\s*)?define\\s*fileNameConvertOption\\s*=\\s*\"\\s*(NOCOPY|COPY)\\s*(.*?)\"$", Pattern.MULTILINE );
                final Matcher convertMatcher = convertPattern.matcher( contentOnDisk );
                if (!convertMatcher.find()) {
                    // The looser pattern is used only to show the found value in the warning; the
                    // job option is still returned.
                    final Pattern convertPatternSimple = Pattern.compile( "^define\\s*fileNameConvertOption\\s*=\\s*(.*)$", Pattern.MULTILINE );
                    final Matcher convertMatcherSimple = convertPatternSimple.matcher( contentOnDisk );
                    if (convertMatcherSimple.find()) {
                        upgLogger.warn(
                                lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH", createPdbScript.toString(), convertMatcherSimple.group(1), originalExpression),
                                lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH", createPdbScript.toString(), convertMatcherSimple.group(1), originalExpression)
                        );
                        return originalPdbOption;
                    }
                    upgLogger.warn(
                            lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH_UNKNOWN", createPdbScript.toString(), originalExpression),
                            lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH_UNKNOWN", createPdbScript.toString(), originalExpression)
                    );
                    return originalPdbOption;
                }
                // The pattern matched. We got the keyword COPY or NOCOPY.
                if (convertMatcher.group(2).equals(PdbConversionOption.BaseOption.NOCOPY.name())) {
                    return PdbConversionOption.createNoCopyInstanceForEmptyConfigFile();
                }
                // The option was COPY
                final String userExpression = convertMatcher.group(3);
                final PdbConversionOption diskPdbOption = PdbConversionOption.createCopyInstanceForConfigFile(userExpression);
                // A COPY expression from disk is used only if it validates; otherwise the warning
                // names both the expression from disk and the job's expression.
                if (diskPdbOption.validate(upgLogger, false)) {
                    return diskPdbOption;
                }
                upgLogger.warn(
                        lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH", createPdbScript.toString(), userExpression, originalExpression),
                        lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH", createPdbScript.toString(), userExpression, originalExpression)
                );
                return originalPdbOption;
            } catch (CommonException e) {
                upgLogger.warn(
                        lang.entxt("FILE_NOT_READABLE", createPdbScript.toString()),
                        lang.txt("FILE_NOT_READABLE", createPdbScript.toString())
                );
                return originalPdbOption;
            }
        }
        return originalPdbOption;
    }

    /**
     * Main entrance for the action
     */
    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(getMessage(), lang.txt("CREATE_PDB"));
        PdbExistsAction pdbExistsAction = getPdbExistsAction();
        // ERROR comes from an existing PDB in UNUSABLE, INVALID, UNPLUGGED or UNDEFINED status,
        // and the step fails without touching it.
        if (pdbExistsAction == PdbExistsAction.ERROR) {
            UPG3000 upg3000 = new UPG3000();
            upg3000.setStatusErrorMsg(lang.txt("TARGET_PDB_EXISTS_INVALID_STATUS", targetPdbName));
            throw upg3000;
        } else if (pdbExistsAction == PdbExistsAction.SKIP) {
            updateDetails(lang.txt("END_CREATE_PDB"));
            upgLogger.info(lang.entxt("END_CREATE_PDB"));
            return;
        }

        upgLogger.info(lang.entxt("CREATE_PDB"));
        createTreeForTargetDestinations();
        upgLogger.info(lang.entxt("CREATE_PLUGGABLE_PDB", targetPdbName, upgcfg.getTargetCdb()));

        executeCreatePluggableDatabase();

        upgLogger.info(lang.entxt("CREATE_PLUGGABLE_PDB_SUCCESSFUL", targetPdbName, upgcfg.getTargetCdb()));
        // The container is marked plugged in, and a non-CDB configuration is switched to CDB, only
        // after creation succeeds; saveSettings runs after both updates.
        getNonCDBToPDBProperties().getContainer().setPluggedIn(true);
        if(!upgcfg.isCdb()) {
            upgcfg.setCDBAfterPdbCreation(upgLogger);
        }
        JobManagerUtils.saveSettings();
        updateDetails(lang.txt("END_CREATE_PDB"));
        upgLogger.info(lang.entxt("END_CREATE_PDB"));
    }

    /**
     * Anticipate all the FRA or directory/ASM tree that may not exists in target
     */
    private void createTreeForTargetDestinations() {
        upgLogger.info(lang.entxt("START"));
        // Directory preparation applies only to these three work options. Each condition below
        // that fails (NOCOPY, no copy records, a context value missing or "N/A") logs its own
        // message and returns without error.
        boolean checkTargetPath = upgcfg.getWorkOption() == WorkOption.noncdb2pdb || upgcfg.getWorkOption() == WorkOption.noncdb20 || upgcfg.getWorkOption() == WorkOption.sameverpdb;
        if (!checkTargetPath) {
            upgLogger.info(lang.entxt("CPD_MX1"));
            return;
        }
        if (pdbConversionOption.getBaseOption() == PdbConversionOption.BaseOption.NOCOPY) {
            upgLogger.info(lang.entxt("CPD_MX2"));
            return;
        }
        if (!pdbConversionOption.getCopyRecords().isPresent()) {
            upgLogger.info(lang.entxt("CPD_MX3"));
            return;
        }
        List<PdbConversionOption.CRecord> cRecords = pdbConversionOption.getCopyRecords().get();
        if (getJobContext(ContextValues.noncdb_temp_file).isPresent() && !getJobContext(ContextValues.noncdb_temp_file).get().equals("N/A")) {
            if (getJobContext(ContextValues.target_cdb_file_dest).isPresent() && !getJobContext(ContextValues.target_cdb_file_dest).get().equals("N/A")) {
                String tempfile = getJobContext(ContextValues.noncdb_temp_file).get();
                String dbCreateFileDest = getJobContext(ContextValues.target_cdb_file_dest).get();
                CreatePDBUtils.createTempDir(cRecords, tempfile, dbCreateFileDest, upgLogger);
                upgLogger.info(lang.entxt("END"));
            } else {
                upgLogger.info(lang.entxt("CPUX_M2"));
            }
        } else {
            upgLogger.info(lang.entxt("CPD_MX4"));
        }
    }

    private String generatePDBExistQuery() {
        // The name is embedded as a quoted literal; each returned row is a STATUS, and an empty
        // result means no PDB of that name.
        return String.format("SELECT STATUS FROM SYS.DBA_PDBS WHERE PDB_NAME='%s';", targetPdbName);
    }

    /**
     * Executing the command to create pdb
     */
    private void executeCreatePluggableDatabase() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        boolean contentWritten = NonCDBToPDBHelper.createFileWithContent(createPdbScript, getScriptContent(), upgLogger);
        // A failed write or a missing file falls through to the UPG3000 thrown at the end.
        if (contentWritten && Files.exists(createPdbScript)) {

            try {
                execScript(createPdbScript, createPdbLog, unmatchablePattern, UPG3004::new, sqlReplacements, true);
                // This cache entry is what getPdbExistsAction later checks to return SKIP.
                saveToCache(ContextValues.pdbCreationStatus, "VALID");
                logger.info(lang.entxt("STOP"));
                return;
            } catch (AutoUpgException e) {
                // If the script failed but the PDB now exists in a NORMAL or NEW status,
                // the failure is ignored and the step counts as successful.
                if (isTargetPdbCreated()) {
                    saveToCache(ContextValues.pdbCreationStatus, "VALID");
                    logger.info(lang.entxt("STOP"));
                    return;
                }
                // errorMessage is set before the rethrow so getErrorMessage can point to the log
                // and script paths.
                errorMessage = lang.txt("CREATE_PLUGGABLE_PDB_FAILED", targetPdbName, upgcfg.getTargetCdb(), createPdbLog.toString(), createPdbScript.toString());
                upgLogger.error(lang.entxt("CREATE_PLUGGABLE_PDB_FAILED", targetPdbName, upgcfg.getTargetCdb(), createPdbLog.toString(), createPdbScript.toString()), errorMessage);
                throw e;
            }
        }

        UPG3000 upg3000 = new UPG3000();
        upg3000.setStatusErrorMsg(upg3000.getCustomCause(false));
        throw upg3000;
    }

    private boolean isTargetPdbCreated() {
        try {
            // Only the first row's trimmed status is checked; a SQL error counts as "not created",
            // so the original script failure is rethrown.
            List<String> statusList = targetDBSql.quickSQL(generatePDBExistQuery());
            if (statusList.isEmpty()) {
                return false;
            }
            String status = statusList.get(0).trim();
            return status.equals(PdbStatusEnum.NORMAL.name()) || status.equals(PdbStatusEnum.NEW.name());
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Decide what to do based on the status of the target PDB specified in the job
     *
     * @return the action to take for the pdb creation
     */
    private PdbExistsAction getPdbExistsAction() throws UPG3000 {
        logger.info(lang.entxt("START"));
        String targetPDBStatus;
        try {
            List<String> targetPDBStatusList = targetDBSql.quickSQL(generatePDBExistQuery());
            // No row means the PDB doesn't exist yet, so creation goes on.
            if (targetPDBStatusList.isEmpty()) {
                logger.info(lang.entxt("STOP"));
                return PdbExistsAction.CONTINUE;
            }
            targetPDBStatus = targetPDBStatusList.get(0).trim();
        } catch (SQLException e) {
            UPG3000 upg3000 = new UPG3000();
            upg3000.setStatusErrorMsg(lang.txt("PDB_EXISTS_QUERY_ERROR", targetPdbName, e.getMessage()));
            throw upg3000;
        }
        if (targetPDBStatus.isEmpty()) {
            logger.info(lang.entxt("STOP"));
            return PdbExistsAction.CONTINUE;
        }
        logger.info(lang.txt("PDB_CREATION_STATUS", targetPdbName, targetPDBStatus));
        boolean needToDropPdb = targetPDBStatus.equals(PdbStatusEnum.UNUSABLE.name())
                || targetPDBStatus.equals(PdbStatusEnum.INVALID.name())
                || targetPDBStatus.equals(PdbStatusEnum.UNPLUGGED.name())
                || targetPDBStatus.equals(PdbStatusEnum.UNDEFINED.name());

        if (needToDropPdb) {
            logger.info(lang.entxt("STOP"));
            return PdbExistsAction.ERROR;
        } else if ((targetPDBStatus.equals(PdbStatusEnum.NORMAL.name())
                || targetPDBStatus.equals(PdbStatusEnum.NEW.name())) &&
                getFromCache(ContextValues.pdbCreationStatus).isPresent()) {
            logger.info(lang.entxt("STOP"));
            return PdbExistsAction.SKIP;
        } else {
            logger.info(lang.entxt("STOP"));
            return PdbExistsAction.CONTINUE;
        }
    }

    String getScriptContent() {
        // Without a clone the full COPY/NOCOPY expression is used; with a clone only the
        // file-name-convert part is used.
        final String copyExpression = cloneDb == null ?
                pdbConversionOption.getCopyNoCopyExpression() : pdbConversionOption.getFileNameConvert();
        // Past 200 characters the expression is written literally into the create statement and
        // its define line is prefixed with "Rem "; otherwise the statement uses
        // &fileNameConvertOption. For example, a 250-character expression appears inline.
        final boolean expressionTooLong = copyExpression.length() > 200;
        final String scriptExpression = expressionTooLong ? copyExpression : "&fileNameConvertOption";
        final String pdbPathPrefix = getPathPrefix();

        final String createPdbContentPreformat =
                String.join(
                        oracle.commons.context.Constants.NEW_LINE,
                        "set sqlprompt \"\"",
                        "set verify %s",
                        "set feedback 10000",
                        "",
                        "",
                        "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG1", upgcfg.getTargetCdb()),
                        "define pdbName = \"%s\"",
                        "",
                        "",
                        "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG2", targetPdbName),
                        "define xmlClause = \"%s\"",
                        "",
                        "",
                        "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG3"),
                        (expressionTooLong ? "Rem " : "") + "define fileNameConvertOption = \"%s\"",
                        "",
                        "",
                        "",
                        "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG4"),
                        "define asClone = \"%s\"",
                        "",
                        "",
                        "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG5"),
                        "define standbyClause = \"%s\"",
                        "",
                        "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG6"),
                        "define remoteClause = \"%s\"",
                        "",
                        "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG7"),
                        "define refreshClause = \"%s\"",
                        "",
                        "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG8"),
                        "define parallelPdbCreationClause = \"%s\"",
                        "",
                        "create pluggable database \"&pdbName\" &asClone &remoteClause &xmlClause " 
                        + pdbPathPrefix + " " 
                        + scriptExpression + " &parallelPdbCreationClause tempfile reuse %s &refreshClause &standbyClause;",
                        "" // make sure to have the last chars be a new line
                    );
                    String asClone;
        final Container container = getNonCDBToPDBProperties().getContainer();
        // Container GUID first, then the job's db_guid, then "N/A".
        final String guid = container.getGuid().orElse(getJobContext(ContextValues.db_guid).orElse("N/A"));
        final String guidQuery = String.format("select 1 from v$containers where guid='%s';", guid);
        final String output = getExecuteSql(true).simpleQueryNoError(guidQuery);
        // "as clone" is added only when the GUID query returns output and there is no clone
        // source.
        if (output == null || output.isEmpty() || cloneDb != null) {
            asClone = "";
        } else {
            asClone = "as clone";
        }
        // The standby set is checked with the reverse-translated name, which falls back to
        // targetPdbName.
        String pdbname = StateUtils.reverseTranslateName(upgcfg, targetPdbName).orElse(targetPdbName);
        String standbyClause;
        // The standbys clause is emitted only when the target is on Data Guard: "all" for PDBs in
        // the standby set, "none" for the rest.
        if( upgcfg.isTargetOnDG()) {
            if(upgcfg.getStandbyPdbSet().contains(pdbname)) {
                standbyClause = "standbys=all";
            } else {
                standbyClause = "standbys=none";
            }
        } else {
            standbyClause = "";
        }
        
        // This call also appends to sqlReplacements. Verify is turned OFF whenever a keystore
        // clause exists, which stops SQL*Plus from echoing substituted lines.
        final String tdeClause = getTdeContext().getKeyStoreClause(upgcfg, sqlReplacements, ExecutionEnv.SelectDB.TARGET_CDB);
        final String verifySetting = tdeClause.isEmpty() ? "ON" : "OFF";
        final String remoteClause = cloneDb != null ? String.format("FROM %s@%s", cloneDb.getRemoteDbName(), cloneDb.getDbLink().getName()) : "";
        // Manual refresh mode is requested only for a clone whose link is not clone-only.
        final String refreshClause = cloneDb != null && !cloneDb.getDbLink().isCloneOnly() ?
            "REFRESH MODE MANUAL" : "";
        // Only a positive degree is emitted, e.g. 4 gives "parallel 4".
        final String pdbCreationParallelExpression = parallelPdbCreationClause > 0 ? "parallel " + parallelPdbCreationClause : "";
        return String.format(createPdbContentPreformat
                , verifySetting
                , targetPdbName
                , cloneDb == null ? String.format("using '%s'", xmlDescFullPath) : ""
                , copyExpression
                , asClone
                , standbyClause
                , remoteClause
                , refreshClause
                , pdbCreationParallelExpression
                , tdeClause
        );
    }


    /**
     * DrainStep entry point; it runs the same flow as action.
     */
    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("CREATE_PDB_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }

    /**
     * The prefix comes from the original DB via the link for clones, or from the properties for
     * unplugPlug. It is emitted only if it is non-empty and exists as a local path, e.g. an
     * existing "/u01/pdbs" gives PATH_PREFIX='/u01/pdbs'.
     */
    private String getPathPrefix() {
        String pathPrefix = "";
        if (cloneDb != null) {
            pathPrefix = getNonCDBToPDBProperties().getOriginalDB()
                    .getPathPrefix("CDB$ROOT", cloneDb.getDbLink(), getNonCDBToPDBProperties().getJob());
        } else if (upgcfg.getWorkOption() == WorkOption.unplugPlug) {
            pathPrefix = getNonCDBToPDBProperties().getPathPrefix();
        }
        if (!pathPrefix.isEmpty() && Files.exists(Paths.get(pathPrefix))) {
            return String.format("PATH_PREFIX='%s'", pathPrefix);
        }
        return "";
    }
}
