package oracle.upgrade.autoupgrade.dispatcher.helper;

/**
 * The keys of the values an upgrade job keeps per database and per container while it runs
 * (stage states, progress, data found in one stage and used in a later one). The names of the
 * common contexts ({@code ContextMapper.CommonContext}) stand here under the same name.
 */
public enum ContextValues {
    /**
     * The constants' names are the keys. Renaming one changes its key, and values kept under the
     * old name are no longer found. The common contexts' names must stay the same here.
     */
    all_hosts_meta_info,
    beforePlSqlValue,
    catctl_threads,
    container_stage,
    container_status,
    db_guid,
    dbupgrade_summary_data,
    dg_scn,
    dupg_pdb_list,
    dupg_pdbs_succeeded,
    fix_ups_list,
    noncdb_temp_file,
    pdb_save_state,
    pdbCreationStatus,
    pdbupg_state,
    postcheck_reexecution,
    prechecks_reexecution,
    proactive_postcheck,
    proactive_postfixup,
    progress_clonedb,
    progress_dbupgrade,
    progress_grp,
    progress_postchecks,
    progress_postfixups,
    progress_prechecks,
    progress_prefixups,
    progress_preupgrade,
    progress_sysupdates,
    rac,
    rac_rolling_ready,
    restored,
    skip_tde_key_import,
    smart_pdbs_execution,
    smart_root_execution,
    source_path_prefix,
    steady_data,
    stopAutoUpgrade,
    successful_fixups,
    target_cdb_file_dest,
    tde_details_source,
    upg_start_date,
    upg_start_millis,
    wait_signal;
}
