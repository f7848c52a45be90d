package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.COM109;
import oracle.commons.utils.errors.COM131;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispUtils;
import oracle.upgrade.autoupgrade.drain.RACConfigForUpgrade;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ImportTDEKeys;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OpenKeyStore;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.UseKeyValidateOpen;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1401;
import oracle.upgrade.autoupgrade.utils.errors.UPG4010;
import oracle.upgrade.autoupgrade.utils.errors.UPG4012;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.io.pfile.PFileReplicator;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

/**
 * some more actions which are run on the dispatcher object
 */
public class DispatcherAction extends BackBone {
    /**
     * database is null when built in template mode, so methods that use it must not run in that
     * mode.
     */
    final private UpgradeConfig uc;
    final private Database database;
    final private Stage originalStage;
    final private UpgLogger logger;
    final private Language lang = Language.getInstance();

    public DispatcherAction(UpgradeJob job, UpgradeConfig uc, UpgLogger logger, boolean inTemplateMode) {
        super(job, logger);
        this.uc = uc;
        this.logger = logger;
        this.originalStage = job.getStage();
        if ( inTemplateMode ) {
            this.database = null;
        } else {
            this.database = Database.useTarget(logger, uc, job.getStageName());
        }
    }

    public void windowServicesForDeploy() throws CommonException {
        logger.info(lang.entxt("JDC_WINDOW_SERVICES", originalStage));
        // Nothing is done at SETUP or off Windows. Before DRAIN the service is started; from
        // DBUPGRADE up to before NONCDBTOPDB it is created, and only if the work option needs the
        // upgrade service.
        if ( originalStage != Stage.SETUP && Constants.IS_WINDOWS ) {
            var jobDefs = JobDefinitions.getInstance();
            boolean beforeDrain     = jobDefs.getStageOrder(uc, originalStage, Stage.DRAIN     ) == StageOrder.BEFORE;
            boolean upgradeOrAfter  = jobDefs.getStageOrder(uc, originalStage, Stage.DBUPGRADE ).isSameOrAfter();
            // An undefined order also counts as before, so jobs without a NONCDBTOPDB stage still
            // qualify.
            boolean beforeNoncdb    = jobDefs.getStageOrder(uc, originalStage, Stage.NONCDBTOPDB).isBeforeOrUndefined();
            if ( beforeDrain ) {
                DispUtils.startWindowsService(this.database, uc, logger, getJob().getJobId(), false);
            } else if ( upgradeOrAfter && beforeNoncdb && uc.getWorkOption().requiresUpgradeService() ) {
                DispUtils.createWindowsService(this.database, uc, logger, getJob().getJobId(), false);
            }
        }
    }

    /**
     * for those operations preceding drain
     * we need to stop and start windows services again (call them after setup job)
     * and also ensure that pfile is created and database is opened with
     * this pfile, as this will be needed if drain pfile is deployed
     *
     * in pdb upgrade there is no need to do anything
     * 
     * @throws CommonException
     */
    public void windowsPreviousWork() throws CommonException {
        if ( uc.getWorkOption().isPdbUpgrade() ) {
             return;
        }
        //At this moment the DB has no pfile. We need to create one
        PFileReplicator replicator = PFileReplicator.newInstance(uc, logger,
                PFileLocation.getDuringPFileLocation(uc));
        String duringPfile;
        try {
            // A pfile is created first, because the database is reopened with it below and a drain
            // pfile deployed later relies on it.
            duringPfile = replicator.createPFile();
        } catch (COM131 | COM109 e) {
            // Only COM131 and COM109 are converted to the upgrade exception type.
            throw AutoUpgException.convertToUpgrade(e);
        }
        logger.info(lang.entxt("PFILE_CREATION", duringPfile));
        //We need to close the database, open the same database with pfile, in order to create the drain file.
        DispUtils.stopWindowsService(this.database, uc, logger, getJob().getJobId(), false);
        DispUtils.createWindowsService(this.database, uc, logger, getJob().getJobId(), false);
        // A fresh DBUPGRADE-stage handle is used here instead of the field, which may have been
        // built for another stage.
        Database database = Database.useTarget(logger, uc, Stage.DBUPGRADE.name());
        if ( uc.isPatchingInNormalMode() ) {
            database.dbOpenNormal(duringPfile);
        } else {
            database.dbOpenForUpgrade(duringPfile);
        }
    }

