/*
 * Runs a database upgrade for the pluggable databases through an AutoUpgrade instance, which the
 * constructor builds from the job id, configuration and logger. upgradeDatabase puts the
 * smart_pdbs_execution entry into the job context, calls runDBUpgrade and removes the entry again.
 * stopNow sends the stop request to that same AutoUpgrade instance.
 */
package oracle.upgrade.autoupgrade.dbupgrade.smart.db;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Upgrades the PDBs of a CDB through AutoUpgrade.
 */
public class PDBs extends BackBone implements Upgradeable
{
  private final Language    lang = Language.getInstance();
  private final UpgLogger   logger;
  private final AutoUpgrade autoUpgrade;

  public PDBs(int jobId, UpgradeConfig uc, UpgLogger logger)
  {
    super(jobId);
    this.logger = logger;
    this.autoUpgrade = new AutoUpgrade(uc, logger, jobId);
  }

  @Override
  public void upgradeDatabase() throws AutoUpgException
  {
    logger.infoBoth("START");

    try
    {
      // The marker is added before the upgrade starts, so the whole runDBUpgrade call runs with it
      // in the job context.
      this.addJobContext(ContextValues.smart_pdbs_execution, "Yeah");
      this.autoUpgrade.runDBUpgrade();
    }
    finally
    {
      // Removing it in finally takes the marker away even when runDBUpgrade throws, so it is not
      // left in the job context after a failed run.
      this.removeJobContext(ContextValues.smart_pdbs_execution);
    }

    logger.infoBoth("END");
  }

  @Override
  public void stopNow()
  {
    logger.info(lang.entxt("START"));

    this.autoUpgrade.stopNow();

    logger.info(lang.entxt("END"));
  }

}
