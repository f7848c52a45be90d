package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.util.List;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3011;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;

/**
 * This class adds TDE details related to the source container, to the
 * ContextContainer, so other steps can use it.
 *
 */
public class AddTDEJobContext extends AbstractNonCDBToPDB implements DrainStep {
  /**
   * These shadow the inherited fields with the same values from the properties.
   */
  private final String targetPdbName;
  private final UpgLogger logger;
  private static final Language lang = Language.getInstance();

  /**
   * This method builds up an instance of AddTDEJobContext. It has a logger for the
   * current step.
   *
   * @param nonCDBToPDBProperties The conversion configuration
   */
  public AddTDEJobContext(NonCDBToPDBProperties nonCDBToPDBProperties) {
    super(nonCDBToPDBProperties);
    this.targetPdbName = getNonCDBToPDBProperties().getTargetPdbName();
    this.logger = getNonCDBToPDBProperties().getLogger();
  }

  @Override
  public void action() throws AutoUpgException {
    logger.info(lang.entxt("START"));

    // If an earlier run already stored the source TDE details for this PDB, the step does nothing,
    // so reruns are idempotent.
    if (getFromConName(targetPdbName, ContextValues.tde_details_source).isPresent()) {
      return;
    }

    // tdePasswordsRequired is expected to store the source TDE details in the context; the check
    // below fails with UPG3011 if it reported problems or stored nothing.
    final List<String> violations = TDEUtils.tdePasswordsRequired(upgcfg,
        getNonCDBToPDBProperties().getContainer(), getJob(), upgLogger, true);
    // Only continue when nothing is reported and the source TDE details are in the context.
    if (!violations.isEmpty() ||
        !getFromConName(targetPdbName, ContextValues.tde_details_source).isPresent()) {
      UPG3011 upg3011 = new UPG3011();
      upg3011.setStatusErrorMsg(upg3011.getCustomCause(false));
      throw upg3011;
    }

    logger.info(lang.entxt("END"));
  }

  @Override
  public void executeStep() throws AutoUpgException {
    // As a drain step it performs exactly the same work as action().
    action();
  }

  @Override
  public String getMessage() {
    return lang.txt("ATJC_MSG1");
  }

  @Override
  public Optional<String> getErrorMessage() {
    return Optional.empty();
  }
}
