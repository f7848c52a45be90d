/*
 * Performs the last restart of the database after an upgrade or standby deployment, choosing how
 * to restart and what to report from the configured work option. The constructor fills a map of
 * message keys and picks an exception factory once, so every later log line, message and detail
 * string uses the same variant. executeStep and restart skip the restart in some in-place cases
 * and otherwise call restartInState, which does a full restart or starts a standby in mount or
 * Active Data Guard state. The resulting status and any exception feed getDetails and
 * getENDetails.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1516;
import oracle.upgrade.autoupgrade.utils.errors.UPG1523;
import oracle.upgrade.autoupgrade.utils.errors.UPG1525;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.rac.SpFileUtils;

/**
 * A PostUpgradeStep for the final restart of the database.
 */
public class FinalRestart extends BackBone implements PostUpgradeStep
{
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Maps each message role to a language key for the chosen variant; every branch of the
     * constructor fills all five roles.
     */
    private final Map<MsgKey, String> msgMap = new HashMap<>();
    /**
     * Creates the exception thrown on restart failure: UPG1516 for in-place, UPG1525 for either
     * standby variant, UPG1523 otherwise.
     */
    private final Supplier<AutoUpgException> excSupplier;
    private final Database db;
    private final Stage stage;
    private enum MsgKey {START, FAIL, SUCCESS, MSG, DETAILS}

    // Initial default
    private PostActions.PostStatus restartStatus = PostActions.PostStatus.PENDING;
    private AutoUpgException restartException;

    public FinalRestart(UpgradeConfig uc, UpgLogger logger, int jobId)
    {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        // The job from BackBone supplies the stage, which both selects the database handle and is
        // passed to the full restart.
        this.stage = this.getJob().getStage();

        this.db = Database.useSmartDB(this.logger,this.uc, this.stage);

        if(uc.getWorkOption().isInPlaceUpgrade())
        {
            msgMap.put(MsgKey.START, "FINAL_RESTART_START");
            msgMap.put(MsgKey.SUCCESS, "FINAL_RESTART_SUCCESS");
            msgMap.put(MsgKey.FAIL, "FINAL_RESTART_FAIL");
            msgMap.put(MsgKey.MSG, "FINAL_RESTART_MSG");
            msgMap.put(MsgKey.DETAILS, "FINAL_RESTART_DETAILS");
            excSupplier = UPG1516::new;
        }
        else if(uc.getWorkOption() == WorkOption.standbyDeploy && uc.isActiveDataGuard())
        {
            // The Active Data Guard branch must come before the plain standby branch, since both
            // match standbyDeploy and the first matching branch wins.
            msgMap.put(MsgKey.START, "FINAL_STANDBY_RESTART_ACTIVE_START");
            msgMap.put(MsgKey.SUCCESS, "FINAL_STANDBY_RESTART_ACTIVE_SUCCESS");
            msgMap.put(MsgKey.FAIL, "FINAL_STANDBY_RESTART_ACTIVE_FAIL");
            msgMap.put(MsgKey.MSG, "FINAL_STANDBY_RESTART_ACTIVE_MSG");
            msgMap.put(MsgKey.DETAILS, "FINAL_STANDBY_RESTART_ACTIVE_DETAILS");
            excSupplier = UPG1525::new;
        }
        else if (uc.getWorkOption() == WorkOption.standbyDeploy){
            msgMap.put(MsgKey.START, "FINAL_STANDBY_RESTART_MOUNT_START");
            msgMap.put(MsgKey.SUCCESS, "FINAL_STANDBY_RESTART_MOUNT_SUCCESS");
            msgMap.put(MsgKey.FAIL, "FINAL_STANDBY_RESTART_MOUNT_FAIL");
            msgMap.put(MsgKey.MSG, "FINAL_STANDBY_RESTART_MOUNT_MSG");
            msgMap.put(MsgKey.DETAILS, "FINAL_STANDBY_RESTART_MOUNT_DETAILS");
            excSupplier = UPG1525::new; 
        }
        else
        {
            // Any work option that is neither in-place nor standbyDeploy uses the PDB restart
            // texts.
            msgMap.put(MsgKey.START, "FINAL_PDB_RESTART_START");
            msgMap.put(MsgKey.SUCCESS, "FINAL_PDB_RESTART_SUCCESS");
            msgMap.put(MsgKey.FAIL, "FINAL_PDB_RESTART_FAIL");
            msgMap.put(MsgKey.MSG, "FINAL_PDB_RESTART_MSG");
            msgMap.put(MsgKey.DETAILS, "FINAL_PDB_RESTART_DETAILS");
            excSupplier = UPG1523::new;
        }
    }

