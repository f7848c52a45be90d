/*
 * Builds a PL/SQL precheck that lists Database Vault roles granted outside the grantees the query
 * permits. These are DV_PUBLIC held by anyone other than DV_OWNER, SYS, DVSYS or PUBLIC, and
 * DV_REALM_OWNER or DV_REALM_RESOURCE held by anyone but SYS. Offending role names are joined with
 * commas and printed, or SUCCESS is printed when none are found. The check is an ERROR precheck
 * with V231 as its exclusive upper version.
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
        contact      = "devcontact_b",
        fixable      = false,
        lastModified = "07/16/20")
public class dv_role_grants extends UpgradeCheck {

    public dv_role_grants(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible        = true;
        this.fixable              = false;
        this.minIncVersion        = Constants.NONE;
        this.maxExcVersion        = Version.V231;
        this.introducedInRelease  = Version.V21;
        this.stage                = Stage.PRECHECKS;
        this.severity             = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) { 
        // select unique keeps one row per role however many grantees hold it, and order by fixes
        // the sequence, so the longest possible output is
        // DV_PUBLIC,DV_REALM_OWNER,DV_REALM_RESOURCE (42 characters), which fits varchar2(100).
        // The empty-string initializer is NULL in PL/SQL, so the first fetch takes the no-comma
        // branch, and an empty cursor leaves the list null, which leads to SUCCESS.
        String checkCode = engine.assemble(
        "DECLARE",
        "  granted_roles     varchar2(100) := '';",
        "  t_role            varchar2(30) := '';",
        "  c_groles          SYS_REFCURSOR;",
        "BEGIN",
        "  OPEN c_groles FOR",
        "    select unique granted_role",
        "    from dba_role_privs",
        "    where (granted_role = 'DV_PUBLIC' and",
        "           grantee not in ('DV_OWNER', 'SYS', 'DVSYS', 'PUBLIC')) or",
        "          (granted_role in ('DV_REALM_OWNER', 'DV_REALM_RESOURCE') and",
        "           grantee <> 'SYS')",
        "    order by granted_role;",
        "",
        "  LOOP",
        "    FETCH c_groles INTO t_role;",
        "    EXIT WHEN c_groles%NOTFOUND;",
        "",
        "    if (granted_roles is null) then",
        "      granted_roles := granted_roles||t_role;",
        "    else",
        "      granted_roles := granted_roles||','||t_role;",
        "    end if;",
        "  END LOOP;",
        "",
        "  CLOSE c_groles;",
        "",
        "  if (granted_roles is null) then",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "    return;",
        "  end if;",
        "",
        "  DBMS_OUTPUT.PUT_LINE(granted_roles);",
        "END dv_role_grants_check;",
        "/"
        );
        return Action.newPlSqlAction(checkCode);
    }
}
