/*
 * Fails a clustered-database deploy when the RAC info reports that not all instances are running.
 * It appends localized and English messages to builders. The deploy mode given at construction
 * only feeds the summary text; applicability uses the mode passed to appliesTo.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Validation class to verifies that all instances of a clustered database are running before deploying
 */
public class RACInstancesRunning implements Validable<UpgradeConfig> {
  protected final Language lang = Language.getInstance();
  protected final UpgLogger logger;
  /**
   * The builders are never reset, so each failing call on the same instance appends another
   * message.
   */
  protected final StringBuilder sb = new StringBuilder();
  protected final StringBuilder enSb = new StringBuilder();
  /**
   * Used only by validationSummary to name the user-facing deploy mode.
   */
  protected final DeployMode depMode;

  protected RACInstancesRunning(UpgLogger logger, DeployMode depMode) {
    this.depMode = depMode;
    this.logger = logger;
  }

  public static RACInstancesRunning newInstance(UpgLogger logger, DeployMode depMode) {
    return new RACInstancesRunning(logger, depMode);
  }

  @Override
  public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
    return uc.getRACInfo().isClusterwareResource() && depMode.isDeploy();
  }

  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
    logger.info(lang.entxt("START"));

    // Validate that all cluster instances are running.
    logger.info(lang.entxt("PAOIR_M4", uc.getSID(), uc.getPdbList().toString()));
    boolean instancesUp = true;
    // Relies on a flag already held in the RAC info; no instance is queried here.
    if (!uc.getRACInfo().getAllInstancesRunning()) {
      instancesUp = false;
      sb.append(lang.txt("PAOIR_M7", uc.getDbName()));
      enSb.append(lang.entxt("PAOIR_M7", uc.getDbName()));
    }

    logger.info(lang.entxt("PAOIR_M5", uc.getSID(), uc.getPdbList().toString()));
    logger.info(lang.entxt("END"));
    return instancesUp;
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    // Always present; an empty string when the check passed.
    return Optional.of(sb.toString());
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.of(enSb.toString());
  }

  @Override
  public String validationSummary() {
    return lang.txt("PAOIR_M6", depMode.userDeployMode());
  }
}
