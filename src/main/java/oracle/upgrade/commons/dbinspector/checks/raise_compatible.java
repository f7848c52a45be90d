/*
 * Fails when raise-compatible is requested and the database holds restore points other than the
 * one Utilities.getGRPName(uc) names, returning the remaining names as the result.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = { "DEV_FOXTROT" }, fixable = false, lastModified = "01/23/21")
public class raise_compatible extends UpgradeCheck {

  // Not run per PDB; only in AutoUpgrade runs, at ERROR severity.
  public raise_compatible(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = false;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.ERROR;
    this.runScope = RunScope.AUTOUPGRADE;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    if (!uc.isRaiseCompatible()) {
      return Action.newJavaResult("SUCCESS");
    }

    String checkCode = engine.assemble("select name from sys.v$restore_point;");
    List<String> grpResult = sql.quickSQL(conName, checkCode);
    String grpName = Utilities.getGRPName(uc);
    // The match ignores case and removeIf drops every hit, so points RP_A and rp_grp with a name
    // of RP_GRP leave the list's toString "[RP_A]" as the result.
    grpResult.removeIf(grpAU -> grpAU.equalsIgnoreCase(grpName));

    if (grpResult.size() > 0) {
      return Action.newJavaResult(grpResult.toString());
    } 
    return Action.newJavaResult("SUCCESS");
  }
}
