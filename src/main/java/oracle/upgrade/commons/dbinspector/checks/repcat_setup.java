/*
 * Builds a PL/SQL block that fails when sys.dba_repsites has any rows, and returns it as a PL/SQL
 * action. A count of zero prints SUCCESS and returns. Otherwise the block counts local master
 * sites, local master-definition sites, replicated materialized view objects and local
 * materialized view master sites, and assembles a detail message from them. It then prints FAILURE
 * whatever those four counts are.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
  contact = "dbadev3",
  fixable = false,
  lastModified = "08/22/18"
  )
public class repcat_setup extends UpgradeCheck {
  /**
   * Create a new instance of this class
   */
  public repcat_setup(ChecksEngine engine) {
    // Inherited fields mark the check as PDB-compatible and not fixable, with no lower version
    // bound and an upper bound of V12201, reported as a WARNING during prechecks.
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V12201;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  /**
   * Neither oh nor conName is used in building the block, so every container receives the same
   * script.
   */
  @Override
  public Action checkCode(String oh, String conName) {
    // Every dictionary query goes through EXECUTE IMMEDIATE, so a missing sys view is raised at
    // run time and reaches the block's handler instead of stopping compilation. Example: with
    // three rows in dba_repsites, none marked master, masterdef or snapmaster, and no materialized
    // view objects, all four counts stay 0 yet FAILURE is printed, because any nonzero
    // repcat_setup takes that branch. In the handler, sqlcode -942 prints SUCCESS; any other error
    // prints nothing, and the block completes without raising.
    String checkCode =
      engine.assemble("DECLARE",
                      "  repcat_setup NUMBER; ",
                      "  master_site number;",
                      "  masterdef number;",
                      "  mv_site number;",
                      "  mv_master number;",
                      "  detail varchar2(1000) := '';",
                      "  ch_crlf   varchar2(10):='CRLF';",
                      "BEGIN",
                      "  repcat_setup := 0;",
                      "   ",
                      "  EXECUTE IMMEDIATE 'select count(*) from sys.dba_repsites'",
                      "      INTO repcat_setup;",
                      "  ",
                      "  IF repcat_setup = 0",
                      "  THEN",
                      "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                      "     RETURN;",
                      "  ELSE",
                      "     master_site := 0;",
                      "     masterdef := 0;",
                      "     mv_site := 0;",
                      "     mv_master := 0;",
                      "  ",
                      "     EXECUTE IMMEDIATE 'select count(*) from sys.dba_repsites where dblink = ora_database_name and master = ''Y'' '",
                      "         INTO master_site;",
                      "   ",
                      "     EXECUTE IMMEDIATE 'select count(*) from sys.dba_repsites where dblink = ora_database_name and masterdef = ''Y'' '",
                      "         INTO masterdef;",
                      "   ",
                      "     EXECUTE IMMEDIATE  'select count(*) from sys.dba_repobject where type = ''MATERIALIZED VIEW'' '",
                      "         INTO mv_site;",
                      "   ",
                      "     EXECUTE IMMEDIATE 'select count(*) from sys.dba_repsites where dblink = ora_database_name and snapmaster = ''Y'' '",
                      "         INTO mv_master;",
                      "  ",
                      "     IF masterdef > 0 THEN",
                      "         detail := detail ||",
                      "           '     o Master definition found.'||ch_crlf||",
                      "           '       it is advised to remove all Master sites first.'||ch_crlf||",
                      "           '       for more information look at section 7-31 of the '||ch_crlf||",
                      "           '       Oracle Database Advanced Replication Management API Reference.';",
                      "   ",
                      "     ELSIF master_site > 0 THEN",
                      "         detail := detail ||",
                      "           '     o Master site found.'||ch_crlf||",
                      "           '       Steps to remove a Master site can be found' ||ch_crlf||",
                      "           '       at section 7-31 of the Oracle Database Advanced Replication'",
                      "                   ||ch_crlf||",
                      "           '       Management API Reference.';",
                      "     END IF;",
                      "   ",
                      "     IF mv_master > 0 THEN",
                      "         detail := detail ||",
                      "           '     o Materialized View Master found.'",
                      "                 ||ch_crlf||",
                      "           '       It is advised to remove all Materialized View sites first.'",
                      "                 ||ch_crlf||",
                      "           '       for more information look at sections 8-1 to 8-10 of the'",
                      "                 ||ch_crlf||",
                      "           '       Oracle Database Advanced Replication Management API Reference.';",
                      "   ",
                      "     ELSIF mv_site > 0 THEN",
                      "         detail := detail ||",
                      "             '   o Materialized View site found.'",
                      "                   ||ch_crlf||",
                      "             '     Steps to remove a MV site can be found'",
                      "                   ||ch_crlf||",
                      "             '     at section 8-8 of the Oracle Database Advanced Replication'",
                      "                   ||ch_crlf||",
                      "             '     Management API Reference.';",
                      "     END IF;",
                      "    ",
                      "     DBMS_OUTPUT.PUT_LINE('FAILURE');",
                      "     RETURN;",
                      "  END IF; ",
                      "  ",
                      "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                      "  ",
                      " EXCEPTION WHEN OTHERS THEN  ",
                      "   IF sqlcode = -942 THEN",
                      "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                      "   END IF;",
                      "END;",
                      "/");

      // The returned action carries only the script text; whoever consumes it runs it and reads
      // its output.
      return Action.newPlSqlAction(checkCode);
    }
}
