/*
 * Sets the description text of the original Windows service with "sc description", naming the
 * target version, and logs before and after the call. The inherited process method gets
 * UPG1704::new as the factory for the error raised when the command fails.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1704;

public class CommentService extends WindowsWork {
    private final Language lang = Language.getInstance();

    public CommentService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDb) {
        super(dispatcherHelper, selectDb);
    }

    @Override
    public void action() throws AutoUpgException {
        List<String> runCommand = new ArrayList<>(Arrays.asList("sc", "description", originalServiceName, "Creating Oracle Service " + originalServiceName
                + " in " + dispatcherHelper.getUc().getTargetVersion() + " from AUTOUPGRADE"));
        logger.info(lang.entxt("COMMENT_SERVICE", originalServiceName));
        logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));
        process(runCommand, UPG1704::new);
        // Reached only when process returns without throwing, so this success message follows a
        // completed command.
        logger.info(lang.entxt("COMMENT_SERVICE_OK", originalServiceName));
    }
}
