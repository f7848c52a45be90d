/*
 * Informational precheck, introduced in Version.V122 and removed in Version.V18, that flags APEX
 * installs whose version starts with 5.0.1, 5.0.2 or 5.0.3. The whole test runs in a generated
 * PL/SQL block that reads DBA_REGISTRY, and its printed lines make up the result.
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
 * This is a check for Upgrade definition.
 */
@CheckInfo(contact = "user_d", fixable = false, lastModified = "12/07/18")
public class apex_version_5 extends UpgradeCheck
{
  public apex_version_5(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V122;
    removedInRelease = Version.V18;
    stage = Stage.PRECHECKS;
    severity = Severity.INFO;
  }

  /**
   * A missing APEX row is handled by the no_data_found handler and matches none of the patterns;
   * other query errors are not caught in the block. SUCCESS is printed in every branch. For a
   * version such as 5.0.2.00.07 the output is therefore the version#C_ORACLE_VERSION_REPORT line
   * followed by SUCCESS.
   */
  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {
    /*
     * Reports the installed APEX version if it is 5.0.1, 5.0.2 or 5.0.3.
     */
    String checkCode = engine.assemble(
        "DECLARE",
        "        apex_version VARCHAR2(30);",
        "BEGIN",
        "        BEGIN",
        "                EXECUTE IMMEDIATE 'SELECT VERSION FROM SYS.DBA_REGISTRY ",
        "                                                   WHERE COMP_ID=''APEX'''",
        "                INTO apex_version;",
        "                EXCEPTION WHEN no_data_found THEN",
        "                        apex_version := '';",
        "        END;",
        "        IF (apex_version LIKE '5.0.1%' OR apex_version LIKE '5.0.2%'",
        "                OR apex_version LIKE '5.0.3%') THEN",
        "                DBMS_OUTPUT.PUT_LINE(apex_version || '#' || 'C_ORACLE_VERSION_REPORT');",
        "        END IF;",
        "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "END;",
        "/"
    );
    // The block is returned as a PL/SQL action, not a Java result.
    return Action.newPlSqlAction(checkCode);
  }
}
