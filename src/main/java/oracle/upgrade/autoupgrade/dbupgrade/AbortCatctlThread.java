package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;

/**
 * Thread that will act as a watchdog: once the abort file appears it destroys the
 * running catctl processes.
 */
public final class AbortCatctlThread implements Runnable {
  private final Language lang = Language.getInstance();
  /**
   * This is set only by start, so join and stopExecuting need start to have been called first.
   */
  private Thread thread;
  private final ExecuteProcess executeProcess;
  private final String catctlAbortFile;
  private final String threadName;
  private final UpgLogger logger;

  /**
   * Constructor
   * 
   * @param executeProcess The manager for executing multiple processes as controller
   * @param catctlAbortFile The path to the abort file
   * @param threadName    The name to use for the thread.
   * @param logger        The logger
   */
  AbortCatctlThread(ExecuteProcess executeProcess, String catctlAbortFile, String threadName,
      final UpgLogger logger) {
    this.executeProcess = executeProcess;
    this.catctlAbortFile = catctlAbortFile;
    this.threadName = threadName;
    this.logger = logger;
  }

  /**
   * Wait for the abort file and then destroy the running processes.
   */
  @Override
  public void run() {
    long currentWait = 0;

    logger.info(lang.entxt("START"));

    File file = new File(catctlAbortFile);
    try {
      // Polls for the abort file every 5 seconds. An interrupt either breaks out here or makes
      // sleep throw.
      do {
        if (Thread.currentThread().isInterrupted()) {
          break;
        }
        Thread.sleep(5000);
      } while (!file.exists() || Thread.currentThread().isInterrupted());
    // once the abort file is found, wait up to 60 seconds before destroying the processes
    for (; currentWait < 60000 && !Thread.currentThread().isInterrupted(); currentWait += 5000) {
      // 12 sleeps of 5000 ms give the 60-second grace period. An interrupt during it skips the
      // destroy.
      Thread.sleep(5000);
    }
    // no action is taken if the thread was interrupted meanwhile
    if (!Thread.currentThread().isInterrupted()) {
      logger.info(lang.entxt("BEGIN") + lang.entxt("UPGRADE_ABORT_THREAD"));
      executeProcess.destroyAllProcesses();
      logger.info(lang.entxt("END") + lang.entxt("UPGRADE_ABORT_THREAD"));
    }
    } catch (InterruptedException e) {
      // Restores the interrupt flag cleared by sleep; no processes are destroyed on this path.
      Thread.currentThread().interrupt();
    }
    logger.info(lang.entxt("STOP"));
  }

  /**
   * Method to be called outside and start thread.
   */
  public void start() {
    thread = new Thread(this, threadName);
    thread.start();
  }

  /**
   * Wait till thread dies.
   * @param maxWaitTime   The time to wait for joining.
   */
  public void join(long maxWaitTime) {
    try {
      thread.join(maxWaitTime);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Interrupt thread so it dies.
   */
  void stopExecuting() {
    thread.interrupt();
  }

}
