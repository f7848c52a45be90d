/*
 * Answers cluster, spfile, instance and ASM questions about a database for the RacConfigInfo
 * interface by running catalog queries through a MorphingSql. The constructor logs glogin details,
 * builds a default ExecuteSql with an empty container list, and reads the DBStatus once. It then
 * hands that status and the optional DB link to MorphingSql, which fills each query's %s
 * placeholders with the link text and rewrites view names when the database is not open. The
 * spfile and node list queries log and return null on SQLException, getDbUniqueName falls back to
 * "N/A", and the cluster_database and ASM lookups throw ConfigurationError.
 */
package oracle.upgrade.autoupgrade.config;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import oracle.commons.pojo.RacConfigInfo;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.helpers.GLoginLogger;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DBValidable implements RacConfigInfo {
  final DBStatus dbStatus;
  final MorphingSql sql;
  final DBLink dbLink;
  final ExecutionEnv env;
  final UpgLogger logger;
  final Language lang = Language.getInstance();

  DBValidable(UpgLogger logger, ExecutionEnv env, DBLink dbLink) {
    this.logger = logger;
    this.env = env;
    new GLoginLogger(env.getOracleHome(), logger).log();
    ExecuteSql defaultSql =
        ExecuteSql.execNoConfig(
            env, logger, UpgradeUtilities.getBasicConfigFunc(Collections.emptyList()));
    // The status has to be read before MorphingSql is built, because MorphingSql rejects a null
    // status and checks isOpen on every query. A null conName selects the no-argument getDbStatus
    // overload.
    dbStatus = getDBStatus(defaultSql, null);
    sql = new MorphingSql(defaultSql, dbLink, dbStatus, logger);
    this.dbLink = dbLink;
  }

  /**
   * A non-null conName asks for that container's status. An AutoUpgException is rethrown as an
   * IllegalStateException that carries no message or cause.
   */
  DBStatus getDBStatus(ExecuteSql sql, final String conName) {
    Database db = Database.useCustomDB(logger, sql, Stage.SETUP);
    try {
      return conName == null ? db.getDbStatus() : db.getDbStatus(conName);
    } catch (AutoUpgException e) {
      throw new IllegalStateException();
    }
  }

  @Override
  public final List<String> getSpfileInfo() {
    try {
      // Each row is inst_id@value for one instance, e.g. "2@/u01/dbs/spfile.ora"; the %s receives
      // the link text, or nothing when there is no link.
      return sql.quickSQL(
          null,
          "select inst_id||'@'||value output from sys.gv_$parameter%s where name='spfile';",
          false);
    } catch (SQLException sqlException) {
      logger.warn(sqlException.getMessage(), sqlException);
      // Callers get null rather than an empty list when the query fails.
      return null;
    }
  }

  @Override
  public final String getSpfileFromQuery() {
    return sql.simpleQueryNoError("select value from sys.v_$parameter%s where name='spfile';");
  }

  @Override
  public final String getDbUniqueName() {
    final String result = sql.simpleQueryNoError("select db_unique_name from sys.v_$database%s;");
    // A null from simpleQueryNoError is logged with the home and SID, and the "N/A" marker is
    // returned in its place.
    if (result == null) {
      logger.infoBoth("UCV_DBNAME_QUERY_ERR", env.getOracleHome(), env.getOracleSid());
      return "N/A";
    }
    return result;
  }

  @Override
  public final List<String> getNodeInstanceInfo() {
    // Both %s placeholders receive the same link text. The nvl lets an instance without an spfile
    // still produce a row, e.g. "orcl1@host1@N/A".
    final String query =
        String.join(
            " ",
            "select instance_name||'@'||host_name||'@'||nvl(value, 'N/A') output",
            "from sys.gv_$instance%s a, sys.gv_$parameter%s b where a.inst_id = b.inst_id and "
                + "b.name = 'spfile';");
    try {
      return sql.quickSQL(null, query, false);
    } catch (SQLException sqlException) {
      logger.warn(lang.entxt("FINISHED_QUERY", query, sqlException), sqlException);
      return null;
    }
  }

  @Override
  public boolean findClusterDatabaseValue() {
    logger.info(lang.entxt("START"));
    final String clusterDatabase =
        sql.simpleQueryNoError("select value from sys.v_$parameter%s where name='cluster_database';");
    logger.info(lang.entxt("CLUSTER_VALUE_SOURCE", clusterDatabase, env.getOracleSid()));
    if (clusterDatabase == null) {
      logger.errorBoth("DBV_M1", env.getOracleSid());
      throw new ConfigurationError(lang.entxt("DBV_M1", env.getOracleSid()));
    }
    logger.info(lang.entxt("END"));
    // Only the text true, in any case, counts as clustered; FALSE or any other value returns
    // false.
    return clusterDatabase.compareToIgnoreCase("true") == 0;
  }

  @Override
  public List<String> getASMDiskGroups() {
    logger.info(lang.entxt("START"));
    final String asmDiskGroupsQuery = "select distinct v.name as dg from sys.dba_data_Files ddf inner join sys.gv$asm_diskgroup v on ddf.file_id = v.group_number;";
    List<String> result = null;
    try {
      // This query has no %s placeholder, so no link text is added, and the not-open rewrite in
      // addLinkToQuery does not touch gv$ names.
      result = sql.quickSQL(
          null,
          "select distinct v.name as dg from sys.dba_data_Files ddf inner join sys.gv$asm_diskgroup v"
              + " on ddf.file_id = v.group_number;");
    } catch (final SQLException sqlException) {
      logger.errorBoth("DBV_M7", env.getOracleSid());
      throw new ConfigurationError(lang.entxt("DBV_M7", env.getOracleSid()));
    }
    logger.info(lang.entxt("END"));
    return result;
  }
}
