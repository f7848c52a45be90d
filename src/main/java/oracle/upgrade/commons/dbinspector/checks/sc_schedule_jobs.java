/*
 * Warns when any scheduler job visible to the session is running or due to start within the next
 * hour, listing the job names as a "#"-serialized table. The check is PDB-compatible and otherwise
 * passes with SUCCESS.
 */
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

@CheckInfo(contact = "dev_a", fixable = false, lastModified = "11/03/22")
public class sc_schedule_jobs<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  public sc_schedule_jobs(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    PDBCompatible = true;
    fixable       = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage         = StageMapper.CommonStage.PRECHECKS;
    severity      = Severity.WARNING;
    runScope      = CommonRunScope.DATAPATCH;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // The first branch takes running jobs. The second takes scheduled jobs whose next run date,
    // cast to DATE, lies strictly between now and sysdate + 1/24, which is one hour ahead. UNION
    // merges both and drops duplicate names.
    final String checkCode = engine.assemble(
        "SELECT job_name",
        "  FROM sys.all_scheduler_jobs ",
        "  WHERE state = 'RUNNING'",
        "UNION",
        "SELECT job_name",
        " FROM sys.all_scheduler_jobs",
        " WHERE state = 'SCHEDULED'",
        "    and cast(next_run_date as date) > sysdate",
        "    and cast(next_run_date as date) < sysdate + 1/24;"
    );
    List<String> result = sql.quickSQL(conName,checkCode);
    // A single returned job is enough to warn; an empty result passes.
    if (result.size() != 0) {
      String header = lang.entxt("SC_SCHEDULE_JOBS");
      return Action.newJavaResult(header + "#" + engine.serializeTable(result, "#", header));
    }
    return Action.newJavaResult("SUCCESS");
  }
}
