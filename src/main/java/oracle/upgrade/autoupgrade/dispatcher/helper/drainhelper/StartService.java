/*
 * Starts a Windows service with net start and treats a service that is already running as success.
 * The name comes from the optional constructor argument and falls back to the inherited
 * OracleService<SID> name. The command runs through WindowsWork.process, which decides success
 * from the exit code and the word success in the output.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.commonx.processes.ExecutionEnv;

public class StartService extends WindowsWork {
  private final DispatcherHelper dispatcherHelper;
  private final String serviceName;

  public StartService(final DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB,
      final Optional<String> serviceNameOpt) {
    super(dispatcherHelper, selectDB);
    this.dispatcherHelper = dispatcherHelper;
    if (serviceNameOpt.isPresent()) {
      serviceName = serviceNameOpt.get();
    } else {
      serviceName = svcName;
    }
  }

  @Override
  public void action() throws AutoUpgException {
    final List<String> runCommand = Arrays.asList(
        "net", "start", serviceName);
    dispatcherHelper.getLogger().info(
        AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));
    dispatcherHelper.getLogger().info(
        AppContext.lang.entxt("STARTING_NEW_SERVICE", svcName));
    try {
      process(runCommand, "success", "ERROR1706#");
    } catch (final AutoUpgException aue) {
      // A failure whose message matches already…started, in any case, is swallowed, for example
      // ERROR1706## followed by output saying the service has already been started. Execution then
      // falls through to the started log line as if net start had succeeded.
      final Pattern svcAlreadyStartedPattern
          = Pattern.compile("(.*)already(.*)started", Pattern.CASE_INSENSITIVE);
      if (!svcAlreadyStartedPattern.matcher(aue.getMessage()).find()) {
        throw aue;
      }
    }
    dispatcherHelper.getLogger().info(
        AppContext.lang.entxt("NEW_SERVICE_STARTED", svcName));
  }
}
