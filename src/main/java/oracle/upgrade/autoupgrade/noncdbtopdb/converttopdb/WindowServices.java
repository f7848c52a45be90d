/*
 * Deletes the Windows services of the databases during the non-CDB to PDB conversion, and does
 * nothing on other platforms. action builds a DispatcherHelper tagged with the config, logger,
 * stage and job id. If a Windows credential is set, it first checks that the credential file
 * exists. It then queues a DeleteService for the source database and, when the work option
 * requires an upgrade service, one for the target, and runs them in order.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.DeleteService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsWork;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;

public class WindowServices extends AbstractNonCDBToPDB {

    public WindowServices(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws CommonException {
        // Returns before any logging or checks on hosts that are not Windows.
        if (!Constants.IS_WINDOWS) {
            return;
        }
        WorkOption workOption = upgcfg.getWorkOption();
        upgLogger.info(lang.entxt("WS_EXECUTING", workOption.name()));

        DispatcherHelper dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder().uc(upgcfg)
                .logger(upgLogger)
                .stage(getNonCDBToPDBProperties().getStage().name())
                .job(getJob().getJobId())
                .build();

        List<WindowsWork> windowsWork = new ArrayList<>();

        // "N/A" means no Windows credential is configured; only when one is set is the credential
        // file checked before any service is deleted.
        if (!(upgcfg.getWinCredential().equals("N/A"))) {
            DispatcherHelperEngine dispatcherHelperEngine = new DispatcherHelperEngine(upgcfg, logger, getDatabase(false), job.getJobId());
            dispatcherHelperEngine.checkCredFileExists();
        }

        // Always delete the service of the source database
        windowsWork.add(new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE, false));

        // If the work option needs an upgrade service,
        // also delete the service of the target database
        if (workOption.requiresUpgradeService()) {
            windowsWork.add(new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET, false));
        }

        // Items run in insertion order, so the source service goes before the target one; an
        // exception from one item stops the remaining ones.
        for (WindowsWork work : windowsWork) {
            work.action();
        }
        upgLogger.info(lang.entxt("STOP"));
    }
}
