/*
 * Helpers for reading the upgrade configuration: they resolve a parameter's value for one
 * database, check referenced files, supply the start-time pattern and build information, and open
 * SQL clients on the source or target database. Value lookup runs from getValueOrDefault to
 * getValue to getGlobalValue, checking the per-database key, then the global key, then the
 * parameter's own default, with "N/A" treated as unset at every step. sourceDBClient and
 * targetCDBClient resolve homes, SIDs and admin directories through that chain and build an
 * ExecutionEnv only when a home is found.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import oracle.commons.config.parser.FileParser;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * Each key and its value go to Utilities.checkFile; the first failing check returns true at
     * once, leaving later entries unchecked. An empty map returns false.
     */
    public static boolean pfilesAreInvalid(Map<String, String> pfiles,
            UpgLogger logger) {
        for (Map.Entry<String, String> e : pfiles.entrySet()) {
            final String pfile = e.getKey();
            final String reference = e.getValue();
            if (!Utilities.checkFile(pfile, reference, logger)) {
                return true; // there are some non-existing files
            }
        }
        return false;
    }

    /**
     * Compiled anew on each call. Matches a relative time of one or two number-unit parts, with
     * unit h or m in either case: "+1h30m" gives groups 1h, h, 30m and m, while "NOW" or "+90"
     * does not match.
     */
    public static Pattern startTimePattern() {
        return Pattern.compile("^\\+(\\d+([hm]))(\\d+([hm]))?$",
                Pattern.CASE_INSENSITIVE);
    }

    public static Map<String, String> buildInfo() {
        // getBundle throws MissingResourceException if the bundle is absent; otherwise every key
        // it reports is copied into a new mutable map.
        ResourceBundle RB = ResourceBundle.getBundle("resources.common.build_info");
        Map<String, String> map = new HashMap<>();
        Enumeration<String> em = RB.getKeys();
        while (em.hasMoreElements()) {
            final String key = em.nextElement();
            String value;
            if (RB.containsKey(key)) {
                value = RB.getString(key);
            } else {
                value = "N/A";
            }
            map.put(key, value);
        }
        return map;
    }

    public static Optional<ExecuteSql> targetCDBClient(SettingsGear gear, String dbSid, UpgLogger logger,
                                                       String logDirectory) {
        FileParser fileParser = gear.getConfigFileParser();
        // All four values are resolved before the home check, with "N/A" as the fallback; the SID
        // and admin directories may stay "N/A" and are passed on as such.
        final String oracleSid = ConfigUtils.getValueOrDefault(fileParser, ConfigParameters.targetCdb, dbSid, "N/A");
        final String oracleHome = ConfigUtils.getValueOrDefault(fileParser, ConfigParameters.targetHome, dbSid, "N/A");
        final String tnsAdmin = ConfigUtils.getValueOrDefault(fileParser, ConfigParameters.targetTnsAdminDir, dbSid, "N/A");
        final String ldapAdmin = ConfigUtils.getValueOrDefault(fileParser, ConfigParameters.targetLdapAdminDir, dbSid, "N/A");
        if (oracleHome.equals("N/A")) {
            return Optional.empty();
        }
        return Optional.of(
                ExecuteSql.execNoConfig(new ExecutionEnv.ExecutionEnvBuilder(oracleHome)
                        .oracleSid(oracleSid)
                        .oracleBase(gear.getOracleBaseOrElse(dbSid, ConfigParameters.targetBase))
                        .tnsAdmin(tnsAdmin)
                        .ldapAdmin(ldapAdmin)
                        .setEnvPath(logDirectory).build(),
                        logger, Collections.emptyList()));

    }

    /**
     * Same steps as targetCDBClient, but the SID comes from sid, the home from source_home and the
     * base from source_base.
     */
    public static Optional<ExecuteSql> sourceDBClient(SettingsGear gear, String dbSid, UpgLogger logger,
                                                      String logDirectory) {
        FileParser fileParser = gear.getConfigFileParser();
        final String oracleSid = ConfigUtils.getValueOrDefault(fileParser, ConfigParameters.sid, dbSid, "N/A");
        final String oracleHome = ConfigUtils.getValueOrDefault(fileParser, ConfigParameters.sourceHome, dbSid, "N/A");
        final String tnsAdmin = ConfigUtils.getValueOrDefault(fileParser, ConfigParameters.sourceTnsAdminDir, dbSid, "N/A");
        final String ldapAdmin = ConfigUtils.getValueOrDefault(fileParser, ConfigParameters.sourceLdapAdminDir, dbSid, "N/A");
        if (oracleHome.equals("N/A")) {
            return Optional.empty();
        }
        return Optional.of(
                ExecuteSql.execNoConfig(new ExecutionEnv.ExecutionEnvBuilder(oracleHome)
                        .oracleSid(oracleSid)
                        .oracleBase(gear.getOracleBaseOrElse(dbSid, ConfigParameters.sourceBase))
                        .tnsAdmin(tnsAdmin)
                        .ldapAdmin(ldapAdmin)
                        .setEnvPath(logDirectory).build(),
                        logger, Collections.emptyList()));
    }

    public static String getValueOrDefault(FileParser fileParser, ConfigParameter parameter, String dbSid, String defaultValue) {
        return getValue(fileParser, parameter, dbSid).orElse(defaultValue);
    }

    public static Optional<String> getValue(FileParser fileParser, ConfigParameter parameter, String dbSid) {

        // only parameters that may be set per database are resolved here
        if (!parameter.isLocal()) return Optional.empty();

        String value;
        // A per-database value of "N/A" is treated like a missing one. Example: with a
        // per-database entry of "N/A" and a global value of "/u01/app", an overridable parameter
        // returns "/u01/app", while a non-overridable one ignores the global value and falls to
        // its default.
        value = fileParser.getOrDefault(parameter.getLocalKey(dbSid), null);
        if (value != null && !value.equals("N/A")) return Optional.of(value);

        Optional<String> globalValueO = getGlobalValue(fileParser, parameter);
        if (parameter.isOverridable() && globalValueO.isPresent()) {
            return globalValueO;
        }

        // A default of "N/A" counts as absent, so callers see an empty Optional and
        // getValueOrDefault substitutes its own fallback.
        String defaultValue = parameter.getDefaultValue();
        if (defaultValue != null && !defaultValue.equals("N/A")) {
            return Optional.of(defaultValue);
        }
        return Optional.empty();
    }

    private static Optional<String> getGlobalValue(FileParser fileParser, ConfigParameter parameter) {

        if (!parameter.isGlobal()) return Optional.empty();

        String value = fileParser.getOrDefault(parameter.getGlobalKey(), null);
        if (value != null && !value.equals("N/A")) return Optional.of(value);

        // overridable parameters fall back to their default in getValue
        if (parameter.isOverridable()) return Optional.empty();

        // Non-overridable global parameters get their default from this method.
        String defaultValue = parameter.getDefaultValue();
        if (defaultValue != null && !defaultValue.equals("N/A")) {
            return Optional.of(defaultValue);
        }
        return Optional.empty();
    }

}
