package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.function.Function;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.wallet.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * The rule of the checks about copying the keystore between the homes.
 */
final class keystore_conflict {

  /**
   * Holds only static rules; it is never instantiated.
   */
  private keystore_conflict() {
  }

  /**
   * A keystore without files has nothing to copy; otherwise the wallet of the job is checked.
   *
   * @param walletFileFunc the check of the wallet
   * @return the result of the check, or SUCCESS when there is nothing to copy
   */
  static Action copyFileFail(Function<Wallet, Action> walletFileFunc, UpgradeConfig uc, UpgradeJob job,
                             ChecksEngine engine, ExecuteSql sql, UpgLogger logger) throws SQLException {
    // With NO_FILES the copy check cannot fail, so the Wallet is never built and walletFileFunc
    // never runs. The status is read through whichever database sql points at.
    if (no_keystore_files.statusFailure(KeyStoreUtils.getKeyStoreDetailsForDb(sql, logger).getDerivedStatus())) {
      return Action.newJavaResult("SUCCESS");
    }
    // A new Wallet is made on each call, tied to the id of this job.
    return walletFileFunc.apply(new Wallet(uc, logger, job.getJobId()));
  }
}
