package oracle.upgrade.autoupgrade.console.cmds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;

/**
 * Exit used when there is a fatal error to be handled; tear down is needed
 * immediately
 */
public class FatalExit extends Exit {
  public FatalExit(List<ScheduledExecutorService> pools, List<Thread> threads,
      UpgLogger logger, Map<Integer, TaskState> restoreQueue,
      Map<Integer, TaskState> abortQueue, Settings settings) {
    super(pools, threads, logger, restoreQueue, abortQueue, settings);
  }

  @Override
  public void execute() {
    // Tears down directly through coreExit with no confirmation prompt, since a fatal error leaves
    // no safe state to wait in.
    coreExit();
  }

  /**
   * A fatal exit never asks for confirmation
   *
   * @return false
   */
  @Override
  public boolean requireConfirmation() {
    return false;
  }
}
