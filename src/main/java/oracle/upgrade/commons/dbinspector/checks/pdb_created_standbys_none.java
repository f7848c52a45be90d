/*
 * Post-upgrade warning that lists the PDBs returned by UpgradeUtilities.getStandbyNonePdbList for
 * this upgrade context; an empty list passes.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "devowner_d", fixable = false, lastModified = "28/04/21")
public class pdb_created_standbys_none extends UpgradeCheck {

   public pdb_created_standbys_none(ChecksEngine engine) {
      super(engine);
      PDBCompatible = true;
      this.fixable = false;
      this.minIncVersion = Constants.NONE;
      this.maxExcVersion = Constants.NONE;
      this.stage = Stage.POSTCHECKS;
      this.severity = Severity.WARNING;
   }

   @Override
   public Action checkCode(String oh, String conName) throws AutoUpgException {

	   List<String> pdbList = UpgradeUtilities.getStandbyNonePdbList(uc);
	   // A non-empty list is reported through List.toString, for example [PDB1, PDB2]. An
	   // AutoUpgException from the lookup passes through to the caller.
	   if (!pdbList.isEmpty()) {
		   return Action.newJavaResult(pdbList.toString());
	   }
	   return Action.newJavaResult("SUCCESS");
	}
}
