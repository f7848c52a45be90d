/*
 * Works out where this run keeps its logs and files, using the command line and the user config
 * file, and stores the result on the gear before passing control to the next link. The user config
 * file must be readable. It is parsed once, and that result feeds both the global log location and
 * the keystore check. In zip mode it prepares the zip destination, the SID list and the exclusion
 * list, records the log bases and moves on without creating log directories. Otherwise it creates
 * the log base with its config_files, lock and sql subdirectories, derives the state and lock file
 * paths and validates the keystore directory.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.config.CLILink;
import oracle.commons.config.CliOption;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commons.utils.schema.Parameters;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

import org.apache.commons.cli.CommandLine;

/**
 * Autoupgrade global execution constants and configuration
 */
public final class GlobalConstants<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    private final Language lang = Language.getInstance();

    /**
     * Throws ConfigurationError in any of these cases: the user config file cannot be read, the
     * global log location is relative or cannot be created, a log subdirectory cannot be created,
     * or the keystore fails its checks. Each path that succeeds ends with nextLink.
     */
    @Override
    public void process(GEAR gear) {
        if (gear.isDebug()) {
            StdUtil.errPrintln(getClass().getName());
        }
        final CommandLine optionsList = gear.getOptionsList();
        final String internalConfigFile;
        // Without the settings option the literal "default" is stored. InternalSettingsParser
        // compares against that value to pick the bundled settings template instead of a user
        // file.
        if (optionsList.hasOption(CliOption.SETTINGS.val())) {
            internalConfigFile = optionsList.getOptionValue(CliOption.SETTINGS.val());
        } else {
            internalConfigFile = "default";
        }
        final String configVal = gear.getUserConfigFile();
        final File usrConfigFile = new File(configVal);
        // Readability is checked before parsing so that an unreadable file fails here. Otherwise
        // getConfigFileParser would print a message and return null.
        if (!usrConfigFile.canRead()) {
            throw new ConfigurationError(lang.txt("OP_READ_FILE_ERROR", usrConfigFile.getAbsolutePath()));
        }
        final String userConfigFile = usrConfigFile.getAbsolutePath();

        if (gear.isZip()) {
            final String zipDest;
            if (optionsList.hasOption(CliOption.ZIP_DESTINATION.val())) {
                zipDest = optionsList.getOptionValue(CliOption.ZIP_DESTINATION.val());
            } else {
                // With no destination option the current working directory is used, because
                // Paths.get("") resolves to it.
                zipDest = Paths.get("").toAbsolutePath().toString();
            }
            File zipRaw = new File(zipDest);
            File absZip = zipRaw.getAbsoluteFile();
            // A destination ending in .zip, in any letter case, is treated as a file name and left
            // alone. Anything else is a directory that is created if missing. For example,
            // "out/logs.ZIP" is kept as is, while "out/logs" is created with mkdirs.
            if (!absZip.getAbsolutePath().toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
                if (!zipRaw.exists()) {
                    boolean zipDirCreated = zipRaw.mkdirs();
                    if (!zipDirCreated) {
                        throw new ConfigurationError(lang.txt("OP_ZIP_ERROR", absZip));
                    }
                }
            }
            final List<String> listSID;
            if (optionsList.hasOption(CliOption.SID.val())) {
                // SIDs are split on commas without trimming, so "db1, db2" yields "db1" and "
                // db2".
                listSID = Arrays.asList(optionsList.getOptionValue(CliOption.SID.val()).split(","));
            } else {
                listSID = Collections.emptyList();
            }

            // The parser can be null here, and getLogsLocation then falls back to its default
            // location.
            FileParser configFileParser = getConfigFileParser(userConfigFile);
            File globalLogsLocationBase = new File(getLogsLocation(configFileParser, gear));
            final String configFilesBasePart = "cfgtoollogs" + Constants.FILE_SEP + "upgrade" + Constants.FILE_SEP + "auto";
            gear.setSidList(listSID);
            // Entries are regular expressions matched against whole paths, comma-separated like
            // the SIDs.
            if (optionsList.hasOption(CliOption.ZIP_EXCLUSION_LIST.val())) {
                gear.setZipExclusionList(Arrays.asList(optionsList.getOptionValue(CliOption.ZIP_EXCLUSION_LIST.val()).split(",")));
            }
            gear.setZipDestination(absZip);
            // On this path the log bases are only recorded; no directory is created for them.
            gear.setLogsBase(globalLogsLocationBase + Constants.FILE_SEP + configFilesBasePart);
            gear.setUserConfigFile(userConfigFile);
            gear.setGlobalLogsBase(globalLogsLocationBase.getAbsolutePath());
            // Returning here keeps a zip run away from the directory creation and keystore steps
            // below.
            this.nextLink(gear);
            return;
        }

        FileParser configFileParser = getConfigFileParser(userConfigFile);
        File globalLogsLocationBase = new File(getLogsLocation(configFileParser, gear));
        String glbLogsBase = globalLogsLocationBase.getAbsolutePath();

        // getLogsLocation can return the user's global_log_dir verbatim, so a relative value is
        // rejected here. The message shows its absolute form.
        if (!globalLogsLocationBase.isAbsolute()) {
            throw new ConfigurationError(lang.txt("GC_ERR_CREATE_6", glbLogsBase));
        }

        // mkdirs runs when the directory is missing or when the path is a file. For an existing
        // file mkdirs returns false, so the error is raised.
        if (!globalLogsLocationBase.exists() || !globalLogsLocationBase.isDirectory()) {
            boolean dirCreated = globalLogsLocationBase.mkdirs();
            if (!dirCreated) {
                throw new ConfigurationError(lang.txt("GC_ERR_CREATE_5", glbLogsBase));
            }
        }
        final String configFilesBasePart = String.join(Constants.FILE_SEP, "cfgtoollogs", "upgrade", "auto");
        // With a global base of /u01/logs and "/" as separator, logsBase is
        // /u01/logs/cfgtoollogs/upgrade/auto, and config_files, lock and sql are created under it.
        final String logsBase = String.join(Constants.FILE_SEP, glbLogsBase, configFilesBasePart);
        final String configFilesBase = String.join(Constants.FILE_SEP, logsBase, "config_files");
        final String lockFileBase = String.join(Constants.FILE_SEP, logsBase, "lock");
        final String sqlFileBase = String.join(Constants.FILE_SEP, logsBase, "sql");
        File fLogsBase = new File(logsBase);

        // The short-circuit means mkdirs only runs when the path is absent or not a directory. An
        // existing directory is therefore not reported as a failure, since mkdirs returns false
        // for it.
        if ((!fLogsBase.exists() || !fLogsBase.isDirectory()) && !fLogsBase.mkdirs()) {
            throw new ConfigurationError(lang.txt("GC_ERR_CREATE_1", configFilesBasePart, glbLogsBase));
        }

        createConfigDir(configFilesBase);
        createConfigDir(lockFileBase);
        createConfigDir(sqlFileBase);
        // The state file takes the JOBS_TABLE parameter name inside config_files. The lock file is
        // a file named lock inside the lock directory.
        final String stateFile = configFilesBase + Constants.FILE_SEP + Parameters.JOBS_TABLE.val();
        final String lockFile = lockFileBase + Constants.FILE_SEP + "lock";
        gear.setLogsBase(logsBase);
        gear.setGlobalLogsBase(glbLogsBase);
        gear.setConfigFilesBase(configFilesBase);
        gear.setUserConfigFile(userConfigFile);
        gear.setConfigFileParser(configFileParser);
        gear.setInternalConfigFile(internalConfigFile);
        gear.setStateFile(stateFile);
        gear.setLockFile(lockFile);
        gear.setSqlFileDir(sqlFileBase);
        // The keystore is checked last, once the global base exists, because it is rejected if it
        // lies under that base. A null result means no keystore is configured or no parser exists.
        gear.setKeyStore(getAndValidateKeyStore(configFileParser, glbLogsBase));
        this.nextLink(gear);
    }

    /**
     * An IOException is printed to standard error and becomes a null return. Callers treat null as
     * having no config values and use defaults.
     */
    private FileParser getConfigFileParser(String userConfigFile) {
        FileParser configFileParser = null;
        try {
            configFileParser = FileParser.newInstanceWithNormalizedKeys(userConfigFile);
        } catch (IOException e) {
            StdUtil.errPrintln(lang.txt("GC_ERR_CREATE_3", e.getMessage()));
        }
        return configFileParser;
    }

    /**
     * Returns global_log_dir, its former name, or a default under the derived base or the temp
     * directory, and records on the gear whether a directory was configured. For example, a
     * derived base of /u01/app gives /u01/app/cfgtoollogs/autoupgrade. When the parser is null the
     * flag on the gear is left untouched.
     */
    private String getLogsLocation(FileParser configFileParser, CommonGear<?, ?, ?, ?> gear) {
        // if there's an ORACLE_BASE derivable from the config file, default location is ORACLE_BASE/cfgtoollogs/autoupgrade,
        // otherwise the temp directory followed by autoupgrade
        final String oracleBase = getOracleBaseFromConfig(configFileParser);
        String defaultDir = oracleBase != null ? String.join(Constants.FILE_SEP, oracleBase, "cfgtoollogs") : Constants.TMP_DIR;
        final String defaultLocation = String.join(Constants.FILE_SEP, defaultDir, "autoupgrade");
        if (configFileParser == null) {
            StdUtil.errPrintln(lang.txt("GC_ERR_CREATE_4", defaultLocation));
            return defaultLocation;
        }
        // global_log_dir is the current name; autoupg_log_dir, its former name, counts when it is
        // absent.
        String path = configFileParser.getOrDefault(UpgradeConfigParameters.globalLogDir.getGlobalKey(),
                configFileParser.getPropertyValue(UpgradeConfigParameters.autoUpgLogDir.getGlobalKey()));
        // if path==null, the global log dir is not specified and the default location is used
        boolean globalDirSpecified = path != null;
        gear.setGlobalLogDirSet(globalDirSpecified);
        if (!globalDirSpecified) {
            StdUtil.errPrintln(lang.txt("GC_ERR_CREATE_4", defaultLocation));
            return defaultLocation;
        }
        return path;
    }

    /**
     * For every key containing a ".sid" suffix, such as "upg1.sid" with prefix "upg1", both the
     * source and target base values are collected. The set drops duplicates, and sorting makes the
     * pick independent of property order.
     */
    private String getOracleBaseFromConfig(FileParser configFileParser) {
        if (configFileParser == null) return null;

        Set<String> oracleBaseMap = new HashSet<>();
        // A non-logging logger keeps this lookup silent while the log location itself is still
        // being worked out.
        final UpgLogger noLogger = Utilities.getNoLoggingLogger();
        Enumeration<?> configKeys = configFileParser.getProperties().propertyNames();
        while (configKeys.hasMoreElements()) {
            String key = (String) configKeys.nextElement();
            Pattern sidPattern = Pattern.compile("(.+)\\.sid");
            Matcher sidMatcher = sidPattern.matcher(key);

            if (sidMatcher.find()) {
                String prefix = sidMatcher.group(1);
                String orabaseSource = OracleBaseEvaluator.getOracleBaseValue(configFileParser, prefix,
                        UpgradeConfigParameters.sourceHome, UpgradeConfigParameters.sourceBase,
                        noLogger);
                String orabaseTarget = OracleBaseEvaluator.getOracleBaseValue(configFileParser, prefix,
                        UpgradeConfigParameters.targetHome, UpgradeConfigParameters.targetBase,
                        noLogger);
                oracleBaseMap.add(orabaseSource);
                oracleBaseMap.add(orabaseTarget);
            }
        }

        // NAs ignored, first oracle base in alphabetical order picked
        return oracleBaseMap.stream()
                .filter(oracleBase -> !oracleBase.equals("N/A"))
                .sorted()
                .findFirst()
                .orElse(null);
    }

    /**
     * Creates the directory if it is absent and accepts one that already exists. A path that
     * exists as a file fails with GC_ERR_CREATE_2, because mkdirs returns false.
     */
    private void createConfigDir(String path) {
        File fLockFileBase = new File(path);
        if ((!fLockFileBase.exists() || !fLockFileBase.isDirectory()) && !fLockFileBase.mkdirs()) {
            throw new ConfigurationError(lang.txt("GC_ERR_CREATE_2", fLockFileBase.getAbsolutePath()));
        }
    }

    /**
     * Checks the validity of the keystore and returns it's location.
     *
     * @param configFileParser the parsed {@code -config} file.
     * @param globalBase the global base directory configured for autoupgrade.
     * @return the destination path/directory of the keystore.
     */
    Path getAndValidateKeyStore(FileParser configFileParser, String globalBase) {
        if (configFileParser == null) {
            return null;
        }

        // The sentinel "N/A" stands for an unset keystore, which yields a null result.
        String keyStoreConfig = configFileParser.getOrDefault(
                UpgradeConfigParameters.keystore.getGlobalKey(), "N/A");
        if (keyStoreConfig.equals("N/A")) {
            return null;
        }

        Path keyStorePath = Paths.get(keyStoreConfig);
        // A missing directory is created with its parents, and its permissions are then set by
        // SetProtection. An existing path is not changed, only checked below.
        if (!Files.exists(keyStorePath)) {
            try {
                Files.createDirectories(keyStorePath);
                SetProtection.protectPathNow(keyStorePath, Utilities.getNoLoggingLogger());
            } catch (IOException e) {
                throw new ConfigurationError(
                        this.lang.txt("GC_KEYSTORE_DIR_CREATE_FAILED"),
                        e
                );
            }
        }

        if (!Files.isReadable(keyStorePath)) {
            throw new ConfigurationError(
                    this.lang.txt("GC_KEYSTORE_DIR_NOT_READABLE", keyStorePath.toString())
            );
        }

        if (!Files.isWritable(keyStorePath)) {
            throw new ConfigurationError(
                    this.lang.txt("GC_KEYSTORE_DIR_NOT_WRITABLE", keyStorePath.toString())
            );
        }

        // A keystore inside the global base is refused. If the subdirectory check itself throws
        // IOException, that also becomes a configuration error, with no cause attached.
        try {
            if (Utilities.isSubDir(keyStorePath, Paths.get(globalBase))) {
                throw new ConfigurationError(
                        this.lang.txt("GC_KEYSTORE_SUBDIR", keyStorePath.toString(), globalBase)
                );
            }
        } catch (IOException e) {
            throw new ConfigurationError(
                    this.lang.txt("GC_KEYSTORE_SUBDIR_FAILED",
                            keyStorePath.toString(),
                            globalBase
                    )
            );
        }
        return keyStorePath;
    }

}
