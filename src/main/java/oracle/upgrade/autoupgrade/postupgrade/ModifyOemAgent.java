/*
 * Hands the upgrade configuration to Utilities.modifyOemAgent as a post-upgrade step and records
 * the outcome for the status report. A CommonException from that call sets FAILURE, keeps the
 * exception for the detail text and is rethrown as an AutoUpgException, so the failure also
 * reaches the caller. On a normal return the status becomes SUCCESS.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class ModifyOemAgent implements PostUpgradeStep
{
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final UpgradeJob job;
    private PostActions.PostStatus modifyOemAgentStatus = PostActions.PostStatus.PENDING;
    /**
     * Non-null only together with FAILURE; the detail methods call toString on it in that case
     * alone.
     */
    private Exception modifyOemAgentException;

    public ModifyOemAgent(UpgradeConfig upgcfg, UpgLogger logger, UpgradeJob job)
    {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.job = job;
    }

    @Override
    public void executeStep() throws AutoUpgException
    {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("MODIFYOEMAGENT_MSG"));
        try
        {
          Utilities.modifyOemAgent(upgcfg, logger, true, true);
        }
        catch (CommonException e)
        {
          modifyOemAgentStatus = PostActions.PostStatus.FAILURE;
          modifyOemAgentException = e;
          // The status and exception are stored before rethrowing, so getDetails can still report
          // the failure after the caller catches it.
          throw AutoUpgException.convertToUpgrade(e);
        }
        modifyOemAgentStatus = PostActions.PostStatus.SUCCESS;
        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage()
    {
        return lang.txt("MODIFYOEMAGENT_MSG");
    }

    @Override
    public String getDetails()
    {
        String details;
        if (modifyOemAgentStatus == PostActions.PostStatus.FAILURE)
        {
            details = lang.txt("MODIFYOEMAGENT_DETAILS", 
                upgcfg.getDbName(), 
                lang.txt(modifyOemAgentStatus.name()), 
                modifyOemAgentException.toString());
        }
        else
        {
            // Reached for SUCCESS and also for PENDING, which remains if modifyOemAgent throws
            // anything other than a CommonException.
            details = lang.txt("MODIFYOEMAGENT_DETAILS_NONE", upgcfg.getDbName(),
                lang.txt(modifyOemAgentStatus.name()));
        }
        return details;
    }

    @Override
    public String getENDetails()
    {
        String details;
        if (modifyOemAgentStatus == PostActions.PostStatus.FAILURE)
        {
            details = lang.entxt("MODIFYOEMAGENT_DETAILS", 
                upgcfg.getDbName(), 
                lang.entxt(modifyOemAgentStatus.name()), 
                modifyOemAgentException.toString());
        }
        else
        {
            details = lang.entxt("MODIFYOEMAGENT_DETAILS_NONE", upgcfg.getDbName(),
                lang.entxt(modifyOemAgentStatus.name()));
        }
        return details;
    }
}
