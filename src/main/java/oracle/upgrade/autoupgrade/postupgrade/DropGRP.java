/*
 * Drops the guaranteed restore point, but only under particular combinations of deployment mode
 * and configuration flags. executeStep picks one of three paths: an immediate drop in deploy mode
 * with drop-after-upgrade and restoration both set, a second check through compatibleDropGRP when
 * compatible is being raised, or no action. dropGRP does the work through UpgradeGrp and either
 * marks SUCCESS or marks FAILURE and throws UPG1515. The status and stored exception are then read
 * by the detail methods.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1515;
import oracle.upgrade.autoupgrade.utils.rollback.UpgradeGrp;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * A PostUpgradeStep for dropping the Guaranteed Restore Point created
 * during the upgrade.
 */
public class DropGRP implements PostUpgradeStep
{
    private final Language lang = Language.getInstance();
    private final UpgradeSettings settings = UpgradeSettings.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final UpgradeJob job;
    private PostActions.PostStatus dropGRPStatus = PostActions.PostStatus.PENDING;
    /**
     * Set together with FAILURE in dropGRP; the detail methods call toString on it only in that
     * case.
     */
    private Exception dropGRPException;

    public DropGRP(UpgradeConfig upgcfg, UpgLogger logger, UpgradeJob job)
    {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.job = job;
    }

    private void dropGRP() throws AutoUpgException
    {
      try {
        // A CDB drops the restore point from the root container; otherwise the instance SID is the
        // target.
        String conn = upgcfg.isCdb() ? "CDB$ROOT" : upgcfg.getSID();
        
        UpgradeGrp grp = new UpgradeGrp(upgcfg, logger, job, false);
        grp.dropGRP(conn);
      } 
      catch (CommonException e) 
      {
        dropGRPStatus = PostActions.PostStatus.FAILURE;
        dropGRPException = e;
        // The failure is recorded before throwing so getDetails can still report it; the thrown
        // UPG1515 wraps the original CommonException.
        throw ((UPG1515)new UPG1515(e).setStatusErrorMsg(lang.txt(
          "EXCEPTION_ERROR")));
      }
      // Reached only when UpgradeGrp.dropGRP returned without a CommonException.
      dropGRPStatus = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public void executeStep() throws AutoUpgException
    {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("DROPGRP_MSG"));

        // Do this in deploy mode when the GRP is to be dropped after upgrade and restoration is enabled
        if (settings.getDepMode().isDeploy() && upgcfg.isDropGRPAfterUpgrade() && upgcfg.isRestoration())
        {
          dropGRP();
          // Do this if the user has set raising compatible
        }
        else if(upgcfg.isRaiseCompatible())
        {
          logger.info(lang.entxt("DROPGRP_COMPATIBLE"));
          // Raising compatible alone does not force a drop: compatibleDropGRP repeats the
          // deploy-mode and restoration checks and requires the drop-after flag to be false. For
          // example, deploy mode with restoration on, drop-after off and compatible raised misses
          // the first branch but drops here.
          compatibleDropGRP();
        }
        else
        {
          // Do nothing yet. 
          dropGRPStatus = PostActions.PostStatus.SUCCESS;
        }

        logger.info(lang.entxt("END"));
    }    
    
    // Do this if dropGRPAfterUpgrade is False, in deploy mode and user has restoration
    private void compatibleDropGRP() throws AutoUpgException
    {
       if (settings.getDepMode().isDeploy() && !upgcfg.isDropGRPAfterUpgrade() && upgcfg.isRestoration())
       {
         dropGRP();
       }
       else
       {
         // DO NOTHING.
         dropGRPStatus = PostActions.PostStatus.SUCCESS;
       }
    }

    @Override
    public String getMessage()
    {
        return lang.txt("DROPGRP_MSG");
    }

    @Override
    public String getDetails()
    {
        String details;
        if (dropGRPStatus == PostActions.PostStatus.FAILURE)
        {
            details = lang.txt("DROPGRP_DETAILS", 
                upgcfg.getDbName(), 
                lang.txt(dropGRPStatus.name()), 
                dropGRPException.toString());
        }
        else
        {
            details = lang.txt("DROPGRP_DETAILS_NONE", upgcfg.getDbName(),
                lang.txt(dropGRPStatus.name()));
        }
        return details;
    }

    @Override
    public String getENDetails()
    {
        String details;
        if (dropGRPStatus == PostActions.PostStatus.FAILURE)
        {
            details = lang.entxt("DROPGRP_DETAILS", 
                upgcfg.getDbName(), 
                lang.entxt(dropGRPStatus.name()), 
                dropGRPException.toString());
        }
        else
        {
            details = lang.entxt("DROPGRP_DETAILS_NONE", upgcfg.getDbName(),
                lang.entxt(dropGRPStatus.name()));
        }
        return details;
    }
}
