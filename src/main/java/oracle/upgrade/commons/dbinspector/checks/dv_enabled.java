/*
 * Generates a PL/SQL block that passes when Database Vault is off or the DVSYS account with user#
 * 1279990 is absent. Otherwise it counts grants of DV_PATCH_ADMIN to SYS and prints SUCCESS if any
 * exist. When the role is missing, the block prints the configured target version instead of
 * FAILURE, and that non-SUCCESS text is the result. In a CDB the current container ID chooses the
 * query: ID 0 counts any grant, and any other ID counts only common grants.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(
        contact = "DEVSEVEN",
        fixable = false,
        lastModified = "11/08/20")

/**
 * When Database Vault is enabled, checks that SYS holds the DV_PATCH_ADMIN role.
 */
public class dv_enabled <
        CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public dv_enabled(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // This is spliced in only for CDBs. For a non-CDB the empty string leaves container_id at
        // its declared 0, so the unrestricted grant count is used.
        String containerID = "     EXECUTE IMMEDIATE 'select sys_context(''USERENV'',''CON_ID'') from sys.dual' into container_id;";

        // Either a FALSE option value or no matching DVSYS row ends with SUCCESS. dv_user starts
        // at 1, but the count query always overwrites it before the test. Any option value other
        // than FALSE, such as TRUE, moves on to the role lookup.
        String checkCode = engine.assemble(
                "DECLARE",
                "dv_state varchar2(32);",
                "dv_patch_granted number := 0;",
                "container_id number := 0;",
                "dv_user number := 1;",
                "BEGIN",
                "  EXECUTE IMMEDIATE 'select value from sys.v$option where parameter = ''Oracle Database Vault''' into dv_state;",
                "  EXECUTE IMMEDIATE 'select count(*) from sys.user$ where user# = 1279990 and name = ''DVSYS''' into dv_user;",
                "  IF dv_state = 'FALSE' or  dv_user = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                config.isCdb() ? containerID: "",
                "     IF container_id = 0 THEN",
                "         EXECUTE IMMEDIATE 'select count(*) from sys.dba_role_privs where grantee = ''SYS'' and granted_role = ''DV_PATCH_ADMIN''' into dv_patch_granted;",
                "     ELSE ",
                "         EXECUTE IMMEDIATE 'select count(*) from sys.dba_role_privs where grantee = ''SYS'' and granted_role = ''DV_PATCH_ADMIN'' and common = ''YES''' into dv_patch_granted;",
                "     END IF;",
                "     IF dv_patch_granted <> 0 THEN",
                "         DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "     ELSE",
                "         DBMS_OUTPUT.PUT_LINE('" + config.getTargetVersion() + "');",
                "     END IF;",
                "  END IF;",
                "END;",
                "/"
        );
        return Action.newPlSqlAction(checkCode);
    }
}
