/*
 * Builds a PL/SQL block that counts users whose PROXY_ONLY_CONNECT flag is Y and, when there are
 * any, prints their names followed by a # and a fixed message token; with none it prints SUCCESS.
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

@CheckInfo(contact = { "DEV_BRAVO" }, fixable = false, lastModified = "06/08/21")
public class proxy_only_connect_user extends UpgradeCheck {

  // Applies to sources from V122 with no upper bound, first shipped in V23, and only warns.
  public proxy_only_connect_user(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Version.V122;
    this.maxExcVersion = Constants.NONE;
    this.introducedInRelease = Version.V23;

    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }

  // The count runs before the cursor so the name list is built only when a user exists; names are
  // appended with a trailing space until the next would push REPORT past 10000 characters, so the
  // list can be cut short, e.g. users A and BB print "A BB #" followed by the token.
  @Override
  public Action checkCode(String oh, String conName) {
    //check for users with proxy only connect
    String checkCode = engine.assemble(
        "DECLARE",
        "    total_pxy_user NUMBER := 0;",
        "    CURSOR CURSOR_PXY IS",
        "      SELECT USERNAME FROM SYS.DBA_USERS",
        "      WHERE PROXY_ONLY_CONNECT = 'Y';",
        "    USERNAME SYS.DBA_USERS.USERNAME%TYPE;",
        "    VAR_SIZE constant number := 10000;",
        "    REPORT VARCHAR2(VAR_SIZE);",
        "  BEGIN",
        "    BEGIN",
        "      EXECUTE IMMEDIATE",
        "        'SELECT COUNT(USERNAME) FROM SYS.DBA_USERS WHERE PROXY_ONLY_CONNECT = ''Y'''",
        "        INTO total_pxy_user;",
        "    END;",
        "    if total_pxy_user > 0 THEN",
        "      REPORT :='';",
        "      OPEN CURSOR_PXY;",
        "      LOOP",
        "        FETCH CURSOR_PXY into USERNAME;",
        "          EXIT WHEN CURSOR_PXY%NOTFOUND;",
        "        EXIT WHEN (length(REPORT || USERNAME || ' ') > VAR_SIZE);",
        "        REPORT := REPORT || USERNAME || ' ';",
        "      END LOOP;",
        "      CLOSE CURSOR_PXY;",
        "      DBMS_OUTPUT.PUT_LINE(REPORT||'#'||'C_ORACLE_HIGH_VERSION_0_DOTS');",
        "    ELSE",
        "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "    END IF;",
        "  END;",
        "/");

    return Action.newPlSqlAction(checkCode);
  }
}
