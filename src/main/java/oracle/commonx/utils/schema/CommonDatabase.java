package oracle.commonx.utils.schema;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.SQL100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.PdbOpenMode;

/**
 * The state of a database (status, open mode of the database and of its PDBs) and the statements
 * that change it, through the SQL client of one of its homes. A PDB is asked about from inside
 * it; the root, a non-CDB and a database reached over a link are asked about as a whole.
 *
 * @param <CONFIG> the configuration type
 */
public class CommonDatabase<CONFIG extends CommonConfig> {

    /**
     * Statements that open or close a PDB run here. isPdb also treats this name as "not a PDB", so
     * the root is asked about as a whole.
     */
    private static final String ROOT = "CDB$ROOT";
    private static final String SEED = "PDB$SEED";

    protected final Language lang = Language.getInstance();
    protected final ExecuteSql executeSql;
    protected final UpgLogger logger;
    protected final CONFIG config;
    protected final String oracleHome;
    protected final String dbName;

    /**
     * The home and the database name are read once here, so later changes to the env or config are
     * not seen.
     */
    protected CommonDatabase(final ExecuteSql executeSql, final UpgLogger logger, final CONFIG config) {
        this.executeSql = executeSql;
        this.logger = logger;
        this.config = config;
        this.oracleHome = executeSql.getEnv().getOracleHome();
        this.dbName = config.getDbName();
    }

    /**
     * @return the database as seen from its source home
     */
    public static <CONFIG extends CommonConfig> CommonDatabase<CONFIG> useSource(final CONFIG config, final UpgLogger logger) {
        return new CommonDatabase<>(ExecuteSql.execFromSource(logger, config), logger, config);
    }

    /**
     * @return the database as seen from its target home
     */
    public static <CONFIG extends CommonConfig> CommonDatabase<CONFIG> useTarget(final CONFIG config, final UpgLogger logger) {
        return new CommonDatabase<>(ExecuteSql.execFromTarget(logger, config), logger, config);
    }

    /**
     * @return the database the statements of sql run against
     */
    public static CommonDatabase<CommonConfig> useCustomDB(final ExecuteSql sql, final UpgLogger logger) {
        // The config is taken from sql itself, so the statements and the config always describe
        // the same database.
        return new CommonDatabase<>(sql, logger, sql.getConfig());
    }

    public ExecuteSql getExecuteSql() {
        return executeSql;
    }

    /**
     * @return true for a PDB of a CDB; false for the root, a non-CDB and no container
     */
    private boolean isPdb(final String conName) {
        // A null name, a non-CDB, the root and a name equal to the SID all give false. Each of
        // those is asked about through the instance rather than from inside a container.
        return conName != null && config.isCdb() && !conName.equalsIgnoreCase(ROOT) && !conName.equalsIgnoreCase(config.getSid());
    }

    private Optional<String> query(final String conName, final String query) {
        final String result = executeSql.simpleQueryNoError(conName, query);
        // A null, blank or all-whitespace result becomes empty. Callers therefore cannot tell a
        // failed query from one that returned no row.
        return Optional.ofNullable(result).map(String::trim).filter(s -> !s.isEmpty());
    }

    /**
     * @return the status of the instance (of the root for a CDB), empty when it cannot be asked
     */
    public Optional<DBStatus> queryDbStatus() {
        return queryDbStatus(null, null);
    }

    public Optional<DBStatus> queryDbStatus(final String conName) {
        return queryDbStatus(conName, null);
    }

