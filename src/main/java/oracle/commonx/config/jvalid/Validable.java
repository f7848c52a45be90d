package oracle.commonx.config.jvalid;

import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.pojos.DeployMode;

/**
 * Validations around some feature in AutoUpgrade. These checks determine
 * whether it is safe to continue with our processing.
 */
public interface Validable<CONFIG extends CommonConfig> {

  /**
   * Decides whether this check runs at all for the given configuration and mode.
   */
  boolean appliesTo(CONFIG config, DeployMode depMode);

  boolean isValidSetup(CONFIG config, DeployMode depMode);

  Optional<String> getBrokenRuleDetails();

  Optional<String> getBrokenRuleDetailsEN();

  /**
   * If {@code isValidSetup} return false, then this should return short summary text.
   */
  String validationSummary();

  /**
   * True makes a failed check halt further processing.
   */
  default boolean stopProcessing() {
    return false;
  }

  /**
   * True leaves the check out of pre-checks.
   */
  default boolean skipForPreCheck() {
    return false;
  }

}
