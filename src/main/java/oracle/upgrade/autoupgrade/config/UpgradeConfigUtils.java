/*
 * Static helpers of the upgrade utility: they check pfiles, choose the deploy option for an entry,
 * read config values by entry prefix with a default, and build SQL clients for the source database
 * or the target CDB of one entry. Values missing from the config are carried as "N/A", which the
 * readers here treat as unset. A missing home means no client, and a missing target CDB or target
 * home means the CDB is not reported as up.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.config.parser.FileParser;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.TuneSetting;

/**
 * Static helpers of the upgrade utility for checking config values and reaching the databases of
 * one config entry.
 */
public final class UpgradeConfigUtils {

    private UpgradeConfigUtils() {
    }

    /**
     * Returns true as soon as one pfile fails Utilities.checkFile; "N/A" stands for no file. Keys
     * are file paths and values are the parameters they come from.
     */
    public static boolean pfilesAreInvalid(final Map<String, String> pfiles, final UpgLogger logger) {
        // Stops at the first failing file, so files later in the map's iteration order are not
        // checked.
        for (final Map.Entry<String, String> e : pfiles.entrySet()) {
            if (!e.getKey().equals("N/A") && !Utilities.checkFile(e.getKey(), e.getValue(), logger)) {
                return true;
            }
        }
        // An empty map, or one holding only "N/A" keys, counts as valid.
        return false;
    }

    public static WorkOption deriveDeployOption(boolean isCDB, boolean targetCdbIsDefined,
            String sourceVersion, String targetVersion, List<ClonedDB> clonedDbs,
            Map<TuneSetting, String> tuneSetting) {
        // Conditions are tried in order and the first match wins; any cloned database gives
        // unplugRelocate, whatever the other inputs.
        if (clonedDbs.size() > 0) {
            return WorkOption.unplugRelocate;
        } else if (isCDB && tuneSetting.containsKey(TuneSetting.PROACTIVE_FIXUPS)
                && (tuneSetting.get(TuneSetting.PROACTIVE_FIXUPS).equalsIgnoreCase("true"))) {
            // A CDB whose PROACTIVE_FIXUPS tune setting is true in any case, such as TRUE; the
            // containsKey test keeps a missing key from reaching equalsIgnoreCase.
            return WorkOption.proactiveFixups;
        } else if (isCDB && targetCdbIsDefined) {
            // A CDB with a target CDB and without proactive fixups.
            return WorkOption.unplugPlug;
        } else if (Utilities.getMajorVersion(targetVersion) >= 20 && !isCDB) {
            // Tested before the target CDB case, so a non-CDB going to major version 21 gets
            // noncdb20 even when a target CDB is defined.
            return WorkOption.noncdb20;
        } else if (!isCDB && targetCdbIsDefined) {
            // Only non-CDBs whose target major version is below 20 and that have a target CDB get
            // here; the result is sameverpdb when Utilities.cmpVersions(source, target, 1) returns
            // 0, else noncdb2pdb.
            if (Utilities.cmpVersions(sourceVersion, targetVersion, 1) == 0) {
                return WorkOption.sameverpdb;
            }
            return WorkOption.noncdb2pdb;
        }
        // Left over: a CDB with neither proactive fixups nor a target CDB, or a non-CDB below
        // major version 20 without a target CDB.
        return WorkOption.normal;
    }

    public static Optional<String> getValue(final FileParser fileParser, final ConfigParameter parameter,
            final String prefix) {
        return CommonConfigUtils.getValue(fileParser, parameter, prefix);
    }

    public static String getValueOrDefault(final FileParser fileParser, final ConfigParameter parameter,
            final String prefix, final String defaultValue) {
        // An absent value yields the given default, which the callers here set to "N/A".
        return getValue(fileParser, parameter, prefix).orElse(defaultValue);
    }

    /**
     * @return whether the target CDB of the entry is open
     */
    public static boolean isTargetCDBUp(final UpgradeSettingsGear gear, final String prefix) {
        final FileParser fileParser = gear.getConfigFileParser();
        final String targetCdb = getValueOrDefault(fileParser, UpgradeConfigParameters.targetCdb, prefix, "N/A");
        final String targetHome = getValueOrDefault(fileParser, UpgradeConfigParameters.targetHome, prefix, "N/A");
        // Either value unset gives false without building the validator.
        if (targetCdb.equals("N/A") || targetHome.equals("N/A")) {
            return false;
        }
        // Otherwise a TargetCDBValidator is built for the entry, and its dbStatus decides the
        // result.
        return new TargetCDBValidator(targetCdb, targetHome, gear, prefix, gear.getLogger()).dbStatus.isOpen();
    }

    /**
     * A SQL client for the target CDB of one entry; empty only when target_home resolves to
     * nothing. An unset target_cdb is passed on as "N/A".
     */
    public static Optional<ExecuteSql> targetCDBClient(final UpgradeSettingsGear gear, final String prefix,
            final UpgLogger logger, final String logDirectory) {
        // For the target side, the SID handed to the environment is the target_cdb value.
        return client(gear, prefix, logger, logDirectory, UpgradeConfigParameters.targetCdb,
                UpgradeConfigParameters.targetHome, UpgradeConfigParameters.targetTnsAdminDir,
                UpgradeConfigParameters.targetLdapAdminDir, UpgradeConfigParameters.targetBase);
    }

    /**
     * Source-side counterpart of targetCDBClient; empty only when source_home resolves to nothing.
     */
    public static Optional<ExecuteSql> sourceDBClient(final UpgradeSettingsGear gear, final String prefix,
            final UpgLogger logger, final String logDirectory) {
        // For the source side, the SID is the entry's sid parameter.
        return client(gear, prefix, logger, logDirectory, UpgradeConfigParameters.sid,
                UpgradeConfigParameters.sourceHome, UpgradeConfigParameters.sourceTnsAdminDir,
                UpgradeConfigParameters.sourceLdapAdminDir, UpgradeConfigParameters.sourceBase);
    }

    private static Optional<ExecuteSql> client(final UpgradeSettingsGear gear, final String prefix,
            final UpgLogger logger, final String logDirectory, final ConfigParameter sidParam,
            final ConfigParameter homeParam, final ConfigParameter tnsParam, final ConfigParameter ldapParam,
            final ConfigParameter baseParam) {
        final FileParser fileParser = gear.getConfigFileParser();
        final String oracleHome = getValueOrDefault(fileParser, homeParam, prefix, "N/A");
        // The home is read first; without it no environment is built and the result is empty.
        if (oracleHome.equals("N/A")) {
            return Optional.empty();
        }
        // The SID, TNS and LDAP directories default to "N/A" when unset, while the Oracle base
        // comes from the gear's getOracleBaseOrElse for the entry; the log directory goes to
        // setEnvPath.
        final ExecutionEnv env = new ExecutionEnv.ExecutionEnvBuilder(oracleHome)
                .oracleSid(getValueOrDefault(fileParser, sidParam, prefix, "N/A"))
                .oracleBase(gear.getOracleBaseOrElse(prefix, baseParam))
                .tnsAdmin(getValueOrDefault(fileParser, tnsParam, prefix, "N/A"))
                .ldapAdmin(getValueOrDefault(fileParser, ldapParam, prefix, "N/A"))
                .setEnvPath(logDirectory)
                .build();
        return Optional.of(ExecuteSql.execNoConfig(env, logger,
                UpgradeUtilities.getBasicConfigFunc(Collections.emptyList())));
    }
}
