/*
 * Loads, by reflection, each class named in CHECKS from the checks package and builds it through
 * its first public constructor with the given engine, keeping the order of the array. The
 * constructor keeps every listed class. commonChecks keeps only the classes that are CommonCheck
 * or extend it, and hands them back as a lambda. Both paths go through make, so a name with no
 * class, or a constructor that fails, stops the whole build with an IllegalStateException that
 * carries the name.
 */
package oracle.upgrade.commons.dbinspector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.ICheckList;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.checks.CommonCheck;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The checks of the upgrade, each made with the engine of the database under inspection.
 */
public class CheckList implements ICheckList<UpgradeConfig, Stage, ContextValues> {

  /** The check classes of the package oracle.upgrade.commons.dbinspector.checks. */
  private static final String[] CHECKS = {
      "ahf_compliance", "amd_exists", "apex_manual_upgrade", "apex_patch", "apex_upgrade_msg",
      "apex_version_5", "appl_principal", "apply_progress_opt", "archive_mode_on",
      "au_rac_rolling_patching_ready", "audsys_job_exist", "audtab_enc_ts", "audunified_lob_type",
      "auto_login_keystore_required", "awr_expired_snapshots", "band4_jpeg_exist",
      "basic_lexer_lang_pref", "basic_lexer_stemmer_auto_pref", "case_insensitive_auth",
      "cdb_only_support", "compatible_grp", "compatible_not_set", "constraint_precheck_unmarked",
      "create_windows_service", "ctx_shadow_index", "cycle_number", "data_mining_object",
      "datapatch_timeout_settings", "db_block_size", "dba_role_username", "dblink_isvalid",
      "default_resource_limit", "depend_usr_tables", "deploy_job_validations",
      "desupport_92_wrap_format", "desupport_rac_on_se", "dictionary_health",
      "dictionary_protected_objects", "dictionary_stats", "dir_symlinks", "discard_pdb_saved_state",
      "disk_space_for_logging", "disk_space_for_recovery_area", "duplic_sys_system_objs",
      "dv_audit_used", "dv_custom_realm_and_command_rule", "dv_enabled", "dv_no_ols",
      "dv_role_grants", "dv_simulation", "eds_exists", "em_express_present", "em_present",
      "enable_local_undo", "exadata_use_large_pages", "exclusive_mode_auth", "exf_rul_exists",
      "existence_of_datapump_aq_tables", "file_group_objects", "files_backup_mode",
      "files_need_recovery", "fix_typeids_bug37169626", "fixed_objects", "fixed_tables_dependency",
      "flash_recovery_area_setup", "fs_asm_file_copy", "gateway_sid_name_conflict", "hidden_params",
      "incompatible_plsql_ccflags_1", "inform_drop_grp", "invalid_all_obj_info",
      "invalid_app_obj_info", "invalid_laf", "invalid_objects_exist", "invalid_ora_obj_info",
      "invalid_sys_tabledata", "invalid_usr_tabledata", "israc_switchedon_targethome",
      "javavm_jit_memory", "javavm_status", "job_table_integrity", "jvm_mitigation_patch",
      "objerror", "olap_page_pool_size", "old_time_zones_exist", "ols_audit_used",
      "ols_default_audit_policy", "ols_dml_triggers_default_schema", "ols_oid_configured",
      "ols_sys_move", "ols_version", "open_cursors", "optimizer_features_enable",
      "oracle_home_keystore", "oracle_reserved_users", "ordim_desupport", "ordim_info_desupport",
      "ordim_remove", "ordimageindex", "os_authentication", "overlap_network_acl", "pa_profile",
      "param_values_in_mem_only", "parameter_deprecated", "parameter_min_val",
      "parameter_new_name_val", "parameter_obsolete", "parameter_rename", "patch_29213893_needed",
      "patch_33557344_installed", "pdb_created_standbys_none", "pending_dst_session",
      "pga_aggregate_limit", "plugin_disk_space_for_recovery_area", "plugin_min_recovery_area_size",
      "post_dictionary", "post_disable_bct_upg", "post_fixed_objects", "post_jvm_mitigat_patch",
      "prevent_empty_datapatch_directory_error", "proxy_only_connect_user", "purge_recyclebin",
      "pwd_vfn_func", "pwfile_local_admin", "raise_compatible", "refresh_clone_force_logging",
      "remote_redo", "remote_target_cdb_availability", "repcat_setup", "replay_upgrade_support",
      "rlp_param", "rman_recovery_version", "rollback_segments", "sc_optim_upgrade_param",
      "sc_qi_checks", "sc_qi_dba_directories", "sc_schedule_jobs", "sc_stats_gathering",
      "sc_sys_public_grants", "source_target_home_privileges", "sqlj_typ_desupport", "ssl_config",
      "standard_edition", "tempts_notempfile", "timestamp_mismatch", "trgowner_no_admndbtrg",
      "ts_forupg_status", "two_pc_txn_exist", "underscore_events", "uniaud_cli_swp",
      "uniaud_records_in_file", "uniaud_tab", "unified_audit_on", "unplug_plug_grp_exist",
      "unplug_plug_upgrade"};

