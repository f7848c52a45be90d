/*
 * Finds Oracle Text shadow-index tables (names like DR$RIO%$I) and removes them before the
 * upgrade. checkCode reports SUCCESS when no such table exists. It returns an empty result when
 * tables exist but none is blocked by the sys_op_dv_check test, and a localized realm message
 * otherwise. fixUpCode returns a PL/SQL block that, for each shadow table, either drops the
 * orphaned tables or calls ctx_ddl.drop_shadow_index.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Drop Oracle Text shadow indexes and their orphaned tables
 */
@CheckInfo(contact = "DEVTHREE", fixable = true, lastModified = "09/26/23")
public class ctx_shadow_index<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    @SuppressWarnings("unchecked")
    public ctx_shadow_index(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = StageMapper.CommonStage.PRECHECKS;
        this.severity = Severity.ERROR;
        this.runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // Owner and table name are cut to 15 and 30 bytes by substrb; only the row count is used
        // afterwards.
        List<String> tmp = sql.quickSQL(
                conName
                , "select substrb(owner,1,15)owner, substrb(table_name,1,30)table_name "
                        + "from sys.dba_tables "
                        + "where table_name like 'DR$RIO%$I';"
        );

        if (tmp.size() == 0) {
            return Action.newJavaResult("SUCCESS");
        }

        // The second query uses the wider pattern DR$RIO%$% and keeps only tables whose
        // sys_op_dv_check result for the owner's user# is not 1.
        List<String> realmProtectedObjects = sql.quickSQL(
                conName
                , "select tabs.owner, tabs.table_name "
                        + "from sys.dba_tables tabs, sys.user$ u "
                        + "where table_name like 'DR$RIO%$%' "
                        + "and tabs.owner = u.name "
                        + "and sys_op_dv_check(tabs.table_name, u.user#) <> 1;"
        );

        // An empty string, rather than SUCCESS, is returned when shadow tables exist but none is
        // flagged by the realm test.
        if (realmProtectedObjects.isEmpty()) {
            return Action.newJavaResult("");
        }

        return Action.newJavaResult(lang.txt("CTX_SHADOW_INDEX_REALM"));
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        String checkCode
                = engine.assemble(
                        "DECLARE"
                        , "  p_shadow_idx_tab   varchar2(40);"
                        , "  p_shadow_idx_name  varchar2(60);"
                        , "  p_idx_name         varchar2(40);"
                        , "  p_idx_owner        varchar2(20);"
                        , "  p_idx_id           number; "
                        , "  p_cnt              number := 0;"
                        , "BEGIN"
                        , "  for c1 in (select owner, table_name from sys.dba_tables"
                        , "  where table_name like 'DR$RIO%$I')"
                        , "  loop"
                        , "    p_idx_owner := substrb(c1.owner,1,15);"
                        , "    p_shadow_idx_tab := substrb(c1.table_name,1,30);"
                        , "    p_idx_id := to_number(rtrim(ltrim(p_shadow_idx_tab, 'DR$RIO'), '$I'));"
                        , "    select count(1) into p_cnt from ctxsys.ctx_indexes where idx_id = p_idx_id;"
                        , "    if (p_cnt = 0) then"
                        , "      for c2 in (select owner, table_name from sys.dba_tables "
                        , "         where table_name like 'DR$RIO$'||p_idx_id||'$%')"
                        , "      loop"
                        , "         execute immediate 'drop table ' || p_idx_owner || '.' || c2.table_name;"
                        , "      end loop;"
                        , "      delete from ctxsys.dr$index where idx_name = 'RIO$'||p_idx_id;"
                        , "    else"
                        , "      select substrb(idx_name,1,30) into p_idx_name from ctxsys.ctx_indexes where idx_id = p_idx_id;"
                        , "      p_shadow_idx_name := p_idx_owner || '.' || p_idx_name;"
                        , "      execute immediate 'begin ctx_ddl.drop_shadow_index(:idxname); end;' using p_shadow_idx_name;"
                        , "    end if;"
                        , "  end loop;"
                        , "END;"
                        , "/"
                );

        return Action.newPlSqlAction(checkCode);
    }
}
