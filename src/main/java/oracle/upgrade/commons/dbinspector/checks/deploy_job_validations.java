/*
 * Reports which configuration validation rules would fail under DEPLOY, counting only rules that
 * do not already apply in the current mode. checkCode passes at once when the target home is "N/A"
 * or missing on disk, or when the current mode is already a deploy mode. Otherwise it filters the
 * rules from the boot options and collects an HTML-formatted summary for each broken one.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.BootSettings;
import oracle.commons.boot.StageMapper;
import oracle.commons.boot.UtilityOptions;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * <PRE>
 *
 * RDBMS Identifier: deploy_job_validations
 *</PRE>
 */
@CheckInfo(
          contact     = "owner_c", 
          fixable     = false, 
          lastModified= "02/23/21")

public class deploy_job_validations<
    CONFIG  extends CommonConfig,
    STAGE   extends Enum<STAGE> & StageMethods,
    CONTEXT extends Enum<CONTEXT>,
    JOB     extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{
  /**
   * Constructor.
   * @param engine
   */
  public deploy_job_validations(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine)
  {
    super(engine);

    // Runs only in the AUTOPATCH run scope and not in pluggable databases, as a precheck whose
    // findings are reported as errors.
    this.PDBCompatible = false;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage    = StageMapper.CommonStage.PRECHECKS;
    this.severity = Severity.ERROR;
    
    this.runScope = CommonRunScope.AUTOPATCH;
  }

  @Override
  public Action checkCode(String oh, String conName)
  {
    String targetHome = config.getTargetHome();
    if (targetHome.equals("N/A") || !Files.exists(Paths.get(targetHome)))
    {
      return Action.newJavaResult("SUCCESS");
    }

    // Check if job args look sane in deploy mode.
    DeployMode deployMode = Settings.getInstance().getDepMode();
    if (deployMode.isDeploy())
    {
      return Action.newJavaResult("SUCCESS");
    }
    
    // Every rule is evaluated against DEPLOY as the mode being moved to, while deployMode above is
    // the mode in effect now.
    DeployMode targetMode = DeployMode.DEPLOY;
    StringBuilder reportFindings = new StringBuilder();
    UtilityOptions<CONFIG, ?, ?> options = BootSettings.getOptions();
    for (Validable<CONFIG> rule : options.getValidations(logger, sql.getEnv()) )
    {
      // 1. Skip rules excluded from pre-checks
      if (rule.skipForPreCheck())
        continue;
      
      // 2. Skip if the rule already applies in the current mode.
      if (rule.appliesTo(config, deployMode))
        continue;
      
      // 3. Skip if the rule does not apply to the target mode.
      if (!rule.appliesTo(config, targetMode))
        continue;
      
      // 4. Get findings for validation rules
      if (!rule.isValidSetup(config, targetMode))
      {
        // Each broken rule adds a bulleted block such as "<br><br>*summary<br>", followed by its
        // details when getBrokenRuleDetails returns a value.
        reportFindings.append("<br><br>*").append(rule.validationSummary()).append("<br>");
        rule.getBrokenRuleDetails().ifPresent(reportFindings::append);
      }
    }

    // Non-empty findings text is returned in place of SUCCESS, so the result is either the literal
    // SUCCESS or the concatenated report.
    if (reportFindings.length() > 0)
      return Action.newJavaResult(reportFindings.toString());
    
    return Action.newJavaResult("SUCCESS");
  }
}
