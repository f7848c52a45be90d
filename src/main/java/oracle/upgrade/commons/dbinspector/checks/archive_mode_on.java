/*
 * Error-severity precheck in the AUTOPATCH run scope that requires ARCHIVELOG mode when the
 * configuration asks for restoration. It extends CommonCheck, so its stage is resolved through
 * StageMapper and filterByScope passes runScope to the boot options.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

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
 * This is a check for Upgrade definition.
 */
@CheckInfo(contact = "USER_B", fixable = false, lastModified = "05/13/17")
public class archive_mode_on<CONFIG extends CommonConfig,
                             STAGE extends Enum<STAGE> & StageMethods,
                             CONTEXT extends Enum<CONTEXT>,
                             JOB extends CommonJob<STAGE,CONTEXT,JOB>>
    extends CommonCheck<CONFIG,STAGE,CONTEXT,JOB>
{
  public archive_mode_on(CommonChecksEngine<CONFIG,STAGE,CONTEXT,JOB> engine)
  {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = StageMapper.CommonStage.PRECHECKS;
    severity = Severity.ERROR;
    // This replaces the ALL scope set by the CommonCheck constructor, and it is the value
    // filterByCommonScope receives.
    runScope = CommonRunScope.AUTOPATCH;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {
    // Without restoration the log mode does not matter and the check passes. Otherwise any mode
    // other than ARCHIVELOG, such as NOARCHIVELOG, returns FAILURE.
    if (!config.isRestoration()) {
      return Action.newJavaResult("SUCCESS");
    }
    return (engine.db_log_mode().equals("ARCHIVELOG"))
           ? Action.newJavaResult("SUCCESS") : Action.newJavaResult("FAILURE");
  }
}
