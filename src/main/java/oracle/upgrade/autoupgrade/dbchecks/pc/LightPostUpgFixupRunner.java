/*
 * Runs the post-upgrade fixups for one container and merges their outcomes into the job cache.
 * executeFixupsInContainer creates the postfixups directory and builds an inspector for the
 * postfixups stage from the container's steady data. It wraps the container's stored fixup list in
 * a single-entry map keyed by the container name, logs that map and passes it to the inspector.
 * The inspector's fixup queue is merged into the cache afterwards, even when running the fixups
 * failed. stopNow stops the inspector once it is built.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.pojo.Directory;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class LightPostUpgFixupRunner extends BackBone implements Stoppable
{
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final String conName;
    private final Stage stage ;
    /**
     * Null until executeFixupsInContainer builds it; stopNow checks for that.
     */
    private DBUpgradeInspector<UpgradeConfig, Stage, ContextValues, UpgradeJob> dbui = null;


    public LightPostUpgFixupRunner(int jobId,
                                   UpgLogger logger,
                                   UpgradeConfig uc,
                                   String conName){
        super(jobId);
        this.logger = logger;
        this.uc = uc;
        this.conName = conName;
        this.stage = Stage.POSTFIXUPS;
    }

    public void executeFixupsInContainer() throws IO102 {
        logger.info(lang.txt("START"));
        try {
            Path path = Paths.get(uc.path(UpgradeDirectory.POSTFIXUPS_DIR.name()));
            // The directory is created before steady data is looked up, so it exists even when the
            // lookup below fails.
            Files.createDirectories(path);
        } catch (IOException ioE) {
            throw new IO102(ioE);
        }
        Optional<SteadyData<UpgradeConfig, Stage>> opcData = getFromConName(conName,
                ContextValues.steady_data);

        dbui = DBUIBuilder.newInstance(uc, getJob(), logger)
                .stage(stage)
                .steadyData(opcData.orElseThrow(IllegalStateException::new))
                .setDbiUtils(StateUtils.newInstance(getJob(), uc, stage, logger))
                .tempDir(uc.getPath(Directory.TEMP_DIR))
                .before(PFileLocation.getBeforePFileLocation(uc))
                .during(PFileLocation.getDuringPFileLocation(uc))
                .after(PFileLocation.getAfterPFileLocation(uc))
                .logsBase(uc.getPath(Directory.POSTFIXUPS_DIR))
                .create();

        try {
            // A missing fixup list throws inside this try, so it is only logged, and the queue of
            // the inspector is still merged below.
            Map<String, List<FxEntry<Stage>>> map = createFixUpsMap();
            dbui.executeFixupsInContainer(map, stage);
        } catch (InterruptedException ie) {
            // Restoring the flag keeps the interruption visible to callers; unlike the checks
            // runner, the method goes on to update the cache.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        updateFixupsResult();
        logger.info(lang.txt("END"));
    }

    /**
     * Writes one log line per container name, then a single log entry holding that container's
     * entries, one per line.
     */
    private void logFixups(Map<String, List<FxEntry<Stage>>> map){
        logger.info(lang.txt("START"));
        for (String conNameX : map.keySet()) {
            logger.info(lang.txt("UOSP_M2", conNameX));
            StringBuilder sb = new StringBuilder();
            for (FxEntry<Stage> fx : map.get(conNameX)) {
                sb.append(fx).append(Constants.NEW_LINE);
            }
            logger.info(sb.toString());
        }
        logger.info(lang.txt("END"));
    }

    /**
     * Builds a map with exactly one key, this container's name; a missing fix_ups_list raises
     * IllegalStateException.
     */
    private Map<String, List<FxEntry<Stage>>> createFixUpsMap(){
        logger.info(lang.txt("START"));
        Map<String, List<FxEntry<Stage>>> map = new HashMap<>();
        Optional<List<FxEntry<Stage>>> opcEntries = getFromConName(conName,
                ContextValues.fix_ups_list);
        map.put(conName, opcEntries.orElseThrow(IllegalStateException::new));
        logFixups(map);
        logger.info(lang.txt("END"));
        return map;
    }

    /**
     * Adds the inspector's fixup queue to the cached proactive_postfixup multimap with putAll, or
     * stores the queue itself when nothing is cached yet.
     */
    private void updateFixupsResult() {
        UpgradeJob job = getJob();
        Optional<Multimap<String, FixupResult>> fixupResults =
                job.getFromCache(ContextValues.proactive_postfixup);
        if (fixupResults.isPresent()) {
            fixupResults.get().putAll(dbui.getFixUpsQueue());
            job.saveToCache(ContextValues.proactive_postfixup, fixupResults.get());
        } else {
            job.saveToCache(ContextValues.proactive_postfixup, dbui.getFixUpsQueue());
        }
    }

    @Override
    public void stopNow() {
        if (dbui != null) {
            dbui.stopNow();
        }
    }
}
