/*
 * Validates a source database for an upgrade run and reads the facts that later stages need from
 * its dictionary views. The constructor first opens a session to reject a bad login, then checks
 * the open mode against the deploy mode, and only when the database is up caches its unique name
 * and whether PDB names are case sensitive. Every other method runs queries through the inherited
 * sql helper and returns null, "N/A", an empty result or throws on failure, depending on the
 * method. Container lookup is shared: getAllContainersList feeds generateInclusionList and hasPdb,
 * and generateInclusionList hands its final list to the helper's morph before returning it.
 */
package oracle.upgrade.autoupgrade.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.errors.CON4000;
import oracle.upgrade.autoupgrade.utils.errors.CON4001;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.collect.collect.MultimapLinkedList;
import oracle.commons.config.CommonGear;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.Container;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.processes.ExecutionEnv;

/**
 * The sql helper, logger, dbStatus and dbLink used throughout come from DBValidable; dbStatus is
 * read here but never changed.
 */
public class SourceDBValidator extends DBValidable {

    /** whether the standby broker runs */
    private static final String BROKER_QUERY = "select value from sys.v_$parameter2%s where name='dg_broker_start';";
    /** the valid archive destinations that ship redo to a standby */
    private static final String STANDBY_DESTS = " from sys.v_$archive_dest%s where status = 'VALID' and target = 'STANDBY';";

