/*
 * Declares the shared configuration parameter definitions as static constants, grouped by the
 * factory that builds each one: global, local, overridable and non-inherited, each either required
 * or optional. Every constant is created once, in textual order, when the class is first
 * initialized, and is then reused wherever the parameter is referenced. The quoted key is the text
 * the parameter is known by, and optional parameters also take a second string literal. Subclasses
 * can extend the set, because the only constructor is protected.
 */
package oracle.commons.config;

import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalGlobalParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalLocalParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalNonInheritedParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalOverridableParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newRequiredLocalParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newRequiredOverridableParameter;

import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;

/**
 * Holds common configuration parameters - global, local, overridable and non-inherited.
 *
 */
public class CommonConfigParameters {

    /**
     * Being protected, the constructor blocks construction from unrelated classes outside this
     * package but still lets subclasses extend the constant set.
     */
    protected CommonConfigParameters() {
    }

    /**
     * These four are built with the global factory; progressWritingInterval's key is
     * "json_progress_writing_interval" and its literal is "30", kept as a string like all the
     * others.
     */
    public static final ConfigParameter globalLogDir = newOptionalGlobalParameter("global_log_dir", "N/A");
    public static final ConfigParameter autoUpgLogDir = newOptionalGlobalParameter("autoupg_log_dir", "N/A");
    public static final ConfigParameter keystore = newOptionalGlobalParameter("keystore", "N/A");
    public static final ConfigParameter progressWritingInterval = newOptionalGlobalParameter("json_progress_writing_interval", "30");
    /**
     * sid and sourceHome are the only parameters built with the required-local factory; both still
     * pass "N/A" as their second argument.
     */
    public static final ConfigParameter sid = newRequiredLocalParameter("sid", "N/A");
    public static final ConfigParameter sourceHome = newRequiredLocalParameter("source_home", "N/A");
    public static final ConfigParameter logsDirectory = newOptionalLocalParameter("log_dir", "N/A");
    /**
     * startTime is the only parameter whose literal is "NOW".
     */
    public static final ConfigParameter startTime = newOptionalLocalParameter("start_time", "NOW");
    public static final ConfigParameter checkList = newOptionalLocalParameter("checklist", "N/A");
    public static final ConfigParameter sourceTnsAdminDir = newOptionalLocalParameter("source_tns_admin_dir", "N/A");
    public static final ConfigParameter sourceLdapAdminDir = newOptionalLocalParameter("source_ldap_admin_dir", "N/A");
    public static final ConfigParameter runUtlrp = newOptionalLocalParameter("run_utlrp", "YES");
    public static final ConfigParameter env = newOptionalLocalParameter("env", "N/A");
    public static final ConfigParameter revertBeforeAction = newOptionalLocalParameter("revert_before_action", "N/A");
    public static final ConfigParameter revertAfterAction = newOptionalLocalParameter("revert_after_action", "N/A");
    public static final ConfigParameter createListener = newOptionalLocalParameter("create_listener", "N/A");
    public static final ConfigParameter emcliPath = newOptionalLocalParameter("emcli_path", "N/A");
    public static final ConfigParameter emTargetName = newOptionalLocalParameter("em_target_name", "N/A");
    public static final ConfigParameter emBlackoutSuffix = newOptionalLocalParameter("em_blackout_suffix", "N/A");
    public static final ConfigParameter timezoneUpg = newOptionalLocalParameter("timezone_upg", "N/A");
    public static final ConfigParameter download = newOptionalLocalParameter("download", "YES");
    public static final ConfigParameter patch = newOptionalLocalParameter("patch", "RECOMMENDED");
    public static final ConfigParameter parallelStatsDegree = newOptionalLocalParameter("parallel_stats_degree", "N/A");
    /**
     * The literal here comes from RacRollingOptions.DISABLED.name() rather than being written
     * inline, so it tracks whatever that member reports, and initializing this field also
     * initializes RacRollingOptions.
     */
    public static final ConfigParameter racRolling = newOptionalLocalParameter("rac_rolling", RacRollingOptions.DISABLED.name());
    public static final ConfigParameter drainTimeOut = newOptionalLocalParameter("drain_timeout", "N/A");
    /**
     * The field name drops the "datapatch_" prefix, so search for the full key string when tracing
     * this setting from a config file.
     */
    public static final ConfigParameter terminateBlockingSessions
            = newOptionalLocalParameter("datapatch_terminate_blocking_sessions", "NO");
    /**
     * targetHome is built from its key alone, with no second argument.
     */
    public static final ConfigParameter targetHome = newRequiredOverridableParameter("target_home");
    /**
     * sourceBase is the only parameter built with an extra boolean argument (true).
     */
    public static final ConfigParameter sourceBase = newRequiredOverridableParameter("source_base", true);
    public static final ConfigParameter restoration = newOptionalOverridableParameter("restoration", "YES");
    public static final ConfigParameter dictionaryStatsBefore = newOptionalOverridableParameter("dictionary_stats_before", "YES");
    public static final ConfigParameter dictionaryStatsAfter = newOptionalOverridableParameter("dictionary_stats_after", "YES");
    public static final ConfigParameter fixedStatsBefore = newOptionalOverridableParameter("fixed_stats_before", "YES");
    public static final ConfigParameter rmanCatalogConnectString = newOptionalOverridableParameter("rman_catalog_connect_string", "N/A");
    /**
     * Field and key differ here: winCredentialPath is keyed "wincredential", and the next field is
     * keyed "delete_wincredential_file".
     */
    public static final ConfigParameter winCredentialPath = newOptionalOverridableParameter("wincredential", "N/A");
    public static final ConfigParameter deleteWinCredentialFile = newOptionalOverridableParameter("delete_wincredential_file", "YES");
    /**
     * Both non-inherited parameters are created from their key alone.
     */
    public static final ConfigParameter beforeAction = newOptionalNonInheritedParameter("before_action");
    public static final ConfigParameter afterAction = newOptionalNonInheritedParameter("after_action");
}
