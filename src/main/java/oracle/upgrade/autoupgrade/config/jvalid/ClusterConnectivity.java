/*
 * Checks that each remote node of a clustered database can receive, keep and return a file written
 * on the local host. It does this by copying a small probe file to every non-local node and
 * reading it back. appliesTo admits only clusterware resources in a deploy mode. isValidSetup
 * writes the probe under the config files base, then copies it, checks that it exists, reads it
 * and compares it for each node; failing host names go into the disconnected list, which both
 * broken-rule methods report. The list is instance state that is never cleared, so repeated calls
 * on one instance keep earlier failures.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Validation class to verifies all nodes of a shared home are connected to each other. This check has a special character, there is no check
 * for the possibility of all instances being down, this check is here to detect disconnectivity issues before running AutoUpgrade actions.
 */
public class ClusterConnectivity implements Validable<UpgradeConfig> {
  private final Language lang = Language.getInstance();
  /**
   * Host names that failed the copy, existence or content check; isValidSetup returns true only
   * while this stays empty.
   */
  private final List<String> disconnected = new ArrayList<>();
  private final UpgLogger logger;

  private ClusterConnectivity(UpgLogger logger) {
    this.logger = logger;
  }

  public static ClusterConnectivity newInstance(UpgLogger logger) {
    return new ClusterConnectivity(logger);
  }

  @Override
  public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
    logger.info(lang.entxt("START"));
    return uc.getRACInfo().isClusterwareResource() && depMode.isDeploy();
  }

  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
    logger.info(lang.entxt("START"));

    // Fixed probe text, compared case-insensitively against the trimmed remote read.
    String fileContent = "Everything is designed. Few things are designed well.";
    // The random file name is shared by the local and remote copies, so the probe does not collide
    // with existing files.
    String suffix = UpgradeUtilities.genUUID();
    final Path sourceFile = Paths.get(UpgradeSettings.getInstance().getConfigFilesBase(), suffix);
    logger.info("sourceFile " + sourceFile);
    final Path targetFile = Paths.get(uc.getSourceBase(), suffix);
    logger.info("targetFile " + targetFile);
    boolean contentDiffers = false;

    try {
      try {
        Files.write(sourceFile, fileContent.getBytes(StandardCharsets.UTF_8));

        // The local node is skipped; only reachability of the other nodes is tested.
        for (Instance instance : uc.getRACInfo().getNodes()) {
          if (instance.isLocalNode(uc.getSID())) {
            continue;
          }

          logger.info(lang.entxt("CCN_M4", targetFile.toString(), instance.getHostName()));
          String hostName = instance.getHostName();
          ClusterwareUtils.copyTo(sourceFile.toString(), targetFile.toString(), hostName, logger, uc);
          logger.info(lang.entxt("CCN_M6", targetFile.toString(), hostName));
          boolean exists = ClusterwareUtils.fileExists(targetFile.toString(), hostName, logger, uc);
          if (!exists) {
            // Fallback for qualified names: for example "db1.corp" is retried as "db1", and a name
            // with no dot fails at once.
            if (!instance.getHostName().contains(".")) {
              // no short host name to fall back to
              logger.warn(lang.entxt("CCN_M5", targetFile.toString(), instance.getHostName()));
              disconnected.add(instance.getHostName());
              continue;
            } else {
              // try to find it by short host name
              hostName = instance.getHostName().substring(0, instance.getHostName().indexOf("."));
              ClusterwareUtils.copyTo(sourceFile.toString(), targetFile.toString(), hostName, logger, uc);
              boolean isExists = ClusterwareUtils.fileExists(targetFile.toString(), hostName, logger, uc);
              if (!isExists) {
                logger.warn(lang.entxt("CCN_M5", targetFile.toString(), instance.getHostName()));
                disconnected.add(instance.getHostName());
                continue;
              }
            }
          }

          // hostName is now whichever name worked, the full one or the shortened one.
          logger.info(lang.entxt("CCN_M7", targetFile.toString(), hostName));
          String remoteContent = ClusterwareUtils.readFile(targetFile.toString(), hostName, logger, uc).trim();
          // Reassigned for every node, so only the disconnected list carries the overall outcome.
          contentDiffers = (fileContent.compareToIgnoreCase(remoteContent) != 0);
          logger.info(" remoteContent[" + remoteContent + "]");
          logger.info("   fileContent[" + fileContent + "]");
          logger.info("contentDiffers[" + contentDiffers + "]");
          if (contentDiffers) {
            logger.warn(lang.entxt("CCN_M3", hostName));
            disconnected.add(hostName);
          } else {
            // The remote probe is removed only when its content matched.
            ClusterwareUtils.remoteDelete(targetFile.toString(), hostName, logger, uc);
          }
        }
      } finally {
        // In finally, so the local probe is removed even when a copy or read throws.
        Files.deleteIfExists(sourceFile);
      }
    } catch (CLU100 | IOException ie) {
      logger.warn(ie.getMessage(), ie);
      throw new ConfigurationError(ie.getMessage());
    }
    logger.info(lang.entxt("END"));
    return disconnected.isEmpty();
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    // Always present, even when no node failed; callers should consult isValidSetup first.
    return Optional.of(lang.txt("CCN_M2", disconnected.toString()));
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.of(lang.entxt("CCN_M2", disconnected.toString()));
  }

  @Override
  public String validationSummary() {
    return lang.txt("CCN_M1");
  }

}
