/*
 * Warns when the database has the parameter _optim_dict_stats_at_db_cr_upg set to TRUE. The
 * constructor registers the check as a non-fixable, non-PDB warning for the prechecks stage in the
 * datapatch run scope, with no version bounds. checkCode answers FAILURE whenever the v$parameter
 * query returns any row, and SUCCESS otherwise.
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

@CheckInfo(contact = "dev_a", fixable = false, lastModified = "10/20/22")
public class sc_optim_upgrade_param<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends  CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  public sc_optim_upgrade_param(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    PDBCompatible = false;
    fixable       = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage         = StageMapper.CommonStage.PRECHECKS;
    severity      = Severity.WARNING;
    runScope = CommonRunScope.DATAPATCH;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // The filter on both name and value returns a row only while the parameter is currently TRUE.
    // If the parameter is absent or FALSE, the list is empty and the check passes.
    List<String> result = sql.quickSQL(conName,"select name,value from v$parameter where name='_optim_dict_stats_at_db_cr_upg' and value='TRUE';");
    if (result.size() != 0) {
      return Action.newJavaResult("FAILURE");
    }
    return Action.newJavaResult("SUCCESS");

  }
}
