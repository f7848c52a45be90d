/*
 * Detects and repairs inconsistent object type ids in the data dictionary at the post-check stage.
 * checkCode builds a PL/SQL block that counts two kinds of bad rows in sys.type$ and prints
 * SUCCESS only when both counts are zero. fixUpCode builds a script that does several things in
 * order: it writes fixed id values for a named set of report components, advisor definitions and
 * WRI$_REPT_ types, resets the next type id of two hierarchies, commits and flushes the shared
 * pool. Both methods only assemble script text through the engine and wrap it in an Action;
 * neither executes anything itself.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "OWNERA", fixable = true, lastModified = "02/05/25")
public class fix_typeids_bug37169626 extends UpgradeCheck {

  /**
   * Every setting here is an assignment to a field inherited from UpgradeCheck, so the values
   * below are what the engine sees for this check: PDB compatible, fixable, POSTCHECKS stage,
   * WARNING severity and the ALL run scope.
   */
  public fix_typeids_bug37169626(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = true;

    // Only sources from V19 upward qualify, and no upper source bound is set here; the check
    // exists from release V234 and is gone from V237.
    minIncVersion = Version.V19;
    introducedInRelease = Version.V234;
    removedInRelease = Version.V237;

    stage = Stage.POSTCHECKS;
    severity = Severity.WARNING;

    runScope = RunScope.ALL;
  }

  /**
   * Fails when type ids are duplicated within a type hierarchy, or when a type id is not below the
   * next type id recorded for its root type.
   */
  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // The first query groups rows that have a root type by (roottoid, typeid) and counts groups
    // holding more than one row. For example, two subtypes of root R that both carry typeid '05'
    // form one group of two, so rowno is 1 and the marker line is printed instead of SUCCESS.
    // RETURN stops the block there, so the second query runs only when there are no duplicates.
    // The second query joins each type to its root's typehierarchy$ row and counts types whose id
    // is not below next_typeid, such as a type id of '12' against a next_typeid of '10'.
    String checkCode = engine.assemble(
        "declare",
        "  rowno number;",
        "BEGIN",
        "SELECT count(*) into rowno FROM (select roottoid FROM sys.type$ WHERE roottoid IS NOT NULL GROUP BY roottoid,typeid HAVING count(*)>1);",
        "IF (rowno > 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
        "    RETURN;",
        "END IF;",
        "SELECT count(*) into rowno FROM (select roottoid FROM sys.type$ t, sys.typehierarchy$ h WHERE roottoid=h.toid AND next_typeid<=typeid);",
        "IF (rowno > 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
        "    RETURN;",
        "END IF;",
        "DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "END;",
        "/");
    // The block is only wrapped as a PL/SQL action and returned; no SQL runs inside this method.
    return Action.newPlSqlAction(checkCode);
  }

  /**
   * The statements run top to bottom as one script. The session event comes first so it is in
   * effect for every update that follows. COMMIT comes before the shared pool flush, so cached
   * entries are dropped only after the rewritten rows are committed.
   */
  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
    // Component and advisor rows are matched by name; a name with no row updates nothing and
    // raises no error. Type rows are located through the oid$ of the obj$ entry that has the type
    // name and type# 13. If such a sub-select returned more than one row, the single-row subquery
    // would raise an error. The type ids assigned run from '02' to '23', so after next_typeid '24'
    // is set for WRI$_REPT_ABSTRACT_T, each of those ids is below it, which is what the second
    // check query tests for types under that root.
    String checkCode = engine.assemble(
        "ALTER SESSION SET EVENTS='22838 trace name context forever';",

        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='0F' WHERE name='addm';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='10' WHERE name='rtaddm';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='11' WHERE name='cpaddm';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='17' WHERE name='arc';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='18' WHERE name='perfpage';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='14' WHERE name='session';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='13' WHERE name='sql_detail';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='15' WHERE name='dbhome';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='16' WHERE name='optstats';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='19' WHERE name='tcb';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='1A' WHERE name='cell';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='1B' WHERE name='statsadv';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='1E' WHERE name='autoindex';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='1F' WHERE name='autozonemap';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='1D' WHERE name='ash_omx';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='20' WHERE name='automv';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='21' WHERE name='autoim';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='22' WHERE name='autoclustering';",
        "UPDATE sys.wri$_rept_components SET SYS_NC00005$='23' WHERE name='sqlhistory';",

        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='01' WHERE name='Default Advisor';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='02' WHERE name='ADDM';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='03' WHERE name='SQL Access Advisor';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='06' WHERE name='Undo Advisor';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='07' WHERE name='SQL Tuning Advisor';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='09' WHERE name='Segment Advisor';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='05' WHERE name='SQL Workload Manager';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='04' WHERE name='Tune MView';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='08' WHERE name='SQL Performance Analyzer';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='07' WHERE name='SQL Repair Advisor';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='0A' WHERE name='Compression Advisor';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='0B' WHERE name='SPM Evolve Advisor';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='0C' WHERE name='Statistics Advisor';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='0D' WHERE name='Zonemap Advisor';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='0E' WHERE name='Auto IM Advisor';",
        "UPDATE sys.wri$_adv_definitions SET SYS_NC00005$='0F' WHERE name='Clustering Advisor';",

        "UPDATE sys.type$ SET typeid='02' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_SQLPI' and type#=13);",
        "UPDATE sys.type$ SET typeid='03' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_SQLT' and type#=13);",
        "UPDATE sys.type$ SET typeid='04' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_XPLAN' and type#=13);",
        "UPDATE sys.type$ SET typeid='05' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_DBREPLAY' and type#=13);",
        "UPDATE sys.type$ SET typeid='06' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_SQLMONITOR' and type#=13);",
        "UPDATE sys.type$ SET typeid='07' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_PLAN_DIFF' and type#=13);",
        "UPDATE sys.type$ SET typeid='08' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_SPMEVOLVE' and type#=13);",
        "UPDATE sys.type$ SET typeid='09' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_CONFIG' and type#=13);",
        "UPDATE sys.type$ SET typeid='0A' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_STORAGE' and type#=13);",
        "UPDATE sys.type$ SET typeid='0B' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_SECURITY' and type#=13);",
        "UPDATE sys.type$ SET typeid='0C' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_MEMORY' and type#=13);",
        "UPDATE sys.type$ SET typeid='0D' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_ASH' and type#=13);",
        "UPDATE sys.type$ SET typeid='0E' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_AWRV' and type#=13);",
        "UPDATE sys.type$ SET typeid='0F' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_ADDM' and type#=13);",
        "UPDATE sys.type$ SET typeid='10' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_RTADDM' and type#=13);",
        "UPDATE sys.type$ SET typeid='11' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_CPADDM' and type#=13);",
        "UPDATE sys.type$ SET typeid='12' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_PERF' and type#=13);",
        "UPDATE sys.type$ SET typeid='13' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_SQLDETAIL' and type#=13);",
        "UPDATE sys.type$ SET typeid='14' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_SESSION' and type#=13);",
        "UPDATE sys.type$ SET typeid='15' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_DBHOME' and type#=13);",
        "UPDATE sys.type$ SET typeid='16' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_OPTSTATS' and type#=13);",
        "UPDATE sys.type$ SET typeid='17' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_ARC' and type#=13);",
        "UPDATE sys.type$ SET typeid='18' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_EMX_PERF' and type#=13);",
        "UPDATE sys.type$ SET typeid='19' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_TCB' and type#=13);",
        "UPDATE sys.type$ SET typeid='1A' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_CELL' and type#=13);",
        "UPDATE sys.type$ SET typeid='1B' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_STATSADV' and type#=13);",
        "UPDATE sys.type$ SET typeid='1C' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_RSRCMGR' and type#=13);",
        "UPDATE sys.type$ SET typeid='1D' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_ASH_OMX' and type#=13);",
        "UPDATE sys.type$ SET typeid='1E' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_AUTO_INDEX' and type#=13);",
        "UPDATE sys.type$ SET typeid='1F' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_AUTO_ZONEMAP' and type#=13);",
        "UPDATE sys.type$ SET typeid='20' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_AUTO_MV' and type#=13);",
        "UPDATE sys.type$ SET typeid='21' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_AUTOIM' and type#=13);",
        "UPDATE sys.type$ SET typeid='22' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_AUTO_CLUSTERING' and type#=13);",
        "UPDATE sys.type$ SET typeid='23' WHERE tvoid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_SQLHISTORY' and type#=13);",

        "UPDATE sys.typehierarchy$ SET next_typeid='24' WHERE toid=(SELECT oid$ FROM sys.obj$ WHERE name='WRI$_REPT_ABSTRACT_T' AND type#=13);",
        "UPDATE sys.typehierarchy$ SET next_typeid='10' WHERE toid=(SELECT oid$ FROM sys.obj$ WHERE name='ST_GEOMETRY' AND type#=13);",
        "COMMIT;",
        "ALTER SYSTEM FLUSH SHARED_POOL;",
        "/");
    // As with checkCode, the script is handed back as an action without being executed here.
    return Action.newPlSqlAction(checkCode);
  }

}
