package oracle.upgrade.autoupgrade.dbupgrade.smart.db;

import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * An contract signing this interface shall be required to provide an implementation of how the logic to execute an upgrade will take place in their way to run it.
 *
 */
public interface Upgradeable extends Stoppable
{

  /**
   * Contains the upgrade execution logic, for this class, databases upgrade shall take place using {@linkplain AutoUpgrade#runDBUpgrade()}
   * <p>
   * 
   * @throws AutoUpgException
   */
  public void upgradeDatabase() throws AutoUpgException;
}
