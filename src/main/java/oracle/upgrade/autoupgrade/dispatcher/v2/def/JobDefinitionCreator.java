package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.util.function.Function;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteCdbRootUpg;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteClonePDB;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteClonePDBRefresh;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteCreateOracleHome;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDbUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDrain;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteFixUps;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteGRP;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteNonCDBToPDB;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteNonCDBToPDBUnplugRelocate;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutePdbUpg;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutePostUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.DispatcherAction;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Defines the stages of a kind of upgrade job and creates the work of each stage when it runs.
 */
public abstract class JobDefinitionCreator implements Function<Stage, AutoUpgAction> {

    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    protected final UpgradeJob job;
    protected final UpgLogger logger;

    /**
     * Fixed at construction. Every stage's work and the definition are built from these same three
     * values.
     */
    protected JobDefinitionCreator(final UpgradeConfig uc, final UpgradeJob job, final UpgLogger logger) {
        this.uc = uc;
        this.job = job;
        this.logger = logger;
    }

    /**
     * @return the stages of the job
     */
    public abstract AutoUpgDefinition getDefinition();

    /**
     * Creates the work of a stage.
     *
     * @param stage the stage about to run
     * @return the work, or null for DISPATCH and SETUP, which run only the methods bound to them
     */
    @Override
    public AutoUpgAction apply(final Stage stage) {
        // Each call creates new work for the stage, with the job id read from the job at that
        // moment.
        switch (stage) {
            case DISPATCH:
            case SETUP:
                return null;
            case PRECHECKS:
            case POSTCHECKS:
                // One class serves both check stages; the stage passed in decides which run it
                // does.
                return new ExecuteChecks(uc, job.getJobId(), logger, stage);
            case PREFIXUPS:
            case POSTFIXUPS:
                return new ExecuteFixUps(uc, job.getJobId(), logger, stage);
            case GRP:
                return new ExecuteGRP(uc, logger, job.getJobId());
            case CLONEPDB:
                return new ExecuteClonePDB(job.getJobId(), uc, logger);
            case REFRESHPDB:
                return new ExecuteClonePDBRefresh(job.getJobId(), uc, logger);
            case DRAIN:
                return new ExecuteDrain(uc, logger, job.getJobId());
            case CREATEORACLEHOME:
                return new ExecuteCreateOracleHome(uc, logger, job.getJobId());
            case DBUPGRADE:
                // A CDB upgraded in place upgrades CDB$ROOT here and its PDBs in PDBSUPG.
                if (uc.getWorkOption().isInPlaceUpgrade() && uc.isCdb()) {
                    return new ExecuteCdbRootUpg(uc, logger, job.getJobId());
                }
                // Any other DBUPGRADE, either a non-CDB or an upgrade not done in place, runs the
                // whole upgrade through AutoUpgrade.
                return new ExecuteDbUpgrade(uc, job.getJobId(), logger, new AutoUpgrade(uc, logger, job.getJobId()));
            case PDBSUPG:
                return new ExecutePdbUpg(uc, logger, job.getJobId());
            case UNPLUGWORK:
                // Only UNPLUGWORK switches class on unplug relocate. NONCDBTOPDB always uses
                // ExecuteNonCDBToPDB with its own stage.
                if (uc.getWorkOption().isUnplugRelocate()) {
                    return new ExecuteNonCDBToPDBUnplugRelocate(uc, stage, logger, job.getJobId());
                }
                return new ExecuteNonCDBToPDB(uc, stage, logger, job.getJobId());
            case NONCDBTOPDB:
                return new ExecuteNonCDBToPDB(uc, stage, logger, job.getJobId());
            case POSTUPGRADE:
                return new ExecutePostUpgrade(uc, logger, job.getJobId());
            // A stage added to a definition without a case here fails only when the job reaches
            // it, not when the definition is built.
            default:
                // PREUPGRADE and SYSUPDATES have no work of their own in this utility.
                throw new IllegalStateException(lang.txt("JDC_STAGE_NOT_AVAILABLE", stage.name()));
        }
    }

    /**
     * @return whether the job has the GRP stage: restoration on (the default), and an edition that
     * has guaranteed restore points (not the Standard Editions)
     */
    protected boolean hasGrp() {
        // For example, restoration on with edition EE gives true. SE or SE2 gives false even with
        // restoration on. Restoration off always gives false.
        return uc.isRestoration() && uc.getDbEdition() != DbEdition.SE && uc.getDbEdition() != DbEdition.SE2;
    }

    /**
     * @return the actions a job runs around its stages (Windows services, restarts, relocated
     * sources); built without a database while the templates are made
     */
    protected DispatcherAction dispatcherAction() {
        // The template flag is read from JobDefinitions on every call, not fixed when this creator
        // is built.
        return new DispatcherAction(job, uc, logger,
                JobDefinitions.getInstance().getMode() == JobDefinitions.DefinitionMode.TEMPLATE);
    }
}
