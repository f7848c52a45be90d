/*
 * Contract for a job's progress record. Stage progress objects report per-container check and
 * fixup runs, errors and failures to it. The job combines them into a total percentage, a
 * last-update time and a JSON status file, and exposes the database name used for non-CDB
 * containers.
 */
package oracle.upgrade.commons.pojos;

import java.util.Map;

import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.pojos.tracing.Stage;

public interface JobProgress {

	void setDBCheckStage(int i);

	void setFixupStage(Stage fixupstage);

	String getDbName();

	StageProgress getStageProgress(String type);

	/**
	 * Stage objects pass the UTC time of their latest change here before asking for the JSON
	 * status to be written.
	 */
	void update(String lastUpdateTime);

	void writeJsonStatus() throws UpgException;

	void updatePDBChecksRun(String elem, String checkIndex, int running, String additionalInfo);

	void updatePDBFixupsRun(String elem, String fixupIndex, int fixupStatus, String additionalInfo);

	void initChecks(Map<String, Integer> checkNoList);

	void initFixups(Map<String, Integer> fixupNoList);

	void setCurrentStage(String string);

	void addCheckWithError(String conName, String checkIndex, String additionalInfo);

	void addFixupWithError(String conName, String fixupIndex, String additionalInfo);

	void addCheckFailed(String conName, String checkIndex, String additionalInfo);

	void setJobDone();

  /**
   * StageFixupProgress calls this each time it changes its own percentCompleted.
   */
  void computeTotalPercentCompleted();
}
