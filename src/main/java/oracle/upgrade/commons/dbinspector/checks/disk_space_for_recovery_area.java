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
 * Checks if disk space allocated for recovery area is sufficient before
 * performing any operation on the source database.
 *
 */
@CheckInfo(
        contact = "devthree",
        fixable = false,
        lastModified = "07/26/19")
public class disk_space_for_recovery_area<
        CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    /**
     * Runs only in the AUTOPATCH scope, at the whole-database level, for any version. A short
     * recovery area is reported as an error.
     */
    public disk_space_for_recovery_area(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = CommonRunScope.AUTOPATCH;
    }

    /**
     * Checks if disk space allocated for recovery area is sufficient before
     * performing any operation on the source database.
     *
     * @param oh : dbms_home
     * @param conName : name of the container
     *
     * @return Action holding the result of the recovery area size check
     *
     * @throws Exception when there is a logical issue in the check code
     */
    @Override
    public Action checkCode(String oh, String conName) throws Exception {

        //NOTE: SUCCESS => all is good, FAILURE(s) => is a failure thrown overall to db-inspector
        String result = engine.checkMinRecoveryAreaSize(true);
        // The engine's string goes out unchanged, so a non-SUCCESS value from
        // checkMinRecoveryAreaSize becomes this check's failure.
        return Action.newJavaResult(result);
    }
}
