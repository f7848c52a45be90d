/*
 * Builds an anonymous PL/SQL block that counts domain indexes whose index type is ORDIMAGEINDEX
 * and hands it to the engine as a PL/SQL action; the block prints SUCCESS when the count is zero
 * and C_ORACLE_VERSION_REPORT otherwise.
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

/**
 * ordimageindex
 * Reports domain indexes of type ORDIMAGEINDEX
 */
@CheckInfo(
    contact      = "jdoe",
    fixable      = false,
    lastModified = "12/15/18"
)
public class ordimageindex extends UpgradeCheck {

  public ordimageindex(ChecksEngine engine) {
      super(engine);
      PDBCompatible    = true;
      fixable          = false;
      minIncVersion    = Constants.NONE;
      // With no lower bound and an exclusive upper bound of Version.V11204, the check covers every
      // source version before that release, and it offers no fix.
      maxExcVersion    = Version.V11204;
      stage            = Stage.PRECHECKS;
      severity         = Severity.INFO;
  }
  
  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // Any error from the dynamic count is swallowed and leaves t_count at 0, so a failed query
    // yields SUCCESS rather than a report.
    String checkCode =engine.assemble( 
  "DECLARE",
  "  t_count NUMBER := 0;",
  "  status  NUMBER;",
  "BEGIN",
  "  --",
  "  -- The upgrade will remove them, so the misc warning section will",
  "  -- let them know.",
  "  --",
  "  BEGIN",
  "    EXECUTE IMMEDIATE",
  "     'SELECT COUNT(*) FROM sys.dba_indexes WHERE index_type = ''DOMAIN''",
  "         and ityp_name = ''ORDIMAGEINDEX'''",
  "   INTO t_count;",
  "  EXCEPTION",
  "     WHEN OTHERS THEN NULL;",
  "  END;",
  "  ",
  "  IF (t_count = 0) THEN",
  "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
  "  ELSE",
  "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
  "  END IF;",
  "END;",
  "/");    
        return Action.newPlSqlAction(checkCode);
    }
}
