/*
 * Runs before the fixups of a stage. For each container, it stores a fresh ComposedState in the
 * job's context under the stage's progress key. The state queues the check name of each fixup-list
 * entry whose run flag is YES, so entries turned off with "no" are not queued.
 */
package oracle.upgrade.autoupgrade.dbchecks.standard;

import java.util.List;
import java.util.Optional;

import oracle.commons.boot.ContextMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.ComposedState;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;

/**
 * Helpers of the fixup stages.
 */
public final class FxHelper {

  /**
   * There are only static helpers, so no instance can be created.
   */
  private FxHelper() {
  }

  /**
   * Gives each container of the stage a new progress state, with the fixups on its fixup list
   * queued, so that the progress of the fixups can be followed.
   */
  public static <CONFIG extends CommonConfig,
                 STAGE extends Enum<STAGE> & StageMethods,
                 CONTEXT extends Enum<CONTEXT>,
                 JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  void saveComposedState(STAGE stage, JOB job, CONFIG config, IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils,
                         UpgLogger logger) {
    logger.info(Language.getInstance().entxt("START"));
    // The progress key depends on the stage and comes from dbiUtils. The list key is the common
    // fix_ups_list context mapped to this product's enum.
    CONTEXT progress = dbiUtils.fxContextValue(() -> Optional.of(stage));
    CONTEXT fixUpsList = ContextMapper.getCommonContext(ContextMapper.CommonContext.fix_ups_list);
    for (String conName : dbiUtils.configToConNames()) {
      ComposedState state = new ComposedState();
      Optional<List<FxEntry<STAGE>>> entries = job.getFromDB(conName, fixUpsList);
      entries.ifPresent(list -> list.stream().filter(e -> e.getRunFix() == FxRun.YES)
          .forEach(e -> state.queueTask(e.getCheckName())));
      // The state is saved even for a container with no fixup list, so each listed container gets
      // one, empty when nothing is set to run.
      job.saveToDB(conName, progress, state);
    }
    logger.info(Language.getInstance().entxt("END"));
  }
}
