package oracle.upgrade.commons.dbinspector.tools;

import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Helpers of the upgrade checks.
 */
public final class ChecksUtils {

  private ChecksUtils() {
  }

  /**
   * A patch is installed in a home when its inventory holds the patch's one-off folder.
   *
   * @param patchId the number of the patch
   * @return whether the patch is installed in the target home
   */
  public static boolean verifyTargetPatch(String patchId, UpgradeConfig uc, UpgLogger logger) {
    // Only a directory under inventory/oneoffs of the target home counts, so a plain file with the
    // patch number as its name reads as not installed.
    boolean installed = Files.isDirectory(Paths.get(uc.getTargetHome(), "inventory", "oneoffs", patchId));
    logger.info("Patch " + patchId + " installed in " + uc.getTargetHome() + ": " + installed);
    return installed;
  }
}
