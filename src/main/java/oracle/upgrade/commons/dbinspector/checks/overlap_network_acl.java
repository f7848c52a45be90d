/*
 * Builds a PL/SQL block that looks for network ACL entries on the same host whose port ranges
 * overlap without being identical. The block prints SUCCESS when no such pair exists and
 * C_ORACLE_VERSION_REPORT when one does.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "bjones",
    fixable = false,
    lastModified = "12/07/18"
)
public class overlap_network_acl extends UpgradeCheck {

  public overlap_network_acl(ChecksEngine engine) {
    super(engine);
    PDBCompatible   = true;
    fixable         = false;
    minIncVersion   = Version.V11107;
    // Runs only for sources from Version.V11107 up to, but not including, Version.V121, at error
    // severity.
    maxExcVersion   = Version.V121;
    stage           = Stage.PRECHECKS;
    severity        = Severity.ERROR; 
  }
  
  @Override
  public Action checkCode(String oh, String conName) {
    // The four OR clauses test whether either end of one range falls inside the other; for n1
    // 80-90 and n2 85-100, 80<=85<=90 matches, while two rows both 80-90 are excluded by the NOT
    // clause. When no pair exists, the SELECT INTO raises an error that the handler swallows,
    // which leaves the flag at 0.
    String checkCode = engine.assemble(
      "DECLARE",  
      "  overlap_acl_exists NUMBER := 0;", 
      "BEGIN",  
      "  BEGIN",  
      "    EXECUTE IMMEDIATE",
      "      'select 1 from sys.dual where exists",
      "      (select * from sys.net$_acl n1, sys.net$_acl n2",
      "        where n1.host = n2.host and",
      "        not (n1.lower_port = n2.lower_port and n2.upper_port = n1.upper_port) and",
      "        ((n1.lower_port <= n2.lower_port and n2.lower_port <= n1.upper_port) or",
      "         (n1.lower_port <= n2.upper_port and n2.upper_port <= n1.upper_port) or",
      "         (n2.lower_port <= n1.lower_port and n1.lower_port <= n2.upper_port) or",
      "         (n2.lower_port <= n1.upper_port and n1.upper_port <= n2.upper_port)))'",
      "      INTO overlap_acl_exists;",   
      "  EXCEPTION",  
      "    WHEN OTHERS THEN NULL;",
      "  END;",  
      "  ",  
      "  IF (overlap_acl_exists = 0)", 
      "  THEN",  
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');", 
      "  ELSE",   
      "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');", 
      "  END IF;",  
      "END;",  
      "/");
    return Action.newPlSqlAction(checkCode);
  }
}
