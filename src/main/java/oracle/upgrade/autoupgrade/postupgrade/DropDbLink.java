/*
 * Drops one database link in the target CDB as a post-upgrade step and records whether that
 * worked. executeStep builds a single drop statement from the link's name, runs it through
 * ExecuteSql and classifies the result: a null output or any text containing an ORA- error marks
 * FAILURE, and other output marks SUCCESS. SQLExceptions from the drop are caught and logged as
 * warnings rather than thrown. getDetails and getENDetails format the recorded status, adding the
 * exception text only when the status is FAILURE.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class DropDbLink implements PostUpgradeStep
{
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final UpgradeJob job;
    private final DBLink dbLink;
    private PostActions.PostStatus dropDbLinkStatus = PostActions.PostStatus.PENDING;
    /**
     * Stays null when the failure came from ORA- output rather than a SQLException.
     */
    private Exception dropDbLinkException;


    public DropDbLink(UpgradeConfig upgcfg, UpgLogger logger, UpgradeJob job, DBLink dbLink)
    {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.job = job;
        this.dbLink = dbLink;
    }

    @Override
    public void executeStep() throws AutoUpgException
    {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("DROPDBLINK_MSG"));

        final ExecuteSql sql = ExecuteSql.execFromTargetCDB(logger, upgcfg);
        
        // The link name is appended as is, followed by a semicolon, into a one-element list for
        // the SQL runner.
        List<String> sqlCommand = Collections.singletonList("drop database link " + dbLink.getName() + ";");
        
        try
        {
            String result = sql.doSqlCmds(sqlCommand, null, null, Boolean.valueOf(true));
        
            // A null result, or output with "ORA-" anywhere in it, counts as failure even though
            // no SQLException was raised; that output is logged with the warning.
            if ((result == null) || (result.indexOf("ORA-") != -1))
            {
                dropDbLinkStatus = PostActions.PostStatus.FAILURE;
                logger.warnBoth("DROPDBLINK_ERR", result);
            }
            else
            {
                dropDbLinkStatus = PostActions.PostStatus.SUCCESS;
            }
        }
        catch (SQLException se)
        {
            dropDbLinkStatus = PostActions.PostStatus.FAILURE;
            dropDbLinkException = se;
            logger.warnBoth(se, "DROPDBLINK_ERR", se.getMessage());
        }
  
        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage()
    {
        return lang.txt("DROPDBLINK_MSG");
    }

    @Override
    public String getDetails()
    {
        String details;
        if (dropDbLinkStatus == PostActions.PostStatus.FAILURE)
        {
            // String.valueOf renders a null exception as "null" instead of throwing, which covers
            // the ORA- failure path where no exception is stored.
            details = lang.txt("DROPDBLINK_DETAILS", 
                upgcfg.getDbName(), 
                lang.txt(dropDbLinkStatus.name()), 
                String.valueOf(dropDbLinkException));
        }
        else
        {
            details = lang.txt("DROPDBLINK_DETAILS_NONE", upgcfg.getDbName(),
                lang.txt(dropDbLinkStatus.name()));
        }
        return details;
    }

    @Override
    public String getENDetails()
    {
        String details;
        if (dropDbLinkStatus == PostActions.PostStatus.FAILURE)
        {
            details = lang.entxt("DROPDBLINK_DETAILS", 
                upgcfg.getDbName(), 
                lang.entxt(dropDbLinkStatus.name()), 
                String.valueOf(dropDbLinkException));
        }
        else
        {
            details = lang.entxt("DROPDBLINK_DETAILS_NONE", upgcfg.getDbName(),
                lang.entxt(dropDbLinkStatus.name()));
        }
        return details;
    }
}
