/*
 * On Windows, when no Windows credential is stored, reports the oradim command that creates and
 * starts a Windows service for the new Oracle home. In every other case it reports SUCCESS. It
 * runs only in the AUTOPATCH scope at POSTCHECKS, as an INFO finding, and not per PDB.
 */
package oracle.upgrade.commons.dbinspector.checks;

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
 * Create the new Oracle home's Windows service
 */
@CheckInfo(contact = "DEVTWO", fixable = false, lastModified = "08/21/19")
public class create_windows_service<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

	@SuppressWarnings("unchecked")
	public create_windows_service(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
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
	
	@Override
	public Action checkCode(String oh, String conName) throws Exception {
		boolean isWindows = Constants.IS_WINDOWS;
		String targetHome = config.getTargetHome();
		// The SID is upper-cased before it goes into the command, so a configured "orcl" appears
		// as -SID ORCL.
		String SID = config.getSid().toUpperCase();
		
		// The literal "N/A" marks an unset credential; any other value counts as a stored
		// credential.
		boolean isWinCredential = !config.getWinCredential().equals("N/A");

		// Without stored Windows credentials, report the oradim command to run by hand
		if(isWindows && !isWinCredential) {
			// The result is a command for the user to run, not one this code runs. The SYS
			// password appears as the literal placeholder {MY-SYS-PASSWORD}.
			String cmd = targetHome + "\\bin\\oradim.exe -NEW -SID " + SID + " -SRVCSTART system -SYSPWD {MY-SYS-PASSWORD} -STARTMODE auto -SPFILE";
			return Action.newJavaResult(cmd);
		}
		
		return Action.newJavaResult("SUCCESS");
	}
}