    /**
     * A PDB is OPEN MIGRATE when open for upgrade, MOUNTED when mounted, and OPEN otherwise.
     *
     * @param conName the container, null for the instance
     * @param dbLink  the link to the database asked about, or null for this database
     * @return the status, empty when it cannot be asked
     */
    public Optional<DBStatus> queryDbStatus(final String conName, final DBLink dbLink) {
        // With a link the PDB branch is skipped, even for a PDB name, and the instance behind the
        // link is asked.
        if (dbLink == null && isPdb(conName)) {
            // Any mode other than MIGRATE or MOUNTED maps to OPEN, read only included.
            return queryPdbOpenMode(conName).map(mode -> mode == DBOpenMode.MIGRATE ? DBStatus.OPEN_MIGRATE
                    : mode == DBOpenMode.MOUNTED ? DBStatus.MOUNTED : DBStatus.OPEN);
        }
        final String link = dbLink == null ? "" : "@" + dbLink.getName();
        // Without a link the query runs with no container, so the instance is asked. For example,
        // a link named L1 gives "select status from sys.v$instance@L1;".
        return query(dbLink == null ? null : conName, "select status from sys.v$instance" + link + ";").map(DBStatus::getStatus);
    }

    public Optional<DBOpenMode> queryDbOpenMode(final String conName) {
        return queryDbOpenMode(conName, null);
    }

    /**
     * @param conName the container, null for the database
     * @param dbLink  the link to the database asked about, or null for this database
     * @return the open mode, empty when it cannot be asked
     */
    public Optional<DBOpenMode> queryDbOpenMode(final String conName, final DBLink dbLink) {
        if (dbLink == null && isPdb(conName)) {
            return queryPdbOpenMode(conName);
        }
        final String link = dbLink == null ? "" : "@" + dbLink.getName();
        return query(dbLink == null ? null : conName, "select open_mode from sys.v$database" + link + ";").map(DBOpenMode::getOpenMode);
    }

    /**
     * @return the open mode of a PDB, asked from inside it; empty when it cannot be asked
     */
    public Optional<DBOpenMode> queryPdbOpenMode(final String pdbName) {
        // Run inside the PDB, so v$pdbs answers with that PDB's own row.
        return query(pdbName, "select open_mode from sys.v$pdbs;").map(DBOpenMode::getOpenMode);
    }

    /**
     * @return RESTRICTED when logins to the container are restricted
     */
    public DBLoginStatus getLoginMode(final String conName) {
        return isPdbInRestrictedMode(conName) ? DBLoginStatus.RESTRICTED : DBLoginStatus.ALLOWED;
    }

    public boolean isPdbInRestrictedMode(final String conName) {
        // A PDB reports restricted as YES or NO, while the instance reports logins as RESTRICTED
        // or ALLOWED. Both spellings are accepted, and an empty result counts as not restricted.
        final String query = isPdb(conName) ? "select restricted from sys.v$pdbs;" : "select logins from sys.v$instance;";
        return query(conName, query).map(v -> v.equalsIgnoreCase("YES") || v.equalsIgnoreCase("RESTRICTED")).orElse(false);
    }

    /**
     * @return the open mode of each PDB of the CDB, by name
     * @throws SQLException when the CDB cannot be asked
     */
    public Map<String, PdbOpenMode> getPdbStatusFromCDB() throws SQLException {
        final Map<String, PdbOpenMode> pdbs = new LinkedHashMap<>();
        // Each row is "name,open_mode". Ordering by con_id together with the LinkedHashMap keeps
        // PDBs in container order.
        for (final String row : executeSql.quickSQL(ROOT, "select name || ',' || open_mode from sys.v$pdbs order by con_id;")) {
            // A limit of 2 splits at the first comma only. A row without a comma is skipped.
            final String[] parts = row.split(",", 2);
            if (parts.length == 2) {
                pdbs.put(parts[0].trim(), PdbOpenMode.getOpenMode(parts[1].trim()));
            }
        }
        return pdbs;
    }

    public boolean isLocalUndoEnabled(final String conName) throws SQLException {
        return isLocalUndoEnabled(conName, null);
    }

