/*
 * Recommends attention after upgrade when AUDSYS.AUD$UNIFIED has no SecureFile LOB while its
 * partition tablespace uses AUTO segment space management. The returned PL/SQL block prints
 * FAILURE in that case and SUCCESS otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "cbrown", fixable = false,
  lastModified = "01/11/21")
public class audunified_lob_type extends UpgradeCheck {
  public audunified_lob_type(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    // Applies from V122 upward, at the post-upgrade stage, with RECOMMEND severity.
    minIncVersion = Version.V122;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V21;
    stage = Stage.POSTCHECKS;
    severity = Severity.RECOMMEND;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // The tablespace name comes from a single partition row of AUD$UNIFIED and is bound as :1 to
    // look up its space management. For example, zero SecureFile LOBs with AUTO prints FAILURE,
    // while any SecureFile LOB or a MANUAL tablespace prints SUCCESS.
    String checkCode = engine.assemble(
      "DECLARE",
      "t_num_sfl NUMBER;",
      "t_tbs_name VARCHAR2(30);",
      "t_tbs_type VARCHAR2(10);",
      "t_sql_text VARCHAR2(200);",
      "BEGIN",
      "  EXECUTE IMMEDIATE 'select count(*) from sys.dba_lobs where table_name = ''AUD$UNIFIED'' and owner = ''AUDSYS'' and securefile = ''YES''' into t_num_sfl;",
      "  EXECUTE IMMEDIATE 'select tablespace_name from sys.dba_tab_partitions where table_owner = ''AUDSYS'' and table_name = ''AUD$UNIFIED'' and rownum = 1 order by last_analyzed desc' into t_tbs_name;",
      "  t_sql_text := 'select SEGMENT_SPACE_MANAGEMENT from sys.dba_tablespaces where tablespace_name = :1';",
      "  EXECUTE IMMEDIATE t_sql_text into t_tbs_type using t_tbs_name;",
      "  IF t_num_sfl = 0 and t_tbs_type = 'AUTO' then",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  END IF;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }
}
