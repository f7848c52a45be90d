package oracle.commonx.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonParameter;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.config.CLILink;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.SettingTemplate;

/**
 * Common base class used by all GEARs to validate and read the configuration from the internal settings file.
 *
 * @param <SYSTEM_PARAMETER> CommonGear specific configuration
 * @param <GEAR>             AutoUpgrade specific Gear
 */
public abstract class InternalSettingsParser<SYSTEM_PARAMETER extends CommonParameter, GEAR extends CommonGear<SYSTEM_PARAMETER, ?, ?, ?>>
        extends CLILink<GEAR> {

    protected final Language lang = Language.getInstance();
    protected final Map<SYSTEM_PARAMETER, String> rawSettings = new HashMap<>();
    private FileParser parser;

    @Override
    public void process(final GEAR gear) {

        final UpgLogger logger = gear.getLogger();

        // A repeat run that uses the default settings file skips this link, so the template is
        // written and parsed only on the first run or when a custom file is given.
        if (!gear.isFirstExecution() && gear.getInternalConfigFile().equals("default")) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(getClass().getName());
        final String launchMsg;
        final String settingsFile;
        String autoUpgradeVersion = gear.getBuildInfo().get("build.version");
        // "default" means the user gave no internal settings file: the bundled template is written
        // under the config files base and that copy is parsed.
        if (gear.getInternalConfigFile().equals("default")) {
            launchMsg = lang.txt("OP_LAUNCH_OPTIONS_DEFAULT", autoUpgradeVersion);
            final String targetDestination = gear.getConfigFilesBase() + File.separator + Parameters.DEFAULT_INTERNAL_CONFIG.val();
            // Copy template of settings file if nothing was provided by user
            try {
                copyTemplateOfSettingsFile(targetDestination, logger);
                settingsFile = targetDestination;
            } catch (final IOException e) {
                logger.error(lang.entxt("OP_RESOURCE_FAILED", SettingTemplate.INTERNAL_SETTING.val()), e,
                        lang.txt("OP_RESOURCE_FAILED", SettingTemplate.INTERNAL_SETTING.val()));
                throw new ConfigurationError(lang.entxt("OP_RESOURCE_FAILED", SettingTemplate.INTERNAL_SETTING.val()));
            }
        } else {
            launchMsg = lang.txt("OP_LAUNCH_OPTIONS_CUSTOM", BootSettings.utilityName.get(), autoUpgradeVersion);
            settingsFile = gear.getInternalConfigFile();
        }

        // Password loading mode prints no launch banner; the ISP_M1 line below is printed either
        // way.
        if (!gear.isLoadPassword()) {
            StdUtil.println(launchMsg);
        }
        StdUtil.println(lang.txt("ISP_M1"));

        // The checksum is taken from the file actually parsed, which is the freshly written
        // template in default mode.
        final String currentInternalConfigFileChecksum = Utilities.configFileChecksum(settingsFile);
        logger.info(lang.entxt("CTX_11", settingsFile, currentInternalConfigFileChecksum));
        gear.setInternalConfigChecksum(currentInternalConfigFileChecksum);

        // Parse and set parameter values
        try {
            parser = FileParser.newInstance(settingsFile);
            logger.info(lang.entxt("SP_MSG_8", String.join(Constants.NEW_LINE, parser.toString())));
        } catch (final IOException e) {
            logger.error(lang.entxt("SP_MSG_1"), e, lang.txt("SP_MSG_1"));
            throw new ConfigurationError(lang.entxt("SP_MSG_1"));
        }

        // Every system parameter must be present in the file; the first missing one raises
        // ConfigurationError before the raw settings reach the gear.
        loadSettingsFileIntoMemory(gear);
        // The same map is handed to the gear before custom validation, so entries that subclasses
        // remove from rawSettings are also gone from the gear's copy.
        gear.setRawSettings(rawSettings);

        customParameterValidation(gear, logger);

        nextLink(gear);
    }

    /**
     * Loads settings from a config file.
     *
     * @param gear instance of the CommonGear
     */
    private void loadSettingsFileIntoMemory(GEAR gear) {

        // A value that is present but empty is accepted; only a property absent from the file
        // (null) is rejected.
        for (final SYSTEM_PARAMETER param : gear.getSystemParameters()) {
            final String propertyValue = parser.getPropertyValue(param.getParameterName());
            if (propertyValue == null) {
                throw new ConfigurationError(lang.txt("SP_MSG_3", param));
            }
            rawSettings.put(param, propertyValue);
        }
    }

    /**
     * Copies the template of settings file to the provided destination.
     *
     * @param destPath the path to copy the settings file to
     * @param logger   the global logger
     * @throws IOException                  when destination is not valid or file system is unwritable
     */
    private void copyTemplateOfSettingsFile(final String destPath, final UpgLogger logger) throws IOException {

        final ResourceFinder resourceFinder = new ResourceFinder(SettingTemplate.INTERNAL_SETTING.val());

        // Prepare config file directory
        final File parentDir = new File(destPath).getParentFile();
        if (!parentDir.isDirectory()) {
            if (!parentDir.mkdirs()) {
                throw new IOException(lang.entxt("SP_MSG_4", parentDir.getAbsolutePath()));
            }
            logger.debug("Created directory " + parentDir.getAbsolutePath());
        }

        // Prepare empty config file
        final File configFile = new File(destPath);
        // An existing file is deleted and recreated so the template replaces it completely. A
        // failed delete only logs a warning, and createNewFile then returns false and raises
        // IOException.
        if (configFile.exists() && configFile.isFile()) {
            if (!configFile.delete()) {
                logger.warn(lang.entxt("SP_MSG_5"), lang.txt("SP_MSG_5"));
            }
        }
        if (!configFile.createNewFile()) {
            throw new IOException(lang.entxt("SP_MSG_6", destPath));
        }
        logger.debug("Created file " + configFile.getAbsolutePath());

        // Write template into the file
        Files.write(configFile.toPath(), resourceFinder.getResourceAsText().getBytes());
    }


    /**
     * Allows a GEAR to do additional configparameter validation.
     * call <code>rawSettings.remove(MyCustomSystemParameters.parameterOfInterest)</code> to skip/remove processing of certain parameter values.
     *
     * @param gear   reference to the GEAR
     * @param logger global logger instance
     */
    protected abstract void customParameterValidation(GEAR gear, UpgLogger logger);
}
