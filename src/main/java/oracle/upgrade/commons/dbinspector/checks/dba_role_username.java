/*
 * Counts users granted the DBA role whose names contain one of the characters in the regex bracket
 * class, and prints SUCCESS and the count. It is an ERROR-level precheck that exists from release
 * V21 and is allowed in PDBs.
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

@CheckInfo(contact = "deveight", fixable = false, lastModified = "01/17/20")
public class dba_role_username extends UpgradeCheck {

    /**
     * No version bounds are set, so the check applies to every source version from V21 onward.
     */
    public dba_role_username(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V21;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
    }

    /**
     * The grantee pattern is passed through REGEXP_INSTR; a grantee such as APP_ADMIN matches
     * because of its underscore.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        // Counts DBA grantees whose names contain special characters
        String checkCode
                = engine.assemble(
                        "DECLARE"
                        , "  users_with_special_char           number := 0;"
                        , "BEGIN"
                        , "  select count(*) into users_with_special_char from sys.dba_role_privs" 
                        , "    where granted_role = 'DBA' and REGEXP_INSTR(grantee, '[-_\\.@]') <> 0;"
                        , "  if (users_with_special_char = 0) then"
                        , "    DBMS_OUTPUT.PUT_LINE('SUCCESS');"
                        , "  end if;"
                        , ""
                        , "  DBMS_OUTPUT.PUT_LINE(users_with_special_char);"
                        , "END;"
                        , "/"
                );
        // The block's printed output, not a Java value, is the check result.
        return Action.newPlSqlAction(checkCode);
    }
}
