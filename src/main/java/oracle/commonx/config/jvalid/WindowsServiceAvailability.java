/*
 * Runs only on Windows, during deploy-type modes or UPGRADE, and fails when the configured source
 * service is reported as nonexistent. When no source service is configured, the check passes. The
 * failure text is stored in two fields that the detail getters wrap, giving an empty Optional
 * until a failure occurs.
 */
package oracle.commonx.config.jvalid;

import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.ServiceState;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter;

/**
 * Check that the Windows service specified in the configuration file exists
 * during deployments or upgrade.
 */
public class WindowsServiceAvailability<CONFIG extends CommonConfig> implements Validable<CONFIG> {

  private final UpgLogger logger;
  private final Language lang = Language.getInstance();
  /**
   * Set only on failure and never reset, so later calls on the same instance still report an
   * earlier failure's text.
   */
  private String message;
  private String messageEN;

  private WindowsServiceAvailability(final UpgLogger logger) {
    this.logger = logger;
  }

  public static <CONFIG extends CommonConfig> WindowsServiceAvailability<CONFIG> newInstance(final UpgLogger logger) {
    return new WindowsServiceAvailability<>(logger);
  }

  @Override
  public boolean appliesTo(final CONFIG config, final DeployMode depMode) {
    return Constants.IS_WINDOWS && (depMode.isDeploy() || depMode == DeployMode.UPGRADE);
  }

  @Override
  public boolean isValidSetup(final CONFIG config, final DeployMode depMode) {
    final Optional<String> sourceService = config.getSourceService();
    if (!sourceService.isPresent()) {
      return true;
    }
    // Only NON_EXISTENT fails; any other reported state passes.
    if (WindowsServiceReporter.getServiceStatus(config, logger, sourceService.get()) == ServiceState.NON_EXISTENT) {
      message = lang.txt("WS_M1", sourceService.get());
      messageEN = lang.entxt("WS_M1", sourceService.get());
      return false;
    }
    return true;
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    return Optional.ofNullable(message);
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.ofNullable(messageEN);
  }

  @Override
  public String validationSummary() {
    return lang.txt("WS_M2");
  }

}
