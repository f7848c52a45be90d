/*
 * Declares the upgrade configuration parameters as shared static constants, grouped by the
 * ConfigParameter factory method that builds each one: global, per-database local, nested local,
 * overridable, or non-inherited. The first factory argument is the parameter's key name, and the
 * second, where given, is its default string. ConfigUtils resolves constants like these against a
 * parsed config file, and it treats the string "N/A" as unset both in file values and in defaults.
 */
package oracle.upgrade.autoupgrade.config;

import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;

public class ConfigParameters {

    /**
     * Private so the class is never instantiated; it exists only to hold the static constants.
     */
    private ConfigParameters() {
    }

    /**
     * Global group: autoupg_log_dir is built with no default string, unlike the two below, so
     * nothing here supplies a fallback value for it.
     */
    public final static ConfigParameter autoUpgLogDir   = ConfigParameter.newRequiredGlobalParameter("autoupg_log_dir");
    public final static ConfigParameter keystore        = ConfigParameter.newOptionalGlobalParameter("keystore","N/A");
    public final static ConfigParameter upgradeXML      = ConfigParameter.newOptionalGlobalParameter("upgradexml","YES");

    /**
     * Per-database group: under ConfigUtils.getValue, a default of "N/A" counts as no default. So
     * for sid and source_home, a missing per-database entry yields the caller's fallback;
     * sourceDBClient, for example, returns an empty Optional when source_home resolves to "N/A".
     */
    public final static ConfigParameter sid                     = ConfigParameter.newRequiredLocalParameter ("sid","N/A");
    public final static ConfigParameter sourceHome              = ConfigParameter.newRequiredLocalParameter ("source_home","N/A");
    public final static ConfigParameter upgradeNode             = ConfigParameter.newOptionalLocalParameter("upgrade_node","localhost");
    public final static ConfigParameter logsDirectory           = ConfigParameter.newOptionalLocalParameter("log_dir", "N/A");
    public final static ConfigParameter tune_setting            = ConfigParameter.newOptionalLocalParameter("tune_setting", "N/A");
    /**
     * "NOW" is a real default, not "N/A", so for a parameter whose isLocal is true, getValue
     * returns it when nothing is set, just as it returns the "YES", "NO" and "localhost" defaults
     * here.
     */
    public final static ConfigParameter startTime               = ConfigParameter.newOptionalLocalParameter("start_time", "NOW");
    public final static ConfigParameter pdbs                    = ConfigParameter.newOptionalLocalParameter("pdbs", "N/A");
    public final static ConfigParameter exclusion_list          = ConfigParameter.newOptionalLocalParameter("exclusion_list", "N/A");
    public final static ConfigParameter checkList               = ConfigParameter.newOptionalLocalParameter("checklist", "N/A");
    /**
     * These four directories feed tnsAdmin and ldapAdmin in ConfigUtils.sourceDBClient and
     * targetCDBClient; when unset they resolve to the literal "N/A", which is passed into the
     * execution environment unchanged.
     */
    public final static ConfigParameter sourceTnsAdminDir       = ConfigParameter.newOptionalLocalParameter("source_tns_admin_dir","N/A");
    public final static ConfigParameter targetTnsAdminDir       = ConfigParameter.newOptionalLocalParameter("target_tns_admin_dir","N/A");
    public final static ConfigParameter sourceLdapAdminDir      = ConfigParameter.newOptionalLocalParameter("source_ldap_admin_dir","N/A");
    public final static ConfigParameter targetLdapAdminDir      = ConfigParameter.newOptionalLocalParameter("target_ldap_admin_dir","N/A");
    public final static ConfigParameter runUtlrp                = ConfigParameter.newOptionalLocalParameter("run_utlrp","YES");
    public final static ConfigParameter timezoneUpg             = ConfigParameter.newOptionalLocalParameter("timezone_upg","N/A");
    public final static ConfigParameter env                     = ConfigParameter.newOptionalLocalParameter("env","N/A");
    public final static ConfigParameter targetCdb               = ConfigParameter.newOptionalLocalParameter("target_cdb","N/A");
    /**
     * Built by the nested factory rather than the plain local one; nested and plain local
     * parameters are interleaved here, so check the factory call, not the position, to learn a
     * parameter's kind.
     */
    public final static ConfigParameter targetPdbName           = ConfigParameter.newOptionalLocalNestedParameter("target_pdb_name","N/A");
    public final static ConfigParameter targetPdbCopyOption     = ConfigParameter.newOptionalLocalNestedParameter("target_pdb_copy_option","N/A");
    public final static ConfigParameter keepSourcePdb           = ConfigParameter.newOptionalLocalNestedParameter("keep_source_pdb","NO");
    public final static ConfigParameter revertBeforeAction      = ConfigParameter.newOptionalLocalParameter("revert_before_action","N/A");
    public final static ConfigParameter revertAfterAction       = ConfigParameter.newOptionalLocalParameter("revert_after_action","N/A");
    public final static ConfigParameter sourceDbLink            = ConfigParameter.newOptionalLocalNestedParameter("source_dblink", "N/A");
    /**
     * The field name and the key differ: the config key is close_source.
     */
    public final static ConfigParameter closeRelocateSource     = ConfigParameter.newOptionalLocalNestedParameter("close_source", "YES");
    public final static ConfigParameter skipTdeKeyImport        = ConfigParameter.newOptionalLocalParameter("skip_tde_key_import","NO");
    public final static ConfigParameter dropWindowsSourceService= ConfigParameter.newOptionalLocalParameter("drop_win_src_service","N/A");
    public final static ConfigParameter manageStandbysClause    = ConfigParameter.newOptionalLocalParameter("manage_standbys_clause","N/A");
    public final static ConfigParameter removeRac               = ConfigParameter.newOptionalLocalParameter("remove_rac_config", "YES");
    public final static ConfigParameter ignoreErrors            = ConfigParameter.newOptionalLocalParameter("ignore_errors","N/A");
    public final static ConfigParameter runDictionaryHealth     = ConfigParameter.newOptionalLocalParameter("run_dictionary_health", "N/A");

