package oracle.upgrade.commons.helpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.commons.config.Settings;
import oracle.commons.io.pfile.PFileManager;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.errors.COM110;
import oracle.commons.utils.errors.COM116;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1606;
import oracle.upgrade.autoupgrade.utils.errors.UPG1607;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The helpers of the upgrade utility; the generic ones are inherited from Utilities.
 */
public class UpgradeUtilities extends Utilities {

    private static final String SUPPORTED_VERSIONS = "build.supported_target_versions";

    protected UpgradeUtilities() {
    }

    public static byte[] base64ToBytes(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    /**
     * @return whether the distributed upgrade of the database was asked for in tune_setting
     */
    public static boolean isDistributedUpgrade(CommonConfig config) {
        return config.getTuneSetting(TuneSetting.DISTRIBUTED_UPGRADE).isPresent();
    }

    /**
     * @return the configuration of the job's database
     */
    public static Optional<UpgradeConfig> getUpgradeConfigFromJob(CommonJob<?, ?, ?> job) {
        return Settings.getInstance().findOptionalConfigFromSID(job.getOracleSid())
                       .filter(UpgradeConfig.class::isInstance)
                       .map(UpgradeConfig.class::cast);
    }

    /**
     * @return the latest job of the configuration's database
     */
    public static Optional<UpgradeJob> getJobFromUpgradeConfig(UpgradeConfig uc) {
        return AutoUpgradeMain.jobsTable.entrySet().stream()
                                        .filter(e -> e.getValue().getOracleSid().equalsIgnoreCase(uc.getSID()))
                                        .max(Map.Entry.comparingByKey())
                                        .map(Map.Entry::getValue);
    }

    /**
     * For SQL on a database known only by its environment (see ExecuteSql.execNoConfig): the
     * configuration holds the SID and home of the environment and, when given, the containers of
     * a CDB.
     */
    public static Function<ExecutionEnv, UpgradeConfig> getBasicConfigFunc(List<Container> containers) {
        return env -> new UpgradeConfigBuilder()
                .sid(env.getOracleSid())
                .dbName(env.getOracleSid())
                .sourceHome(env.getOracleHome())
                .logDir(Constants.TMP_DIR)
                .cdb(!containers.isEmpty())
                .containers(containers)
                .build();
    }

    /**
     * A logger of its own file only, not sharing the job's user and error logs.
     */
    public static UpgLogger createNonSharedLogger(String logsBase, String logName, String sid) {
        final UpgLogger nonShared = new UpgLoggerBuilder(logsBase)
                .newAppender(logName)
                .debug(Settings.isSettingsDefined() && Settings.getInstance().isDebug())
                .create();
        nonShared.info(Language.getInstance().entxt("LOG_TWO_VALUES", sid, logName));
        return nonShared;
    }

    /**
     * The parameter the database refused (LRM-00101) is read back from the status reason and
     * commented out in the PFILEs the utility wrote for the database.
     */
    public static void deleteUnknownParameterFromPfile(CheckForErrorsStatus retStat, UpgradeConfig uc, UpgLogger logger) {
        final Language lang = Language.getInstance();
        // The reason is UNKNOWN_PARAMETER_DETECTED with the name filled in; the text around a
        // marker put in its place gives what to cut off.
        final String template = lang.txt("UNKNOWN_PARAMETER_DETECTED", "\u0000");
        final String reason = retStat.getStatusReason();
        final int idx = template.indexOf('\u0000');
        if (idx < 0 || !reason.startsWith(template.substring(0, idx)) || !reason.endsWith(template.substring(idx + 1))) {
            logger.warn(lang.entxt("LOG_ONE_VALUE", reason));
            return;
        }
        final String param = reason.substring(idx, reason.length() - (template.length() - idx - 1)).trim();
        for (PFileScope scope : PFileScope.values()) {
            final Path pfile = Paths.get(scope.getFullPFileLocation(uc));
            if (!Files.exists(pfile)) {
                continue;
            }
            try {
                PFileManager.newSmartInstance(pfile, logger).removeParameter(param);
            } catch (IOException e) {
                logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            }
        }
    }

    /**
     * Checks the source and target versions against the supported versions of the build: the
     * target must be one of build.supported_target_versions, the source at least the first of
     * them and below the target.
     */
    public static void validateSupportedVersionForTheUpgradeScenario(UpgradeConfig uc, UpgLogger logger)
            throws UPG1607, UPG1606, COM110, COM116 {
        final List<String> versions = supportedVersions();
        if (versions.isEmpty()) {
            throw new COM116(SUPPORTED_VERSIONS);
        }
        final String source = uc.getSourceVersion();
        final String target = uc.getTargetVersion();
        logger.info(Language.getInstance().entxt("LOG_TWO_VALUES", source, target));
        if (!isSupported(target, versions)) {
            throw new UPG1607(target);
        }
        try {
            if (cmpVersions(source, versions.get(0)) < 0 || cmpVersions(source, target, 1) >= 0) {
                throw new UPG1606(source, target);
            }
        } catch (NumberFormatException e) {
            throw new COM110(source);
        }
    }

    /**
     * @return build.supported_target_versions of the build information, the first being the
     *         lowest source version; empty when the build does not name them
     */
    private static List<String> supportedVersions() {
        final ResourceBundle buildInfo = ResourceBundle.getBundle("resources.common.build_info");
        if (!buildInfo.containsKey(SUPPORTED_VERSIONS)) {
            return new ArrayList<>();
        }
        return Arrays.stream(buildInfo.getString(SUPPORTED_VERSIONS).split(",")).map(String::trim).collect(Collectors.toList());
    }

    /**
     * @return whether the version matches one of the versions, each compared at its own precision
     * @throws COM110 when the version is not a dotted number
     */
    private static boolean isSupported(String version, List<String> versions) throws COM110 {
        try {
            for (String supported : versions) {
                if (cmpVersions(version, supported, occurs(supported, '.')) == 0) {
                    return true;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            throw new COM110(version);
        }
    }

    /**
     * @return the default COMPATIBLE of a supported target release, e.g. "19.0.0" for 19 and
     *         "12.2.0" for 12.2.0.1; "N/A" for a release the build does not support
     */
    public static String getDefaultCompatible(String targetVersion) {
        try {
            if (!isSupported(targetVersion, supportedVersions())) {
                return "N/A";
            }
        } catch (COM110 e) {
            return "N/A";
        }
        if (getMajorVersion(targetVersion) >= 18) {
            return getMajorVersion(targetVersion) + ".0.0";
        }
        // 12.1 databases default to 12.0.0; older releases keep their first two numbers.
        return cmpVersions(targetVersion, "12.1", 1) == 0 ? "12.0.0" : convert_version_to_n_dots(targetVersion, 1) + ".0";
    }

    /**
     * @return whether the source of an unplug-relocate is a non-CDB; empty when no source
     *         database is configured
     */
    public static Optional<Boolean> unplugRelocateSourceIsNonCDB(UpgradeConfig uc) {
        return uc.getClonedDBs().stream().findFirst().map(ClonedDB::isNonCDB);
    }

    /**
     * @return the PDBs of a database with standbys that are not kept on the standbys, e.g. those
     *         left out by manage_standbys_clause
     */
    public static List<String> getStandbyNonePdbList(UpgradeConfig uc) throws AutoUpgException {
        if (uc.getStandbyDbList().isEmpty()) {
            return new ArrayList<>();
        }
        return uc.getPdbList().stream()
                 .map(c -> c.getName())
                 .filter(name -> !uc.getStandbyPdbSet().contains(name))
                 .sorted(Comparator.naturalOrder())
                 .collect(Collectors.toList());
    }

    /**
     * @return "limit#used" of the recovery area, in bytes
     */
    public static String getFlashbackSpaceInfo(UpgradeConfig uc, UpgLogger logger, Stage stage)
            throws SQLException, AutoUpgException {
        return ExecuteSql.smartExec(logger, uc, stage)
                         .simpleQuery("SELECT SPACE_LIMIT || '#' || SPACE_USED FROM SYS.V$RECOVERY_FILE_DEST;")
                         .trim();
    }

    /**
     * @return whether both files hold the same bytes
     */
    public static boolean sameBinaryFile(AnyFile source, AnyFile target) throws IOException {
        return Files.mismatch(source.getPath(), target.getPath()) == -1;
    }

    /**
     * @return whether both files hold the same bytes
     */
    public static boolean compareFiles(Path source, Path target, UpgLogger logger) throws IOException {
        final boolean same = Files.mismatch(source, target) == -1;
        logger.info(Language.getInstance().entxt("LOG_TWO_VALUES", source + " " + target, same));
        return same;
    }
}
