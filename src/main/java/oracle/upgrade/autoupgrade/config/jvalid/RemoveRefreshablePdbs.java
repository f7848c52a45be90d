/*
 * Drops refreshable PDBs from a CDB's PDB list before the upgrade continues. For each PDB in the
 * config's list, it counts dba_pdbs rows with a refresh mode other than NONE, and removes any PDB
 * that matches after printing and logging a warning. The SQL runs from the target home in upgrade
 * and postfixups modes, and otherwise through smartExec at the SETUP stage. A SQL failure ends the
 * scan, stores localized and English messages for the two broken-rule getters, and fails the
 * check.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Optional;

import oracle.commons.context.Version;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class RemoveRefreshablePdbs implements Validable<UpgradeConfig> {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    /**
     * Both messages stay null unless a SQL error occurs, so the broken-rule getters return an
     * empty Optional after a passing run.
     */
    private String message = null;
    private String messageEN = null;

    private RemoveRefreshablePdbs(UpgLogger logger) {
        this.logger = logger;
    }

    public static RemoveRefreshablePdbs newInstance(UpgLogger logger) {
        return new RemoveRefreshablePdbs(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // The rule applies only to CDB runs with no cloned DBs, outside analyze mode, that are
        // neither standby deploy nor PDB-level work, and whose source version compares equal to or
        // newer than Version.V122 (cmpVersions >= 0).
        return uc.getWorkOption() != WorkOption.standbyDeploy && uc.getClonedDBs().isEmpty() && uc.isCdb() &&
                depMode != DeployMode.ANALYZE &&
                UpgradeUtilities.cmpVersions(uc.getSourceVersion(), Version.V122) >= 0 &&
                !uc.getWorkOption().isPdbUpgrade();
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {

        boolean isRefreshablePdb = false;
        // in the upgrade and postfixups modes the database runs from the target home
        ExecuteSql sql = depMode.isUpgradeOrPostFixups() ? ExecuteSql.execFromTarget(logger, uc) : ExecuteSql.smartExec(logger, uc, Stage.SETUP);
        // An explicit Iterator is used so that matching PDBs can be removed through
        // iterator.remove() while the loop is still running over the same list.
        Iterator<Container> iterator = uc.getPdbList().iterator();
        while (iterator.hasNext()) {
            String pdbName = iterator.next().getName();
            try{

                // single quotes are doubled so the name stays inside the SQL literal
                String query = String.format("select count(*) from dba_pdbs where pdb_name='%s' and REFRESH_MODE <> 'NONE';",
                        String.valueOf(pdbName).replace("'", "''"));
                // simpleQuery returns the count as text, so a result of "1" parses to 1 and marks
                // the PDB as refreshable, while "0" keeps it.
                isRefreshablePdb = Integer.parseInt(sql.simpleQuery(query)) > 0;
                if (isRefreshablePdb){
                    StdUtil.errPrintln(lang.txt("RRP_MSG2", pdbName, depMode.userDeployMode().name()));
                    logger.warnBoth("RRP_MSG2", pdbName, depMode.userDeployMode().name());
                    // This changes the config's own PDB list, so later stages no longer see the
                    // PDB. Finding a refreshable PDB is not a failure, and the loop goes on to the
                    // next entry.
                    iterator.remove();

                }

           } catch (SQLException e) {
                // Any PDBs already removed before the failing query stay removed, even though the
                // check now returns false.
                messageEN = lang.entxt("RRP_MSG3", pdbName, uc.getDbName());
                message = lang.txt("RRP_MSG3", pdbName, uc.getDbName());
                logger.error(messageEN, e);
                return false;
            }
        }
        return true;
    }

    @Override
    public Optional<String> getBrokenRuleDetails() {
        return Optional.ofNullable(message);
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.ofNullable(messageEN);
    }

    @Override
    public String validationSummary() {
        return lang.txt("RRP_MSG1");
    }

    @Override
    public boolean skipForPreCheck() {
        return true;
    }
}
