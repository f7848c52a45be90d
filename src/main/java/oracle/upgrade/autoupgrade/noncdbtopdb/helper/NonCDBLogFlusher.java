/*
 * A periodic task that flushes a shared BufferedWriter and logs any IOException rather than
 * throwing it. Throwing would stop a scheduled executor from running the task again.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.BufferedWriter;
import java.io.IOException;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

class NonCDBLogFlusher implements Runnable {
    private final BufferedWriter bw;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    NonCDBLogFlusher(BufferedWriter bw, UpgLogger logger) {
        this.bw = bw;
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            this.bw.flush();
        } catch (IOException e) {
            logger.warn(lang.entxt("ERROR_FLUSHING_FILE"), e);
        }
    }
}
