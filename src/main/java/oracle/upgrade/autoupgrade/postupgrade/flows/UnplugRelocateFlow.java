/*
 * Builds the post-upgrade steps after an unplug/relocate. A restart comes first, then each PDB
 * gets a validation step and optionally a database-link drop, then PDB-specific parameters are
 * added when a pfile is configured. Network file steps are added last, and only when the first
 * cloned-database entry reports the same system. When there is no entry, or the system differs,
 * the flow logs which case applied and stops. getSteps returns the same list that assembleWorkflow
 * fills.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ValidateNewPDB;
import oracle.upgrade.autoupgrade.postupgrade.DropDbLink;
import oracle.upgrade.autoupgrade.postupgrade.FinalRestart;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.SetPdbSpecificParameters;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Orchestrates what's needed after an Unplug/Relocation.
 */
public class UnplugRelocateFlow extends AfterUpgFlow {
    private final UpgradeJob job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();
    private final Language lang = Language.getInstance();

    public UnplugRelocateFlow(UpgradeJob job, UpgradeConfig uc, UpgLogger logger) {
        this.logger = logger;
        this.uc = uc;
        this.job = job;
    }

    @Override
    public void assembleWorkflow() {
        // Unlike UnplugPlugFlow, no DBState step comes before the restart.
        postUpgradeSteps.add(new FinalRestart(uc, logger, job.getJobId()));

        uc.getPdbList().forEach(targetContainer -> {
                    NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                            .job(job.getJobId())
                            .logger(logger)
                            .uc(uc)
                            .container(targetContainer)
                            .stage(Stage.POSTUPGRADE)
                            .build();
                    postUpgradeSteps.add(new ValidateNewPDB(properties));

                    //drop the database link if requested
                    if (uc.getClonedDB(targetContainer).isPresent() &&
                            uc.getClonedDB(targetContainer).get().isDropDbLink()) {
                        postUpgradeSteps.add(
                                new DropDbLink(
                                        uc,
                                        logger,
                                        job,
                                        uc.getClonedDB(targetContainer).get().getDbLink()));
                    }
                }
        );

        if (!uc.getLocalAddAfterUpgradePFile().equalsIgnoreCase("N/A")) {
            postUpgradeSteps.add(new SetPdbSpecificParameters(uc, logger, job));
        }

        // Only the first cloned entry decides for the whole job; any later entries are never
        // looked at.
        Optional<ClonedDB> dbLinkOptional = uc.getClonedDBs().stream().findFirst();
        // With no cloned entries the system is unknown, so the flow returns without network steps,
        // and everything added before this point stays in the list.
        if (!dbLinkOptional.isPresent()) {
            logger.info(lang.entxt("POST_UPGRADE_UNPLUG_RELOCATE_SYSTEM_UNKNOWN", job.getJobId()));
            return;
        }

        boolean isSameSystem = dbLinkOptional.get().isSameSystem();
        // A different system also ends the flow here, so network files on the target are never
        // touched in that case.
        if (!isSameSystem) {
            logger.info(lang.entxt("POST_UPGRADE_UNPLUG_RELOCATE_DIFFERENT_SYSTEM", job.getJobId()));
            return;
        }

        logger.info(lang.entxt("POST_UPGRADE_UNPLUG_RELOCATE_SAME_SYSTEM", job.getJobId()));

        //network files are only handled when source and target are on the same system
        postUpgradeSteps.addAll(this.getNetworkFileSteps(uc, logger, job.getJobId()));
    }

    @Override
    public List<PostUpgradeStep> getSteps() {
        return postUpgradeSteps;
    }
}
