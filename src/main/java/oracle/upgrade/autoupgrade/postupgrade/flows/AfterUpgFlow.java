/*
 * Base type for the post-upgrade flows: each subclass assembles its own ordered step list and
 * exposes it through getSteps. The subclasses share getNetworkFileSteps, which builds the steps
 * for network-related files from the configured network file option and from whether the source is
 * Data Guard.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Drdaas;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Fips;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.LDAP;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Listener;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Mgw;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Odbc;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oranfstab;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.SqlNet;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.TnsNames;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public abstract class AfterUpgFlow {
    public abstract void assembleWorkflow();

    public abstract List<PostUpgradeStep> getSteps();

    /**
     * Returns a new list on each call, filled in a fixed order from Oranfstab to Fips. When the
     * option is SKIP it instead logs the target home and returns an immutable empty list, which
     * callers can safely pass to addAll but must not add to.
     */
    public List<PostUpgradeStep> getNetworkFileSteps(UpgradeConfig uc, UpgLogger logger, int jobId) {
        List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

        if (uc.getNetworkFileOption() == NetworkFileOption.SKIP) {
            logger.infoBoth("POST_UPGRADE_SKIP_NETWORK", uc.getTargetHome());
            return Collections.emptyList();
        }

        postUpgradeSteps.add(new Oranfstab(uc, logger, jobId));
        postUpgradeSteps.add(new LDAP(uc, logger, jobId));
        postUpgradeSteps.add(new Listener(uc, logger, jobId));
        postUpgradeSteps.add(new Odbc(uc, logger, jobId));
        postUpgradeSteps.add(new Drdaas(uc, logger, jobId));
        postUpgradeSteps.add(new Mgw(uc, logger, jobId));
        postUpgradeSteps.add(new Fips(uc, logger, jobId));

        //sqlnet and tnsnames are left alone for Data Guard sources
        if (!uc.isSourceDataGuard()) {
            // SqlNet and TnsNames are always last, so a Data Guard source gets seven steps here
            // instead of nine.
            postUpgradeSteps.add(new SqlNet(uc, logger, jobId));
            postUpgradeSteps.add(new TnsNames(uc, logger, jobId));
        }

        return postUpgradeSteps;
    }
}
