/*
 * For an in-place upgrade, this postcheck lists restore points whose names begin with the GRP
 * prefix and returns a drop statement for each as information. It passes without querying when the
 * work option is not in place, or when dropping restore points is configured and restoration is
 * not.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.BootSettingConstants;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * 
 *         Check for executed using autopatch
 * 
 */
@CheckInfo(
           contact = "CSEDANO",
           fixable = false,
           lastModified = "03/25/20"
)
public class inform_drop_grp<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends
                            CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  /*************************************************************************************************************/
  public inform_drop_grp(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);

    this.PDBCompatible = false;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.introducedInRelease = Constants.NONE;
    this.stage = StageMapper.CommonStage.POSTCHECKS;
    this.severity = Severity.INFO;
    this.runScope = CommonRunScope.AUTOPATCH;
  }

  /*************************************************************************************************************/
  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    String checkCode;

    // Check if this is in place mode or not
    if (!engine.getWorkOption()
               .isInPlaceUpgrade()) {
      return Action.newJavaResult("SUCCESS");
    }

    // Drop set with restoration off passes; any other combination, e.g. drop not set, goes on to
    // look for restore points.
    if (config.isDropGrp() && !config.isRestoration()) {
      return Action.newJavaResult("SUCCESS");
    }
    // Check if the guaranteed restore points exist
    // and build a drop statement for each of them
    checkCode = engine.assemble("select name from v$restore_point where name like '" + BootSettingConstants.GRP_PREFIX +
                                "%';");
    // LIKE with a trailing % matches every restore point whose name starts with
    // BootSettingConstants.GRP_PREFIX, queried in the given container.
    List<String> grpResult = sql.quickSQL(conName, checkCode);
    if (grpResult.isEmpty()) {
      // No restore point found, proceed.
      return Action.newJavaResult("SUCCESS");
    }

    // Each name gets one statement led by a space and closed by a semicolon, e.g. names A and B
    // give " drop restore point A; drop restore point B;".
    final StringBuilder dropQuery = new StringBuilder();
    final String dropGRP = "drop restore point";
    grpResult.forEach(grpName -> dropQuery.append(" ")
                                          .append(dropGRP)
                                          .append(" ")
                                          .append(grpName)
                                          .append(";"));
    return Action.newJavaResult(dropQuery.toString());
  }
}
