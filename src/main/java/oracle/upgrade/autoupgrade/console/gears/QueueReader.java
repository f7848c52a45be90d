/*
 * Takes command lines from a blocking queue one at a time and runs each through the controller as
 * non-user input. take() blocks until a line arrives; an interrupt while waiting restores the flag
 * and ends the loop, and any other exception is logged before the next line is taken.
 */
package oracle.upgrade.autoupgrade.console.gears;

import java.util.concurrent.BlockingQueue;

import oracle.commonx.logger.UpgLogger;

public class QueueReader extends Thread {

    private final BlockingQueue<String> cmdQueue;

    private final CommandController<?> command;

    private final UpgLogger logger;

    public QueueReader(final BlockingQueue<String> cmdQueue,
            final CommandController<?> command,
            final UpgLogger logger) {
        this.cmdQueue = cmdQueue;
        this.command = command;
        this.logger = logger;
        this.setName("queue_reader");
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                final String cmd = this.cmdQueue.take();
                this.command.processCmd(cmd, false);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info(e.getMessage(), e);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
