/*
 * Builds the oradim command line for one service action, and the base class runs it in the
 * environment of the selected home. DELETE and NEW_NC call the tool directly. NEW wraps the tool
 * in a PowerShell Start-Process that imports a stored credential with Import-CliXml and waits for
 * the tool to end.
 */
package oracle.commonx.windows.processor;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Creates or deletes the Windows service of a database with the instance tool of the selected
 * home. A creation under a Windows credential starts the tool through PowerShell with the
 * credential file the credential loading wrote.
 */
public class ExecuteOradimProcess extends ExecuteWindowsProcess {

    private final ServiceActionEnum action;

    public ExecuteOradimProcess(final ExecutionEnv.SelectDB selectDB, final UpgLogger logger, final CommonConfig config,
                                final ServiceActionEnum action) {
        super(selectDB, logger, config);
        this.action = action;
    }

    @Override
    protected List<String> getCommand() {
        // Any selection other than SOURCE uses the target home.
        final String home = selectDB == ExecutionEnv.SelectDB.SOURCE ? config.getSourceHome() : config.getTargetHome();
        final String oradim = Paths.get(home, "bin", "oradim.exe").toString();
        // The SID is passed in upper case, so orcl becomes ORCL, while the credential file name
        // keeps the SID's own case.
        final String sid = config.getSid().toUpperCase();
        switch (action) {
            case DELETE:
                return Arrays.asList(oradim, "-DELETE", "-SID", sid);
            case NEW_NC:
                return Arrays.asList(oradim, "-NEW", "-SID", sid, "-SRVCSTART", "system", "-STARTMODE", "auto", "-SPFILE");
            default:
                // Reached for NEW. When Utilities.isWinCredLocal holds for the configuration, the
                // setting is joined with <sid>.xml; otherwise it is used as the file path itself.
                // Single quotes are doubled because both paths sit inside single-quoted PowerShell
                // strings, so C:\it's becomes C:\it''s.
                final String credential = (Utilities.isWinCredLocal(config)
                        ? Paths.get(config.getWinCredential(), config.getSid() + ".xml")
                        : Paths.get(config.getWinCredential())).toString().replace("'", "''");
                // With -Wait, PowerShell returns only after oradim has ended, so the process run
                // does not finish before the service tool does.
                return Arrays.asList("powershell.exe", "-Command",
                        "Start-Process -Credential (Import-CliXml -Path '" + credential + "') -FilePath '"
                                + oradim.replace("'", "''") + "' -ArgumentList '-NEW -SID " + sid
                                + " -SRVCSTART system -STARTMODE auto -SPFILE' -Wait -WindowStyle Hidden");
        }
    }

    @Override
    public String toString() {
        // Serves as the tool's name in log messages and in the COM136 of a failed action.
        return "oradim " + action;
    }
}
