/*
 * Creates a network listener in the target home as a post-upgrade step, but only when the upgrade
 * configuration names one. executeStep wraps the private createListener, which runs the NetCA
 * helper and records the outcome in a status field and, on failure, the caught exception. Failures
 * in listener creation are logged as warnings rather than thrown. getDetails and getENDetails read
 * that shared state afterwards, so they report SUCCESS or FAILURE only after executeStep has run,
 * and the initial PENDING before that.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.util.Optional;

import oracle.commons.netca.NetCA;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class CreateListener implements PostUpgradeStep
{
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final UpgradeJob job;
    /**
     * Stays PENDING when no listener is configured, since createListener then returns before
     * touching it.
     */
    private PostActions.PostStatus createListenerStatus = PostActions.PostStatus.PENDING;
    /**
     * Set only on the FAILURE path; the detail methods dereference it solely in that case.
     */
    private Exception createListenerException;

    public CreateListener(UpgradeConfig upgcfg, UpgLogger logger, UpgradeJob job)
    {
        this.uc = upgcfg;
        this.logger = logger;
        this.job = job;
    }

    private void createListener()
    {
        logger.infoBoth("START");
        Optional<String> listenerO = uc.getCreateListener();
        if (!listenerO.isPresent())
        {
            // With no listener configured the step does nothing, leaving the status PENDING and
            // logging no END entry.
            return;
        }

        try
        {
            // NetCA is built from the target home and the configured TEMP_DIR path; a failure
            // while building it is caught just like one from the creation call.
            NetCA oNetCA = new NetCA(uc.getTargetHome(), logger, uc.path(UpgradeDirectory.TEMP_DIR.name()));
            oNetCA.createListener(listenerO.get());
        }
        catch (Exception e)
        {
            // Failure is recorded and logged, the step itself continues
            this.createListenerStatus = PostActions.PostStatus.FAILURE;
            this.createListenerException = e;
            logger.warn(this.createListenerStatus.name(), e);
            return;
        }

        logger.infoBoth("END");
        this.createListenerStatus = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public void executeStep() throws AutoUpgException
    {
        logger.info(lang.entxt("START"));
        createListener();
        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage()
    {
        return lang.txt("CREATE_LISTENER_MSG");
    }

    @Override
    public String getDetails()
    {
        String details;
        if (createListenerStatus == PostActions.PostStatus.FAILURE)
        {
            details = lang.txt("CREATE_LISTENER_DETAILS",uc.getDbName(), lang.txt(createListenerStatus.name()), createListenerException.toString());
        }
        else
        {
            details = lang.txt("CREATE_LISTENER_DETAILS_NONE",uc.getDbName(), lang.txt(createListenerStatus.name()));
        }
        return details;
    }

    @Override
    public String getENDetails()
    {
        String details;
        if (createListenerStatus == PostActions.PostStatus.FAILURE)
        {
            details = lang.entxt("CREATE_LISTENER_DETAILS",uc.getDbName(), lang.entxt(createListenerStatus.name()), createListenerException.toString());
        }
        else
        {
            details = lang.entxt("CREATE_LISTENER_DETAILS_NONE",uc.getDbName(), lang.entxt(createListenerStatus.name()));
        }
        return details;
    }
    
    public PostActions.PostStatus getCreateListenerStatus()
    {
        return this.createListenerStatus;
    }
}
