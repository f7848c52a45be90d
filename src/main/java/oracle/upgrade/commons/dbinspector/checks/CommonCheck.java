package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.StageMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;

public abstract class CommonCheck<CONFIG extends CommonConfig,
                                  STAGE extends Enum<STAGE> & StageMethods,
                                  CONTEXT extends Enum<CONTEXT>,
                                  JOB extends CommonJob<STAGE,CONTEXT,JOB>>
      extends Check<CONFIG,STAGE,CONTEXT,JOB>
{
  /** The stage in which this check is to be run. */
  protected StageMapper.CommonStage stage = StageMapper.CommonStage.PRECHECKS;
  /** The scope for which this check applies. */
  protected CommonRunScope runScope;

  /** Constructor. */
  public CommonCheck(CommonChecksEngine<CONFIG,STAGE,CONTEXT,JOB> engine)
  {
    // The scope defaults to ALL here, and subclasses narrow it after calling super().
    super(engine);
    runScope = CommonRunScope.ALL;
  }

  @Override
  public boolean filterByScope()
  {
    // The boot options decide from this check's config and runScope, so changing runScope in a
    // subclass changes which runs include the check.
    return BootSettings.getOptions()
                       .filterByCommonScope(config, runScope);
  }

  /** The upgrade stage when the check must run. */
  @Override
  public STAGE getStage()
  {
    // Subclasses set a CommonStage, which is mapped here to the job-specific STAGE enum, so one
    // check class serves every job type.
    return StageMapper.getCommonStage(stage);
  }

}