    /**
     * run these actions at the end of the dbupgrade stage
     * still some work on the database is waiting, like parallel compile
     * or restart with ct activated if we have plugin before. on the other hand
     * some work might require the during pfile
     * example if we switch to normal mode to deploy xdb or other
     *
     * upgrade in patch mode goes to normal mode
     * 
     * @throws AutoUpgException
     */
    public void restartDBInNormalModeAfterUpgradeWithDuringPFile() throws AutoUpgException {
        String dbName = uc.getSID().toLowerCase();
        int retStat;

        // In normal-mode patching the database is left open as is and nothing is restarted.
        if ( uc.isPatchingInNormalMode() ) {
            logger.info(lang.entxt("PATCH_OPERATION",dbName));
            logger.info(lang.entxt("PATCH_NOT_CLOSE",dbName));
            return;
        }
        
        updateMessage(lang.entxt("RESTARTING_DB"));
        if ( uc.getWorkOption().isPdbUpgrade() ) {
            // for PDB upgrade we open the target PDs, because this is the next job in line
            var db = Database.useTarget(logger, uc, Stage.DBUPGRADE.name());
            retStat = db.openAllPDBsInUC(DBStatus.OPEN,DBLoginStatus.ALLOWED);
        } else if ( ! uc.getWorkOption().pluginBeforeUpgrade() ) {
            // Path is the DBUPGRADE directory, then the separator, then the DURING_UPGRADE prefix
            // plus "catctl.ora".
            String duringUpgradePfile = uc.path(UpgradeDirectory.DBUPGRADE_DIR.name())
                    + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
            //During upgrade pfile is available
            retStat = database.dbOpenNormal(duringUpgradePfile);
        } else {
            // With plugin before upgrade, PDBs are opened through the target CDB instead of
            // reopening the database with a pfile.
            var db = Database.useTargetCDB(logger, uc, Stage.DBUPGRADE.name());
            retStat = db.openAllPDBsInUC(DBStatus.OPEN,DBLoginStatus.ALLOWED);
        }
        // Any nonzero status from the chosen open path is treated as failure and raises UPG1401.
        if (retStat != 0) {
            throw new UPG1401(lang.txt("DBOPEN_FAILED", dbName,""));
        } else {
            String msgeng = lang.entxt("DBOPEN_UPGRADE_OKAY", dbName);
            logger.info(msgeng);
        }
    }

    /**
     * simplest scenario after clone we have to open the target database
     *
     * @throws AutoUpgException
     */
    public void openPdbsAndImportKeys() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // For each cloned DB the steps run in order: open the keystore, open the PDB, import keys,
        // then use-key-validate-open. The PDB must be open before the TDE key import.
        for(ClonedDB clonedDB : uc.getClonedDBs()) {
          NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder().job(getJob().getJobId()).logger(logger).uc(uc)
                  .container(clonedDB.getContainerOrElse(uc)).stage(Stage.CLONEPDB).build();

          new OpenKeyStore(properties,ExecutionEnv.SelectDB.TARGET_CDB).executeStep();
          Database database = Database.useTarget(logger,uc,Stage.CLONEPDB.name());

          // open the target PDB - needed for TDE restore command /import keys
          if ( uc.isPatchingInNormalMode() ) {
              int iResult = database.dbOpenPdbInAnyMode(clonedDB.getName(), DBStatus.OPEN, DBOpenMode.READ_WRITE, DBLoginStatus.ALLOWED);
              // Only a result of 1 counts as failure; other values pass.
              if ( iResult == 1 ) {
                  UPG4010 upg4010 = new UPG4010();
                  upg4010.setStatusErrorMsg(upg4010.getCustomCause(false));
                  throw upg4010;
              }
          } else {
              int iResult = database.dbOpenPdbForUpgrade(clonedDB.getName());
              if ( iResult == 1 ) {
                  UPG4012 upg4012 = new UPG4012();
                  upg4012.setStatusErrorMsg(upg4012.getCustomCause(false));
                  throw upg4012;
              }
          }
          //Import keys if regular clone is used (tde tablespace encryption clause with DBID mode in the clone commands of source)
          new ImportTDEKeys(properties,false).executeStep();
          // use key validate and open command; if Database is converted from open_read_only to open_read_write
          // windows services must have access to wallet; start acces services will do this.
          new UseKeyValidateOpen(properties).executeStep();

          boolean tdeInUse = TDEUtils.sourceHasTde(getJob(),properties.getTargetPdbName() );
          boolean not122 = !TDEUtils.sourceVersionAtConversionIsMin122(uc);
          // For a clone from another system whose source uses TDE and is not at least 12.2 at
          // conversion, the later TDE key import is marked to be skipped for this container.
          if (!clonedDB.isSameSystem() && tdeInUse && not122) {
              saveToConName(properties.getTargetPdbName(), ContextValues.skip_tde_key_import, "YES");
          }
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * the job closes the source of a relocate if closing the source is requested
     */
    public void closeRelocateSource() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        for(var clonedDB : uc.getClonedDBs()) {
            // Only same-system clones that ask for the source to be closed are handled; all others
            // are skipped.
            if ( ! clonedDB.isSameSystem() ) continue;
            boolean closeSource = clonedDB.isCloseSource();
            if ( !closeSource ) continue;
            if ( clonedDB.isNonCDB()) {
                RACConfigForUpgrade config = new RACConfigForUpgrade(uc,logger,getJob().getJobId());
                config.executeStep();
            }
            String remoteName = clonedDB.getRemoteDbName();
            // A non-CDB source is shut down with a null container name, otherwise by its remote
            // name. IllegalStateException is thrown when it cannot be determined whether the
            // source is a non-CDB.
            String usableConName = (UpgradeUtilities.unplugRelocateSourceIsNonCDB(uc)
                  .orElseThrow(IllegalStateException::new)) ? null : remoteName;
            logger.infoBoth("DA_CLOSE_RELOCATE_SOURCE",remoteName);
            logger.info(lang.entxt("LOG_TWO_VALUES",remoteName,usableConName));
            Database database = Database.useSource(logger, uc, Stage.DISPATCH.name());
            database.shutDownDatabase(usableConName);
        }
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public void removeJobContext(ContextValues key) {
        super.removeJobContext(key);
    }
}
