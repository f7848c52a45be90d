/*
 * Stops the Windows services tied to a database with net stop: first the VSS writer service
 * OracleVssWriter<dbName>, then the database service. Which database service is stopped depends on
 * the SelectDB passed in. Failures are tolerated only when their message points at the VSS writer.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.commonx.processes.ExecutionEnv;

public class StopService extends WindowsWork {
  private final DispatcherHelper dispatcherHelper;
  private final ExecutionEnv.SelectDB selectDB;

  public StopService(final DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB) {
    super(dispatcherHelper, selectDB);
    this.dispatcherHelper = dispatcherHelper;
    this.selectDB = selectDB;
  }

  @Override
  public void action() throws AutoUpgException {
    String dbName = dispatcherHelper.getUc().getDbName();
    String svc = svcName;
    String writerSvc = "OracleVssWriter" + dbName;
    // For the target side the service stopped is <dbName>_autoupgrade_service instead of the
    // inherited OracleService<SID> name; any other SelectDB keeps the inherited name.
    if (selectDB == ExecutionEnv.SelectDB.TARGET) {
      svc = dbName + "_autoupgrade_service";
    }
    // The writer is stopped first; if that fails with a VSS message, the second stop still runs.
    process(Arrays.asList("net", "stop", writerSvc));
    process(Arrays.asList("net", "stop", svc));
  }

  private void process(final List<String> runCommand) throws AutoUpgException {
    dispatcherHelper.getLogger().info(
        AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));
    dispatcherHelper.getLogger().info(AppContext.lang.entxt("STOPPING_WINDOWS_SERVICE", svcName));
    try {
      process(runCommand, "success", "ERROR1707#");
    } catch (AutoUpgException aue) {
      // failures concerning the VSS writer service are ignored
      final Pattern vssPattern = Pattern.compile(
          "OracleVssWriter|Oracle.*VSS\\sWriter\\sService", Pattern.CASE_INSENSITIVE
                                                     );
      // The pattern is tested against the whole error text, command output included, so a failure
      // from either stop is ignored when that output names the VSS writer.
      if (!vssPattern.matcher(aue.getMessage()).find()) {
        throw aue;
      }
    }
    dispatcherHelper.getLogger().info(AppContext.lang.entxt("WINDOWS_SERVICE_STOPPED", svcName));
  }
}
