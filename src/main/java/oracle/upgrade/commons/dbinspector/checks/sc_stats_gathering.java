package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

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
 * This check verifies if there is an outstanding stats gathering job in execution, if the
 * job is still running it will return a failure, if the job is completed (no work to be
 * done) it will succeed.
 */
@CheckInfo(contact = "checkdev_a", fixable = false,
		lastModified = "11/18/22")
public class sc_stats_gathering<CONFIG extends CommonConfig,
		STAGE extends Enum<STAGE> & StageMethods,
		CONTEXT extends Enum<CONTEXT>,
		JOB extends CommonJob<STAGE, CONTEXT, JOB>>
		extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {
	/**
	 * Runs in PDBs too, only as a datapatch precheck, and only warns, so an ongoing gathering job
	 * does not block the run by itself.
	 */
	public sc_stats_gathering(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
		super(engine);
		PDBCompatible = true;
		fixable = false;
		minIncVersion = Constants.NONE;
		maxExcVersion = Constants.NONE;
		stage = StageMapper.CommonStage.PRECHECKS;
		severity = Severity.WARNING;
		runScope = CommonRunScope.DATAPATCH;
	}

	@Override
	public Action checkCode(String oh, String conName) throws SQLException {
		// Only operations with time left are selected, so a finished gathering job that still
		// shows in v$session_longops does not count.
		List<String> result = this.sql.quickSQL(conName,
				"SELECT sofar, totalwork,units,start_time,time_remaining,message FROM sys.v$session_longops " +
						"WHERE opname = 'Gather Dictionary Schema Statistics' AND time_remaining > 0;");
		// Any row still in progress fails the check, and the result then carries the database name
		// instead of SUCCESS; an empty result means no dictionary stats gathering is outstanding.
		if (result.size() != 0)
			return Action.newJavaResult(this.config.getDbName());
		else
			return Action.newJavaResult("SUCCESS");
	}

}
