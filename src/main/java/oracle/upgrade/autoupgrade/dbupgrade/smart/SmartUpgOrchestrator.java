package oracle.upgrade.autoupgrade.dbupgrade.smart;

import java.util.Optional;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dbupgrade.smart.db.PDBs;
import oracle.upgrade.autoupgrade.dbupgrade.smart.db.RootDB;
import oracle.upgrade.autoupgrade.dbupgrade.smart.db.Upgradeable;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This class orchestrates the upgrade of a database based on the upgrade configuration. For a CDB, the cdb_root and the PDBs are upgraded separately, each one through its own {@link Upgradeable}
 * held in {@code dbToUpgrade}, so a stop request can be forwarded to the one currently running.
 */
public class SmartUpgOrchestrator implements Stoppable
{
  private final UpgradeConfig config;
  private final UpgLogger logger;
  private final int jobId;
  /**
   * Holds whichever Upgradeable ran last, root or PDBs; stays null until an upgrade starts, so
   * stopNow does nothing before then.
   */
  private Upgradeable dbToUpgrade = null;


  public static SmartUpgOrchestrator newInstance(int jobId, UpgradeConfig config, UpgLogger logger)
  {
    return new SmartUpgOrchestrator(jobId, config, logger);
  }

  private SmartUpgOrchestrator(int jobId, UpgradeConfig config, UpgLogger logger)
  {
    this.jobId = jobId;
    this.config = config;
    this.logger = logger;
  }

  /**
   * The AutoUpgrade class will perform the non cdb upgrade with all the necessary steps involve.
   */
  public void executeNonCDBUpgrade()
  {
    logger.infoBoth("START");


    logger.infoBoth("END");
  }

  /**
   * Upgrades the cdb_root.
   *
   * @throws AutoUpgException
   */
  public void executeCdbRootUpgrade() throws AutoUpgException
  {
    logger.infoBoth("START");

    // The field is assigned before upgradeDatabase runs so a concurrent stopNow reaches this run;
    // any AutoUpgException goes to the caller.
    dbToUpgrade = new RootDB(jobId, config, logger);
    dbToUpgrade.upgradeDatabase();

    logger.infoBoth("END");
  }

  public void executePdbUpgrades()
  {
    logger.infoBoth("START");

    // PDB upgrade failures are logged, not thrown, so the restricted-mode cleanup below still
    // runs.
    try
    {
      dbToUpgrade = new PDBs(jobId, config, logger);
      dbToUpgrade.upgradeDatabase();
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
    }

    /*
     * Unless the MAKE_PDBS_AVAILABLE tune setting is present, the restricted mode is cleared inside each PDB once the PDB upgrade is over.
     */
    try
    {
      // Only the presence of MAKE_PDBS_AVAILABLE counts; its value is never read.
      Optional<String> pdbsAvailableOpc = config.getTuneSetting(TuneSetting.MAKE_PDBS_AVAILABLE);
      if (!pdbsAvailableOpc.isPresent())
      {
        DBUtils.clearRestrictedModeFromPDBs(config, Stage.PDBSUPG, logger);
      }
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
    }

    logger.infoBoth("END");
  }

  /**
   * A request to the database being upgraded to stop its execution now.
   */
  @Override
  public void stopNow()
  {
    logger.infoBoth("START");

    // Null when no upgrade has started yet, so there is nothing to stop.
    if (dbToUpgrade != null)
      dbToUpgrade.stopNow();

    logger.infoBoth("END");
  }
}
