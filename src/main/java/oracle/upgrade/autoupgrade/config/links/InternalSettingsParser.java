/*
 * On the first execution, loads the internal settings file and stores its values on the gear. The
 * file is either one the user supplied or the bundled template copied into the config files
 * directory. The file's checksum is recorded before parsing, and every system parameter must be
 * present. The fatal errors entry must match a comma-separated word pattern and is then split into
 * a list. It reads the internal config file name and the config files base from the gear, which
 * GlobalConstants sets.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.CfgPath;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.commons.utils.schema.Parameters;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Processes the Internal Settings File
 */
public final class InternalSettingsParser extends CLILink {

    private final Language lang = Language.getInstance();
    /**
     * Anchored at both ends and requires at least one character between commas, so an empty value,
     * "a," or "a,,b" fails.
     */
    private static final Pattern csv = Pattern.compile("^[\\w_\\-\\s]+(,[\\w_\\-\\s]+)*$");

    /**
     * Filled by loadSettingsFileIntoMemory with one entry per SysParameter, then handed to the
     * gear.
     */
    private final Map<SysParameter, String> rawSettings = new HashMap<>();

    private FileParser parser;

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            this.nextLink(gear);
            return;
        }
        logger.debug(getClass().getName());
        String autoUpgradeVersion = (String)gear.getBuildInfo().get("build.version");


        final String launchMsg;
        final String settingsFile;
        // The value "default" selects the bundled template, which is written again to the config
        // files base on every first execution.
        if (gear.getInternalConfigFile().equals("default")) {
            launchMsg = lang.txt("OP_LAUNCH_OPTIONS_DEFAULT",autoUpgradeVersion);
            final String targetDestination = gear.getConfigFilesBase() +
                    File.separator +
                    Parameters.DEFAULT_INTERNAL_CONFIG.val();

            try {
                // If copying fails, the error is logged with its cause and rethrown as a
                // configuration error, so settingsFile is never assigned.
                copyTemplateOfSettingsFile(targetDestination, logger);
                settingsFile = targetDestination;
            } catch (IOException e) {
                logger.error(lang.entxt("OP_RESOURCE_FAILED", CfgPath.INTERNAL_SETTING.val()), e, lang.txt("OP_RESOURCE_FAILED", CfgPath.INTERNAL_SETTING.val()));
                throw new ConfigurationError(lang.entxt("OP_RESOURCE_FAILED", CfgPath.INTERNAL_SETTING.val()));
            }

        } else {
            launchMsg = lang.txt("OP_LAUNCH_OPTIONS_CUSTOM",autoUpgradeVersion);
            settingsFile = gear.getInternalConfigFile();
        }
        // The launch banner is suppressed in password loading mode; the next message is printed
        // either way.
        if (false == gear.isLoadPassword()) {
            StdUtil.println(launchMsg);
        }
        StdUtil.println(lang.txt("ISP_M1"));
        // The checksum is taken from the file on disk before it is parsed.
        final String currentInternalConfigFileChecksum = Utilities.configFileChecksum(settingsFile);
        logger.info(lang.entxt("CTX_11", settingsFile, currentInternalConfigFileChecksum));
        gear.setInternalConfigChecksum(currentInternalConfigFileChecksum);

        try {
            this.parser = FileParser.newInstance(settingsFile);

            logger.info(lang.entxt("SP_MSG_8", String.join(Constants.NEW_LINE, parser.toString())));
        } catch (IOException e) {
            logger.error(lang.entxt("SP_MSG_1"), e, lang.txt("SP_MSG_1"));
            throw new ConfigurationError(lang.entxt("SP_MSG_1"));
        }

        loadSettingsFileIntoMemory();

        // This value is never null here, because loadSettingsFileIntoMemory throws on any missing
        // parameter.
        final String rawFatalErrors = this.rawSettings.get(SysParameter.DB_UPGRADE_FATAL_ERRORS);
        // Fatal errors must be comma-separated words, where word characters, underscore, hyphen
        // and whitespace are allowed, e.g. "ORA-00001,ORA-00600". Whitespace includes newlines,
        // which is why the split below also accepts line breaks as separators.
        final Matcher matcher = csv.matcher(rawFatalErrors);
        if (!matcher.find()) {
            logger.error(lang.entxt("SP_MSG_2"), lang.txt("SP_MSG_2"));
            throw new ConfigurationError(lang.entxt("SP_MSG_2"));
        }

        // The list is split on commas and line breaks, with surrounding whitespace removed, so a
        // single-line value yields one entry per error code.
        final List<String> fatalErrors = Arrays.asList(rawFatalErrors.trim().split("\\s*[,\\r\\n]\\s*"));
        gear.setRawSettings(this.rawSettings);
        gear.setUpgFatalErrors(fatalErrors);
        nextLink(gear);
    }

    /**
     * Reads every system parameter from the settings file; a missing one is a configuration error.
     */
    private void loadSettingsFileIntoMemory() {
        final SysParameter[] params = SysParameter.values();
        for (SysParameter param : params) {
            final String propertyValue = this.parser.getPropertyValue(param.val());
            // The first missing parameter stops the load, so rawSettings can already hold the
            // entries read before it.
            if (propertyValue == null) {
                throw new ConfigurationError(lang.txt("SP_MSG_3", param));
            }

            this.rawSettings.put(param, propertyValue);
        }
    }

    /**
     * Makes sure the parent directory exists, replaces any existing file and writes the template
     * text into it. A failed delete only warns. createNewFile then returns false for the file that
     * remains, so an IOException is raised.
     */
    private void copyTemplateOfSettingsFile(String destPath, UpgLogger logger) throws IOException {
        ResourceFinder resourceFinder = new ResourceFinder(CfgPath.INTERNAL_SETTING.val());
        File parentDir = new File(destPath).getParentFile();
        if (!parentDir.isDirectory()) {
            boolean mkdirs = parentDir.mkdirs();
            if (mkdirs) {
                logger.debug("Created directory " + parentDir.getAbsolutePath());
            } else {
                throw new IOException(lang.entxt("SP_MSG_4", parentDir.getAbsolutePath()));
            }
        }

        final File configFile = new File(destPath);
        if (configFile.exists() && configFile.isFile()) {
            final boolean delete = configFile.delete();
            if (!delete) {
                logger.warn(lang.entxt("SP_MSG_5"), lang.txt("SP_MSG_5"));
            }
        }

        final boolean newFile = configFile.createNewFile();
        if (!newFile) {
            throw new IOException(lang.entxt("SP_MSG_6", destPath));
        } else {
            logger.debug("Created file " + configFile.getAbsolutePath());
        }
        // getBytes encodes the template text with the platform default charset.
        Files.write(configFile.toPath(), resourceFinder.getResourceAsText().getBytes());
    }
}