  /**
   * Built once in the constructor, and getChecks returns this same list object each time, so a
   * change a caller makes to it is seen by every later caller.
   */
  private final List<Check<UpgradeConfig, Stage, ContextValues, ?>> checks;

  /**
   * Each check class has one public constructor, which takes the engine.
   *
   * @param engine the checks engine of the database
   */
  public CheckList(ChecksEngine engine) {
    // The predicate accepts every class, so each name in CHECKS becomes a check, in array order.
    checks = make(engine, checkClass -> true);
  }

  /**
   * The checks of any utility (the subclasses of CommonCheck), made with the engine of a utility
   * other than the upgrade.
   *
   * @param engine the checks engine of the database
   * @return the checks
   */
  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,
                 JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  ICheckList<CONFIG, STAGE, CONTEXT> commonChecks(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    // CommonCheck.class::isAssignableFrom is true for CommonCheck and its subclasses. The other
    // classes are still loaded by Class.forName but are never built.
    final List<Check<CONFIG, STAGE, CONTEXT, ?>> checks = make(engine, CommonCheck.class::isAssignableFrom);
    // A lambda can only implement an interface with a single abstract method, which here is
    // getChecks. Each call returns the list built just above.
    return () -> checks;
  }

  /**
   * The cast to Check is checked at run time, but its type arguments are not. An object whose
   * generics do not match the caller's CONFIG, STAGE or CONTEXT passes here and fails only later,
   * where it is used.
   */
  @SuppressWarnings("unchecked")
  private static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>>
  List<Check<CONFIG, STAGE, CONTEXT, ?>> make(Object engine, Predicate<Class<?>> filter) {
    final List<Check<CONFIG, STAGE, CONTEXT, ?>> checks = new ArrayList<>();
    // Names are tried in the order of CHECKS, so the returned list keeps that order.
    for (String name : CHECKS) {
      try {
        // Class.forName also initializes the class, which runs its static initializers even when
        // the filter then drops it.
        Class<?> checkClass = Class.forName("oracle.upgrade.commons.dbinspector.checks." + name);
        if (filter.test(checkClass)) {
          // This relies on each check class having one public constructor that takes the engine.
          // An exception thrown inside that constructor arrives wrapped in
          // InvocationTargetException, a ReflectiveOperationException, so it is caught below.
          checks.add((Check<CONFIG, STAGE, CONTEXT, ?>) checkClass.getConstructors()[0].newInstance(engine));
        }
      } catch (ReflectiveOperationException e) {
        // Stops at the first class that cannot be found, built or reached. The check's name
        // becomes the message, and the reflective cause is kept as the cause.
        throw new IllegalStateException(name, e);
      }
    }
    return checks;
  }

  @Override
  public List<Check<UpgradeConfig, Stage, ContextValues, ?>> getChecks() {
    return checks;
  }
}
