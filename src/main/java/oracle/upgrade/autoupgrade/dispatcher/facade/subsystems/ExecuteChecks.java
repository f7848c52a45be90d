package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.helpers.StageUtilities;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.utils.errors.COM130;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dbchecks.ReportAssistant;
import oracle.upgrade.autoupgrade.dbchecks.standard.checks.ChecksController;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Stage that runs the pre or post checks, picked by the stage given, and writes the check reports
 * even when the checks fail.
 */
public class ExecuteChecks extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();



    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Database database;
    private final DeployMode depMode;



    private final ChecksController<UpgradeConfig, Stage, ContextValues, UpgradeJob> controller;

    private final Stage stage;



    /**
     * Constructor
     * @param uc upgrade configuration object
     * @param jobId job identification
     * @param logger master logger
     * @param stage where do we want to execute the stage
     */
    public ExecuteChecks(final UpgradeConfig uc, final int jobId, final UpgLogger logger, final Stage stage) {
        super(jobId);

        this.uc = uc;
        this.stage = stage;
        this.logger = logger;

        this.depMode = UpgradeSettings.getInstance().getDepMode();

        // The database handle and the check controller are both built for this stage, so the same
        // object cannot serve pre and post.
        database = Database.useSmartDB(this.logger, this.uc, this.stage);

        IDbiUtils<UpgradeConfig, Stage, ContextValues, UpgradeJob> dbiUtils =
                StateUtils.newInstance(this.getJob(), this.uc, this.stage, this.logger);

        // Only isPre picks the pre-checks controller; any other stage gets the post-checks one.
        if (this.stage.isPre()) {
            this.controller = ChecksController.newPreInstance(this.uc, this.job, dbiUtils, this.logger);
        }
        else {
            this.controller = ChecksController.newPostInstance(this.uc, this.job, dbiUtils, this.logger);
        }
    }



    @Override
    public boolean executeStage() throws AutoUpgException {
        this.logger.info(lang.entxt("START"));

        try {
            // Generate pfile if necessary
            pfileGeneration();

            // If the PDBSeed is included, open it read-write
            if (uc.isIncludePDBSeed()) {
                logger.info(lang.entxt("PDB_SEED_OPEN_BEFORE_RW", this.database.getDbOpenMode("PDB$SEED")));
                this.database.setPdbSeedReadWrite();
                logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RW", this.database.getDbOpenMode("PDB$SEED")));
            }

            return this.controller.executeChecks();
        }
        catch (CommonException e) {
            // AutoUpgException already is a CommonException and is rethrown as it is; any other
            // CommonException is converted so callers see only AutoUpgException.
            if (e instanceof AutoUpgException) {
                throw (AutoUpgException) e;
            }
            else {
                throw AutoUpgException.convertToUpgrade(e);
            }
        }
        finally {
            try {
                // Reports run whether the checks passed, failed or threw; a report failure is only
                // logged so it cannot hide the outcome of the checks.
                generateReports();
            }
            catch (AutoUpgException e2) {
                this.logger.warn(e2.getMessage(), e2);
            }
            /*
             * If PDB$SEED is included then we must put back the
             * PDB$SEED to read-only.
             * This only applies while running the ANALYZE command.
             */
            if (uc.isIncludePDBSeed() && this.depMode == DeployMode.ANALYZE) {
                try {
                    this.database.setPdbSeedReadOnly();
                }
                catch (CommonException e) {
                    throw AutoUpgException.convertToUpgrade(e);
                }
                logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RO", this.database.getDbOpenMode("PDB$SEED")));
            }
        }
    }

    private void generateReports() throws AutoUpgException {
        // Returns quietly when there is nothing to report, so the finally block never fails on
        // missing check data.
        if (this.controller == null || this.controller.getSteadyData() == null || this.controller.getResults() == null) {
            // In this case, one of the following scenarios is happening:
            //  1. ChecsController could not be instantiated
            //  2. SteadyData object has not been created
            //  3. Results were not generated
            //
            // In all of them, there is no point on calling ReportAssistant to generate the reports.
            return;
        }

        this.logger.info(lang.entxt("START"));

        // In case of failure generating reports, we will not have that debug information
        // but that does not imply the job performed fails
        ReportAssistant<?, ?> dc;
        if (this.stage.isPre()) {
            dc = ReportAssistant.newPreChecksAssistant(this.controller.getSteadyData(), this.controller.getResults(), this.uc, this.logger);
        }
        else {
            dc = ReportAssistant.newPostChecksAssistant(this.controller.getSteadyData(), this.controller.getResults(), this.uc, this.logger);
        }

        try {
            dc.createChecksExecutionReports();
        }
        catch (CommonException e) {
            throw AutoUpgException.convertToUpgrade(e);
        }
        this.logger.info(this.lang.entxt("END"));
    }

    /**
     * Generate pfile if necessary
     * @throws CommonException if something unexpected happens
     */
    private void pfileGeneration() throws CommonException {
        try {
            // Pfiles are generated only for pre stages; any failure, checked or not, is wrapped in
            // COM130.
            if (this.stage.isPost()) {
                return;
            }

            // For the have the parameters updated for pre-upg
            StageUtilities.generatePFiles(this.uc,this.logger);
        }
        catch (Exception e) {
            throw new COM130(e);
        }
    }



    /**
     * Method to stop the execution of the class
     */
    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));

        // Passes the stop on to the checks controller.
        this.controller.stopNow();

        logger.info(lang.entxt("END"));
    }

}
