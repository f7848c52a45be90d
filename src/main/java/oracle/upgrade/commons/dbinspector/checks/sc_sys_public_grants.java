/*
 * Reports which of ten SYS packages have lost their EXECUTE grant to PUBLIC, as an error-severity
 * precheck in the datapatch run scope. checkCode queries the grants still present, removes them
 * from a fixed Java list of the same ten names, and returns SUCCESS when nothing is missing.
 * Otherwise it returns a localized header followed by a #-separated table of the missing names.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/** This check verifies that the "public" execute grants on the listed sys objects are still in place. */
@CheckInfo(contact = "checkdev_b",
		   fixable = false,
		   lastModified = "11/11/22")
public class sc_sys_public_grants<CONFIG extends CommonConfig,
		 							 STAGE extends Enum<STAGE> & StageMethods,
		 							 CONTEXT extends Enum<CONTEXT>,
		 							 JOB extends CommonJob<STAGE, CONTEXT, JOB>>
		 										 extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

	public sc_sys_public_grants(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
		super(engine);
		PDBCompatible = true;
		fixable = false;
		minIncVersion = Constants.NONE;
		maxExcVersion = Constants.NONE;
		stage = StageMapper.CommonStage.PRECHECKS;
		severity = Severity.ERROR;
		runScope = CommonRunScope.DATAPATCH;
	}

	@Override
	public Action checkCode(String oh, String conName) throws SQLException {
		// The IN list here and the sysObjects list below must name the same packages: a name only
		// in sysObjects is always reported as revoked, and a name only here is never reported.
		String checkCode = this.engine.assemble(
				"SELECT table_name FROM sys.dba_tab_privs",
				" WHERE table_name IN ('DBMS_JOB','DBMS_LOB','DBMS_RANDOM','DBMS_SQL',",
				"                      'UTL_INADDR','UTL_FILE','UTL_HTTP','DBMS_EXPORT_EXTENSION',",
				"                      'UTL_SMTP','UTL_TCP')", "       AND grantee = 'PUBLIC'",
				"       AND owner = 'SYS'", "       AND privilege = 'EXECUTE';");

		List<String> objectsResultList = this.sql.quickSQL(conName, checkCode);
		List<String> sysObjects =
				Arrays.asList("UTL_SMTP", "UTL_TCP", "DBMS_JOB", "DBMS_LOB", "DBMS_RANDOM", "DBMS_SQL",
						"UTL_FILE", "UTL_HTTP", "DBMS_EXPORT_EXTENSION", "UTL_INADDR");
		// The result keeps sysObjects order, not query order. For example, if UTL_HTTP and UTL_TCP
		// are revoked, the query returns the other eight and the result is [UTL_TCP, UTL_HTTP].
		List<String> objectsWithRevoke = sysObjects.stream()
				.filter(sysObject -> !objectsResultList.contains(sysObject))
				.collect(Collectors.toList());

		if (objectsWithRevoke.isEmpty())
			return Action.newJavaResult("SUCCESS");

		// The same localized header goes in front of the table and is also passed to
		// serializeTable.
		String header = this.lang.entxt("SC_SYS_PUBLIC_GRANTS");
		return Action
				.newJavaResult(header + "#" + this.engine.serializeTable(objectsWithRevoke, "#", header));
	}
}