    /**
     * Overridable group: ConfigUtils.getValue tries the per-database value first and then, for
     * these, the global value before the default. target_home has no default, so when neither
     * level sets it, targetCDBClient gets "N/A" and returns an empty Optional. It is also the only
     * required one here built without the extra true flag.
     */
    public final static ConfigParameter targetHome              = ConfigParameter.newRequiredOverridableParameter("target_home");
    public final static ConfigParameter targetVersion           = ConfigParameter.newRequiredOverridableParameter("target_version", true);
    public final static ConfigParameter targetBase              = ConfigParameter.newRequiredOverridableParameter("target_base", true);
    public final static ConfigParameter sourceBase              = ConfigParameter.newRequiredOverridableParameter("source_base", true);
    public final static ConfigParameter removeUnderscoreParameters = ConfigParameter.newOptionalOverridableParameter("remove_underscore_parameters", "NO");
    public final static ConfigParameter restoration             = ConfigParameter.newOptionalOverridableParameter("restoration", "YES");
    public final static ConfigParameter raiseCompatible         = ConfigParameter.newOptionalOverridableParameter("raise_compatible", "NO");
    public final static ConfigParameter dropGRPAfterUpgrade     = ConfigParameter.newOptionalOverridableParameter("drop_grp_after_upgrade", "NO");
    public final static ConfigParameter enableLocalUndo         = ConfigParameter.newOptionalOverridableParameter("enable_local_undo", "NO");
    public final static ConfigParameter catctlOptions           = ConfigParameter.newOptionalOverridableParameter("catctl_options", "N/A");
    public final static ConfigParameter replay                  = ConfigParameter.newOptionalOverridableParameter("replay", "NO");
    public final static ConfigParameter deferStandbyLogShipping = ConfigParameter.newOptionalOverridableParameter("defer_standby_log_shipping", "NO");
    /**
     * The default is the name of NetworkFileOption.FULL, so renaming that enum constant changes
     * this default string.
     */
    public final static ConfigParameter manageNetworkFiles      = ConfigParameter.newOptionalOverridableParameter("manage_network_files", NetworkFileOption.FULL.name());
    public final static ConfigParameter dictionaryStatsBefore   = ConfigParameter.newOptionalOverridableParameter("dictionary_stats_before", "YES");
    public final static ConfigParameter dictionaryStatsAfter    = ConfigParameter.newOptionalOverridableParameter("dictionary_stats_after", "YES");
    public final static ConfigParameter fixedStatsBefore        = ConfigParameter.newOptionalOverridableParameter("fixed_stats_before", "YES");

    /**
     * Non-inherited group: each is built from a key alone, with no default string.
     */
    public final static ConfigParameter delDuringUpg            = ConfigParameter.newOptionalNonInheritedParameter("del_during_upgrade_pfile");
    public final static ConfigParameter addDuringUpg            = ConfigParameter.newOptionalNonInheritedParameter("add_during_upgrade_pfile");
    public final static ConfigParameter delAfterUpg             = ConfigParameter.newOptionalNonInheritedParameter("del_after_upgrade_pfile");
    public final static ConfigParameter addAfterUpg             = ConfigParameter.newOptionalNonInheritedParameter("add_after_upgrade_pfile");
    public final static ConfigParameter beforeAction            = ConfigParameter.newOptionalNonInheritedParameter("before_action");
    public final static ConfigParameter afterAction             = ConfigParameter.newOptionalNonInheritedParameter("after_action");
}
