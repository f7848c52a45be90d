/*
 * Sets the description of the Windows service named by svcName through sc description, naming the
 * target version.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Add a comment to the Oracle windows service explaining it has been created by AutoUpgrade
 */
public class CommentService extends WindowsWork {

    private final DispatcherHelper dispatcherHelper;

    public CommentService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
    }

    @Override
    public void action() throws AutoUpgException {
        // Unlike ChangeOwnerService, this passes the service name unquoted. For a target version
        // of 19 the description reads Creating Oracle Service <svcName> in 19 from AUTOUPGRADE.
        List<String> runCommand = new ArrayList<>(Arrays.asList("sc", "description", svcName, "Creating Oracle Service " + svcName + " in "
                + dispatcherHelper.getUc().getTargetVersion() + " from AUTOUPGRADE"));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("COMMENT_SERVICE", svcName));
        // The OK message is logged only after process returns normally; it is given the expected
        // text success and the code ERROR1704.
        process(runCommand, "success", Constants.ERROR1704);
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("COMMENT_SERVICE_OK", svcName));
    }
}
