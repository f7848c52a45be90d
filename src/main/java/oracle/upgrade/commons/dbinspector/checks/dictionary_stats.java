/*
 * Checks whether dictionary optimizer statistics are recent and, as a fixup, builds PL/SQL that
 * regathers them. checkCode returns a PL/SQL block that prints SUCCESS when SYS or SYSTEM
 * statistics were gathered within the last lag days, and prints a guide name otherwise. fixUpCode
 * first queries the statistics history retention, then builds a block that gathers statistics for
 * SYS and SYSTEM, the I_OBJ# index and, for a short retention, SEQ$. Both methods use the lag
 * field, so changing it moves the check window and the SEQ$ cutoff together.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RootOrder;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * <H1>Dictionary Statistics</H1>
 * <p>
 *   The {@code DICTIONARY_STATS} check verifies that dictionary statistics
 *   have been gathered within the last {@code lag} days.
 * </p>
 */
@CheckInfo(contact = "checkauthor3", fixable = true, lastModified = "07/18/22")
public class dictionary_stats<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  /**
   * Number of days within which statistics count as recent
   */
  private final int lag = 8;

  /**
   * <H2>Constructor</H2>
   *
   * @param engine Checks-engine
   */
  public dictionary_stats(final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    // The check is fixable at RECOMMEND severity, which pairs with fixUpCode below, and it has no
    // version bounds because minIncVersion and maxExcVersion are both Constants.NONE.
    super(engine);
    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = StageMapper.CommonStage.PRECHECKS;
    this.severity = Severity.RECOMMEND;
    this.rootOrder = RootOrder.ROOTORDER;
    this.isValidationCheck = true;
    this.runScope = CommonRunScope.ALL;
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
    // When the configuration says not to run this check, it reports SUCCESS without touching the
    // database.
    if (config.isRunCheck(this.getClass())){
      // A gather counts only if no later operation with the same target has the name it gets when
      // "gather" is replaced by "delete". nvl maps null targets to 'D' so that two null targets
      // match. For example, gather_schema_stats on SYS three days ago followed by
      // delete_schema_stats on SYS two days ago is not counted. The second test passes when the
      // retention is 0 to 7 and SYS.SEQ$ was analyzed within lag days.
      final String checkCode = engine.assemble(
        "DECLARE",
        "dictionary_stats_retention   NUMBER := 0;",
        "dictionary_stats_recent      NUMBER := 0;",
        "dictionary_stats_recent_alt  NUMBER := 0;",
        "doc_name                     VARCHAR2(80) := '';  -- holds the name of the doc that",
        "                                                  -- points to the section on",
        "                                                  -- managing optimizer statistics",
        "BEGIN",
        "  select dbms_stats.get_stats_history_retention into dictionary_stats_retention from sys.dual;",
        "",
        "  select COUNT(operation) into dictionary_stats_recent",
        "  from SYS.DBA_OPTSTAT_OPERATIONS doo1",
        "  where ((operation  = 'gather_dictionary_stats') OR",
        "         ((operation  = 'gather_schema_stats' AND",
        "          (TARGET = 'SYS' OR TARGET = 'SYSTEM')))) AND",
        "          not exists(select 1",
        "                     from SYS.DBA_OPTSTAT_OPERATIONS doo2",
        "                     where doo2.operation = replace(doo1.operation, 'gather', 'delete') AND",
        "                           nvl(doo2.target, 'D') = nvl(doo1.target, 'D') AND",
        "                           doo2.start_time > doo1.start_time) AND",
        "        start_time > systimestamp -  INTERVAL '" + lag + "'  DAY;",
        "",
        "  select count(1) INTO dictionary_stats_recent_alt",
        "  from sys.DBA_TAB_STATISTICS",
        "  where owner = 'SYS'",
        "    and table_name = 'SEQ$'",
        "    and last_analyzed > sysdate - " + lag + ";",
        "",
        "  -- If recent enough we are good",
        "  IF (dictionary_stats_recent != 0 or",
        "      (dictionary_stats_retention between 0 and 7 and dictionary_stats_recent_alt = 1) ) then",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    doc_name := 'DB_VERSION_3_DOTS';",
        "    IF ('DB_VERSION_1_DOT' = '11.2') THEN",
        "      doc_name := doc_name || ' Oracle Database Performance Tuning Guide';",
        "    ELSIF ('DB_VERSION_1_DOT' = '12.1' OR 'DB_VERSION_3_DOTS' = '12.2.0.1') THEN",
        "      doc_name := doc_name || ' Oracle Database SQL Tuning Guide';",
        "    ELSE",
        "      doc_name := doc_name || ' Oracle Database Upgrade Guide';",
        "    END IF;",
        "    DBMS_OUTPUT.PUT_LINE(doc_name);",
        "  END IF;",
        "END;",
        "/"
      );

      // The text the block prints through DBMS_OUTPUT, either SUCCESS or the guide name, becomes
      // the check result.
      return Action.newPlSqlAction(checkCode);
    }else{
      return Action.newJavaResult("SUCCESS");
    }
  }

  /**
   * <H2>Fixup Code</H2>
   *
   * @param oh Oracle home location
   * @param conName Container name
   * @param run {@code true} to run, {@code false} to output commands
   * @return Fix action
   * @throws SQLException If the SQL code fails to be executed in the database
   * connection
   */
  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
    final String retentionQuery = "select dbms_stats.get_stats_history_retention from sys.dual;";
    // Integer.parseInt throws NumberFormatException if the query returns anything other than an
    // integer.
    final int daysOfRetention = Integer.parseInt(sql.simpleQuery(conName, retentionQuery));
    // With lag 8, a retention of 7 gives 0 <= 7 < 8, so SEQ$ is gathered, while 31 or -1 skip it.
    // For integers this matches the check's "between 0 and 7" branch.
    final boolean includeSeqGather = ((daysOfRetention >= 0) && (daysOfRetention < lag));
    final String degreeClause;
    final String degreeValue = config.getParallelStatsDegree();

    // "N/A" leaves out the degree argument entirely, "0" maps to AUTO_DEGREE, and any other value
    // is inserted verbatim, so "4" gives ", degree => 4". Only the two schema gathers receive this
    // clause.
    if ("N/A".equals(degreeValue)) {
      degreeClause = "";
    } else if ("0".equals(degreeValue)) {
      degreeClause = ", degree => DBMS_STATS.AUTO_DEGREE";
    } else {
      degreeClause = String.format(", degree => %s", degreeValue);
    }

    // Statistics are gathered in this order with force => true: the I_OBJ# index, the SYS schema,
    // the SYSTEM schema, then optionally SEQ$. When SEQ$ is skipped, an empty line takes its place
    // in the block.
    final String checkCode = engine.assemble(
        "DECLARE",
        "BEGIN",
        "   SYS.DBMS_STATS.GATHER_INDEX_STATS(ownname => 'SYS', indname => 'I_OBJ#', force => true);",
        "   SYS.DBMS_STATS.GATHER_SCHEMA_STATS(ownname => 'SYS', force => true" + degreeClause + ");",
        "   SYS.DBMS_STATS.GATHER_SCHEMA_STATS(ownname => 'SYSTEM', force => true" + degreeClause + ");",
        includeSeqGather ? "   SYS.DBMS_STATS.GATHER_TABLE_STATS(ownname => 'SYS', tabname => 'SEQ$', force => true);" : "",
        "END;",
        "/"
    );

    // The run flag is not read here, so the same PL/SQL action is returned whether the caller
    // intends to run it or print it.
    return Action.newPlSqlAction(checkCode);
  }
}