    /**
     * @param dbLink the link to the database asked about, or null for this database
     * @return true when the CDB uses local undo
     * @throws SQLException when it cannot be asked
     */
    public boolean isLocalUndoEnabled(final String conName, final DBLink dbLink) throws SQLException {
        final String link = dbLink == null ? "" : "@" + dbLink.getName();
        final String value = executeSql.simpleQuery(conName,
                "select property_value from sys.database_properties" + link + " where property_name = 'LOCAL_UNDO_ENABLED';");
        // A missing property, a null result or any value other than TRUE reads as false.
        return value != null && value.trim().equalsIgnoreCase("TRUE");
    }

    /**
     * Opens a PDB read write, for upgrade or restricted.
     *
     * @return 0 when the PDB opened, 1 when not
     */
    protected int dbOpenPdb(final String conName, final boolean upgrade) {
        final String mode = upgrade ? "upgrade" : "read write restricted";
        try {
            reopenPdb(conName, mode);
            return 0;
        }
        catch (SQLException e) {
            logger.error(lang.entxt("DBOPEN_FAILED", conName, mode), e);
            return 1;
        }
    }

    /**
     * Closes the PDB unless it is mounted, then opens it in the mode given.
     */
    private void reopenPdb(final String conName, final String mode) throws SQLException {
        // An unknown open mode is taken as MOUNTED, so no close is tried and only the open runs.
        if (queryPdbOpenMode(conName).orElse(DBOpenMode.MOUNTED) != DBOpenMode.MOUNTED) {
            // An open PDB is closed first because it cannot be opened again in another mode while
            // open.
            executeSql.quickSQL(ROOT, "alter pluggable database \"" + conName + "\" close immediate instances=all;");
        }
        // The name is quoted so its case is kept. For example, PDB1 with "upgrade" gives alter
        // pluggable database "PDB1" open upgrade instances=all;
        executeSql.quickSQL(ROOT, "alter pluggable database \"" + conName + "\" open " + mode + " instances=all;");
    }

    public int dbOpenPdbForUpgrade(final String conName) {
        return dbOpenPdb(conName, true);
    }

    public void dbOpenPDB(final DBOpenMode openMode, final String conName) {
        dbOpenPDB(openMode, DBLoginStatus.ALLOWED, conName);
    }

    /**
     * Closes a PDB and opens it again in the mode asked; a failure is logged.
     */
    public void dbOpenPDB(final DBOpenMode openMode, final DBLoginStatus loginStatus, final String conName) {
        final String restricted = loginStatus == DBLoginStatus.RESTRICTED ? " restricted" : "";
        try {
            reopenPdb(conName, openMode.getColumnVal().toLowerCase() + restricted);
        }
        catch (SQLException e) {
            logger.error(lang.entxt("DBOPEN_FAILED", conName, openMode), e);
        }
    }

    public void shutDownDatabase() throws CommonException {
        shutDownDatabase(null);
    }

    /**
     * Shuts the database down, or closes a PDB.
     *
     * @param conName the PDB to close, null (or the root) for the whole database
     * @throws CommonException when the statement fails
     */
    public void shutDownDatabase(final String conName) throws CommonException {
        try {
            // Null, the root or any non-PDB name shuts the whole instance down.
            if (isPdb(conName)) {
                executeSql.quickSQL(ROOT, "alter pluggable database \"" + conName + "\" close immediate instances=all;");
            }
            else {
                // The client's output is returned as text, so failOnError turns the first ORA-
                // line into an exception.
                failOnError(executeSql.doSqlCmds(List.of("shutdown immediate"), null, null, true));
            }
        }
        catch (SQLException e) {
            throw new SQL100(e);
        }
    }

