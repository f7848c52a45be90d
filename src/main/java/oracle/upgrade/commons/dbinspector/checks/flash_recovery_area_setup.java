/*
 * Fails a restoration precheck when the recovery file destination has no row with a name, or when
 * the DB_RECOVERY_FILE_DEST_SIZE parameter reads as zero. Both values come back as strings from
 * simpleQuery and are compared with the text "0". The check is not PDB compatible and runs only in
 * the AUTOPATCH scope.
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
 * Verifies that a non-null recovery file destination and a non-zero recovery size have been set up. Only checked for restoration.
 */
@CheckInfo(contact = "OWNERD", fixable = false, lastModified = "02/28/19")
public class flash_recovery_area_setup<CONFIG extends CommonConfig,
    STAGE extends Enum<STAGE> & StageMethods ,
    CONTEXT extends Enum<CONTEXT>,
    JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  public flash_recovery_area_setup(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);

    PDBCompatible = false;
    fixable = false;

    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;

    stage = StageMapper.CommonStage.PRECHECKS;
    severity = Severity.ERROR;

    runScope = CommonRunScope.AUTOPATCH;

  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {

    // Runs that are not restorations return SUCCESS before any SQL is issued.
    if (!config.isRestoration()) {
      return Action.newJavaResult("SUCCESS");
    }

    String results = sql.simpleQuery(conName, "select count(*) FROM SYS.V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;");
    String recoverSize = sql.simpleQuery(conName,"select VALUE bytes from sys.v$parameter where upper(name)='DB_RECOVERY_FILE_DEST_SIZE';");

    // Either condition alone fails the check. For example, a count of "1" with a size of "0"
    // fails, while a count of "1" with a size of "4294967296" succeeds. Only the exact text "0"
    // counts as zero.
    if (results.equals("0") || recoverSize.equals("0")) {
      return Action.newJavaResult("FAILURE");
    }

    return Action.newJavaResult("SUCCESS");

  }
}
