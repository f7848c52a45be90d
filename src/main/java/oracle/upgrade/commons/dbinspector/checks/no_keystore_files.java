package oracle.upgrade.commons.dbinspector.checks;

import oracle.commonx.utils.wallet.KeyStoreStatus;

/**
 * The keystore rule of the checks that need the files of the keystore.
 */
final class no_keystore_files {

  private no_keystore_files() {
  }

  /**
   * @return whether the status says the keystore has no files
   */
  static boolean statusFailure(KeyStoreStatus status) {
    // Every other status, null included, gives false.
    return status == KeyStoreStatus.NO_FILES;
  }
}
