package oracle.commonx.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;

/**
 * Static helpers shared by the utilities' configuration code: the build information and the
 * resolution of a parameter for one database.
 */
public final class CommonConfigUtils {

    private CommonConfigUtils() {
    }

    /**
     * Matches a relative start time such as "+1h30m" or "+45m": one number with h or m, then
     * optionally a second one. Case is ignored.
     */
    public static Pattern startTimePattern() {
        // Groups 1 and 3 hold each number with its unit, and groups 2 and 4 the unit alone. For
        // "+1h30m" they are 1h, h, 30m and m; group 3 is null for "+45m". A new Pattern is
        // compiled on each call.
        return Pattern.compile("^\\+(\\d+([hm]))(\\d+([hm]))?$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Every key of the bundle resources/common/build_info with its value.
     */
    public static Map<String, String> buildInfo() {
        // Throws MissingResourceException when the bundle is not on the classpath. getKeys also
        // yields the keys of parent bundles.
        final ResourceBundle rb = ResourceBundle.getBundle("resources.common.build_info");
        final Map<String, String> map = new HashMap<>();
        final Enumeration<String> keys = rb.getKeys();
        while (keys.hasMoreElements()) {
            final String key = keys.nextElement();
            map.put(key, rb.getString(key));
        }
        return map;
    }

    /**
     * Resolution order: the per-database key, then the global value (only for overridable
     * parameters), then the parameter default. Non-local parameters always give empty. A stored
     * "N/A" counts as unset at every step.
     */
    public static Optional<String> getValue(final FileParser fileParser, final ConfigParameter parameter,
            final String prefix) {
        // A parameter that is only global has no per-database value, even when it is set globally.
        if (!parameter.isLocal()) {
            return Optional.empty();
        }
        // A missing key and a stored "N/A" both come back empty here.
        final Optional<String> value = Utilities.getNotDefinedOptional(
                fileParser.getOrDefault(parameter.getLocalKey(prefix), null));
        if (value.isPresent()) {
            return value;
        }
        // This is looked up even for a non-overridable parameter, but then only the default below
        // is used. Example: local "N/A", global "/u01", default "/tmp" gives "/u01" if
        // overridable, else "/tmp".
        final Optional<String> globalValueO = getGlobalValue(fileParser, parameter);
        if (parameter.isOverridable() && globalValueO.isPresent()) {
            return globalValueO;
        }
        return defaultValue(parameter);
    }

    /**
     * A non-overridable global parameter falls back to its own default here. An overridable one
     * returns empty, so getValue applies the default after checking the local key.
     */
    private static Optional<String> getGlobalValue(final FileParser fileParser, final ConfigParameter parameter) {
        if (!parameter.isGlobal()) {
            return Optional.empty();
        }
        final Optional<String> value = Utilities.getNotDefinedOptional(
                fileParser.getOrDefault(parameter.getGlobalKey(), null));
        if (value.isPresent()) {
            return value;
        }
        // An empty result lets getValue fall back to the default itself, so the default is not
        // applied twice.
        if (parameter.isOverridable()) {
            return Optional.empty();
        }
        return defaultValue(parameter);
    }

    private static Optional<String> defaultValue(final ConfigParameter parameter) {
        return Utilities.getNotDefinedOptional(parameter.getDefaultValue());
    }

    /**
     * A configured base takes precedence. Otherwise it is derived by running the orabase utility
     * in the home, and "N/A" is returned when there is no home either.
     */
    public static String getOracleBaseValue(final FileParser fileParser, final String prefix,
            final ConfigParameter homeParam, final ConfigParameter baseParam, final UpgLogger logger) {
        // Both values are read first. An unset home only matters when no base is configured.
        final String oracleHome = getValue(fileParser, homeParam, prefix).orElse("N/A");
        final String oracleBase = getValue(fileParser, baseParam, prefix).orElse("N/A");
        if (!oracleBase.equals("N/A")) {
            return oracleBase;
        }
        // runUtility also gives "N/A" when orabase fails, so "N/A" means no base could be found.
        return oracleHome.equals("N/A") ? "N/A"
                : OracleHomeValidator.runUtility(oracleHome, OhUtility.orabase, logger);
    }

    /**
     * Makes the folder of a config file about to be written; a file already there is kept as
     * file_date.
     */
    public static void makeConfigFile(final String configFile, final String formattedDate) {
        // The path is made absolute so that getParent is not null for a bare file name such as
        // "x.cfg".
        final Path file = Paths.get(configFile).toAbsolutePath();
        try {
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                // For example, a.cfg is kept as a.cfg_<formattedDate>. The move does not replace,
                // so a second call with the same date fails with FileAlreadyExistsException.
                Files.move(file, Paths.get(file + "_" + formattedDate));
            }
        } catch (final IOException e) {
            // Any IO failure becomes an unchecked ConfigurationError that names the absolute path.
            throw new ConfigurationError(Language.getInstance().txt("CCU_CONFIG_FILE_ERR", file, e.getMessage()));
        }
    }

    /**
     * Logs how each parameter is set, globally and for each database.
     */
    public static void printParameterValues(final CommonGear<?, ?, ?, ?> gear) {
        final UpgLogger logger = gear.getLogger();
        for (final ConfigParameter parameter : gear.getAllParams()) {
            // A null prefix logs the global setting. Each database prefix of the builder map
            // follows.
            parameter.logParameter(null, logger);
            gear.getBuilderMap().keySet().forEach(prefix -> parameter.logParameter(prefix, logger));
        }
    }

    /**
     * The global log folder the config names (global_log_dir, or its former name autoupg_log_dir);
     * without one ORACLE_BASE/cfgtoollogs/&lt;utility&gt; of the first (by name) base of the
     * databases' source homes, or else &lt;temp dir&gt;/&lt;utility&gt;. The gear records whether
     * the folder was named.
     *
     * @param printDefault whether the default folder, when taken, is told on standard error
     */
    public static Path getLogsLocation(final FileParser fileParser, final CommonGear<?, ?, ?, ?> gear,
            final boolean printDefault) {
        // global_log_dir wins, and autoupg_log_dir is read only as its default.
        final String path = fileParser.getOrDefault(CommonConfigParameters.globalLogDir.getGlobalKey(),
                fileParser.getPropertyValue(CommonConfigParameters.autoUpgLogDir.getGlobalKey()));
        // This is recorded before any fallback, so a derived default folder counts as not set.
        gear.setGlobalLogDirSet(path != null);
        if (path != null) {
            return Paths.get(path);
        }
        // Each key ending in ".sid" marks a database entry, and its prefix is the key less 4
        // characters: "upg1.sid" gives "upg1". Sorting makes the choice independent of property
        // order. A logger that logs nothing is used, and orabase may be run once for each entry
        // that has no configured base.
        final String oracleBase = fileParser.getProperties().stringPropertyNames().stream()
                .filter(key -> key.endsWith(".sid"))
                .map(key -> getOracleBaseValue(fileParser, key.substring(0, key.length() - 4),
                        CommonConfigParameters.sourceHome, CommonConfigParameters.sourceBase,
                        Utilities.getNoLoggingLogger()))
                .filter(base -> !base.equals("N/A"))
                .sorted()
                .findFirst()
                .orElse(null);
        // This is used both when there are no entries and when none of them yields a base.
        final Path location = oracleBase != null ? Paths.get(oracleBase, "cfgtoollogs", BootSettingConstants.DIR_NAME)
                : Paths.get(Constants.TMP_DIR, BootSettingConstants.DIR_NAME);
        if (printDefault) {
            StdUtil.errPrintln(Language.getInstance().txt("GC_ERR_CREATE_4", location));
        }
        return location;
    }

    /**
     * @return whether the custom environment is "N/A" or a list of NAME=value pairs
     */
    public static boolean validateCustomEnv(final String customEnv, final UpgLogger logger) {
        // customEnv must not be null. The whole string must match the pattern, not just a part of
        // it.
        if (customEnv.equals("N/A") || ExecutionEnv.getParameterPattern().matcher(customEnv).matches()) {
            return true;
        }
        logger.error(Language.getInstance().entxt("CUSTOM_ENV_INVALID", customEnv));
        return false;
    }

    /**
     * @return an error for each parameter the entry of the prefix requires and has no value for
     *         (neither its own, nor the global one it may take, nor a default)
     */
    public static List<String> findMissingParameters(final CommonGear<?, ?, ?, ?> gear, final String prefix) {
        final List<String> errors = new ArrayList<>();
        for (final ConfigParameter param : gear.getAllParams()) {
            // This goes through getValue, so a required value stored as "N/A" counts as missing.
            if (param.isRequired(gear, prefix) && !getValue(gear.getConfigFileParser(), param, prefix).isPresent()) {
                errors.add(Language.getInstance().txt("USP_MISSING_PARAM", param.getLocalKey(prefix)));
            }
        }
        return errors;
    }

    /**
     * @param errors the errors of each config entry, by prefix
     * @throws ConfigurationError listing all errors, when there is one
     */
    public static void evaluateErrors(final Map<String, List<String>> errors, final UpgLogger logger) {
        // An empty map returns quietly. A prefix whose list is empty still gets its header line.
        if (errors.isEmpty()) {
            return;
        }
        final Language lang = Language.getInstance();
        final StringBuilder sb = new StringBuilder();
        // Example: {"db1": ["a", "b"]} gives the db1 header line, then "  a" and "  b", each
        // ending in a new line.
        errors.forEach((prefix, list) -> {
            sb.append(lang.txt("CCU_ENTRY_ERRORS", prefix)).append(Constants.NEW_LINE);
            list.forEach(error -> sb.append("  ").append(error).append(Constants.NEW_LINE));
        });
        logger.error(sb.toString());
        // The log gets the text as built, while the exception gets it trimmed of the trailing new
        // line.
        throw new ConfigurationError(sb.toString().trim());
    }
}
