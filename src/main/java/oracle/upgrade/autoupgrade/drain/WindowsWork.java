/*
 * Drain step that hands Windows-specific work to the dispatcher helper engine when running on
 * Windows, and does nothing on other platforms. It reports no error text, so failures reach the
 * caller only as a CommonException from executeStep.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;

public class WindowsWork extends BackBone implements DrainStep {
    private final UpgLogger drainLogger;
    private final Language lang = Language.getInstance();
    private final DispatcherHelperEngine dispatcherHelperEngine;

    public WindowsWork(UpgLogger drainLogger, DispatcherHelperEngine dispatcherHelperEngine, int jobId) {
        super(jobId);
        this.drainLogger = drainLogger;
        this.dispatcherHelperEngine = dispatcherHelperEngine;
    }

    @Override
    public void executeStep() throws CommonException {
        // START and STOP go to the inherited logger, while the Windows progress messages go to the
        // drain logger.
        logger.info("START");
        // On other platforms the step returns before STOP is logged.
        if (!Constants.IS_WINDOWS) {
            return;
        }
        drainLogger.info(lang.entxt("STARTING_WINDOWS_DRAIN"));
        dispatcherHelperEngine.windowsWork();
        drainLogger.info(lang.entxt("FINISHING_WINDOWS_DRAIN"));
        logger.info("STOP");
    }

    @Override
    public String getMessage() {
        return lang.txt("DRAIN_SHUTTING_DB_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }
}