    private final Language lang;
    /**
     * Holds "N/A" when the database is not up or the name query fails, and is only used as an
     * argument to log and error messages.
     */
    private final String dbName;
    /**
     * False when the open mode is not one the deploy mode allows; dbName and pdbNamesCaseSensitive
     * are only queried when this is true.
     */
    private final boolean isDBUp;
    private final String oracleHome;
    private final String oracleSid;
    /**
     * Decides whether the user's PDB list is upper-cased before matching and whether hasPdb
     * compares names exactly or ignoring case.
     */
    private final boolean pdbNamesCaseSensitive;
    private final boolean isFollower;
    private final DeployMode deployMode;
    /**
     * Accepts comma-separated names made of letters, digits, $ and _, with optional spaces, as in
     * "PDB1,PDB2"; a run of two commas such as "A,,B" or a character like # fails, and the whole
     * pattern needs at least two name characters in total.
     */
    private final Pattern pdbListPattern = Pattern.compile(
            "^([a-zA-Z0-9$_]+\\s*(,?\\s*[a-zA-Z0-9$_])+)$");
    /**
     * Used with find, so a name passes when it is all word characters, as "orcl", or when it ends
     * in word characters joined by -, |, _ or $, as "orcl-1"; "orcl.1" fails both alternatives.
     */
    private final Pattern instanceNamePattern = 
            Pattern.compile("(^\\w+$|\\w+(?:[\\-|_$])\\w*$)");
    /**
     * Matches a whole value of YES or NO in any case; findCDBValue returns the value as read, so
     * the caller sees the database's own casing.
     */
    private final Pattern yesNo = Pattern.compile("^(yes|no)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * One to five dot-separated numeric groups; "19.21.0.0.0" passes, while a sixth group or any
     * letter fails, and the anchors make find behave like a full match.
     */
    private final Pattern versionPattern = Pattern.compile("^\\d+(\\.\\d+){0,4}$");

    public SourceDBValidator(String oracleHome, String oracleSID,
            String oracleBase, String tnsAdmin, String ldapAdmin,
            CommonGear<?, ?, ?, ?> gear, boolean simpleInit, DBLink dbLink) {
        super(gear.getLogger(),
              new ExecutionEnv.ExecutionEnvBuilder(oracleHome)
                      .oracleSid(oracleSID)
                      .oracleBase(oracleBase)
                      .tnsAdmin(tnsAdmin)
                      .ldapAdmin(ldapAdmin)
                      .setEnvPath(gear.getSqlFileDir())
                      .build(),
              dbLink);
        lang = Language.getInstance();
        this.isFollower = gear.isFollower();
        this.oracleHome = oracleHome;
        oracleSid = oracleSID;
        this.deployMode = gear.getDeployMode();
        // Must come before the status check so a wrong password ends construction with a
        // configuration error instead of being reported as a wrong open mode.
        validateConnection();
        isDBUp = initializeIsDBUp(simpleInit);
        // Querying only when up keeps a closed or wrongly opened database from producing a second
        // round of query errors.
        dbName = isDBUp ? initializeDbUniqueName() : "N/A";
        // The && short circuit means a database that is not up is treated as case insensitive
        // without any query.
        pdbNamesCaseSensitive = isDBUp && initializeCaseSensitivePdbNames();
    }

    /**
     * Runs a trivial statement just to force a session; only error 1017 becomes a
     * ConfigurationError, and any other SQLException is ignored here so the open-mode check can
     * report it.
     */
    private void validateConnection() {
        try {
            // we just trigger a connection. If there is ORA-01017, we error out
            super.sql.simpleQuery("prompt AutoUpgrade");
        } catch (SQLException e) {
            if (e.getErrorCode()==1017) {
                String msgloc = lang.txt("UCV_INVALID_USER_PASSWORD");
                logger.errorBoth("UCV_INVALID_USER_PASSWORD");
                throw new ConfigurationError(lang.txt("ERROR_SUMMARY",
                        msgloc));
            }
        }
    }

    /**
     * With simpleInit only OPEN counts as up and nothing is printed; otherwise the allowed modes
     * depend on the deploy mode and a mismatch is both printed and logged before returning false.
     */
    private boolean initializeIsDBUp(boolean simpleInit) {
        if (simpleInit) {
            return super.dbStatus == DBStatus.OPEN; }

        // A closed database gets the unavailable message here and then also falls into the
        // wrong-status branch below, because CLOSED is in none of the allowed lists.
        if (super.dbStatus==DBStatus.CLOSED) {
            StdUtil.errPrintln(new CON4000(this.oracleSid, this.oracleHome).getCustomCause(false));
            logger.error(lang.entxt("DB_UNAVAILABLE", this.oracleSid,
                    this.deployMode.userDeployMode().name(), this.oracleHome),
                    lang.txt("DB_UNAVAILABLE", this.oracleSid,
                            this.deployMode.userDeployMode().name(),
                            this.oracleHome));
        }

        List<DBStatus> allowedStatus;

        // In UPGRADE mode the leading run needs the database opened for migration, while a
        // follower needs it plainly OPEN; every other deploy mode accepts OPEN or MOUNTED.
        if (this.deployMode == DeployMode.UPGRADE) {
            if (this.isFollower) {
                allowedStatus = Collections.singletonList(DBStatus.OPEN);
            } else {
                allowedStatus = Collections.singletonList(DBStatus.OPEN_MIGRATE);
            }
        } else {
            allowedStatus = new ArrayList<>(Arrays.asList(DBStatus.OPEN, DBStatus.MOUNTED));
        }

        if (!allowedStatus.contains(super.dbStatus)) {
            if (this.deployMode == DeployMode.ANALYZE ||
                    this.deployMode == DeployMode.POSTFIXUPS) {
                // When the status is not allowed in ANALYZE or POSTFIXUPS it cannot be MOUNTED, so
                // the message lists only OPEN; for example ANALYZE on a closed database reports
                // [OPEN] as the accepted state.
                allowedStatus.remove(DBStatus.MOUNTED);
            }
            StdUtil.errPrintln(new CON4001(this.oracleSid,
              super.dbStatus, this.deployMode.userDeployMode(), allowedStatus).getCustomCause(false));
            // The closed case uses its own message key, which omits the current status from its
            // arguments.
            if (super.dbStatus==DBStatus.CLOSED) {
                logger.errorBoth("DB_WRONG_STATUS_WHILE_CLOSED",
                    this.oracleSid, this.deployMode.userDeployMode(),
                allowedStatus);
            } else {
                logger.errorBoth("DB_WRONG_STATUS", this.oracleSid,
                    super.dbStatus, this.deployMode.userDeployMode(),
                    allowedStatus);
            }
            return false;
        }
        return true;
    }

    public DBStatus getDbStatus() {
        return super.dbStatus;
    }

    public boolean getDBUp() {
        return isDBUp;
    }

    public DbEdition getDbEdition(String sourceVersion) {
        if (Utilities.cmpVersions(sourceVersion, Version.V12101) >= 0) {
            String editionQuery = "select upper(trim(EDITION)) from sys.v_$instance%s;";
            String editionQueryResults = sql.simpleQueryNoError(editionQuery);
            for (DbEdition dbEdition : DbEdition.values()) {
                if (dbEdition.getPrefix().equals(editionQueryResults)) {
                    switch (dbEdition) {
                        case XP:
                        case HP:
                        case EE:
                            return DbEdition.EE;
                        case SE2:
                        case SE:
                            return DbEdition.SE;
                        default:
                            return dbEdition;
                    }
                }
            }
            // Reached when no prefix equals the query result, including a failed query; the
            // version banner is logged to help diagnosis and the method throws instead of
            // returning null.
            String msgloc = lang.txt("EDITION_QUERY_ERR", dbName);
            String msgeng = lang.entxt("EDITION_QUERY_ERR", dbName);
            String banner = sql.simpleQueryNoError("select banner from " +
                    "sys.v_$version%s;");
            logger.error(msgeng, msgloc);
            logger.error(banner);
            throw new ConfigurationError(msgloc);
        } else {
            String eeQuery = "select banner from sys.v_$version%s " +
                    "where upper(banner) like '%%DATABASE%%';";
            String queryResult = sql.simpleQueryNoError(eeQuery);

            // Unlike the newer branch, a failed banner query yields null here rather than an
            // exception.
            if (queryResult==null) { return null; }

            // Needs "Enterprise Edition" or "EE" with a space on each side after the word
            // Database, case ignored; for example "Oracle Database 11g Enterprise Edition Release
            // ..." gives EE, and any banner without it gives SE.
            String editionStr = "^.*Database.* (Enterprise Edition|EE) .*$";
            Pattern eePattern = Pattern.compile(editionStr,Pattern.CASE_INSENSITIVE);
            Matcher eeMatcher = eePattern.matcher(queryResult);
            if (eeMatcher.matches()) {
                String displayEdition = DbEdition.EE.getVal();
                DbEdition dbEdition = DbEdition.EE;
                logger.info(lang.entxt("DATABASE_WHICH_EDITION",displayEdition));
                return dbEdition;
            } else {
                return DbEdition.SE;
            }
        }
    }

    /**
     * Reads the catalog's previous version from registry$ in the given container, preferring the
     * full form and falling back to prv_version; a malformed value yields "N/A" while a missing
     * one throws.
     */
    public String findDBVersionBeforeUpgrade(String conName) {
        String version;
        try {
            version = sql.simpleQuery(conName,
                    "select trim(nvl(prv_version_full, prv_version)) " +
                            "from sys.registry$ where lower(cid) = 'catalog';",
                    false);
        } catch (SQLException e) {
            // Error 1219 is mapped to the message that the container is not open, and construction
            // of the run stops with a ConfigurationError; a null container name is shown as an
            // empty string in that message.
            if (e.getErrorCode()==1219) {
                String conNameStr = (conName == null) ? "" : conName;
                String msgloc = lang.txt("UCV_DATABASE_PDB_CLOSE",
                        conNameStr, dbName);
                String msgeng = lang.entxt("UCV_DATABASE_PDB_CLOSE",
                        conNameStr, dbName);
                logger.error(msgeng, msgloc);
                throw new ConfigurationError(msgloc);
            } else {
                // Any other SQL error is not reported here; it only triggers the plain prv_version
                // query below.
                version = null;
            }
        }
        if (version == null) {
            // Also runs when the first query succeeded but returned null, so both failure paths
            // share one fallback.
            version = sql.simpleQueryNoError(conName, "select trim(prv_version) " +
                    "from sys.registry$ where lower(cid) = 'catalog';");
        }
        if (version == null) {
            String msgloc = lang.txt("UCV_POSTFIXUPS_VERSION_QUERY_ERR", dbName);
            String msgeng = lang.entxt("UCV_POSTFIXUPS_VERSION_QUERY_ERR", dbName);
            logger.error(msgeng, msgloc);
            throw new ConfigurationError(msgloc);
        }
        Matcher matcher = versionPattern.matcher(version);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_VERSION_RESULT_ERR", dbName, version),
              lang.txt("UCV_VERSION_RESULT_ERR", dbName, version));
            return "N/A";
        }
        return version;
    }

    /**
     * True only when the query returns exactly "1"; a failed query (null) or any other count gives
     * false.
     */
    public boolean isRootPatched() {
        logger.info(lang.txt("START"));
        String count = sql.simpleQueryNoError("select count(*) from " +
                "sys.registry$upg_summary where con_id=-50;");
        boolean isRootPatched = (count != null) && count.equals("1");
        logger.info(lang.entxt("UCM_79", "isRootPatched", isRootPatched));
        logger.info(lang.txt("STOP"));
        return isRootPatched;
    }

    /**
     * The first query gives the short version; for 18 and later a second query replaces it with
     * the full form, for example "19.0.0.0.0" becomes the version_full value such as
     * "19.21.0.0.0".
     */
    public String findDBVersion() {
        String version;
        // In UPGRADE mode the version comes from the catalog entry in dba_registry, otherwise from
        // v$instance.
        if (deployMode == DeployMode.UPGRADE) {
            version = sql.simpleQueryNoError("select trim(version) from " +
                    "sys.dba_registry%s where lower(comp_id) = 'catalog';");
            if (invalidVersion(version)) { return "N/A"; }
            if (Utilities.cmpVersions(version, Version.V18) >= 0) {
                version = sql.simpleQueryNoError("select trim(version_full) from " +
                        "sys.dba_registry%s where lower(comp_id) = 'catalog';");
            }
        } else {
            version = sql.simpleQueryNoError("select version " +
                    "from sys.v_$instance%s;");
            if (invalidVersion(version)) { return "N/A"; }
            if (Utilities.cmpVersions(version, Version.V18) >= 0) {
                version = sql.simpleQueryNoError("select version_full " +
                        "from sys.v_$instance%s;");
            }
        }
        // Validates the second read, since the full-version query can fail or return an unexpected
        // value after the first one passed.
        if (invalidVersion(version)) { return "N/A"; }
        return version;
    }

    /**
     * Returns true, after logging why, when the value is null or does not match versionPattern;
     * callers then return "N/A".
     */
    private boolean invalidVersion(String version) {

        if (version == null) {
            logger.error(lang.entxt("UCV_VERSION_QUERY_ERR", dbName),
                    lang.txt("UCV_VERSION_QUERY_ERR", dbName));
            return true;
        }
        Matcher matcher = versionPattern.matcher(version);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_VERSION_RESULT_ERR", dbName,version),
              lang.txt("UCV_VERSION_RESULT_ERR", dbName,version));
            return true;
        }
        return false;
    }

    /**
     * Returns null when either parameter cannot be read, logging the same message key for both.
     */
    public DbCpu findCpuInfo() {
        String cpu_count = sql.simpleQueryNoError("select value from sys.v_$parameter%s where name='cpu_count';");
        if (cpu_count == null) {
            logger.error(lang.entxt("UCV_COMPATIBLE_QUERY_ERR", dbName),
              lang.txt("UCV_COMPATIBLE_QUERY_ERR", dbName));
            return null;
        }
        String parallel_threads_per_cpu = sql.simpleQueryNoError("select value from sys.v_$parameter%s where name='parallel_threads_per_cpu';");
        if (parallel_threads_per_cpu == null) {
            logger.error(lang.entxt("UCV_COMPATIBLE_QUERY_ERR", dbName),
              lang.txt("UCV_COMPATIBLE_QUERY_ERR", dbName));
            return null;
        }
        // The values are parsed without a guard, so a non-integer value raises
        // NumberFormatException to the caller.
        return new DbCpu(Integer.parseInt(cpu_count),Integer.parseInt(parallel_threads_per_cpu));
    }

    /**
     * Returns null, after logging, when compatible is missing or does not look like a dotted
     * version such as "19.0.0".
     */
    public String findDBCompatible() {
        String compatible = sql.simpleQueryNoError("select value from " +
                "sys.v_$parameter%s where name='compatible';");
        if (compatible == null) {
            logger.error(lang.entxt("UCV_COMPATIBLE_QUERY_ERR", dbName),
              lang.txt("UCV_COMPATIBLE_QUERY_ERR", dbName));
            return null;
        }
        Matcher matcher = versionPattern.matcher(compatible);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_COMPATIBLE_RESULT_ERR", dbName,compatible),
              lang.txt("UCV_COMPATIBLE_RESULT_ERR", dbName,compatible));
            return null;
        }
        return compatible;
    }


    /**
     * Besides querying the Diag Trace path, the directory must exist on the file system of the
     * host running this code; otherwise null is returned.
     */
    public String findTraceDir() {
        String dbTraceDir = sql.simpleQueryNoError("select value from " +
                "sys.v_$diag_info%s where name = 'Diag Trace';");
        if (dbTraceDir == null) {
            logger.errorBoth("UCV_DIAG_TRACE_QUERY_ERR", dbName);
            return null;
        }
        Path traceDir = Paths.get(dbTraceDir);
        // Files.exists also returns false when the existence cannot be determined, which is
        // treated the same as a missing directory.
        if (!Files.exists(traceDir)) {
            logger.errorBoth("UCV_DIAG_TRACE_FILE_ERR",dbTraceDir, dbName);
            return null;
        }
        return dbTraceDir;
    }

    public String findCDBValue(String version) {
        // version cmp 11.2.0.4 is >=0, but 11.2.0.4 does not support pdb.
        int val =  Utilities.cmpVersions(version, Version.V11204);
        if (val >= 0 && val != 0) {
            String isCDB = sql.simpleQueryNoError("select CDB from sys.v_$database%s;");
            if (isCDB == null) {
                logger.error(lang.entxt("UCV_CDB_QUERY_ERR", dbName),
              lang.txt("UCV_CDB_QUERY_ERR", dbName));
                return null;
            }
            Matcher matcher = yesNo.matcher(isCDB);
            if (!matcher.find()) {
                logger.error(lang.entxt("UCV_CDB_RESULT_ERR", dbName, isCDB),
              lang.txt("UCV_CDB_RESULT_ERR", dbName,isCDB));
                return null;
            }
            return isCDB;
        }
        return "NO";
    }

    /**
     * The failure message uses home and SID because dbName is not yet known when the constructor
     * calls this.
     */
    private String initializeDbUniqueName() {
        String result = sql.simpleQueryNoError("select db_unique_name from sys.v_$database%s;");
        if (result == null) {
            logger.errorBoth("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid);
            return "N/A";
        }
        return result;
    }

    /**
     * A running broker alone makes the database count as a standby source; otherwise any non-zero
     * count of valid standby destinations does, for example "2" gives true and "0" false.
     */
    public boolean isStandby() {
        String sqlQueryBroker = BROKER_QUERY;
        String resultBroker = sql.simpleQueryNoError(sqlQueryBroker);
        // A failed query at either step returns false, so query errors never mark the database as
        // having standbys.
        if (resultBroker == null) {
            logger.error(lang.entxt("UCV_DBNAME_QUERY_ERR", oracleHome,
                  oracleSid),
              lang.txt("UCV_DBNAME_QUERY_ERR", oracleHome,oracleSid));
            return false;
        } else if (resultBroker.equalsIgnoreCase("TRUE")) {
            return true;
        } else {
            String sqlQueryDest = "select count(DEST_NAME)" + STANDBY_DESTS;
            String resultDest = sql.simpleQueryNoError(sqlQueryDest);
            if (resultDest == null) {
                logger.error(lang.entxt("UCV_DBNAME_QUERY_ERR", oracleHome,
                      oracleSid),
                  lang.txt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid));
                return false;
            } else {
                return !resultDest.equals("0");
            }
        }
    }

    /**
     * @return whether the standby broker runs for the database (dg_broker_start)
     */
    public boolean isBrokerStarted() {
        // A failed query returns null, which "TRUE".equalsIgnoreCase treats as false.
        return "TRUE".equalsIgnoreCase(sql.simpleQueryNoError(BROKER_QUERY));
    }

    /**
     * @return the unique names of the standbys that the valid archive destinations ship redo to
     */
    public List<String> findStandbys() {
        try {
            // Copies the rows into a new ArrayList so the caller gets a modifiable list; on an SQL
            // error a warning is logged and an immutable empty list is returned.
            return new ArrayList<>(sql.quickSQL(null, "select db_unique_name" + STANDBY_DESTS, false));
        } catch (SQLException e) {
            logger.warn(e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns null when the instance query fails or the name does not match instanceNamePattern,
     * logging each case.
     */
    public String findInstanceName() {
        String instanceName = getInstance();
        if (instanceName == null) {
            logger.error(lang.entxt("UCV_INSTANCE_QUERY_ERR", dbName),
              lang.txt("UCV_INSTANCE_QUERY_ERR", dbName));
            return null;
        }
        Matcher matcher = instanceNamePattern.matcher(instanceName);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_INSTANCE_RESULT_ERR",dbName,instanceName),
              lang.txt("UCV_INSTANCE_RESULT_ERR", dbName, instanceName));
            return null;
        }
        return instanceName;
    }

    public String getInstance() {
        return sql.simpleQueryNoError("select instance_name from sys.v_$instance%s;");
    }

    /**
     * Collects rolled-forward patch records per container, keyed by container name; in upgrade
     * mode the empty multimap is returned without any query.
     */
    public Multimap<String, PatchRecord> findPatchInfo(List<Container> containers, boolean isCDB,
            String version, boolean isUpgrade) {
        logger.info(lang.entxt("UCV_M4", oracleSid, isCDB, isUpgrade));
        if (isUpgrade) {
            logger.info(lang.entxt("UCV_M3", oracleSid));
            return MultimapLinkedList.create();
        }
        List<String> targets = new ArrayList<>();
        // CDB$ROOT is added first for a CDB, so its patches are read before those of the given
        // containers, which keep their list order.
        if (isCDB) {
            targets.add("CDB$ROOT");
        }
        targets.addAll(containers.stream()
                                    .map(Container::getName)
                                    .collect(Collectors.toList()));
        Multimap<String, PatchRecord> patches = MultimapLinkedList.create();
        for (String target : targets) {
            try {
                logger.info(lang.entxt("UCV_M1", oracleSid, target));
                patches.putAll(target, findContainerPatches(target, version));
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                return null;
            }
        }
        logger.info(lang.entxt("UCV_PATCHES_FOUND", patches.size(), oracleSid));
        return patches;
    }

    private List<PatchRecord> findContainerPatches(String conName, String version)
            throws SQLException {
        // With a database link the container name is dropped and both the status check and the
        // patch query run with a null container.
        String usableConName = (dbLink==null) ? conName : null;
        // A container that is not OPEN contributes an empty list instead of an error.
        if (getDBStatus(sql.getSql(), usableConName) != DBStatus.OPEN) {
            return Collections.emptyList();
        }
        String query = getPatchQuery(usableConName, version);
        List<String> records = sql.quickSQL(usableConName, query);
        List<PatchRecord> pr = new ArrayList<>();
        for (String line : records) {
            // Each row carries five #-joined fields in the order the query in getPatchQuery
            // selects them: time, action, status or bundle series, description or comments, and
            // id.
            String[] parts = line.split("#");
            logger.info(lang.entxt("UCDBV_PATCH_RECORD", conName, line));
            logger.info(lang.entxt("UCDBV_PATCH_RECORD_PARSE",
                    parts.length, Arrays.toString(parts)));
            try {
                // This pattern must stay in step with the TO_CHAR format 'DD-MM-YYYY HH24:MI:SS'
                // used in every query of getPatchQuery, or LocalDateTime.parse fails.
                DateTimeFormatter dateFormat = DateTimeFormatter
                        .ofPattern("dd-MM-yyyy HH:mm:ss");
                pr.add(PatchRecord.newInstance(
                        LocalDateTime.parse(parts[0], dateFormat),
                        parts[1],
                        parts[2],
                        parts[3],
                        Integer.parseInt(parts[4])));
            } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                // A row with fewer than five fields is logged as invalid and the exception is
                // rethrown, so findPatchInfo does not catch it.
                logger.info(lang.entxt("UCDBV_PATCH_RECORD_INVALID"));
                throw e;
            }
        }
        return pr;
    }

    /**
     * Builds one of three queries by version; each lists successful APPLY actions, excluding a
     * patch whose same id was later rolled back, ordered by time and description.
     */
    private String getPatchQuery(String conName, String version) throws SQLException {
        logger.info(lang.entxt("START"));
        String query;
        // For 18 and later, dba_registry_sqlpatch is filtered to RU and RUR patch types whose
        // target_version starts with the text that convert_version_to_n_dots gives for 0.
        if (Utilities.cmpVersions(version, Version.V18, 0) >= 0) {
            // Each %%s becomes %s after this format call and is left for the sql helper, and %%%%
            // becomes %%, matching the doubled percent used in the edition query.
            query = String.format(String.join(Constants.NEW_LINE,
                    "SELECT  NVL(TO_CHAR(action_time, 'DD-MM-YYYY HH24:MI:SS'),'0') ||'#'||",
                    "        NVL(action,'0')||'#'||",
                    "        NVL(status,'0')||'#'||",
                    "        NVL(description,'0')||'#'||",
                    "        NVL(patch_id,0)",
                    "FROM sys.dba_registry_sqlpatch%%s p1",
                    "WHERE action = 'APPLY' AND",
                    "      status = 'SUCCESS' AND",
                    "      patch_type in ('RU', 'RUR') AND",
                    "      target_version like '%s%%%%' AND",
                    "      not exists(SELECT 1",
                    "        FROM sys.dba_registry_sqlpatch%%s p2",
                    "WHERE p1.patch_id = p2.patch_id AND",
                    "      p1.action_time < p2.action_time AND",
                    "      p2.patch_type in ('RU', 'RUR') AND",
                    "      p2.action = 'ROLLBACK' AND",
                    "      p2.status = 'SUCCESS')",
                    "ORDER BY action_time, description;"),
              Utilities.convert_version_to_n_dots(version, 0));
        } else if (Utilities.cmpVersions(version, Version.V12101, 0) >= 0) {
            boolean hasCol = Utilities.cmpVersions(version, Version.V12101) != 0;
            query = String.format(String.join(Constants.NEW_LINE,
                    "SELECT  NVL(TO_CHAR(action_time, 'DD-MM-YYYY HH24:MI:SS'),'0') ||'#'||",
                    "        NVL(action,'0')||'#'||",
                    "        NVL(status,'0')||'#'||",
                    "        NVL(description,'0')||'#'||",
                    "        NVL(patch_id,0)",
                    "FROM sys.dba_registry_sqlpatch%%s p1",
                    "WHERE action = 'APPLY' AND",
                    "      status = 'SUCCESS' AND",
                    "      %s AND", // always uses a parameter, replace here
                    "      description like '%%%%%s%%%%' AND",
                    "      not exists(SELECT 1",
                    "         FROM sys.dba_registry_sqlpatch%%s p2",
                    "         WHERE p1.patch_id = p2.patch_id AND",
                    "               p1.action_time < p2.action_time AND",
                    "               %s AND", // from now on, uses 1=1 if hasCol is false
                    "               p2.action = 'ROLLBACK' AND",
                    "               p2.status = 'SUCCESS')",
                    "ORDER BY action_time, description;"),
                    hasCol ? " bundle_series in ('DBBP', 'DBRU', 'PSU')" : "1=1",
                    Utilities.convert_version_to_n_dots(version, 3),
                    hasCol ? " p2.bundle_series in ('DBBP','DBRU','PSU')" : "1=1");
        } else {
            String colQuery = String.join(Constants.NEW_LINE,
                    "select count(*) FROM sys.dba_tab_columns%s",
                    "WHERE owner = 'SYS' and",
                    "table_name = 'DBA_REGISTRY_HISTORY' and",
                    "column_name = 'BUNDLE_SERIES';");
            // Unlike the other queries here, this one throws SQLException to the caller instead of
            // returning null.
            boolean hasCol = sql.simpleQuery(conName, colQuery, true).equals("1");
            // Here the third field is bundle_series and the fourth comments, so the parsed
            // PatchRecord gets these values in the status and description slots.
            query = String.format(String.join(Constants.NEW_LINE,
                "SELECT  NVL(TO_CHAR(action_time, 'DD-MM-YYYY HH24:MI:SS'),'0') ||'#'||",
                "        NVL(action,'0')||'#'||",
                "        NVL(bundle_series,'0')||'#'||",
                "        NVL(comments,'0')||'#'||",
                "        NVL(id,0)",
                "FROM sys.dba_registry_history%%s h1",
                "WHERE action = 'APPLY' AND",
                "      %s AND", // always has Param, replace here
                "      comments like '%%%%%s%%%%' AND",
                "      not exists(SELECT 1 FROM SYS.DBA_REGISTRY_HISTORY%%s h2",
                "                 WHERE h1.id = h2.id AND",
                "                 h1.action_time < h2.action_time AND",
                "                 %s AND", // from now on, uses 1=1
                "                 h2.action = 'ROLLBACK')",
                "order by action_time, comments;"),
                hasCol ? "BUNDLE_SERIES in ('DBBP','DBRU','PSU')" : "1=1",
                Utilities.convert_version_to_n_dots(version, 3),
                hasCol ? "h2.BUNDLE_SERIES in ('DBBP','DBRU','PSU')" : "1=1");
        }
        logger.info(lang.entxt("STOP"));
        return query;
    }

    /**
     * Trims every comma-separated entry and rejoins them, for example " pdb1 , pdb2" gives
     * "pdb1,pdb2"; split drops trailing empty entries, so "a," gives "a" and an empty input stays
     * empty.
     */
    private String cleanPdbList(String rawPdbsIn) {
        StringBuilder sb = new StringBuilder();
        for (String part : rawPdbsIn.split(",")) {
            sb.append(part.trim()).append(",");
        }
        return sb.deleteCharAt(sb.length()-1).toString();
    }

    /**
     * Returns the containers the user's pdbs or exclusion list selects, null on any invalid entry,
     * and on success morphs the sql helper with the same list it returns.
     */
    public List<Container> generateInclusionList(String rawPdbsIn,
            String version, ConfigParameter listType, boolean isPreupgrade) {
        logger.info(lang.entxt("UCM_10", oracleSid));
        List<Container> allContainersList = getAllContainersList(version);
        if (allContainersList == null) {
            return null;
        }
        logger.debug("Containers found " + allContainersList);
        // Without case-sensitive PDB names the list is upper-cased first, so "n/a" also means all
        // containers below.
        String rawPdbs = pdbNamesCaseSensitive ?
          cleanPdbList(rawPdbsIn) : cleanPdbList(rawPdbsIn.toUpperCase());
        // "N/A", "*" or an empty list select every container.
        if (rawPdbs.equals("N/A") || rawPdbs.equals("*") ||
                rawPdbs.equals("")) {
            logger.info(lang.entxt("UCM_11", oracleSid));

            super.sql.morph(allContainersList);
            return allContainersList;
        }
        logger.info(lang.entxt("UCM_15", oracleSid, rawPdbs));

        Matcher pdbItemsMatcher = pdbListPattern.matcher(rawPdbs);
        if (!pdbItemsMatcher.find()) {
            logger.error( this.lang.entxt("INVALID_VALUE", "pdbs", rawPdbs),
              this.lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
            StdUtil.errPrintln( this.lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
            return null;
        }
        for (String pdb : rawPdbs.split(",")) {
            // CDB$ROOT and PDB$SEED are accepted as entries even when absent from the container
            // list, which starts at con_id 2; other names are checked ignoring case whatever the
            // case setting.
            if (!pdb.equals("CDB$ROOT") && !pdb.equals("PDB$SEED") && allContainersList.stream().noneMatch(c -> c.getName().equalsIgnoreCase(pdb))) {
                logger.error(lang.entxt("UCV_INVALID_PDB", pdb, oracleSid),
              lang.txt("UCV_INVALID_PDB", pdb, oracleSid));
                StdUtil.errPrintln(lang.txt("UCV_INVALID_PDB", pdb, oracleSid));
                return null;
            }
        }

        List<Container> finalListOfContainers;
        // The pdbs parameter keeps only the listed containers; any other list type removes the
        // listed containers from the full set.
        if (listType == UpgradeConfigParameters.pdbs) {
            // global preupgrade avoids cloning from container$
            if (isPreupgrade){
              finalListOfContainers = removeContainersNotInUserList(allContainersList, rawPdbs, false);
            } else {
              finalListOfContainers = removeContainersNotInUserList(allContainersList, rawPdbs, true);
            }
        } else {
            finalListOfContainers = removeContainersInUserList(allContainersList, rawPdbs);
        }

        super.sql.morph(finalListOfContainers);

        return finalListOfContainers;
    }

    /**
     * Remove containers not in the PDBs string parameter.
     */
    private List<Container> removeContainersNotInUserList(List<Container> containers, String rawPdbs, boolean includePdbSeed) {
        // The result keeps the database's container order, not the order the user typed.
        List<Container> cleanList = new ArrayList<>();
        for (Container container : containers) {
            for (String pdbName : rawPdbs.split(",")) {
                if (pdbName.trim().compareToIgnoreCase(container.getName()) == 0) {
                    cleanList.add(container);
                }
            }
        }
        // The seed, when present, goes to the front so it comes before every listed container.
        if (includePdbSeed) {
            for (Container container : containers) {
                if (container.getName().compareToIgnoreCase("PDB$SEED") == 0) {
                    cleanList.add(0, container);
                    break;
                }
            }
        }
        return cleanList;
    }

    /**
     * Remove containers in the PDBs string parameter.
     */
    private List<Container> removeContainersInUserList(List<Container> containers, String rawPdbs) {
        // Works on a copy so the caller's list is not changed; each name removes every container
        // matching it ignoring case.
        List<Container> cleanList = new ArrayList<>(containers);
        for (String pdbName : rawPdbs.split(",")) {
            for (Container container : containers) {
                if (pdbName.trim().compareToIgnoreCase(container.getName()) == 0) {
                    cleanList.remove(container);
                }
            }
        }
        return cleanList;
    }

    /**
     * Reads every container after the root as a Container, or returns null on an SQL error; the
     * order is by upgrade priority when one is set, otherwise by con_id.
     */
    private List<Container> getAllContainersList(String version) {
        boolean isPriority;
        String containersQuery;
        if (Utilities.cmpVersions(version, Version.V12201) < 0) {
            isPriority = false;
            containersQuery = String.join(Constants.NEW_LINE,
                    "select CON_ID||':_:'||",
                    "DBID||':_:'||",
                    "GUID||':_:'||",
                    "NAME||':_:'||",
                    "'NO:_:'||", // APPLICATION_ROOT
                    "'NO:_:'||", // APPLICATION_PDB
                    "'NO:_:'||", // APPLICATION_SEED
                    "'N/A:_:'||", // APPLICATION_ROOT_CON_ID
                    "'NO:_:'||", // APPLICATION_ROOT_CLONE
                    "'NO:_:'||", // PROXY_PDB
                    "CON_ID", // UPGRADE_PRIORITY
                    "from sys.v_$containers%s where con_id > 1 order by con_id;");
        } else {
            // In mount state the priority count is not queried, which leads to the plain ordering
            // by con_id below.
            boolean isMounted = (dbStatus == DBStatus.MOUNTED);
            String priorityQuery = "select count(upgrade_priority) " +
                    "from sys.container$ where con_id# > 2;";
            String priorityResults = isMounted ? null :
                    sql.simpleQueryNoError(priorityQuery);
            if (isMounted) logger.info(lang.entxt("PRIORITY_LIST_IN_MOUNT_STATE", dbName));

            // A count of "0" or a failed query means no priority list; otherwise container$ is
            // joined and a null priority falls back to the container's con_id.
            if (priorityResults!=null && !priorityResults.equals("0")) {
                isPriority = true;
                logger.info(lang.entxt("PRIORITY_LIST_PRESENT",dbName));
                containersQuery = String.join(Constants.NEW_LINE,
                        "select V.CON_ID||':_:'||",
                        "V.DBID||':_:'||",
                        "V.GUID||':_:'||",
                        "V.NAME||':_:'||",
                        "V.APPLICATION_ROOT||':_:'||",
                        "V.APPLICATION_PDB||':_:'||",
                        "V.APPLICATION_SEED||':_:'||",
                        "NVL(TO_CHAR(V.APPLICATION_ROOT_CON_ID),'N/A')||':_:'||",
                        "V.APPLICATION_ROOT_CLONE||':_:'||",
                        "V.PROXY_PDB||':_:'||",
                        "(decode(C.UPGRADE_PRIORITY,NULL,V.CON_ID,C.UPGRADE_PRIORITY))",
                        "from sys.v$containers v, sys.container$ c ",
                        "where v.con_id > 1 and v.con_id = c.con_id# order by c.upgrade_priority, v.con_id;");
            } else {
                isPriority = false;
                logger.info(lang.entxt("PRIORITY_LIST_NOT_PRESENT", dbName));
                containersQuery = String.join(Constants.NEW_LINE,
                        "select CON_ID||':_:'||",
                        "DBID||':_:'||",
                        "GUID||':_:'||",
                        "NAME||':_:'||",
                        "APPLICATION_ROOT||':_:'||",
                        "APPLICATION_PDB||':_:'||",
                        "APPLICATION_SEED||':_:'||",
                        "NVL(TO_CHAR(APPLICATION_ROOT_CON_ID),'N/A')||':_:'||",
                        "APPLICATION_ROOT_CLONE||':_:'||",
                        "PROXY_PDB||':_:'||",
                        "CON_ID",
                        "from sys.v$containers where con_id > 1 order by con_id;");
            }
        }
        // Here is where we parse containers
        try {
            StringBuilder orderedPdbs = new StringBuilder();
            List<Container> containers = new ArrayList<>();
            List<String> rawLines = sql.quickSQL(null, containersQuery, false);
            for (String rawLine : rawLines) {
                // Fields are read by position, so any change to a select list must keep the eleven
                // fields in this order; for example
                // "3:_:1234:_:AB12:_:PDB1:_:NO:_:NO:_:NO:_:N/A:_:NO:_:NO:_:3" gives a container
                // named PDB1 with priority 3.
                String[] parts = rawLine.split(":_:");
                String conId = parts[0].trim();
                String dbid = parts[1].trim();
                String guid = parts[2].trim();
                String name = parts[3].trim();
                if (isPriority) {
                    // Names are gathered only to log the priority order once the loop ends.
                    orderedPdbs.append(name).append(" ");
                }
                String applicationRoot = parts[4].trim();
                String applicationPDB = parts[5].trim();
                String applicationSeed = parts[6].trim();
                String applicationRootConId = parts[7].trim();
                String applicationRootClone = parts[8].trim();
                String proxyPdb = parts[9].trim();
                String pdbPriorityValue = parts[10].trim();
                // The flag columns become booleans by comparing with "YES" ignoring case, so the
                // "NO" literals of the old query give false.
                containers.add(Container.newContainer(conId, dbid, guid, name,
                        applicationRoot.equalsIgnoreCase("YES"),
                        applicationPDB.equalsIgnoreCase("YES"),
                        applicationSeed.equalsIgnoreCase("YES"),
                        applicationRootConId,
                        applicationRootClone.equalsIgnoreCase("YES"),
                        proxyPdb.equalsIgnoreCase("YES"),
                        pdbPriorityValue));
            }
            if (isPriority) logger.info(lang.entxt("PRIORITY_LIST_ORDER", orderedPdbs.toString().trim()));
            return containers;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Runs findDBVersion again to pick the query: from 12.1 the dbid is paired with the guid,
     * before that with the literal "N/A".
     */
    public String[] getDatabaseIds() throws SQLException {
        String dbidQuery;
        if (Utilities.cmpVersions(findDBVersion(), Version.V121) >= 0) {
            dbidQuery = "select dbid || ':_:' || guid from sys.v_$containers%s;";
        } else {
            dbidQuery = "select dbid || ':_:' || 'N/A' from sys.v_$database%s;";
        }
        // The -1 limit keeps a trailing empty field, so "123:_:" still yields two elements, the
        // second empty.
        return sql.simpleQuery(dbidQuery).split(":_:", -1);
    }

    /**
     * Loads the container list afresh each call; the root is not in that list, so "CDB$ROOT"
     * returns false, and a failed load also returns false.
     */
    public boolean hasPdb(String pdbName, String version) {
        List<Container> allContainersList = getAllContainersList(version);
        if (allContainersList == null) {
            return false;
        }
        for (Container pdb : allContainersList) {
            boolean pdbExists;
            if (pdbNamesCaseSensitive) {
                pdbExists = pdb.getName().equals(pdbName);
            } else {
                pdbExists = pdb.getName().equalsIgnoreCase(pdbName);
            }
            if (pdbExists) { return true; }
        }
        return false;
    }

    public Optional<String> getParameterValue(String param){
      // single quotes are doubled so the name stays inside the SQL literal
      String paramQuery = "select value from sys.v_$parameter%s where upper(name)='"+param.toUpperCase().replace("'", "''")+"';";
      String paramValue = sql.simpleQueryNoError(paramQuery);
      return Optional.ofNullable(paramValue);
    }

    private boolean initializeCaseSensitivePdbNames() {
        Optional<String> paramValue = getParameterValue("_pdb_name_case_sensitive");

        boolean pdbNamesCaseSensitive;
        // Only the exact value "TRUE" enables case sensitivity; a missing parameter or any other
        // value leaves names case insensitive.
        pdbNamesCaseSensitive = paramValue.isPresent() && paramValue.get().equals("TRUE");

        if (pdbNamesCaseSensitive) {
            logger.info(lang.entxt("UCV_PDB_CASE_SENSITIVE_ENABLED", oracleSid));
        } else {
            logger.info(lang.entxt("UCV_PDB_CASE_SENSITIVE_DISABLED", oracleSid));
        }
        return pdbNamesCaseSensitive;
    }

    public Optional<DatabaseRole> findDbRole() {
        String dbRoleQuery = "select database_role from sys.v_$database%s;";
        String dbRole = sql.simpleQueryNoError(dbRoleQuery);
        // A failed query gives an empty Optional; otherwise mapping the text to a role is left to
        // DatabaseRole.getRole.
        return dbRole==null ? Optional.empty() : DatabaseRole.getRole(dbRole);
    }

    /**
     * Morphs the sql helper with the given containers directly, without the validation and
     * filtering that generateInclusionList applies first.
     */
    public void morphForUnplugRelocate(List<Container> pdbs) {
        super.sql.morph(pdbs);
    }
}
