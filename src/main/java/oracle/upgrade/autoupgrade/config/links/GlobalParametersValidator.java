/*
 * On the first execution, checks the global before and after user actions and the global pfile
 * parameters, and collects every problem before failing. Each check logs a message and appends a
 * localized copy to the errors list. Once both checks have run, process throws one
 * ConfigurationError that joins all messages with line separators. Later executions skip the
 * checks and go straight to the next link.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Validate global parameters in config file.
 *
 */
public class GlobalParametersValidator extends CLILink {

    private final Language lang = Language.getInstance();
    /**
     * Problems accumulate here so the user sees all of them in a single error rather than one at a
     * time.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Assigned at the start of process; both helper methods rely on it being set first.
     */
    private UpgLogger logger;

    @Override
    public void process(SettingsGear gear) {
        logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info((lang.entxt("SKIPPING_LINK", getClass().getName())));
            this.nextLink(gear);
            return;
        }

        logger.debug(getClass().getName());
        validateGlobalPfiles();
        validateGlobalUserActions(gear);

        if (0 != errors.size()) {
            String errorsText = String.join(System.lineSeparator(), errors);
            throw new ConfigurationError(errorsText);
        }

        this.nextLink(gear);
    }

    /**
     * Each action is stored on the gear even when it is invalid. A global action of type SQL is
     * reported with its own message, separate from the message for an invalid action.
     */
    private void validateGlobalUserActions(SettingsGear gear) {
        final UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger);
        logger.debug("validating global user-defined before action");
        UserAction beforeActionGlobal = ucv.validateAction(ConfigParameters.beforeAction.getGlobalValue());
        if (!beforeActionGlobal.isValid()) {
            logger.error(lang.entxt("UCM_1", beforeActionGlobal.getScript()));
            errors.add(lang.txt("UCM_1", beforeActionGlobal.getScript()));
        } else if (beforeActionGlobal.getActionType() == UserAction.Type.SQL) {
            logger.error(lang.entxt("UCM_7", beforeActionGlobal.getScript()));
            errors.add(lang.txt("UCM_7", beforeActionGlobal.getScript()));
        }

        gear.addUserAction(ConfigParameters.beforeAction, beforeActionGlobal);

        logger.debug("validating global user-defined after action");
        UserAction afterActionGlobal = ucv.validateAction(ConfigParameters.afterAction.getGlobalValue());
        if (!afterActionGlobal.isValid()) {
            logger.error(lang.entxt("UCM_3", afterActionGlobal.getScript()));
            errors.add(lang.txt("UCM_3", afterActionGlobal.getScript()));
        } else if (afterActionGlobal.getActionType() == UserAction.Type.SQL) {
            logger.error(lang.entxt("UCM_2", afterActionGlobal.getScript()));
            errors.add(lang.txt("UCM_2", afterActionGlobal.getScript()));
        }
        gear.addUserAction(ConfigParameters.afterAction, afterActionGlobal);
    }


    /**
     * The map is keyed by parameter value, with the global key as the map value. Two parameters
     * with the same value therefore collapse into one entry. LinkedHashMap keeps insertion order
     * for the check.
     */
    private void validateGlobalPfiles() {
        Map<String, String> globalPfiles = new LinkedHashMap<>();
        globalPfiles.put(ConfigParameters.delDuringUpg.getGlobalValue(), ConfigParameters.delDuringUpg.getGlobalKey());
        globalPfiles.put(ConfigParameters.addDuringUpg.getGlobalValue(), ConfigParameters.addDuringUpg.getGlobalKey());
        globalPfiles.put(ConfigParameters.delAfterUpg.getGlobalValue(), ConfigParameters.delAfterUpg.getGlobalKey());
        globalPfiles.put(ConfigParameters.addAfterUpg.getGlobalValue(), ConfigParameters.addAfterUpg.getGlobalKey());
        if (ConfigUtils.pfilesAreInvalid(globalPfiles, logger)) {
            logger.error(lang.entxt("UCM_17"));
            errors.add(lang.txt("UCM_17"));
        }
    }

}
