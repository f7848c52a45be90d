/*
 * Makes sure the hidden parameter _xt_preproc_timeout is set to 300 for datapatch, using the
 * parameter handling inherited from mandatory_upgrade_changes. checkCode calls setParams without
 * applying the value and reports the collected mandatoryParams as a '#'-separated table, or
 * SUCCESS when the collection is empty. fixUpCode calls setParams with the apply flag only when
 * run is true.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Ensures the external table preprocessor timeout is set for datapatch
 */
@CheckInfo(contact = "DEVSIX", fixable = true, lastModified = "04/02/18")
public class datapatch_timeout_settings<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends mandatory_upgrade_changes<CONFIG, STAGE, CONTEXT, JOB> {

    /**
     * The timeout is kept as a string because setParams takes the parameter value as text.
     */
    private final String TIMEOUT_VALUE = "300";
    private final String TIMEOUT_PARAM = "_xt_preproc_timeout";

    @SuppressWarnings("unchecked")
    public datapatch_timeout_settings(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = true;
        this.minIncVersion = Version.V19;
        this.maxExcVersion = Version.V231;
        this.stage = StageMapper.CommonStage.PRECHECKS;
        this.severity = Severity.INFO;
        // The fixup is marked as serial. The check runs only in the AUTOPATCH scope, for versions
        // from V19 up to V231, which is excluded.
        this.serialFixUp = true;
        this.runScope = CommonRunScope.AUTOPATCH;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {

        // setParams must run before mandatoryParams is read, since the result is built from the
        // state it leaves.
        setParams(TIMEOUT_PARAM, TIMEOUT_VALUE, false);

        if (mandatoryParams.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }

        return Action.newJavaResult(engine.serializeTable(mandatoryParams, "#", "Parameter"));
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {

        // When run is false, nothing is applied and only the fix marker is returned.
        if (run) {
            setParams(TIMEOUT_PARAM, TIMEOUT_VALUE, true);
        }

        return Action.newJavaFix();
    }
}
