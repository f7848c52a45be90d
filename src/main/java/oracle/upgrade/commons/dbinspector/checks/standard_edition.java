/*
 * Raises a warning for Standard Edition databases by reading the engine value DB_IS_SE: TRUE in
 * any case returns FAILURE, and any other value returns SUCCESS. It runs in the autopatch scope
 * and is not PDB-compatible.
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

/** This check verifies if the database is a Standard Edition database */
@CheckInfo(contact = "checkdev_c",
		   fixable = false,
		   lastModified = "05/21/18")
public class standard_edition<CONFIG extends CommonConfig,
		 							 STAGE extends Enum<STAGE> & StageMethods,
		 							 CONTEXT extends Enum<CONTEXT>,
		 							 JOB extends CommonJob<STAGE, CONTEXT, JOB>>
		 										 extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

	public standard_edition(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
		super(engine);
		PDBCompatible = false;
		fixable = false;
		minIncVersion = Constants.NONE;
		maxExcVersion = Constants.NONE;
		stage = StageMapper.CommonStage.PRECHECKS;
		severity = Severity.WARNING;
		runScope = CommonRunScope.AUTOPATCH;
	}

	@Override
	public Action checkCode(String oh, String conName) {
		// Values such as "true" or "True" also count as Standard Edition, while "FALSE" or "YES"
		// return SUCCESS.
		if (this.engine.val("DB_IS_SE").equalsIgnoreCase("TRUE"))
			return Action.newJavaResult("FAILURE");
		else
			return Action.newJavaResult("SUCCESS");

	}

}
