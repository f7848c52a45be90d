/*
 * Applies only to in-place upgrades in DEPLOY mode. It checks that, when an RMAN catalog connect
 * string is configured, the keystore holds an RMAN entry for the database SID. A connect string of
 * N/A, in any letter case, means no catalog and passes. A missing entry or a keystore error
 * appends localized and English text; the detail getters return that text, or an empty Optional
 * while nothing has been recorded.
 */
package oracle.commonx.config.jvalid;

import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;

public class RmanCatalogUser<CONFIG extends CommonConfig> implements Validable<CONFIG> {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final StringBuilder txt = new StringBuilder();
  private final StringBuilder enTxt = new StringBuilder();

  private RmanCatalogUser(final UpgLogger logger) {
    this.logger = logger;
  }

  public static <CONFIG extends CommonConfig> RmanCatalogUser<CONFIG> newInstance(final UpgLogger logger) {
    return new RmanCatalogUser<>(logger);
  }

  @Override
  public boolean appliesTo(final CONFIG config, final DeployMode depMode) {
    return depMode == DeployMode.DEPLOY && config.getCommonWorkOption().isInPlaceUpgrade();
  }

  @Override
  public boolean isValidSetup(final CONFIG config, final DeployMode depMode) {

    // The connect string must be non-null here, since equalsIgnoreCase is called on it.
    if (!config.getRmanCatalogConnectString().equalsIgnoreCase("N/A")) {
      try {
        // Any non-null lookup result counts as a stored entry and passes the check.
        final String username = KeyStoreUtils.lookUpPasswordInfo(PasswordGroup.RMAN, config.getSid());
        if (username != null) {
          return true;
        } else {
          txt.append(config.getSid()).append(" ").append(Language.getInstance().txt("RCU_M1"));
          enTxt.append(config.getSid()).append(" ").append(Language.getInstance().entxt("RCU_M1"));
        }
      } catch (final CommonException e) {
        logger.error(e.getMessage(), e);
        txt.append(lang.txt("RCU_M2",config.getSid()));
        txt.append(e.getLocalizedMessage());
        enTxt.append(lang.entxt("RCU_M2",config.getSid()));
        enTxt.append(e.getMessage());
      }
    } else {
      return true;
    }
    return false;
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    if (txt.length() == 0) {
      return Optional.empty();
    } else {
      return Optional.of(txt.toString());
    }
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    if (enTxt.length() == 0) {
      return Optional.empty();
    } else {
      return Optional.of(enTxt.toString());
    }
  }

  @Override
  public String validationSummary() {
    return lang.txt("RCU_M3");
  }
}
