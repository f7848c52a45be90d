/*
 * Switches a temporary Windows service to run under the LocalSystem account with the sc config
 * command. The command is written to a generated command file when one is created; otherwise it is
 * run as separate arguments. Either way, the command is logged and then handed, with a UPG1705
 * constructor reference, to the inherited process method.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1705;

public class ChangeOwnerService extends WindowsWork {

    private final Language lang = Language.getInstance();

    public ChangeOwnerService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        String cmdFileName = new CreateWindowsCommandFile(this.dispatcherHelper, this.selectDB)
                                .createWindowsCmdFile("sc config \"" + this.temporaryServiceName + "\" obj= \"LocalSystem\"", "changeownerservice");
        List<String> runCommand = new ArrayList<>();
        // A null file name means no command file was produced, so the sc arguments are passed
        // directly, keeping the quotes around the service name.
        if (cmdFileName != null) {
            runCommand.addAll(Collections.singletonList(cmdFileName));
        } else {
            runCommand.addAll(Arrays.asList("sc", "config", "\"" + this.temporaryServiceName + "\"", "obj= \"LocalSystem\""));
        }
        this.logger.info(lang.entxt("CHANGE_SERVICE_OWNER", this.temporaryServiceName));
        this.logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));
        this.process(runCommand, UPG1705::new);
        this.logger.info(lang.entxt("CHANGE_SERVICE_OWNER_OK", this.temporaryServiceName));
    }

}
