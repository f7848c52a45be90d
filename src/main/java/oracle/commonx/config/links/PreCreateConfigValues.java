package oracle.commonx.config.links;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CliOption;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;

import org.apache.commons.cli.CommandLine;

/**
 * This Handler processes the <code>-configValues</code> string into a single generated <code>.cfg</code> file
 * to be processed by the GEAR to perform the specific task
 *
 * @param <GEAR> extension of @see CommonGear
 */
public class PreCreateConfigValues<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    private final Language lang = Language.getInstance();
    private ConfigParameter targetVersionConfigParam;

    @Override
    public void process(final GEAR gear) {
        if (gear.isDebug()) {
            StdUtil.errPrintln(getClass().getName());
        }
        // A null value means the gear has no target-version parameter, and the later
        // target-version checks are skipped.
        targetVersionConfigParam = gear.getTargetVersionConfigParam().orElse(null);
        processConfigFree(gear)
                .ifPresent(config -> gear.setUserConfigFile(config.toString()));
        nextLink(gear);
    }

    /**
     * If the user is operating in a config free mode and has supplied the <code>-configValues</code> option
     * we write the variables in the config file format.
     *
     * @param gear the instance of the running GEAR
     * @return the path to the <code>.cfg</code> file
     */
    private Optional<Path> processConfigFree(final GEAR gear) {

        final CommandLine cli = gear.getOptionsList();
        final String configValues = gear.getConfigValues();

        // Without -configValues, the -config path is passed through unchanged; with neither option
        // the user config file is left unset.
        if (configValues == null) {
            final boolean hasConfig = gear.getOptionsList().hasOption(CliOption.CONFIG.val());
            return hasConfig ? Optional.of(Paths.get(cli.getOptionValue(CliOption.CONFIG.val()))) : Optional.empty();
        }

        // The known parameter names let split tell a new key=value pair apart from a value that
        // itself contains a comma.
        final Set<String> paramsList = gear.getAllParams().stream().map(ConfigParameter::getName).collect(Collectors.toSet());
        final List<String> values = split(configValues, paramsList);

        int dbEntries = 1;

        String globalLogDirName = CommonConfigParameters.globalLogDir.getName();
        String globalLogDirValue = "";
        boolean isSid = false;
        boolean isSourceHome = false;
        boolean isTargetHome = false;
        boolean isTargetVersion = false;
        boolean isGlobalLogDir = false;
        final String globalprefix = "global.";
        final List<String> configEntries = new ArrayList<>();

        configEntries.add(lang.txt("CONFIG_VALUES_COMMENT", BootSettingConstants.UTILITY_NAME));
        configEntries.add(lang.txt("CONFIG_VALUES_DBENTRY", globalprefix));

        for (final String value : values) {
            // Matching is a case-insensitive substring test on the whole "name=value" text, so a
            // value that merely contains a parameter name also sets that parameter's flag.
            if (value.toLowerCase().contains(globalprefix)) {
                configEntries.add(value);
            }
            if (value.toLowerCase().contains(CommonConfigParameters.sourceHome.getName())) {
                isSourceHome = true;
            }
            if (value.toLowerCase().contains(CommonConfigParameters.targetHome.getName())) {
                isTargetHome = true;
            }
            if (targetVersionConfigParam != null) {
                if (value.toLowerCase().contains(targetVersionConfigParam.getName())) {
                    isTargetVersion = true;
                }
            }

            if (value.toLowerCase().contains(CommonConfigParameters.sid.getName())) {
                isSid = true;
            }

            if (value.toLowerCase().contains(CommonConfigParameters.autoUpgLogDir.getName())) {
                final Pattern pattern = Pattern.compile("(.*)=(.*)");
                final Matcher matcher = pattern.matcher(value);
                if (matcher.find()) {
                    // autoUpgLogDir sets the log dir only if none is set yet, while globalLogDir
                    // below always overrides it, whatever their order.
                    if (!isGlobalLogDir) {
                        isGlobalLogDir = true;
                        globalLogDirName = CommonConfigParameters.autoUpgLogDir.getName();
                        globalLogDirValue = matcher.group(2).trim();
                    }
                }
            }

            if (value.toLowerCase().contains(CommonConfigParameters.globalLogDir.getName())) {
                final Pattern pattern = Pattern.compile("(.*)=(.*)");
                final Matcher matcher = pattern.matcher(value);
                if (matcher.find()) {
                    isGlobalLogDir = true;
                    globalLogDirName = CommonConfigParameters.globalLogDir.getName();
                    globalLogDirValue = matcher.group(2).trim();
                }
            }
        }

        final SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
        final String formattedDate = dt.format(new Date());

        // Without a log dir, the default tmp dir is used.
        final Path configVal;

        if (cli.hasOption(CliOption.CONFIG.val())) {
            configVal = Paths.get(cli.getOptionValue(CliOption.CONFIG.val())).toAbsolutePath();
        } else {
            final String utilityNameLc = BootSettings.getOptions().getUtility().map(Utility::getFilesystemName).orElse("N/A");
            // With no log dir given, the generated file goes under TMP_DIR/<filesystem name>; its
            // parent directory then becomes the global log dir written below.
            final Path configDir = isGlobalLogDir ? Paths.get(globalLogDirValue) : Paths.get(Constants.TMP_DIR, utilityNameLc);
            configVal = configDir.resolve(utilityNameLc + formattedDate + ".cfg");
        }
        CommonConfigUtils.makeConfigFile(configVal.toString(), formattedDate);

        if (!isGlobalLogDir) {
            configEntries.add(globalprefix + globalLogDirName + "=" + configVal.getParent().toString());
        }

        final String basePrefix = BootSettings.getOptions()
                .getUtility()
                .map(Utility::getPrefix)
                .orElse("N/A");
        String prefix = String.format("%s%s.", basePrefix, 1);
        configEntries.add(lang.txt("CONFIG_VALUES_DBENTRY", prefix));

        // A "*" token starts the next database entry with a prefix of base name plus counter, for
        // example "upg2." after the first. Global values were already written above and are
        // skipped here.
        for (final String value : values) {
            if (value == null || value.isEmpty()) {
                continue;
            } else if (value.equals("*")) {
                ++dbEntries;
                prefix = String.format("%s%s.", basePrefix, dbEntries);
                configEntries.add(lang.txt("CONFIG_VALUES_DBENTRY", prefix));
            } else if (!value.toLowerCase().contains(globalprefix)) {
                configEntries.add(prefix + value);
            }
        }

        // Environment defaults fill in only when there is a single entry and the user did not set
        // the value. ORACLE_HOME becomes the target home in upgrade or post-fixups mode, unless
        // ORACLE_TARGET_HOME gives it, and the source home otherwise.
        if (dbEntries == 1) {
            final DeployMode deployMode = gear.getDeployMode();
            if (!isSourceHome && Constants.ORACLE_HOME_ENV != null) {
                if (deployMode.isUpgradeOrPostFixups()) {
                    if (!isTargetHome && Constants.ORACLE_TARGET_HOME_ENV == null) {
                        configEntries.add(prefix + CommonConfigParameters.targetHome.getName() + "=" + Constants.ORACLE_HOME_ENV);
                    }
                } else {
                    configEntries.add(prefix + CommonConfigParameters.sourceHome.getName() + "=" + Constants.ORACLE_HOME_ENV);
                }
            }
            if (!isTargetHome && Constants.ORACLE_TARGET_HOME_ENV != null) {
                configEntries.add(prefix + CommonConfigParameters.targetHome.getName() + "=" + Constants.ORACLE_TARGET_HOME_ENV);
            }
            if (!isTargetVersion && Constants.ORACLE_TARGET_VERSION_ENV != null && targetVersionConfigParam != null) {
                configEntries.add(prefix + targetVersionConfigParam.getName() + "=" + Constants.ORACLE_TARGET_VERSION_ENV);
            }
            if (!isSid) {
                configEntries.add(prefix + CommonConfigParameters.sid.getName() +
                        "=" + Constants.ORACLE_SID_ENV);
            }
        }

        try {
            Utilities.writeAryToFile(configEntries, configVal.toString());
        } catch (final CommonException e) {
            throw new ConfigurationError(e.getMessage());
        }

        return Optional.of(configVal);
    }

    /**
     * Tokenize the config values string into a list of strings
     *
     * @param configValues the raw @code config_value string
     * @param paramsList the list of register configuration values
     * @return tokenized string
     */
    List<String> split(final String configValues, final Set<String> paramsList) {
        final List<String> strings = new ArrayList<>();
        // Splits on commas; a token whose key is not a known parameter, other than "*", is glued
        // back onto the previous token. For example "a=x,y" becomes "a=x,y" when y is not a
        // parameter. A leading unknown token is reported as a configuration error because there is
        // no previous token.
        for (final String part : configValues.split(",")) {
            final String[] paramSplit = part.split("=");
            final String paramName = paramSplit[0].trim();
            final String paramValue = part.substring(part.indexOf('=') + 1).trim();

            // Each dotted segment is checked, so a key such as "upg1.sid" counts as a parameter
            // when "sid" is known.
            final boolean isKeyAParam = Arrays.stream(paramName.split("\\.")).anyMatch(paramsList::contains);
            if (isKeyAParam) {
                strings.add(String.format("%s=%s", paramName.trim(), paramValue));
            } else {
                if (part.equals("*")) {
                    strings.add(part);
                } else {
                    if (strings.isEmpty()) {
                        throw new ConfigurationError(lang.txt("USP_UNKNOWN_PARAM", paramName));
                    }
                    final String completeParam = strings.remove(strings.size() - 1) + "," + part;
                    strings.add(completeParam);
                }
            }
        }
        return strings;
    }
}
