/*
 * Declares the upgrade configuration keys as static ConfigParameter constants, each built from the
 * key name used in the config file and, for most, a default value. The factory called for each
 * constant sets its category: optional global, optional local, optional local nested, required or
 * optional overridable, or optional non-inherited.
 */
package oracle.upgrade.autoupgrade.config;

import oracle.commons.config.CommonConfigParameters;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;

public final class UpgradeConfigParameters extends CommonConfigParameters {
  /**
   * No instances; the constants are read through the class.
   */
  private UpgradeConfigParameters() {}

  public static final ConfigParameter upgradeXML = ConfigParameter.newOptionalGlobalParameter("upgradexml", "YES");
  public static final ConfigParameter upgradeNode = ConfigParameter.newOptionalLocalParameter("upgrade_node", "localhost");
  /**
   * The "N/A" default is what TuneSettingsParser.mapTuneSettings treats as no settings. Any other
   * default without an = would fail its key=value check.
   */
  public static final ConfigParameter tune_setting = ConfigParameter.newOptionalLocalParameter("tune_setting", "N/A");
  /**
   * Many defaults here are the strings "N/A", "NO" or "YES" rather than null, so code reading them
   * compares against that text.
   */
  public static final ConfigParameter pdbs = ConfigParameter.newOptionalLocalParameter("pdbs", "N/A");
  public static final ConfigParameter exclusion_list = ConfigParameter.newOptionalLocalParameter("exclusion_list", "N/A");
  public static final ConfigParameter targetTnsAdminDir = ConfigParameter.newOptionalLocalParameter("target_tns_admin_dir", "N/A");
  public static final ConfigParameter targetLdapAdminDir = ConfigParameter.newOptionalLocalParameter("target_ldap_admin_dir", "N/A");
  public static final ConfigParameter targetCdb = ConfigParameter.newOptionalLocalParameter("target_cdb", "N/A");
  public static final ConfigParameter targetPdbName = ConfigParameter.newOptionalLocalNestedParameter("target_pdb_name", "N/A");
  public static final ConfigParameter targetPdbCopyOption = ConfigParameter.newOptionalLocalNestedParameter("target_pdb_copy_option", "N/A");
  public static final ConfigParameter targetIsRemote = ConfigParameter.newOptionalLocalParameter("target_is_remote", "NO");
  public static final ConfigParameter keepSourcePdb = ConfigParameter.newOptionalLocalNestedParameter("keep_source_pdb", "NO");
  public static final ConfigParameter sourceDbLink = ConfigParameter.newOptionalLocalNestedParameter("source_dblink", "N/A");
  public static final ConfigParameter dropDbLink = ConfigParameter.newOptionalLocalNestedParameter("drop_dblink", "NO");
  public static final ConfigParameter closeRelocateSource = ConfigParameter.newOptionalLocalNestedParameter("close_source", "YES");
  /**
   * The default is the string "0", not a number.
   */
  public static final ConfigParameter parallelPdbCreationClause = ConfigParameter.newOptionalLocalNestedParameter("parallel_pdb_creation_clause", "0");
  public static final ConfigParameter dropWindowsSourceService = ConfigParameter.newOptionalLocalParameter("drop_win_src_service", "N/A");
  public static final ConfigParameter manageStandbysClause = ConfigParameter.newOptionalLocalParameter("manage_standbys_clause", "N/A");
  public static final ConfigParameter removeRac = ConfigParameter.newOptionalLocalParameter("remove_rac_config", "YES");
  public static final ConfigParameter ignoreErrors = ConfigParameter.newOptionalLocalParameter("ignore_errors", "N/A");
  public static final ConfigParameter runDictionaryHealth = ConfigParameter.newOptionalLocalParameter("run_dictionary_health", "N/A");
  public static final ConfigParameter keepPdbSaveState = ConfigParameter.newOptionalLocalNestedParameter("keep_pdb_save_state", "YES");
  public static final ConfigParameter skipTdeKeyImport = ConfigParameter.newOptionalLocalParameter("skip_tde_key_import", "NO");
  public static final ConfigParameter dbLink4TargetCDBROOT = ConfigParameter.newOptionalLocalNestedParameter("target_cdbroot_dblink", "N/A");
  public static final ConfigParameter folder = ConfigParameter.newOptionalLocalParameter("folder", "N/A");
  public static final ConfigParameter createOracleHome = ConfigParameter.newOptionalLocalParameter("create_oracle_home", "NO");
  /**
   * The default is taken from DbEdition.EE's prefix rather than a literal, so it follows that
   * enum.
   */
  public static final ConfigParameter targetEdition = ConfigParameter.newOptionalLocalParameter("target_edition", DbEdition.EE.getPrefix());
  /**
   * These two take a boolean flag instead of a default value. TargetCDBValidator passes
   * target_base when it resolves the Oracle base.
   */
  public static final ConfigParameter targetVersion = ConfigParameter.newRequiredOverridableParameter("target_version", true);
  public static final ConfigParameter targetBase = ConfigParameter.newRequiredOverridableParameter("target_base", true);
  public static final ConfigParameter removeUnderscoreParameters = ConfigParameter.newOptionalOverridableParameter("remove_underscore_parameters", "NO");
  public static final ConfigParameter raiseCompatible = ConfigParameter.newOptionalOverridableParameter("raise_compatible", "NO");
  public static final ConfigParameter dropGRPAfterUpgrade = ConfigParameter.newOptionalOverridableParameter("drop_grp_after_upgrade", "NO");
  public static final ConfigParameter enableLocalUndo = ConfigParameter.newOptionalOverridableParameter("enable_local_undo", "NO");
  public static final ConfigParameter catctlOptions = ConfigParameter.newOptionalOverridableParameter("catctl_options", "N/A");
  public static final ConfigParameter replay = ConfigParameter.newOptionalOverridableParameter("replay", "NO");
  public static final ConfigParameter deferStandbyLogShipping = ConfigParameter.newOptionalOverridableParameter("defer_standby_log_shipping", "NO");
  public static final ConfigParameter stopRedoApply = ConfigParameter.newOptionalOverridableParameter("stop_redo_apply", "NO");
  /**
   * The default is the enum constant's name, so renaming NetworkFileOption.FULL changes the
   * default text.
   */
  public static final ConfigParameter manageNetworkFiles = ConfigParameter.newOptionalOverridableParameter("manage_network_files", NetworkFileOption.FULL.name());
  public static final ConfigParameter patchInUpgradeMode = ConfigParameter.newOptionalOverridableParameter("patch_in_upgrade_mode", "NO");
  public static final ConfigParameter exportRmanBackup = ConfigParameter.newOptionalOverridableParameter("export_rman_backup_for_noncdb_to_pdb", "YES");


  /**
   * These four pfile parameters take only a key and no default.
   */
  public static final ConfigParameter delDuringUpg = ConfigParameter.newOptionalNonInheritedParameter("del_during_upgrade_pfile");
  public static final ConfigParameter addDuringUpg = ConfigParameter.newOptionalNonInheritedParameter("add_during_upgrade_pfile");
  public static final ConfigParameter delAfterUpg = ConfigParameter.newOptionalNonInheritedParameter("del_after_upgrade_pfile");
  public static final ConfigParameter addAfterUpg = ConfigParameter.newOptionalNonInheritedParameter("add_after_upgrade_pfile");

}
