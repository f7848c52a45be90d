package oracle.upgrade.autoupgrade.sysupdates.steps;

import java.util.List;
import java.util.Map;

import oracle.commons.pojo.Directory;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The post-upgrade fixups of the checks that apply to CDB$ROOT only (not to PDBs), run in CDB$ROOT
 * once the PDBs are done: on fresh data of the database, each such check runs in the root and its
 * fixup runs when it finds its issue, through the fixup machinery of the other post fixups.
 */
public class RootOnlyFixups {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final UpgradeJob job;

    public RootOnlyFixups(final UpgradeConfig uc, final UpgLogger logger, final UpgradeJob job) {
        this.uc = uc;
        this.logger = logger;
        this.job = job;
    }

    /**
     * A failure is logged; it does not stop the job, as a failed post fixup does not.
     */
    public void execute() {
        // Only a CDB has a root and PDBs, so for a non-CDB this step does nothing.
        if (!uc.isCdb()) {
            return;
        }
        logger.info(lang.entxt("ROF_M1", job.getJobId(), uc.getSid()));
        // Runs as part of the POSTFIXUPS stage: the data loaded, the logs folder and the fixup
        // machinery all come from that stage.
        final Stage stage = Stage.POSTFIXUPS;
        final StateUtils dbiUtils = StateUtils.newInstance(job, uc, stage, logger);
        try {
            final SteadyData<UpgradeConfig, Stage> steadyData = new SteadyData<>(uc, stage, logger);
            // Fresh data of the database is loaded before the inspector is built on it, so the
            // checks see the database as it is after the PDB upgrades.
            dbiUtils.loadSteadyDataContext(steadyData);
            final DBUpgradeInspector<UpgradeConfig, Stage, ContextValues, UpgradeJob> inspector =
                    DBUIBuilder.newInstance(uc, job, logger)
                            .stage(stage)
                            .steadyData(steadyData)
                            .setDbiUtils(dbiUtils)
                            .tempDir(uc.getPath(Directory.TEMP_DIR))
                            .before(PFileLocation.getBeforePFileLocation(uc))
                            .during(PFileLocation.getDuringPFileLocation(uc))
                            .after(PFileLocation.getAfterPFileLocation(uc))
                            .logsBase(uc.getPath(stage.getDirectory()))
                            .create();
            // Runs in CDB$ROOT only; the PDBs are not visited here.
            inspector.executeRootOnlyFixUps("CDB$ROOT", stage);
            // Fixups that threw are logged per key and check name but do not fail the step.
            for (final Map.Entry<String, List<String>> failed : inspector.getFixupsWithRuntimeErrors().entrySet()) {
                failed.getValue().forEach(check -> logger.errorBoth("FIXUP_WITH_RUNNING_EXCEPTION",
                        failed.getKey(), stage.name(), check));
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption; the
            // step then just ends.
            Thread.currentThread().interrupt();
        } catch (final CommonException e) {
            // The failure is only logged; execute never throws a checked exception to its caller.
            logger.error(e.getMessage(), e);
        }
    }
}