    @Override
    public void executeStep() throws AutoUpgException
    {
        // Return early if in place and we have RAC or ASM
        if(uc.getWorkOption().isInPlaceUpgrade() && (uc.getRACInfo().isRegisteredOnSrvctl() || SpFileUtils.isASM(uc, logger)))
        {
            // For in-place upgrades on a srvctl-registered RAC or with an ASM-hosted spfile, no
            // restart is done but the step still reports SUCCESS.
            logger.info(lang.txt("RAC_NOT_RESTART"));
            StdUtil.println(lang.txt("RAC_NOT_RESTART"));
            restartStatus = PostActions.PostStatus.SUCCESS;
            return;
        }
        restart();
    }

    /**
     * Restarts the database and sets the restart status.
     * @throws AutoUpgException if the restart fails
     */
    private void restart() throws AutoUpgException
    {
        logger.info(lang.entxt("START"));
        String dbname = uc.getSID();
    
        // If patching is needed don't do the shutdown immediate
        if (uc.isPatchingInNormalMode() && uc.getWorkOption().isInPlaceUpgrade() && !uc.isRunCheck(old_time_zones_exist.class))
        {
            // In-place patching in normal mode leaves the database open unless the old time zone
            // check is set to run, in which case control falls through to the restart.
            logger.info(lang.entxt("PATCH_NOT_CLOSE", dbname));
            restartStatus = PostActions.PostStatus.SUCCESS;
            logger.info(lang.entxt("STOP"));
          return;
        }
        
        try
        {
          logger.info(lang.entxt(msgMap.get(MsgKey.START), dbname));
            restartInState(db);
            logger.info(lang.entxt(msgMap.get(MsgKey.SUCCESS), dbname), lang.txt(msgMap.get(MsgKey.SUCCESS), dbname));
            restartStatus = PostActions.PostStatus.SUCCESS;
        }
        catch (AutoUpgException e)
        {
            restartStatus = PostActions.PostStatus.FAILURE;
            // A new exception of the variant's type replaces the caught one and carries the
            // localized FAIL text for this SID.
            restartException = excSupplier.get();
            throw restartException.setStatusErrorMsg(lang.txt(msgMap.get(MsgKey.FAIL), dbname));
        }
        
        logger.info(lang.entxt(msgMap.get(MsgKey.SUCCESS), dbname), lang.txt(msgMap.get(MsgKey.SUCCESS), dbname));
        restartStatus = PostActions.PostStatus.SUCCESS;
        logger.info(lang.entxt("STOP"));
    }

    private void restartInState(Database db) throws AutoUpgException
    {
        logger.info(lang.entxt("START"));
        if (!uc.getWorkOption().isStandbyDeploy())
        {
            db.restartDB(stage);
            return;
        }

        // On the standby path the database opens on Active Data Guard only when both the RU run
        // flag and Active Data Guard are set; if either is off it starts in mount state.
        final int jobId = this.getJob().getJobId();

        if (!uc.isRunRu())
        {
            db.dbStartStandbyInMountState(jobId);
            return;
        }

        if (!uc.isActiveDataGuard())
        {
            db.dbStartStandbyInMountState(jobId);
            return;
        }
        db.dbStartStandbyOnActiveDG(jobId);
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String getMessage()
    {
        // Unlike the detail methods, this returns the English text for the variant's MSG key.
        return lang.entxt(msgMap.get(MsgKey.MSG));
    }

    @Override
    public String getDetails()
    {
        // Without a failure, the exception slot holds the translated NONE text, which the next
        // statement uses as a marker.
        final String exceptionDetails = restartStatus == PostActions.PostStatus.FAILURE ? restartException.toString() : lang.txt("NONE");
        String details = lang.txt(msgMap.get(MsgKey.DETAILS), uc.getDbName(), lang.txt(restartStatus.name()),exceptionDetails);
        // When there is no exception, a trailing bracketed group and any whitespace after it are
        // cut from the end; for example, text ending in "SUCCESS [x]" becomes "SUCCESS ".
        details = exceptionDetails.equals(lang.txt("NONE")) ? details.replaceFirst("\\[([^]]*)]\\s*$","") : details;
        return details;
    }

    @Override
    public String getENDetails()
    {
        final String exceptionDetails = restartStatus == PostActions.PostStatus.FAILURE ? restartException.toString() : lang.entxt("NONE");
        String details = lang.entxt(msgMap.get(MsgKey.DETAILS), uc.getDbName(), lang.entxt(restartStatus.name()),exceptionDetails);
        details = exceptionDetails.equals(lang.entxt("NONE")) ? details.replaceFirst("\\[([^]]*)]\\s*$","") : details;
        return details;

    }    
}
