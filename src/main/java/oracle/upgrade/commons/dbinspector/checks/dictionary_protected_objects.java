package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <H1>Dictionary Protected Objects</H1>
 * <p>
 *   The {@code DICTIONARY_PROTECTED_OBJECTS} precheck reports objects that are
 *   not Oracle-maintained but are owned by protected Oracle schemas without
 *   authentication. At most ten such objects are listed.
 * </p>
 */
@CheckInfo(contact = "checkauthor2", fixable = false, lastModified = "05/29/23")
public class dictionary_protected_objects extends UpgradeCheck {

  /**
   * <H2>Constructor</H2>
   * @param engine Checks-engine
   */
  public dictionary_protected_objects(final ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    // Applies from 19.1 upward; containers are checked one by one because the check is PDB
    // compatible.
    this.minIncVersion = Version.V191;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
    this.introducedInRelease = Version.V231;
  }

  /**
   * <H2>Check Code</H2>
   *
   * @param oh Oracle home location
   * @param conName Container name
   * @return Check action
   * @throws SQLException If the SQL code fails to be executed in the database
   * connection
   */
  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    final String query = engine.assemble(
      "SELECT o.object_name || '#'  || o.owner || '#' ||  o.object_type a",
      "    FROM dba_objects o, dba_users u ",
      "    WHERE o.owner IN ('AUDSYS', 'XS$NULL', 'LBACSYS',",
      "            'XDB', 'CTXSYS', 'SYSBACKUP', 'SYSKM', 'SYSDG', 'SYSRAC', 'DVSYS', 'DVF',",
      "            'OUTLN', 'GSMADMIN_INTERNAL') ",
      "        AND o.ORACLE_MAINTAINED = 'N' ",
      "        AND o.object_type NOT IN ('PACKAGE BODY', 'TYPE BODY', 'TABLE PARTITION', 'INDEX PARTITION', 'LOB', 'DIRECTORY', 'QUEUE',",
      "            'TABLE SUBPARTITION', 'INDEX SUBPARTITION', 'LOB PARTITION', 'LOB SUBPARTITION',",
      "            'REWRITE EQUIVALENCE', 'MATERIALIZED ZONEMAP', 'MATERIALIZED VIEW', 'CONTEXT',",
      "            'RULE SET', 'RESOURCE PLAN', 'CONSUMER GROUP', 'SUBSCRIPTION', 'LOCATION',",
      "            'XML SCHEMA', 'JAVA DATA', 'EDITION', 'RULE', 'CAPTURE', 'APPLY',",
      "            'EVALUATION CONTEXT', 'WINDOW', 'CHAIN', 'FILE GROUP', 'MINING MODEL','ASSEMBLY',",
      "            'SQL TRANSLATION PROFILE', 'UNIFIED AUDIT POLICY', 'MINING MODEL PARTITION',",
      "            'LOCKDOWN PROFILE')",
      "        AND o.owner=u.username ",
      "        AND u.authentication_type = 'NONE';"
    );
    final List<String> queryResult = sql.quickSQL(conName, query);

    if (queryResult.isEmpty()) {
      return Action.newJavaResult("SUCCESS");
    }

    // At most the first ten rows are shown; the query has no ORDER BY, so which ten appear is not
    // fixed.
    final List<String> listWith10Elements = queryResult.stream()
      .limit(10)
      .collect(Collectors.toList());
    final String tableValues = engine.serializeTable(
      listWith10Elements,
      DELIMITER_CHAR,
      String.format("Object Name%sOwner%sObject Type", DELIMITER_CHAR, DELIMITER_CHAR)
    );

    return Action.newJavaResult(tableValues);
  }
}
