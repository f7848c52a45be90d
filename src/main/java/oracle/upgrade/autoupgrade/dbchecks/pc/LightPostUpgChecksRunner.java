/*
 * Runs the post-upgrade checks for one container and merges their results into the job cache.
 * executeCheckInContainer requires steady data saved under the container name and makes sure the
 * postchecks directory exists. It then builds an inspector for the postchecks stage from that
 * data, the temp directory, the before, during and after pfile locations and a logs base. It runs
 * the checks and adds their results to the proactive_postcheck cache entry. stopNow stops the
 * inspector once it exists.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.pojo.Directory;
import oracle.commons.utils.errors.COM110;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class LightPostUpgChecksRunner extends BackBone implements Stoppable
{
    private final Language          lang = Language.getInstance();
    private final UpgLogger         logger;
    private final UpgradeConfig     uc;
    private final String            conName;
    private final Stage             stage;
    /**
     * Set from executeChecks and read only by updateChecksResult in the same call.
     */
    private Map<String, List<CheckResult<Stage>>> results;
    /**
     * Stays null until executeCheckInContainer builds it, which is what lets stopNow do nothing
     * before then.
     */
    private DBUpgradeInspector<UpgradeConfig, Stage, ContextValues, UpgradeJob> dbui = null;

    public LightPostUpgChecksRunner(int jobId,
                                    UpgLogger logger,
                                    UpgradeConfig uc,
                                    String conName) {
        super(jobId);
        this.logger = logger;
        this.uc = uc;
        this.conName = conName;
        this.stage = Stage.POSTCHECKS;
    }

    public void executeCheckInContainer() throws IO102, COM110 {
        logger.info(lang.txt("START"));
        Optional<SteadyData<UpgradeConfig, Stage>> opcData = getFromConName(conName,
                ContextValues.steady_data);
        // Missing steady data is a precondition failure: an IllegalStateException without a
        // message propagates before any directory or inspector is created.
        if (!opcData.isPresent()) throw new IllegalStateException();
        SteadyData<UpgradeConfig, Stage> steadyData = opcData.get();

        try {
            Path dir = Paths.get(uc.path(UpgradeDirectory.POSTCHECKS_DIR.name()));
            // createDirectories also succeeds when the directory already exists; an IOException is
            // rethrown as IO102.
            Files.createDirectories(dir);
        } catch (IOException ioE) {
            throw new IO102(ioE);
        }
        dbui = DBUIBuilder
                .newInstance(uc, getJob(), logger)
                .stage(stage)
                .steadyData(steadyData)
                .setDbiUtils(StateUtils.newInstance(getJob(), uc, stage, logger))
                .tempDir(uc.getPath(Directory.TEMP_DIR))
                .before(PFileLocation.getBeforePFileLocation(uc))
                .during(PFileLocation.getDuringPFileLocation(uc))
                .after(PFileLocation.getAfterPFileLocation(uc))
                .logsBase(uc.getPath(UpgradeDirectory.POSTCHECKS_DIR))
                .create();
        try {
            results = dbui.executeChecks(conName, stage);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method returns without touching the cache, so
            // no partial results are merged.
            Thread.currentThread().interrupt();
            return;
        }
        updateChecksResult();
        logger.info(lang.txt("END"));
    }

    /**
     * Merges with putAll, so a key already cached is replaced by this run's list: cached {A, B}
     * plus results {B, C} keeps A, replaces B and adds C. With nothing cached, the results map
     * itself is stored.
     */
    private void updateChecksResult() {
        UpgradeJob job = getJob();
        Optional<Map<String, List<CheckResult<Stage>>>> checkResults =
                job.getFromCache(ContextValues.proactive_postcheck);
        if (checkResults.isPresent()) {
            checkResults.get().putAll(results);
            job.saveToCache(ContextValues.proactive_postcheck, checkResults.get());
        } else {
            job.saveToCache(ContextValues.proactive_postcheck, results);
        }
    }

    @Override
    public void stopNow() {
        if (dbui != null) {
            dbui.stopNow();
        }
    }
}