    /**
     * Starts the database (or opens it from mount) in the status and mode asked, with its PDBs
     * for a CDB; a failure is logged.
     */
    public void openDB(final DBStatus status, final DBOpenMode openMode) {
        // OPEN_MIGRATE takes precedence over openMode. An empty string means the default read
        // write open.
        final String open = status == DBStatus.OPEN_MIGRATE ? "upgrade" : openMode.isReadOnly() ? "read only" : "";
        try {
            // An unknown status counts as CLOSED, which leads to a startup.
            final DBStatus current = queryDbStatus().orElse(DBStatus.CLOSED);
            if (current == DBStatus.MOUNTED) {
                executeSql.quickSQL(null, "alter database open " + (openMode.isReadOnly() ? "read only" : "") + ";");
            }
            else if (current == DBStatus.CLOSED) {
                // The trim drops the trailing space when open is empty, giving plain "startup".
                failOnError(executeSql.doSqlCmds(List.of(("startup " + open).trim()), null, null, true));
            }
            // The PDBs of a CDB are opened on every path, including when the database was already
            // open.
            if (config.isCdb()) {
                executeSql.quickSQL(ROOT, "alter pluggable database all open " + open + ";");
            }
        }
        catch (SQLException e) {
            logger.error(lang.entxt("DBOPEN_FAILED", config.getSid(), openMode), e);
        }
    }

    public void setPdbSeedReadWrite() throws CommonException {
        setPdbSeed(DBOpenMode.READ_WRITE);
    }

    public void setPdbSeedReadOnly() throws CommonException {
        setPdbSeed(DBOpenMode.READ_ONLY);
    }

    private void setPdbSeed(final DBOpenMode openMode) throws CommonException {
        try {
            // The session setting comes first in the same run, so it applies to both seed
            // statements.
            executeSql.quickSQL(ROOT, String.join(System.lineSeparator(),
                    "alter session set \"_oracle_script\" = true;",
                    "alter pluggable database \"" + SEED + "\" close immediate instances=all;",
                    "alter pluggable database \"" + SEED + "\" open " + openMode.getColumnVal().toLowerCase() + " instances=all;"));
        }
        catch (SQLException e) {
            throw new SQL100(e);
        }
    }

    /**
     * Records the invalid objects of a container before the upgrade, so they can be told apart
     * from objects the upgrade makes invalid: those of the maintained users in
     * sys.registry$sys_inv_objs, the others in sys.registry$nonsys_inv_objs.
     *
     * @param conName the container
     * @param stage   the stage recording them
     * @throws CommonException when the tables cannot be made
     */
    public void createInvalidObjectTable(final String conName, final Enum<?> stage) throws CommonException {
        logger.info(lang.entxt("DB_INVALID_OBJECTS_TABLE", conName, stage));
        final String invalid = "select owner, object_name, object_type from sys.dba_objects where status != 'VALID' and owner ";
        final String maintained = "in (select username from sys.dba_users where oracle_maintained = 'Y')";
        try {
            // Each table is dropped first. Error -942, table or view does not exist, is ignored so
            // a first run succeeds; any other error is raised.
            for (final String table : Arrays.asList("registry$sys_inv_objs", "registry$nonsys_inv_objs")) {
                executeSql.quickSQL(conName, "begin execute immediate 'drop table sys." + table
                        + "'; exception when others then if sqlcode != -942 then raise; end if; end;" + System.lineSeparator() + "/");
            }
            executeSql.quickSQL(conName, "create table sys.registry$sys_inv_objs as " + invalid + maintained + ";");
            // "not " plus the subquery gives "owner not in (...)". Together the two tables hold
            // each invalid object exactly once.
            executeSql.quickSQL(conName, "create table sys.registry$nonsys_inv_objs as " + invalid + "not " + maintained + ";");
        }
        catch (SQLException e) {
            throw new SQL100(e);
        }
    }

    private void failOnError(final String output) throws SQLException {
        // Only the first ORA- error is kept, cut at its line end. For example, output
        // "x\nORA-01034: y\nz" gives "ORA-01034: y".
        final int error = output.indexOf("ORA-");
        if (error >= 0) {
            throw new SQLException(output.substring(error).split("\\R", 2)[0]);
        }
    }
}
