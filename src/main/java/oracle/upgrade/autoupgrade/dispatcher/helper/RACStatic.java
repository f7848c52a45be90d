/*
 * Static facade over the RAC helpers of DispatcherHelperEngine: each method forwards the caller's
 * DispatcherHelper to one engine method. pfileHandler builds the during-upgrade pfile path and
 * only logs it.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class RACStatic {

    public static void shutdownRACServices(DispatcherHelper dh) throws AutoUpgException {
         DispatcherHelperEngine.shutdownRACServices(dh);
    }

    /**
     * SOURCE stops the source RAC; any other value, such as TARGET, stops the target RAC.
     */
    public static void shutdownRACDatabase(DispatcherHelper dh, ExecutionEnv.SelectDB sourceOrTarget)  throws AutoUpgException {
        if ( sourceOrTarget == ExecutionEnv.SelectDB.SOURCE ) {
            DispatcherHelperEngine.shutdownSourceRAC(dh);
        } else {
            DispatcherHelperEngine.shutdownTargetRAC(dh);
        }
    }

    public static void manageRACInSource(DispatcherHelper dh)throws AutoUpgException {
        DispatcherHelperEngine.shutdownDisableStartRAC(dh);
    }

    public static void manageRACInTarget(DispatcherHelper dh)  throws AutoUpgException {
        DispatcherHelperEngine.startRACTarget(dh);
    }

    public static void removeRACSource(DispatcherHelper dh) throws AutoUpgException {
        DispatcherHelperEngine.removeRACSource(dh);
    }

    /**
     * Builds the path <temp dir>/during_upgrade_pfile_<SID>.ora and only logs it along with the
     * temp directory; no file is read, written or returned.
     */
    public static void pfileHandler(UpgradeConfig uc, UpgLogger logger) {

        Language lang = Language.getInstance();


        logger.info(lang.txt("START_RAC_SIHA_FINDER"));
        // For SID "orcl" this gives during_upgrade_pfile_orcl.ora inside the job's TEMP_DIR path.
        String duringUpgradePfile = uc.path(UpgradeDirectory.TEMP_DIR.name()) + Constants.FILE_SEP + "during_upgrade_pfile_" +uc.getSID() + ".ora";
        logger.info("pfile " + duringUpgradePfile + " temp fs " +uc.path(UpgradeDirectory.TEMP_DIR.name()));
        logger.info(lang.txt("STOP_RAC_SIHA_FINDER"));
    }

}
