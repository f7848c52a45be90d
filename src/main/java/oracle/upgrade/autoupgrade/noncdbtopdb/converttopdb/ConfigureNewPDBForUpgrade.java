/*
 * Opens the newly created target PDB read-write before the upgrade, unless it is already open. In
 * normal-mode patching it opens with status OPEN and unrestricted logins; otherwise it opens in
 * OPEN_MIGRATE with restricted logins. action is also run as a drain step through executeStep.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.util.Optional;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;

public class ConfigureNewPDBForUpgrade extends AbstractNonCDBToPDB implements DrainStep {

  private final String conName;
  private String errorMessage;

  public ConfigureNewPDBForUpgrade(NonCDBToPDBProperties nonCDBToPDBProperties) {
    super(nonCDBToPDBProperties);
    conName = nonCDBToPDBProperties.getTargetPdbName();
  }

  @Override
  public void action() throws AutoUpgException {
    upgLogger.info(lang.entxt("CNPU_M1", conName));
    Database sourceDB = getDatabase(true);
    // A PDB that is already open in any mode is left as it is, so its current open mode and login
    // restriction are not changed.
    if (sourceDB.getDbStatus(conName).isOpen()) {
      return;
    }
    // Both the open status and the login restriction follow the same isPatchingInNormalMode flag,
    // so the two always match.
    sourceDB.dbOpenPdbInAnyMode(
        conName,
        upgcfg.isPatchingInNormalMode() ? DBStatus.OPEN : DBStatus.OPEN_MIGRATE,
        DBOpenMode.READ_WRITE,
        upgcfg.isPatchingInNormalMode() ? DBLoginStatus.ALLOWED : DBLoginStatus.RESTRICTED
    );
  }

  @Override
  public void executeStep() throws AutoUpgException {
    action();
  }

  @Override
  public String getMessage() {
    return lang.txt("CNPU_M2");
  }

  @Override
  public Optional<String> getErrorMessage() {
    return Optional.ofNullable(errorMessage);
  }
}
