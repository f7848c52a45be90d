/*
 * Compares the sqlnet.authentication_services setting in the sqlnet.ora of the source and target
 * environments, and fails when exactly one of them turns OS authentication off. Both environments
 * come from the shared config, and each gets its own SqlNetFile. The two values feed a single
 * mismatch test, and on a mismatch the result string carries both settings for the report.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.utils.wallet.SqlNetFile;
import oracle.upgrade.autoupgrade.utils.wallet.SqlnetParam;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Check that sqlnet.authentication_services is consistent
 *
 */
@CheckInfo(
    contact      = "asmith",
    fixable      = false,
    lastModified = "01/18/2024"
)
public class os_authentication<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE,CONTEXT,JOB>>
    extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  public os_authentication(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    PDBCompatible    = true;
    fixable          = false;
    minIncVersion    = Constants.NONE;
    maxExcVersion    = Constants.NONE;
    stage            = StageMapper.CommonStage.PRECHECKS;
    severity         = Severity.ERROR;
    // Has no version bounds and runs only in the AUTOPATCH scope; a mismatch is reported at error
    // severity.
    runScope         = CommonRunScope.AUTOPATCH;
  }

  @Override
  public Action checkCode(String oh, String conName)
  {
    ExecutionEnv sourceEnv   = ExecutionEnv.getSourceEnv(config);
    ExecutionEnv targetEnv   = ExecutionEnv.getTargetEnv(config);

    // get the instance of SqlNetFile
    SqlNetFile sourceSqlNetFile = SqlNetFile.getNewInstance(sourceEnv, logger);
    SqlNetFile targetSqlNetFile = SqlNetFile.getNewInstance(targetEnv, logger);

    // get the sqlnet.authentication_services param value in source and target sqlnet.ora
    String       sourceOSAuth = sourceSqlNetFile.getPropertyValue(SqlnetParam.SQLNET_AUTHENTICATION_SERVICES, null);
    String       targetOSAuth = targetSqlNetFile.getPropertyValue(SqlnetParam.SQLNET_AUTHENTICATION_SERVICES, null);

    // in case OS authentication is enabled in one env and disabled in the other,
    // fail with the setting info
    boolean sourceOSAuthDisabled = (sourceOSAuth != null) && sourceOSAuth.equalsIgnoreCase("(NONE)");
    // Only an explicit (NONE), in any letter case, counts as disabled; an absent parameter (null)
    // or any other value counts as enabled, so a parameter missing on both sides passes.
    boolean targetOSAuthDisabled = (targetOSAuth != null) && targetOSAuth.equalsIgnoreCase("(NONE)");
    if ((sourceOSAuthDisabled && !targetOSAuthDisabled) ||
        (!sourceOSAuthDisabled && targetOSAuthDisabled)) {
      
      // The result joins the two raw settings with '#', source first, and a missing side is
      // replaced by localized text; for example, source (NONE) with target unset gives "(NONE)#"
      // followed by the OS_AUTHENTICATION_NOT_SET text.
      return Action.newJavaResult(String.join("#",
          sourceOSAuth != null ? sourceOSAuth : lang.txt("OS_AUTHENTICATION_NOT_SET"),
          targetOSAuth != null ? targetOSAuth : lang.txt("OS_AUTHENTICATION_NOT_SET")));
    }

    // SUCCESS
    return Action.newJavaResult("SUCCESS");
  }
}
