/*
 * On the first execution, checks the global settings: the log directory, the parameter files, and
 * the before and after user actions. The parameter-file check is an empty hook for subclasses.
 * Each problem is logged and collected. At the end, one ConfigurationError carrying all messages
 * joined by line separators is thrown, so every error is shown at once; only an error-free run
 * passes to the next link.
 */
package oracle.commonx.config.links;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.utils.errors.ConfigurationError;

public class GlobalParametersValidator<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {


    /**
     * Group 1 is the script path up to its extension, group 2 the extension with its dot, and
     * group 4 an optional Y or N flag after whitespace, all matched case-insensitively.
     */
    private static final Pattern action = Pattern.compile("^(.+(\\.\\w+)\\s*)(\\s+([YN]))?$", Pattern.CASE_INSENSITIVE);
    protected final static Language lang = Language.getInstance();
    protected final List<String> errors = new ArrayList<>();
    protected UpgLogger logger;

    @Override
    public void process(GEAR gear) {
        logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIPPING_LINK", getClass().getName()));
            nextLink(gear);
            return;
        }
        logger.debug(getClass().getName());
        String error = gear.validateGlobalLogDir();
        if (error != null) {
            logger.error(error);
            errors.add(error);
        }
        validateGlobalPfiles();
        validateGlobalUserActions(gear);
        if (errors.size() != 0) {
            String errorsText = String.join(System.lineSeparator(), errors);
            throw new ConfigurationError(errorsText);
        }
        nextLink(gear);
    }

    private void validateGlobalUserActions(GEAR gear) {
        logger.debug("validating global user-defined before action");
        // Global actions may not be SQL scripts; an invalid or SQL action is recorded as an error
        // but is still stored on the gear.
        UserAction beforeActionGlobal = validateAction(CommonConfigParameters.beforeAction.getGlobalValue());
        if (!beforeActionGlobal.isValid()) {
            logger.error(lang.entxt("UCM_1", beforeActionGlobal.getScript()));
            errors.add(lang.txt("UCM_1", beforeActionGlobal.getScript()));
        } else if (beforeActionGlobal.getActionType() == UserAction.Type.SQL) {
            logger.error(lang.entxt("UCM_7", beforeActionGlobal.getScript()));
            errors.add(lang.txt("UCM_7", beforeActionGlobal.getScript()));
        }
        gear.addUserAction(CommonConfigParameters.beforeAction, beforeActionGlobal);
        logger.debug("validating global user-defined after action");
        UserAction afterActionGlobal = validateAction(CommonConfigParameters.afterAction.getGlobalValue());
        if (!afterActionGlobal.isValid()) {
            logger.error(lang.entxt("UCM_3", afterActionGlobal.getScript()));
            errors.add(lang.txt("UCM_3", afterActionGlobal.getScript()));
        } else if (afterActionGlobal.getActionType() == UserAction.Type.SQL) {
            logger.error(lang.entxt("UCM_2", afterActionGlobal.getScript()));
            errors.add(lang.txt("UCM_2", afterActionGlobal.getScript()));
        }
        gear.addUserAction(CommonConfigParameters.afterAction, afterActionGlobal);
    }

    protected void validateGlobalPfiles() {
    }

    /**
     * Parses "path[ Y|N]". For "/tmp/pre.sh Y", backtracking leaves group 1 as "/tmp/pre.sh",
     * group 2 as ".sh" and group 4 as "Y", giving a critical SHELL action. Without the flag, the
     * action is not critical. The exact text N/A means no action and counts as valid.
     */
    public static UserAction validateAction(String rawAction) {
        if (rawAction.equals("N/A"))
            return UserAction.newValidEmptyUserAction();
        Matcher matcher = action.matcher(rawAction);
        if (!matcher.find())
            return UserAction.newInvalidUserAction();
        String path = matcher.group(1).trim();
        // Lower-cased so ".SH" and ".sh" select the same type.
        String extension = matcher.group(2).toLowerCase(Locale.ENGLISH);
        String yN = matcher.group(4);
        // A path that cannot be read gives an invalid action rather than an exception.
        if (!Files.isReadable(Paths.get(path)))
            return UserAction.newInvalidUserAction();
        boolean isCritical;
        if (yN == null) {
            isCritical = false;
        } else {
            isCritical = yN.equalsIgnoreCase("Y");
        }
        UserAction.Type type;
        switch (extension) {
            case ".sql":
                type = UserAction.Type.SQL;
                break;
            case ".sh":
                type = UserAction.Type.SHELL;
                break;
            case ".ps1":
                type = UserAction.Type.POWERSHELL;
                break;
            case ".bat":
                type = UserAction.Type.BATCH;
                break;
            case ".cmd":
                type = UserAction.Type.CMD;
                break;
            default:
                // An unknown extension throws at once instead of returning an invalid action, so
                // it bypasses the collected-error list.
                throw new ConfigurationError(lang.txt("UCV_INV_ACT", extension));
        }
        return UserAction.newUserAction(path, type, isCritical);
    }
}
