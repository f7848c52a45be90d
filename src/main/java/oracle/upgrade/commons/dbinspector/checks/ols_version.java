/*
 * A warning-level check that compares the OLS component version with the CATPROC version. Nothing
 * is flagged unless dbms_registry reports OLS as loaded. If either version query returns null, the
 * result is FAILURE. Otherwise the OLS version is turned into a dotted form and looked up in the
 * engine's C_UPGRADABLE_VERSIONS list. FAILURE is returned only when the OLS version differs from
 * CATPROC and is missing from that list.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
		contact="checkowner_b",
		lastModified = "10/10/18",
		fixable = false)
public class ols_version extends UpgradeCheck{
	
	public ols_version(ChecksEngine engine) {
		super(engine);
		PDBCompatible 	= true;
		fixable 		= false;
		minIncVersion 	= Constants.NONE;
		maxExcVersion	= Constants.NONE;
		stage 		= Stage.PRECHECKS;
		severity = Severity.WARNING;
	}
	

	@Override
	public Action checkCode(String oh, String conName) 
	{
		String ols_loaded_q         = "SELECT nvl(dbms_registry.is_loaded('OLS'), 0) from sys.dual;";
		String catproc_version_q    = "SELECT version FROM sys.registry$ WHERE cid = 'CATPROC';";
		String ols_version_q        = "SELECT version FROM sys.registry$ WHERE cid = 'OLS';";
		String ols_version_n_dots;
		
		String ols_loaded = sql.simpleQueryNoError(conName, ols_loaded_q);
		
		// nvl maps a null is_loaded result to 0, and a failed query gives null here, so only the
		// exact string "1" counts as loaded.
		boolean isOLSLoaded = ols_loaded != null && ols_loaded.equals("1");
		
		if( isOLSLoaded ) {
			String catproc_version = sql.simpleQueryNoError(conName, catproc_version_q);
			String ols_version = sql.simpleQueryNoError(conName, ols_version_q);
			if (catproc_version == null || ols_version == null) 
				return Action.newJavaResult("FAILURE");
			// The major release is read from the first two characters, so "18.3.0.0.0" gives 18
			// and uses the 0 argument, while "12.2.0.1.0" gives 12 and uses 3.
			if (Integer.parseInt(ols_version.substring(0, 2)) >= 18)
				ols_version_n_dots = UpgradeUtilities.convert_version_to_n_dots(ols_version,0);
			else
				ols_version_n_dots = UpgradeUtilities.convert_version_to_n_dots(ols_version,3);
			
			if (!ols_version.equals(catproc_version) && 
				!(","+engine.val("C_UPGRADABLE_VERSIONS")+",").contains(","+ols_version_n_dots+","))
				return Action.newJavaResult("FAILURE");
			else
				return Action.newJavaResult("SUCCESS");
		} else {
			return Action.newJavaResult("SUCCESS");
		}
	}

	
}
