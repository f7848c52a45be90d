/*
 * Wraps an ExecuteSql so that every query passes through addLinkToQuery before it runs. The
 * wrapped ExecuteSql can be replaced once by morph with one configured for a container list. The
 * DBStatus and the optional DBLink are fixed at construction and decide how each query is
 * rewritten.
 */
package oracle.upgrade.autoupgrade.config;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.DBStatus;

class MorphingSql {
  private boolean morphed = false;
  private ExecuteSql sql;
  private final DBStatus dbStatus;
  private final DBLink dbLink;
  private final UpgLogger logger;

  MorphingSql(ExecuteSql defaultSql, final DBLink dbLink, DBStatus dbStatus, final UpgLogger logger) {
    this.sql = defaultSql;
    this.logger = logger;
    this.dbLink = dbLink;
    this.dbStatus = Objects.requireNonNull(dbStatus);
  }

  /**
   * Can run only once: a second call throws IllegalStateException. The new ExecuteSql keeps the
   * old environment but is configured for the given pdbs.
   */
  void morph(final List<Container> pdbs) {
    if (morphed) {
      throw new IllegalStateException();
    }
    this.sql = ExecuteSql.execNoConfig(this.sql.getEnv(), logger, UpgradeUtilities.getBasicConfigFunc(pdbs));
    morphed = true;
  }

  ExecuteSql getSql() {
    return this.sql;
  }

  String simpleQuery(final String conName, final String query, boolean logError) throws SQLException {
    return sql.simpleQuery(conName, addLinkToQuery(query), logError);
  }

  String simpleQuery(final String query) throws SQLException {
    return sql.simpleQuery(addLinkToQuery(query));
  }

  String simpleQueryNoError(final String conName, final String query) {
    return sql.simpleQueryNoError(conName, addLinkToQuery(query));
  }

  String simpleQueryNoError(final String query) {
    return sql.simpleQueryNoError(addLinkToQuery(query));
  }

  List<String> quickSQL(final String conName, final String query) throws SQLException {
    return sql.quickSQL(conName, addLinkToQuery(query));
  }

  List<String> quickSQL(final String conName, final String query, boolean serveroutput) throws SQLException {
    return sql.quickSQL(conName, addLinkToQuery(query), serveroutput);
  }

  String env() {
    return sql.getEnv().toString();
  }

  String addLinkToQuery(final String query) {
    final String sqlLink = dbLink != null ? dbLink.getSqlLink() : "";
    // Supplies the link text for up to three %s placeholders. Queries with fewer placeholders
    // ignore the extra arguments, while a fourth placeholder would throw. Without a link the
    // placeholders vanish, e.g. sys.v_$database%s becomes sys.v_$database.
    final String queryWithPossibleLink = String.format(query, sqlLink, sqlLink, sqlLink);
    final String finalQuery;
    // When the database is not open, the v_$ synonyms are swapped for v$ names. Without a link,
    // sys.v_$parameter becomes sys.v$parameter. With a link the sys. prefix is also dropped, so
    // sys.gv_$instance plus the link becomes gv$instance plus the link.
    if (! dbStatus.isOpen()) {
      if (dbLink == null) {
        finalQuery = queryWithPossibleLink.replaceAll("(sys\\.g?v)_\\$", "$1\\$"); //escaping $
      }
      else {
        finalQuery = queryWithPossibleLink.replaceAll("sys\\.(g?v)_\\$", "$1\\$"); //escaping $
      }
    }
    else {
      finalQuery = queryWithPossibleLink;
    }
    return finalQuery;
  }
}
