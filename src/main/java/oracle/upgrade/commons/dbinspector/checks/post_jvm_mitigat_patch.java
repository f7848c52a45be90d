/*
 * Post-upgrade check and fixup tied to the jvm_mitigation_patch check. checkCode takes one of two
 * paths by stage. In a pre stage it reuses jvm_mitigation_patch's result and reports when that
 * check fails or its fixup has already run. Otherwise it reports only for a container with JAVAVM
 * whose earlier fixup ran and where the SYS trigger DBMS_JAVA_DEV_TRG is not enabled. fixUpCode
 * reloads dbmsjdev.sql when needed, then calls DBMS_JAVA_DEV.DISABLE.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM128;
import oracle.upgrade.commons.dbinspector.tools.CheckUtils;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;

/**
 * Inspection check that the JVM mitigation patch stays in effect after upgrade
 *
 *
 */
@CheckInfo( contact = "dlee", fixable = true, lastModified = "02/25/21" )
public class post_jvm_mitigat_patch<
	CONFIG extends CommonConfig,
	STAGE extends Enum<STAGE> & StageMethods,
	CONTEXT extends Enum<CONTEXT>,
	JOB extends CommonJob<STAGE, CONTEXT, JOB>>
extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

	/**
	 * Constructor
	 *
	 * @param engine ChecksEngine instance
	 */
	public post_jvm_mitigat_patch( CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
		super(engine);
		this.PDBCompatible = true;
		this.fixable = true;
		this.minIncVersion = Constants.NONE;
		this.maxExcVersion = Constants.NONE;
		this.stage = StageMapper.CommonStage.POSTCHECKS;
		this.severity = Severity.INFO;
		this.runScope = CommonRunScope.ALL;
	}

	@Override
	public Action checkCode(String oh, String conName) throws SQLException, IOException, COM128 {
		if (engine.getStage().isPre()) {
			Action jvmStatus = new jvm_mitigation_patch<>(engine).checkCode(oh, conName);
			
			// Only a Java result has a code that can be compared here; any other action type is
			// raised as COM128 with the type name and the container.
			if (jvmStatus.getType() != Action.Type.JAVA) {
				throw new COM128(jvmStatus.getType().name(), conName);
			}
			
			if (!jvmStatus.getCode().equals("SUCCESS"))
				return Action.newJavaResult(engine.val("C_ORACLE_VERSION_REPORT"));
			
			// A passing mitigation check still yields the report when its fixup has already run on
			// this container.
			return fixupWasRun(conName) ?
				Action.newJavaResult(engine.val("C_ORACLE_VERSION_REPORT")) :
				Action.newJavaResult("SUCCESS");
		} else {
			if (!engine.hasComponent(conName, Component.CompId.JAVAVM)) {
				return Action.newJavaResult("SUCCESS");
			}

			boolean preFixupWasRun;
			// In a CDB, the fixup is looked up under the container name that config holds for
			// conName. A container missing from config throws IllegalStateException.
			if (config.isCdb()) {
				String preFixupsConName = config.getContainer(conName)
								  .orElseThrow(IllegalStateException::new)
								  .getName();
				preFixupWasRun = fixupWasRun(preFixupsConName);
			} else {
				preFixupWasRun = fixupWasRun(conName);
			}

			if (!preFixupWasRun) {
				return Action.newJavaResult("SUCCESS");
			}

			String jvmTriggerQuery =
				String.join(
					" ",
					"select COUNT(1)",
					"from sys.dba_triggers",
					"where trigger_name='DBMS_JAVA_DEV_TRG' and",
					"      owner='SYS' and",
					"      status='ENABLED';");
			String jvmTriggerResult = sql.simpleQuery(conName, jvmTriggerQuery);
			// A null query result or a count of 0 falls through to the report.
			if (jvmTriggerResult != null &&
				Integer.parseInt(jvmTriggerResult) != 0) {
				return Action.newJavaResult("SUCCESS");
			}

			return Action.newJavaResult(engine.val("C_ORACLE_VERSION_REPORT"));
		}
	}



	@Override
	public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
		if (!run) return Action.newJavaFix();
		
		boolean lessThan21 = Utilities.cmpVersions(config.getTargetVersion(), Version.V21) < 0;
		
		String pkgResult = sql.simpleQuery(conName,
			  "select count(1) from sys.dba_objects where owner = 'SYS' and object_name = 'DBMS_JAVA_DEV' and object_type like 'PACKAGE%' and status != 'VALID';");
		// A null count is treated like an invalid package, so the script gets reloaded.
		boolean invalidPkg = (pkgResult==null || Integer.parseInt(pkgResult) != 0);
		
		// For example, a target below version 21 reloads the package script even when
		// DBMS_JAVA_DEV is valid. At 21 or later it is reloaded only when the package is invalid
		// or the count is unknown.
		if (lessThan21 || invalidPkg) {
		  
			  Path dbmsJdev = Paths.get(config.getTargetHome(), "rdbms", "admin", "dbmsjdev.sql");
			  if ( Files.exists(dbmsJdev) ) {
				  sql.quickSQL(conName, "@?/rdbms/admin/dbmsjdev.sql");
			  }
			  
		}
		// DISABLE runs on every run=true call, whether or not the script was loaded, and comes
		// after the script when it was.
		sql.quickSQL(conName, "exec SYS.DBMS_JAVA_DEV.DISABLE;");
		return Action.newJavaFix();
	}
	
	/**
	 * Check whether the fixup for the jvm_mitigation_patch check ran successfully
	 * on the given container, in a previous job or in this one.
	 *
	 * @param conName Name of the container to check.
	 * @return true if the fixup was run successfully, false otherwise.
	 */
	private boolean fixupWasRun(String conName) {
		// The lookup is keyed on the jvm_mitigation_patch class, not on this check, and covers the
		// current job as well as earlier ones.
		return CheckUtils.fixupSuccessfulInPreviousJobOrThisOne(
			getJob(),
			config,
			logger,
			jvm_mitigation_patch.class,
			conName);
	}
}
