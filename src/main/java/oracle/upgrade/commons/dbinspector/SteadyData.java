/*
 * Gathers a snapshot of one database before or after an upgrade: version constants, platform,
 * initialization parameters with computed minimum values, registered components, per-tablespace
 * space needs, archive and recovery-area sizing, rollback segments and recovery-area details.
 * newInstance runs the constructor, which picks the source or target connection by stage and reads
 * log mode and flashback state, and then loadContext, which runs the loading steps in a fixed
 * order because later steps read earlier results. Parameters, components and tablespaces are
 * collected per container by Callable tasks on a thread pool, and each result is stored in a map
 * keyed by container name. Getters expose these maps and info objects once loading has finished.
 */
package oracle.upgrade.commons.dbinspector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.FlashbackInfo;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.RSInfo;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * SteadyData.java
 *
 * A class with methods to access information about the database to be upgraded.
 */

public final class SteadyData {

  /**
   * Bytes in one MiB (1024 * 1024); the memory minimums below are stated as multiples of it, so
   * they are in bytes.
   */
  private static final int c_mb = 1048576;

  /**
   * Slot indexes into memParameters, one per memory parameter. MEM_PARAMETER_MAX_SIZE is the array
   * length and must stay one above the highest index (MEMORY_TARGET = 7).
   */
  private final int DB_CACHE_SIZE = 0;
  private final int JAVA_POOL_SIZE = 1;
  private final int SHARED_POOL_SIZE = 2;
  private final int LARGE_POOL_SIZE = 3;
  private final int STREAMS_POOL_SIZE = 4;
  private final int PGA_AGGREGATE_TARGET = 5;
  private final int SGA_TARGET = 6;
  private final int MEMORY_TARGET = 7;
  private final int MEM_PARAMETER_MAX_SIZE = 8;

  private final UpgradeConfig uc;
  private final UpgLogger logger;
  /**
   * Bound once in the constructor to the source or the target connection, and used by every query
   * in this class, including those run from the worker threads.
   */
  private final ExecuteSql  sql;
  private final Stage stage;

  /**
   * Both values are in KB. pMinArchiveLogGen is written by find_archive_dest_info and read by
   * find_recovery_area_info, so the archive step must run first. pMinFlashbackLogGen is written
   * only when flashback is on.
   */
  private long pMinFlashbackLogGen = 0;
  private long pMinArchiveLogGen =0;

  /**
   * Read once in the constructor and never refreshed. The archive and recovery-area methods return
   * early unless the log mode equals ARCHIVELOG, ignoring case.
   */
  private final String  db_log_mode;
  private final boolean db_flashback_on;

  /**
   * Worker count for the CDB thread pools: half the cores plus one, in integer arithmetic. For
   * example, 8 cores give 5 threads and 1 core gives 1.
   */
  private final int POOL_SIZE = Constants.CPU_CORES / 2 + 1;

  /**
   * archive_info and recovery_info are replaced on every call of their find_ methods.
   * flashback_info is replaced by every TablespaceTask.
   */
  private FlashbackInfo flashback_info = null;
  private ArchiveInfo   archive_info = null;
  private RecoveryInfo  recovery_info = null;

  /**
   * String key/value pairs: release constants plus values derived from the connected database.
   * Numeric entries are stored as decimal strings and parsed where used, for example DB_N_PDBS and
   * NUM_PDBS_UPG_IN_PARALLEL.
   */
  private final Map<String, String> constants = new HashMap<>();
  /**
   * Rollback-segment rows, appended by the tablespace tasks only when undo_management is not AUTO.
   */
  private final List<RSInfo> rsInfos = new ArrayList<>();

  /**
   * Container name, then tablespace name (or a TMP_GROUP[...] label), then its sizing record.
   */
  private final Map<String, Map<String, Tablespace>> tb_info = new HashMap<>();

  /**
   * Both maps are keyed by container name. removedParams holds the names from that container's
   * parameter map that have a "removed.<name>" key in the parameters bundle.
   */
  private final Map<String, Map<String, Parameter>> myParameters = new HashMap<>();
  private final Map<String, Set<String>>            removedParams = new HashMap<>();

  /**
   * Loaded once when the class initializes. ResourceBundle.getBundle throws
   * MissingResourceException if the bundle cannot be found, which makes class initialization fail.
   */
  private static final ResourceBundle reservedUsersRoles = ResourceBundle
      .getBundle("resources.preupgrade.config.oracle_users_roles");

  /**
   * Component catalogue chosen by target version. Its keys have the form <version>.<cid>.<field>,
   * as ComponentTask reads them.
   */
  private final ResourceBundle compInfo;

  /**
   * Container name, then component id, then Component. Filled by initComponentsInfo and read by
   * the archive, recovery-area and tablespace calculations.
   */
  private final Map<String, Map<String, Component>> components = new HashMap<>();

  private static final ResourceBundle mandatoryUpgPfileInfo = ResourceBundle
      .getBundle("resources.common.templates.mandatory_pfile_changes");

  /**
   * Working records for the memory-size calculation. In a CDB only the CDB$ROOT parameters task
   * fills it, so one set of values exists per instance.
   */
  private final Memparameter_record_t[] memParameters = new Memparameter_record_t[MEM_PARAMETER_MAX_SIZE];

  /**
   * Shared by every instance and keyed by database name, so getExecutor can reach the pool of the
   * step currently loading. Each step's put replaces the previous entry for the same name.
   */
  private static final Map<String, ExecutorService> executors = new HashMap<>();

  private SteadyData(UpgradeConfig uc, UpgLogger logger, Stage stage) throws SQLException {
    this.uc = uc;
    this.logger = logger;
    this.stage = stage;
    // The pre-upgrade stages read the source database; every other stage reads the target.
    if (this.stage == Stage.PREUPGRADE || this.stage == Stage.PRECHECKS || this.stage == Stage.PREFIXUPS) {
      sql = ExecuteSql.execFromSource(logger, uc);
    } else {
      sql = ExecuteSql.execFromTarget(logger, uc);
    }
    // The component bundle name carries a suffix derived from the target version, so each target
    // release has its own catalogue.
    final String componentsFile = "resources.preupgrade.config.components" + Utilities.getFileSuffix(uc.getTargetVersion());
    compInfo = ResourceBundle.getBundle(componentsFile);
    String query = "SELECT LOG_MODE from v$database;";
    // The first row is taken without a size check, so this query must return a row or construction
    // fails.
    db_log_mode = sql.quickSQL("CDB$ROOT", query).get(0).trim();
    query = "SELECT count(*) FROM v$database  WHERE flashback_on = 'NO';";
    List<String> queryResult = sql.quickSQL("CDB$ROOT", query);
    // Flashback counts as on only when the count of rows with flashback_on = 'NO' is exactly "0".
    // A null or empty result, or a count of "1", leaves it off.
    db_flashback_on = ((queryResult != null) && (queryResult.size() > 0) && queryResult.get(0).trim().equals("0"));
  }
  /**
   * The constructor is private and does not load anything, so this factory is the way to get a
   * usable instance: it runs the constructor and then loadContext.
   */
  static SteadyData newInstance(UpgradeConfig uc, UpgLogger logger, Stage stage) throws Exception {
    SteadyData sd = new SteadyData(uc, logger, stage);
    sd.loadContext();
    return sd;
  }

  /**
   * Runs the loading steps in an order that later steps depend on. initConstants provides
   * SOURCE_VERSION_*, DB_N_PDBS and NUM_PDBS_UPG_IN_PARALLEL. Components must be loaded before
   * initTablespaceInfo, whose archive, recovery and tablespace sizing read the components map.
   */
  @SuppressWarnings("UnusedAssignment")
  private void loadContext() throws Exception {
    logger.debug("Loading context [" + uc.getDbName() + "]");
    //
    // initConstants
    //
    {
      // Each step is timed in milliseconds and logged in whole seconds through integer division,
      // so a 1500 ms step is reported as 1 s.
      long a = System.currentTimeMillis();
      initConstants();
      long b = System.currentTimeMillis();
      logger.info("initConstants " + ((b - a) / 1000) + " s");
    }
    logger.debug("Loading platform details [" + uc.getDbName() + "]");
    //
    // db_platform
    //
    {
      long a = System.currentTimeMillis();
      // db_platform stores DB_PLATFORM and rethrows SQL failures, so an error here aborts the
      // whole load.
      db_platform();
      long b = System.currentTimeMillis();
      logger.info("db_platform " + ((b - a) / 1000) + " s");
    }
    logger.debug("Loading parameters info [" + uc.getDbName() + "]");
    //
    // initParametersInfo
    //
    {
      long a = System.currentTimeMillis();
      // Parameter tasks read C_DEFAULT_PROCESSES and the PDB names, and do not need the components
      // map, so they can run before it is built.
      initParametersInfo();
      long b = System.currentTimeMillis();
      logger.info("initParametersInfo " + ((b - a) / 1000) + " s");
    }
    logger.debug("Loading components info [" + uc.getDbName() + "]");
    //
    // initComponentsInfo
    //
    {
      long a = System.currentTimeMillis();
      // Fills components, which the following tablespace step reads for every container it
      // processes.
      initComponentsInfo();
      long b = System.currentTimeMillis();
      logger.info("initComponentsInfo " + ((b - a) / 1000) + " s");
    }
    logger.debug("Loading tablespaces info [" + uc.getDbName() + "]");
    //
    // initTablespaceInfo
    //
    {
      long a = System.currentTimeMillis();
      initTablespaceInfo();
      long b = System.currentTimeMillis();
      logger.info("initTablespaceInfo " + ((b - a) / 1000) + " s");
    }
  }

  /*
   * Collect tablespace-related information
   * Archive and recovery area info are collected first, since the tablespace tasks read recovery_info
   */
  private void initTablespaceInfo() throws Exception {

    // In a CDB the archive and recovery-area figures are computed for CDB$ROOT only. The archive
    // step goes first because find_recovery_area_info reads the pMinArchiveLogGen it sets. Both
    // must finish before the tasks start, since each task reads recovery_info.
    if (uc.isCdb()) {
      find_archive_dest_info("CDB$ROOT");
      find_recovery_area_info("CDB$ROOT");
    } else {
      find_archive_dest_info(uc.getDbName());
      find_recovery_area_info(uc.getDbName());
    }

    List<TablespaceTask> tablespaceTasks = new ArrayList<>();
    ExecutorService executor;
    // A CDB gets a fixed pool of POOL_SIZE threads with one task for CDB$ROOT and one per PDB
    // name. A non-CDB gets a single-thread executor with one task named after the database.
    if (uc.isCdb()) {
      executor = Executors.newFixedThreadPool(POOL_SIZE, Utilities.threadPoolFactory(uc.getDbName() + "-steady-ts"));
      tablespaceTasks.add(new TablespaceTask("CDB$ROOT"));
      for (String conName : uc.getPdbNamesList()) {
        tablespaceTasks.add(new TablespaceTask(conName));
      }
    } else {
      executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getDbName() + "-steady-ts"));
      tablespaceTasks.add(new TablespaceTask(uc.getDbName()));
    }

    // Registered so getExecutor can find the running pool. It is removed again in the finally
    // block below.
    executors.put(uc.getDbName(), executor);
    // The completion service hands futures back in completion order. Results are stored by
    // conName, so the order does not matter.
    ExecutorCompletionService<TablespaceUnit> completionService = new ExecutorCompletionService<>(executor);
    for (TablespaceTask task : tablespaceTasks) {
      completionService.submit(task);
    }
    try {
      // Takes exactly as many results as tasks were submitted. A task that threw is logged, and
      // its container gets no tb_info entry, so getTBInfo returns null for it.
      for (int i = 0; i < tablespaceTasks.size(); i++) {
        Future<TablespaceUnit> result = completionService.take();
        try {
          TablespaceUnit tu = result.get();
          tb_info.put(tu.conName, tu.tablespacesMap);
        } catch (InterruptedException e) {
          // Restores the interrupt flag and skips this result. The loop itself keeps going.
          Thread.currentThread().interrupt();
        } catch (ExecutionException ee) {
          logger.error(AppContext.lang.entxt("EXCEPTION_ERROR"), ee);
        }
      }
    } finally {
      // Runs even when the loop exits by exception: shutdown stops new submissions while queued
      // tasks still finish, and the registry entry is dropped.
      executor.shutdown();
      executors.remove(uc.getDbName());
    }
  }

//--------------------------------------
//Determine the size of the archive log
//in bytes that the processed components
//will produce, and find an archive
//destination outside of the FRA.
//
//Sets pMinArchiveLogGen to that size in KBs.
//--------------------------------------
  void find_archive_dest_info(String conName) throws SQLException {
    boolean continue_check = true;
    long minArchivelogGen = 0;
    long minAllPDBArchiveGen = 0;

    logger.info("ARCHIVE/FRA: begin of find_archive_dest_info");

    // Reset to an inactive placeholder first, so every early return leaves a defined object.
    // pMinArchiveLogGen keeps whatever value it had on those paths, which is 0 on a fresh
    // instance.
    archive_info = new ArchiveInfo("","","INACTIVE",0);
  
    // In a CDB only the root is evaluated. Calls for a PDB keep just the placeholder.
    if ((uc.isCdb()) && !uc.isContainerRoot(conName)) {
      logger.info("ARCHIVE/FRA: exiting because in pdb");
      return;
    }
  
    if (!(db_log_mode.equalsIgnoreCase("ARCHIVELOG"))) {
      logger.info("ARCHIVE/FRA: exiting because db not in archivelog mode");
      return;
    }
    logger.info("ARCHIVE/FRA: find_archive_dest_info: db_n_pdbs" + constants.get("DB_N_PDBS"));

    minArchivelogGen = 0;

    // Requires an entry for conName in components. Only processed components, meaning those found
    // in the registry plus STATS, contribute to the estimate.
    final Map<String,Component> cmp_info = components.get(conName);
    for (String key : cmp_info.keySet()) {
      Component cmp = cmp_info.get(key);
      if (cmp.isProcessed()) {
        // Per-component KB estimates are added up in bytes. For example, processed components of
        // 100 KB and 50 KB add 150 * c_kb bytes.
        minArchivelogGen += (cmp.getArchivelog_kbytes() * Constants.c_kb);
        logger.info("ARCHIVE/FRA: " + cmp.getCid() + " archive size " + cmp.getArchivelog_kbytes());
      }
    }
    // DB_N_PDBS is "0" for a non-CDB, so the per-PDB archive estimate is added only when at least
    // one PDB exists.
    if (Integer.parseInt(constants.get("DB_N_PDBS")) >= 1) {
      minAllPDBArchiveGen = find_all_pdb_archive_size(conName);
    }

    logger.info("ARCHIVE/FRA: min_archivelog_gen without pdbs " + minArchivelogGen);
    logger.info("ARCHIVE/FRA: min_allpdb_archive_gen for all pdbs " + minAllPDBArchiveGen);
    logger.info("ARCHIVE/FRA: db_n_pdbs " + constants.get("DB_N_PDBS"));

    minArchivelogGen += minAllPDBArchiveGen;

    archive_info.setMinArchiveGen(minArchivelogGen);
    // Stored back in KB. With the 150 KB example and no PDBs, pMinArchiveLogGen becomes 150.
    pMinArchiveLogGen = minArchivelogGen / Constants.c_kb;

    // Picks one active destination for the primary that is neither USE_DB_RECOVERY_FILE_DEST nor
    // the recovery-area path. Its name, destination and status come back joined by '#'.
    String check_stmt = String.join("",
        " SELECT dest_name || '#' || destination || '#' || status || '#'",
        " FROM sys.v$archive_dest",
        " WHERE upper(status) <> 'INACTIVE'",
        "   AND destination IS NOT NULL",
        "   AND destination <> 'USE_DB_RECOVERY_FILE_DEST'",
        "   AND destination NOT IN",
        "       (select value from v$parameter",
        "        where name = 'db_recovery_file_dest' AND value IS NOT NULL)",
        "   AND target='PRIMARY'",
        "   AND rownum = 1;");
    List<String> checkList = sql.quickSQL(conName, check_stmt);
    // With no destination outside the recovery area, archive_info keeps its INACTIVE status but
    // already carries the size set above.
    if (checkList == null || checkList.isEmpty()) {
      continue_check = false;
      logger.info("ARCHIVE/FRA: exiting because archived logs are not going to a destination outside of fra");
      return;
    } else {    
      // The trailing '#' yields a trailing empty field, which String.split drops, so cols holds
      // the three values in query order.
      String[] cols = checkList.get(0).split("#");
      archive_info.setDestName(cols[0]);
      archive_info.setDestination(cols[1]);
      archive_info.setStatus(cols[2]);

    }
    logger.info("ARCHIVE/FRA: name " + archive_info.getDestName());
    logger.info("ARCHIVE/FRA: dest " + archive_info.getDestination());
    logger.info("ARCHIVE/FRA: status " + archive_info.getStatus());
    logger.info("ARCHIVE/FRA: pMinArchiveLogGen " + pMinArchiveLogGen);

    logger.info("ARCHIVE/FRA: end of find_archive_dest_info");
  }
  
  /*
    This function finds the details of the FRA, if it is in use, like its
    name, its total size, used size and reclaimable space requirements.

    It also determines the recovery area size that will be 
    required if flashback option and/or archivelog generated are 
    directed to the recovery area.

    The results are stored in recovery_info:
    ---------------
    fra_dest           - fra destination path.
    reclaimable_space  - reclaimable space in the recovery area.
    new_spacelimit     - size of the expanded recovery area location
    additional_size    - number of bytes to be added to increase recovery area size
  */
  void find_recovery_area_info(String conName) throws SQLException {
    // The recovery-area flag is read before the early returns because the placeholder built below
    // stores it, so callers can see whether a recovery area is set even when nothing else is
    // computed.
    boolean db_fra_set = getDBFRA(conName);
    boolean is_archivelog_in_fra = false;
    int row_count = 0;
    long space_limit = 0;
    long space_used = 0;
    long space_reclaimable = 0;
    long space_avail = 0;
    int fra_files = 0;
    long new_spacelimit = 0;
    String fra_dest = "";
    long min_archivelog_gen = 0;
    long min_flashback_gen = 0;
    long min_freespace_reqd = 0;
    long additional_size = 0;

    logger.info("ARCHIVE/FRA: begin of find_recovery_area");

    // Zeroed placeholder, replaced at the end only when all three checks below pass.
    recovery_info = new RecoveryInfo("",0,0,0,0,0,0,0,0,0,0,0,db_fra_set,is_archivelog_in_fra);

    if ((uc.isCdb()) && !uc.isContainerRoot(conName)) {
      logger.info("ARCHIVE/FRA: exiting because in pdb");
      return;
    }
  
    if (!db_fra_set) {
      logger.info("ARCHIVE/FRA: exiting because fra not set");
      return;
    }
  
    if (!(db_log_mode.equalsIgnoreCase("ARCHIVELOG"))) {
      logger.info("ARCHIVE/FRA: exit because archivelog mode not set");
      return;
    }

    String check_stmt = "SELECT r.name || '#' || r.space_limit || '#' || r.space_used || '#' || " +
                        "       r.space_reclaimable || '#' || r.number_of_files || '#'" +
                        "FROM sys.v$recovery_file_dest r, sys.v$parameter p " +
                        "WHERE r.name = p.value " +
                        "  AND p.name = 'db_recovery_file_dest';";
    try{
      List<String> checkList = sql.quickSQL(conName, check_stmt);
      // With no row, or when the query fails, the destination stays "" and every size stays 0, so
      // the calculation below treats the area as having no limit and no usage.
      if (checkList == null || checkList.isEmpty()) {
        logger.info("FIND_RECOVERY_AREA: NO_DATA_FOUND while querying sys.v$recovery_file_dest, sys.v$parameter");
      } else {
        String[] cols = checkList.get(0).split("#");
        fra_dest = cols[0];
        space_limit = Long.parseLong(cols[1]);
        space_used = Long.parseLong(cols[2]);
        space_reclaimable = Long.parseLong(cols[3]);
        fra_files = Integer.parseInt(cols[4]);
      }
    } catch(SQLException e) {
      logger.info("FIND_RECOVERY_AREA: Internal error while querying sys.v$recovery_file_dest, sys.v$parameter");
    }
    // Count the active archive destinations that point to the recovery area
    check_stmt = "SELECT count(*) " +
                 "FROM sys.v$archive_dest " +
                 "WHERE (destination = 'USE_DB_RECOVERY_FILE_DEST' " +
                 "  OR destination = " +
                 "      (select value from v$parameter " +
                 "      where name = 'db_recovery_file_dest' " +
                 "        AND value IS NOT NULL)) " +
                 " AND target='PRIMARY' " +
                 " AND upper(status) <> 'INACTIVE';";
    // Counts active primary destinations that write to the recovery area. A failed query leaves
    // row_count at 0, meaning archive logs are treated as going elsewhere.
    try{
      List<String> checkList = sql.quickSQL(conName, check_stmt);
      row_count = Integer.parseInt(checkList.get(0));
    } catch(SQLException e) {
      logger.info("FIND_RECOVERY_AREA: Internal error while querying sys.v$archive_dest");
    }

    is_archivelog_in_fra = false;
    // When archive logs land in the recovery area, their estimate is converted from KB back to
    // bytes and becomes the starting free-space requirement.
    if (row_count >= 1) {
      is_archivelog_in_fra = true;
      min_archivelog_gen = (pMinArchiveLogGen * Constants.c_kb);
      min_freespace_reqd = min_archivelog_gen;

    } else {
      min_freespace_reqd = 0;
    }

    logger.info("ARCHIVE/FRA: is_archivelog_in_fra is "+ is_archivelog_in_fra);

    // With flashback on, processed components add their flashback estimate in bytes. A per-PDB
    // allowance of C_MIN_FLASHBACK_KB_PER_PDB * c_kb * DB_N_PDBS is then added. That constant is
    // itself stored as 333 * c_kb, so c_kb enters the allowance twice.
    if (db_flashback_on) { 
      final Map<String,Component> cmp_info = components.get(conName);
      for (String key : cmp_info.keySet()) {
        Component cmp = cmp_info.get(key);
        if (cmp.isProcessed()) {
          min_flashback_gen += (cmp.getFlashbacklog_kbytes()*Constants.c_kb);
          logger.info("ARCHIVE/FRA: " + cmp.getCid() + " flashback size " + cmp.getFlashbacklog_kbytes());
        }
      }
      logger.info("ARCHIVE/FRA: min_flashback_gen without pdbs "+ min_flashback_gen);

      min_flashback_gen += ((Integer.parseInt(constants.get("C_MIN_FLASHBACK_KB_PER_PDB")) * Constants.c_kb) * Integer.parseInt(constants.get("DB_N_PDBS")));
      pMinFlashbackLogGen = min_flashback_gen / Constants.c_kb;

      logger.info("ARCHIVE/FRA: min_freespace_reqd with archive in fra is "+ min_freespace_reqd);
      logger.info("ARCHIVE/FRA: min_flashback_gen with pdbs "+ min_flashback_gen);
      logger.info("ARCHIVE/FRA: final pMinFlashbackLogGen "+ pMinFlashbackLogGen);
    }

    // The total requirement is the archive part, if it goes to the recovery area, plus the
    // flashback part.
    min_freespace_reqd = min_freespace_reqd + min_flashback_gen;
    space_avail = (space_limit - space_used);

    // If free space covers the requirement, the suggested limit is used + required, which can be
    // below the current limit, and nothing needs adding. For example, limit 100, used 30 and need
    // 50 give 80 and 0. Otherwise the limit grows by the shortfall: limit 100, used 80 and need 50
    // leave 20 free, giving 130 and an addition of 30.
    if(space_avail >= min_freespace_reqd) {
      new_spacelimit = min_freespace_reqd + space_used;
      additional_size = 0;
    } else {
      new_spacelimit = space_limit + (min_freespace_reqd - space_avail);
      additional_size = new_spacelimit - space_limit ;
    }
    logger.info("ARCHIVE/FRA: space_limit "+ space_limit);
    logger.info("ARCHIVE/FRA: space_used "+ space_used);
    logger.info("ARCHIVE/FRA: space_avail "+ space_avail);
    logger.info("ARCHIVE/FRA: min_freespace_reqd "+ min_freespace_reqd);
    logger.info("ARCHIVE/FRA: new_spacelimit "+ new_spacelimit);
    logger.info("ARCHIVE/FRA: additional_size "+ additional_size);

    // Clamped only after the limits above were computed, so an over-full area still raises the
    // limit by its overrun. For example, limit 100, used 110 and need 50 give 160, while the
    // reported free space is 0.
    space_avail = ((space_avail < 0)?0:space_avail);

    recovery_info = new RecoveryInfo(fra_dest,space_limit,space_used,space_limit,space_reclaimable,fra_files,space_avail,min_archivelog_gen,min_flashback_gen,new_spacelimit,min_freespace_reqd,additional_size,db_fra_set,is_archivelog_in_fra);

    logger.info("ARCHIVE/FRA: end of find_recovery_area");
  }

  /**
   * Estimates archive log volume across PDBs in bytes. For each processed component it counts
   * registry rows in containers other than CON_ID 2 that have that component id, then multiplies
   * by the component's per-PDB KB estimate. For example, 10 KB found in 3 containers adds 30 *
   * c_kb.
   */
  private long find_all_pdb_archive_size(String conName) throws SQLException {

    int rowcount = 0;
    long min_pdb_archivelog_gen = 0;

    logger.info("ARCHIVE/FRA: begin of find_all_pdb_archive_size");

    final Map<String,Component> cmp_info = components.get(conName);
    for (String key : cmp_info.keySet()) {
      Component cmp = cmp_info.get(key);
      if (cmp.isProcessed()) {
        String check_stmt = "SELECT count(*) FROM sys.cdb_registry WHERE namespace ='SERVER' AND " +
                            "     CON_ID <> 2 AND " + "     comp_id = '" + cmp.getCid() + "';";
        List<String> checkList = sql.quickSQL(conName, check_stmt);
        // A missing count is treated as no PDBs having the component.
        if (checkList == null || checkList.isEmpty())
          rowcount = 0;
        else
          rowcount = Integer.parseInt(checkList.get(0));

        logger.info("ARCHIVE/FRA: " + cmp.getCid() + " # of pdbs " + rowcount);

        min_pdb_archivelog_gen += ((cmp.getPDB_archivelog_kb() * Constants.c_kb) * rowcount);

        logger.info("ARCHIVE/FRA: " + cmp.getCid() + " pdb archive size " + cmp.getPDB_archivelog_kb());
        logger.info("ARCHIVE/FRA: min_pdb_archivelog_gen " + min_pdb_archivelog_gen);

      }
    }
    logger.info("ARCHIVE/FRA: end of find_all_pdb_archive_size");

    return min_pdb_archivelog_gen;
  }  

  /**
   * The recovery area counts as set only when db_recovery_file_dest has a non-null value and, in a
   * second query, a value other than '0'. Null or empty results count as 0 and yield false.
   */
  private boolean getDBFRA(String conName) throws SQLException {
boolean db_fra_set = false;
int tmp_count = 0;

    String fraQuery = "SELECT count(*) FROM sys.v$parameter WHERE (name = 'db_recovery_file_dest' AND value IS NOT NULL);";
    List<String> fraList = sql.quickSQL(conName, fraQuery);
    if ((fraList != null) && (fraList.size() > 0)) {
      tmp_count = Integer.parseInt(fraList.get(0));
    }
    if(tmp_count >= 1) {
      tmp_count = 0;
      fraQuery = "SELECT count(*) FROM sys.v$parameter WHERE (name = 'db_recovery_file_dest' AND value <> '0');";
      fraList = sql.quickSQL(conName, fraQuery);
      if ((fraList != null) && (fraList.size() > 0)) {
        tmp_count = Integer.parseInt(fraList.get(0));
      }
      if (tmp_count >= 1) {
        db_fra_set = true;
      }
    } else {
      db_fra_set = false;
    }
    logger.info("ARCHIVE/FRA: fra set is " + db_fra_set);
 
    return db_fra_set;
  }

  /**
   * Extra undo space grows in steps of 40 for every full 75000 rows in sys.obj$, using integer
   * division. For example, 160000 objects give 2 * 40 = 80, and fewer than 75000 give 0. The
   * caller adds the result to a KB minimum.
   */
  private long get_addl_undo_space(String conName) throws SQLException {

    int undo_space_rows = 75000;
    int undo_space_extra = 40;

    String query = "SELECT count(*) FROM sys.obj$;";
    List<String> cntList = sql.quickSQL(conName, query);
    int objCnt = 0;
    if (cntList != null && cntList.size() > 0) {
      objCnt = Integer.parseInt(cntList.get(0));
    }
    return Math.round((objCnt / undo_space_rows) * undo_space_extra) ;
  }

  /*
   * Collect component-related information for every container
   */
  private void initComponentsInfo() throws Exception {

    // Same fan-out as the tablespace step: a fixed pool with one task per container in a CDB, and
    // one task on a single thread otherwise.
    List<ComponentTask> componentTasks = new ArrayList<>();
    ExecutorService executor;
    if (uc.isCdb()) {
      executor = Executors.newFixedThreadPool(POOL_SIZE, Utilities.threadPoolFactory(uc.getDbName() + "-steady-cmp"));
      componentTasks.add(new ComponentTask("CDB$ROOT"));
      for (String conName : uc.getPdbNamesList()) {
        componentTasks.add(new ComponentTask(conName));
      }
    } else {
      executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getDbName() + "-steady-cmp"));
      componentTasks.add(new ComponentTask(uc.getDbName()));
    }
    // Replaces any executor registered earlier for this database name. This step does not remove
    // its entry, so the next step's put replaces it.
    executors.put(uc.getDbName(), executor);
    ExecutorCompletionService<ComponentUnit> completionService = new ExecutorCompletionService<>(executor);
    for (ComponentTask task : componentTasks) {
      completionService.submit(task);
    }

    try {
      for (int i = 0; i < componentTasks.size(); i++) {
        Future<ComponentUnit> result = completionService.take();
        try {
          ComponentUnit cu = result.get();
          // A failed task is logged and leaves no entry for its container, so later components.get
          // calls for that name return null.
          components.put(cu.conName, cu.componentMap);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (ExecutionException ee) {
          logger.error(AppContext.lang.entxt("EXCEPTION_ERROR"), ee);
        }
      }
    } finally {
      executor.shutdown();
    }
  }

  /**
   * Pairs the component catalogue bundle with the components map. getCompInfo passes the live
   * field, so changes made through m_compHashMap are seen by this class.
   */
  public class ComponentsInfo {

    public ResourceBundle           m_compResourceBundle;
    public Map<String, Map<String, Component>> m_compHashMap;

    ComponentsInfo(ResourceBundle compResourceBundle, Map<String, Map<String, Component>> compHashMap) {
      m_compResourceBundle = compResourceBundle;
      m_compHashMap = compHashMap;
    }
  }  

  public ComponentsInfo getCompInfo() {
    return new ComponentsInfo(compInfo, components);
  }

  /**
   * The parameter bundle is chosen by target version, like the component bundle, and one instance
   * is shared by every task.
   */
  private void initParametersInfo() throws Exception {

    final String paramsFile = "resources.preupgrade.config.parameters"
        + Utilities.getFileSuffix(uc.getTargetVersion());
    final ResourceBundle params = ResourceBundle.getBundle(paramsFile);

    List<ParametersTask> parametersTasks = new ArrayList<>();
    ExecutorService executor;
    if (uc.isCdb()) {
      executor = Executors.newFixedThreadPool(POOL_SIZE, Utilities.threadPoolFactory(uc.getDbName() + "-steady-param"));
      parametersTasks.add(new ParametersTask("CDB$ROOT", params));
      for (String conName : uc.getPdbNamesList()) {
        parametersTasks.add(new ParametersTask(conName, params));
      }
    } else {
      executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getDbName() + "-steady-param"));
      parametersTasks.add(new ParametersTask(uc.getDbName(), params));
    }
    // Replaces the components step's executor in the static registry for this database name.
    executors.put(uc.getDbName(), executor);
    ExecutorCompletionService<ParametersUnit> completionService = new ExecutorCompletionService<>(executor);
    for (ParametersTask task : parametersTasks) {
      completionService.submit(task);
    }

    try {
      for (int i = 0; i < parametersTasks.size(); i++) {
        Future<ParametersUnit> result = completionService.take();
        try {
          ParametersUnit pu = result.get();
          // The removed-parameter set is computed from the same map before that map is stored, so
          // both entries for a container come from one task result.
          removedParams.put(pu.conName, listRemovedParameters(pu.parameterMap, params));
          myParameters.put(pu.conName, pu.parameterMap);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (ExecutionException ee) {
          logger.error(AppContext.lang.entxt("EXCEPTION_ERROR"), ee);
        }
      }
    } finally {
      executor.shutdown();
    }
  }

  /*
   * @return List with all parameters that are removed for this source/target
   */
  private Set<String> listRemovedParameters(Map<String, Parameter> parameterInfo, ResourceBundle params) {
    // Keeps each name for which the bundle has a "removed.<name>" key. An empty parameter map
    // gives an empty set.
    HashSet<String> removedParams = new HashSet<>();

    Iterator<String> e = parameterInfo.keySet().iterator();
    while (e.hasNext()) {
      String key = e.next();
      if (containsKey("removed." + key, params)) {
        removedParams.add(key);
      }
    }
    return removedParams;
  }

  //*===================================================*
  //*                 findProcessInfo                  *
  //*--------------------------------------------------*
  //*                                                  *
  //* Will find appropriate processes parameter.       *
  //*                                                  *
  //* (1) gets the cpu_count parameter                 *
  //* (2) find the current value of the processes      *
  //*    parameter.                                    *
  //* (3) find out how many parallel slave processes   *
  //*    are running.                                  *
  //* (4) find out the maximum number of slave         *
  //*    processes that may be run                     *
  //* (5) find out the minimum number of slave         *
  //*    processes that will be run                    *
  //* (6) find the number of threads per cpu to be     *
  //*    created                                       *
  //* (7) find the maximum number of pdb upgrades done *
  //*    in parallel.                                  *
  //* (8) find the maximum number of slave processes   *
  //*    that will be needed.                          *
  //* (9) find out the number of user processes would  *
  //*    would be needed; in this case the parallel    *
  //*    pdb upgrades.                                 *
  //* (10) find out the maximum number of processes    *
  //*    that would be needed: number of background    *
  //*    processes, number of user processes and the   *
  //*    larger of running and possible slaves.        *
  //* (11)if the maximum number of process required is *
  //*    greater than the current value that is        *
  //*    specified in the database for processes       *
  //*    then, set processes_value_to_set to maximum   *
  //*    number process required.                      *
  //* (12) else do nothing                             *
  //*===================================================*
  private void findProcessInfo(String conName, Map<String, Parameter> parameters) throws SQLException {

    // Worked example: 8 CPUs, parallel_threads_per_cpu 2, 10 PDB names, 50 background processes, 5
    // running slaves and parallel_max_servers 20. pdbs_para is 4, possible slaves are 8 * 2 + 4 *
    // 2 = 24, capped to 20, user processes are 16, and the total is 50 + 16 + 20 = 86. This
    // becomes the minimum only if it exceeds the current processes value.
    long processes_value_now     = 0;
    long processes_value_to_set  = 0;
    long n_background_proc_running = 0;    
    long n_para_slaves_running     = 0;
    long n_max_para_slaves_can_run = 0;
    long n_min_para_slaves_can_run = 0;
    long para_threads_per_cpu      = 0;
    long pdbs_para                 = 0;
    long n_para_slaves_can_run     = 0;
    long n_user_proc_to_run        = 0;
    long n_total_proc_to_run       = 0;
    // Counts the configured PDB names, not the v$pdbs rows used by get_npdbs.
    long db_n_pdbs                 = uc.getPdbNamesList().size();
    String query;

    // Every container first gets the release default C_DEFAULT_PROCESSES as its processes minimum.
    // The calculation below can only raise it.
    if (parameters.containsKey("processes")) {
      Parameter para = parameters.get("processes");
      para.setMinValue((Integer.parseInt(constants.get("C_DEFAULT_PROCESSES"))));
      parameters.put("processes", para); // value update
    }

    query = "SELECT value FROM sys.v$parameter WHERE name = 'cpu_count';";
    long db_cpus = Long.parseLong(sql.quickSQL(conName, query).get(0));

    query = "select value from sys.v$parameter where name = 'processes';";
    processes_value_now = Long.parseLong(sql.quickSQL(conName, query).get(0));

    // The current value is raised to the default minimum, so a computed total is recorded only
    // when it exceeds both the current setting and the default.
    if ((parameters.get("processes") != null) && (processes_value_now < parameters.get("processes").getMinValue())) {
      processes_value_now = parameters.get("processes").getMinValue();
    }

    query = "select count(*) from sys.v$process where pname is not null and pname not like 'P0%';";
    n_background_proc_running = Long.parseLong(sql.quickSQL(conName, query).get(0));
    query = "select count(*) from sys.v$process where pname like 'P0%';";
    n_para_slaves_running = Long.parseLong(sql.quickSQL(conName, query).get(0));
    query = "select value from sys.v$parameter where name = 'parallel_min_servers';";
    n_min_para_slaves_can_run = Long.parseLong(sql.quickSQL(conName, query).get(0));

    // Running slaves are counted as at least parallel_min_servers, since that many can be started
    // regardless of what is running now.
    if (n_para_slaves_running < n_min_para_slaves_can_run) {
      n_para_slaves_running = n_min_para_slaves_can_run;
    }
    query = "select value from sys.v$parameter where name = 'parallel_max_servers';";
    n_max_para_slaves_can_run = Long.parseLong(sql.quickSQL(conName, query).get(0));

    query = "select value from sys.v$parameter where name = 'parallel_threads_per_cpu';";
    para_threads_per_cpu = Long.parseLong(sql.quickSQL(conName, query).get(0));

    // Parallel PDB upgrades: 0 for a non-CDB. In a CDB it is cpus/2 when there are at least that
    // many PDB names, otherwise the PDB count. db_cpus/2 is long division, so 7 CPUs give 3. One
    // CPU gives a threshold of 0 and forces 1.
    if (!uc.isCdb()) {
      pdbs_para = 0;
    } else if (db_n_pdbs >= Math.floor(db_cpus / 2)) {
      if (db_cpus == 1)
        pdbs_para = 1;
      else
        pdbs_para = (long) Math.floor((db_cpus / 2));
    } else {
      pdbs_para = db_n_pdbs;
    }
    // Possible slaves are the CPU-based threads plus two per parallel PDB, capped at
    // parallel_max_servers.
    n_para_slaves_can_run = (db_cpus * para_threads_per_cpu) + (pdbs_para * 2);

    if (n_para_slaves_can_run >= n_max_para_slaves_can_run)
      n_para_slaves_can_run = n_max_para_slaves_can_run;
    // Four user processes per parallel PDB, with at least four.
    if (pdbs_para == 0)
      n_user_proc_to_run = 4;
    else
      n_user_proc_to_run = (pdbs_para * 4);

    // Adds the larger of the running and the possible slave counts to the background and user
    // processes.
    if (n_para_slaves_can_run <= n_para_slaves_running)
      n_total_proc_to_run = n_background_proc_running + n_user_proc_to_run + n_para_slaves_running;
    else
      n_total_proc_to_run = n_background_proc_running + n_user_proc_to_run + n_para_slaves_can_run;

    // Only a total above the current or default value is written as the new minimum on the
    // processes Parameter.
    if (n_total_proc_to_run > processes_value_now) {
      processes_value_to_set = n_total_proc_to_run;
      Parameter tempPara = parameters.get("processes");
      tempPara.setMinValue(processes_value_to_set);
      parameters.put("processes", tempPara);
    }
  }

//================================================================*
//              !init_mem_sizes                                   *
//----------------------------------------------------------------*
//Description:                                                   *
//  Initialize memory related parameters                         *
//----------------------------------------------------------------*
  private void init_mem_sizes(Map<String, Parameter> parameters) {

    // Each record starts from the current parameter value parsed as a double. An absent parameter
    // counts as 0 and default. min, new and dif start at 0 and display at false.
    memParameters[DB_CACHE_SIZE] = new Memparameter_record_t();
    memParameters[DB_CACHE_SIZE].name = "db_cache_size";
    memParameters[DB_CACHE_SIZE].old_value  = (parameters.get("db_cache_size") == null ? 0 : Double.parseDouble(parameters.get("db_cache_size").getValue()));
    memParameters[DB_CACHE_SIZE].min_value  = 0;
    memParameters[DB_CACHE_SIZE].new_value  = 0;
    memParameters[DB_CACHE_SIZE].dif_value  = 0;
    memParameters[DB_CACHE_SIZE].isdefault = (parameters.get("db_cache_size") == null ? true : parameters.get("db_cache_size").isDefault());
    memParameters[DB_CACHE_SIZE].display = false;                   

    memParameters[JAVA_POOL_SIZE] = new Memparameter_record_t();
    memParameters[JAVA_POOL_SIZE].name = "java_pool_size";
    memParameters[JAVA_POOL_SIZE].old_value  = (parameters.get("java_pool_size") == null ? 0 : Double.parseDouble(parameters.get("java_pool_size").getValue()));
    memParameters[JAVA_POOL_SIZE].min_value  = 0;
    memParameters[JAVA_POOL_SIZE].new_value  = 0;
    memParameters[JAVA_POOL_SIZE].dif_value  = 0;
    memParameters[JAVA_POOL_SIZE].isdefault = (parameters.get("java_pool_size") == null ? true : parameters.get("java_pool_size").isDefault()); 
    memParameters[JAVA_POOL_SIZE].display = false;                        

    memParameters[SHARED_POOL_SIZE] = new Memparameter_record_t();
    memParameters[SHARED_POOL_SIZE].name = "shared_pool_size";
    memParameters[SHARED_POOL_SIZE].old_value  = (parameters.get("shared_pool_size") == null ? 0 : Double.parseDouble(parameters.get("shared_pool_size").getValue()));
    memParameters[SHARED_POOL_SIZE].min_value  = 0;
    memParameters[SHARED_POOL_SIZE].new_value  = 0;
    memParameters[SHARED_POOL_SIZE].dif_value  = 0;
    memParameters[SHARED_POOL_SIZE].isdefault = (parameters.get("shared_pool_size") == null ? true : parameters.get("shared_pool_size").isDefault());
    memParameters[SHARED_POOL_SIZE].display = false;

    memParameters[LARGE_POOL_SIZE] = new Memparameter_record_t();
    memParameters[LARGE_POOL_SIZE].name = "large_pool_size";
    memParameters[LARGE_POOL_SIZE].old_value  = (parameters.get("large_pool_size") == null ? 0 : Double.parseDouble(parameters.get("large_pool_size").getValue()));
    memParameters[LARGE_POOL_SIZE].min_value  = 0;
    memParameters[LARGE_POOL_SIZE].new_value  = 0;
    memParameters[LARGE_POOL_SIZE].dif_value  = 0;
    memParameters[LARGE_POOL_SIZE].isdefault = (parameters.get("large_pool_size") == null ? true : parameters.get("large_pool_size").isDefault());
    memParameters[LARGE_POOL_SIZE].display = false;

    memParameters[STREAMS_POOL_SIZE] = new Memparameter_record_t();
    memParameters[STREAMS_POOL_SIZE].name = "streams_pool_size";
    memParameters[STREAMS_POOL_SIZE].old_value  = (parameters.get("streams_pool_size") == null ? 0 : Double.parseDouble(parameters.get("streams_pool_size").getValue()));
    memParameters[STREAMS_POOL_SIZE].min_value  = 0;
    memParameters[STREAMS_POOL_SIZE].new_value  = 0;
    memParameters[STREAMS_POOL_SIZE].dif_value  = 0;
    memParameters[STREAMS_POOL_SIZE].isdefault = (parameters.get("streams_pool_size") == null ? true : parameters.get("streams_pool_size").isDefault());
    memParameters[STREAMS_POOL_SIZE].display = false;

    memParameters[PGA_AGGREGATE_TARGET] = new Memparameter_record_t();
    memParameters[PGA_AGGREGATE_TARGET].name = "pga_aggregate_target";
    memParameters[PGA_AGGREGATE_TARGET].old_value  = (parameters.get("pga_aggregate_target") == null ? 0 : Double.parseDouble(parameters.get("pga_aggregate_target").getValue()));
    memParameters[PGA_AGGREGATE_TARGET].min_value  = 0;
    memParameters[PGA_AGGREGATE_TARGET].new_value  = 0;
    memParameters[PGA_AGGREGATE_TARGET].dif_value  = 0;
    memParameters[PGA_AGGREGATE_TARGET].isdefault = (parameters.get("pga_aggregate_target") == null ? true : parameters.get("pga_aggregate_target").isDefault());
    memParameters[PGA_AGGREGATE_TARGET].display = false;

    memParameters[SGA_TARGET] = new Memparameter_record_t();
    memParameters[SGA_TARGET].name = "sga_target";
    memParameters[SGA_TARGET].old_value  = (parameters.get("sga_target") == null ? 0 : Double.parseDouble(parameters.get("sga_target").getValue()));
    memParameters[SGA_TARGET].min_value  = 0;
    memParameters[SGA_TARGET].new_value  = 0;
    memParameters[SGA_TARGET].dif_value  = 0;
    memParameters[SGA_TARGET].isdefault = (parameters.get("sga_target") == null ? true : parameters.get("sga_target").isDefault());
    memParameters[SGA_TARGET].display = false;

    memParameters[MEMORY_TARGET] = new Memparameter_record_t();
    memParameters[MEMORY_TARGET].name = "memory_target";
    memParameters[MEMORY_TARGET].old_value  = (parameters.get("memory_target") == null ? 0 : Double.parseDouble(parameters.get("memory_target").getValue()));
    memParameters[MEMORY_TARGET].min_value  = 0;
    memParameters[MEMORY_TARGET].new_value  = 0;
    memParameters[MEMORY_TARGET].dif_value  = 0;
    memParameters[MEMORY_TARGET].isdefault = (parameters.get("memory_target") == null ? true : parameters.get("memory_target").isDefault());
    memParameters[MEMORY_TARGET].display = false;

    // The buffer cache minimum is 48 MiB in both CDB and non-CDB cases.
    memParameters[DB_CACHE_SIZE].min_value  = 48 * c_mb;
    memParameters[STREAMS_POOL_SIZE].min_value  = 0;

    long numa_pool = 0;
    // Bytes in the NUMA pool, added to the SGA and memory minimums. Any failure, including no such
    // row, leaves it at 0.
    String query = "select sum(bytes) from v$sgastat where pool='numa pool' group by pool;";
    try {
      numa_pool = Long.parseLong(sql.quickSQL("CDB$ROOT", query).get(0));
    } catch (Exception e) {}

    // A non-CDB uses fixed minimums: large pool 8 MiB, java pool 112 MiB, shared pool 660 MiB and
    // PGA 64 MiB.
    if (!uc.isCdb()) {
      memParameters[LARGE_POOL_SIZE].min_value        = 8 * c_mb;
      memParameters[JAVA_POOL_SIZE].min_value         = 112 * c_mb;  
      memParameters[SHARED_POOL_SIZE].min_value       = 660 * c_mb;  
      memParameters[PGA_AGGREGATE_TARGET].min_value   = 64 * c_mb;
    } else {
      int pdbs_para;
      // If the parallel count cannot be determined, one PDB at a time is assumed.
      try {
        pdbs_para = num_pdbs_upg_in_parallel();
      } catch (Exception e) {
        pdbs_para = 1;
      }
      num_pdb_batches_upg(pdbs_para);
      memParameters[LARGE_POOL_SIZE].min_value       = 64 * c_mb;
      if (pdbs_para == 1) {
        memParameters[JAVA_POOL_SIZE].min_value      = 112 * c_mb;
      } else {
        // Java pool grows with upgrade parallelism: ((64 * p) + 16) MiB, so p = 4 gives 272 MiB.
        // The 1.0 factor makes the product a double.
        memParameters[JAVA_POOL_SIZE].min_value      = ((64 * pdbs_para) + 16) * (1.0 * c_mb);
      }
      // Shared pool minimum in MiB: 660, plus 120 for each parallel PDB beyond the first, plus 3
      // per PDB name. For example, p = 4 and 10 names give 660 + 360 + 30 = 1050 MiB.
      memParameters[SHARED_POOL_SIZE].min_value      = (660+((pdbs_para-1)*120)+(uc.getPdbNamesList().size()*3)) * (1.0 * c_mb);
      if (pdbs_para == 1) {
        memParameters[PGA_AGGREGATE_TARGET].min_value = 64 * c_mb;
      } else {
        memParameters[PGA_AGGREGATE_TARGET].min_value = 320 * c_mb;
      } 
    }
    // The SGA minimum sums the pools plus NUMA, and the memory-target minimum also adds PGA. For a
    // non-CDB that is 48 + 112 + 660 + 8 + 0 = 828 MiB for the SGA and 892 MiB for the memory
    // target, each plus the NUMA pool.
    memParameters[SGA_TARGET].min_value   =   memParameters[DB_CACHE_SIZE].min_value 
                                            + memParameters[JAVA_POOL_SIZE].min_value
                                            + memParameters[SHARED_POOL_SIZE].min_value
                                            + memParameters[LARGE_POOL_SIZE].min_value
                                            + memParameters[STREAMS_POOL_SIZE].min_value + numa_pool; 
    memParameters[MEMORY_TARGET].min_value  =   memParameters[DB_CACHE_SIZE].min_value 
                                              + memParameters[JAVA_POOL_SIZE].min_value
                                              + memParameters[SHARED_POOL_SIZE].min_value
                                              + memParameters[LARGE_POOL_SIZE].min_value
                                              + memParameters[STREAMS_POOL_SIZE].min_value 
                                              + memParameters[PGA_AGGREGATE_TARGET].min_value + numa_pool;
  }
//================================================================*
//              find_mem_sizes                                    *
//----------------------------------------------------------------*
//Description:                                                   *
//  Determine parameters that need to be at minimum in order to  *
//  perform upgrade.                                             *
//                                                               *
//  Order of processing:                                         *
//        1. treat parameters that may be set in memory_target   *
//        2. treat parameters that may be set in sga_target      *
//        3. treat parameters.
//                                                               *
//----------------------------------------------------------------*
private void find_mem_sizes(Map<String, Parameter> parameters) {

  // With memory_target set, the proposed value is its minimum plus the excess above minimum that
  // each pool already has. It is flagged when it exceeds the current value, and 256 MiB is then
  // added whether or not it was flagged. If sga_target is also set, the proposal is at least
  // sga_target + pga_aggregate_target + 128 MiB.
  if (memParameters[MEMORY_TARGET].old_value != 0) {
    find_sga_mem_values();
    if (memParameters[MEMORY_TARGET].new_value > memParameters[MEMORY_TARGET].old_value) {
      memParameters[MEMORY_TARGET].display = true;
    }
    memParameters[MEMORY_TARGET].new_value = memParameters[MEMORY_TARGET].new_value + (256 * c_mb);  //  256M buffer
    if (memParameters[SGA_TARGET].old_value != 0) {
      long mtgval = (long)((memParameters[SGA_TARGET].old_value +
                                          memParameters[PGA_AGGREGATE_TARGET].old_value + (128 * c_mb)));  //  128M buffer
      if (mtgval > memParameters[MEMORY_TARGET].new_value) {
        memParameters[MEMORY_TARGET].new_value = mtgval;
      }
    }
  } else if (memParameters[SGA_TARGET].old_value != 0) {
    // With only sga_target set, the SGA proposal is computed the same way. The 128 MiB buffer is
    // added only when the proposal exceeds the current value.
    find_sga_mem_values();
    if (memParameters[SGA_TARGET].new_value > memParameters[SGA_TARGET].old_value) {
      memParameters[SGA_TARGET].display = true;
      memParameters[SGA_TARGET].new_value = memParameters[SGA_TARGET].new_value + (128 * c_mb);  //  128M buffer
    }
    // PGA is raised to its minimum when the map has no entry under the key pga_aggregate_size or
    // the current value is below the minimum.
    if (!(parameters.get("pga_aggregate_size") != null) || memParameters[PGA_AGGREGATE_TARGET].old_value < memParameters[PGA_AGGREGATE_TARGET].min_value) {
      memParameters[PGA_AGGREGATE_TARGET].display = true;
      memParameters[PGA_AGGREGATE_TARGET].new_value = memParameters[PGA_AGGREGATE_TARGET].min_value;
    }
  } else {
    // With neither target set, each individually sized pool that is missing from the map, or below
    // its minimum, is flagged and proposed at that minimum.
    if (!(parameters.get("db_cache_size") != null) || memParameters[DB_CACHE_SIZE].old_value < memParameters[DB_CACHE_SIZE].min_value) {
      memParameters[DB_CACHE_SIZE].display = true;
      memParameters[DB_CACHE_SIZE].new_value = memParameters[DB_CACHE_SIZE].min_value;
    }

    if (!(parameters.get("java_pool_size") != null) || memParameters[JAVA_POOL_SIZE].old_value < memParameters[JAVA_POOL_SIZE].min_value) {
      memParameters[JAVA_POOL_SIZE].display = true;
      memParameters[JAVA_POOL_SIZE].new_value = memParameters[JAVA_POOL_SIZE].min_value;
    }

    if (!(parameters.get("shared_pool_size") != null) || memParameters[SHARED_POOL_SIZE].old_value < memParameters[SHARED_POOL_SIZE].min_value) {
      memParameters[SHARED_POOL_SIZE].display = true;
      memParameters[SHARED_POOL_SIZE].new_value = memParameters[SHARED_POOL_SIZE].min_value;
    }

    if (!(parameters.get("pga_aggregate_size") != null) || memParameters[PGA_AGGREGATE_TARGET].old_value < memParameters[PGA_AGGREGATE_TARGET].min_value) {
      memParameters[PGA_AGGREGATE_TARGET].display = true;
      memParameters[PGA_AGGREGATE_TARGET].new_value = memParameters[PGA_AGGREGATE_TARGET].min_value;
    }
  }
  // These flags are cleared after the branches above, so only records still flagged here are
  // written back below.
  memParameters[LARGE_POOL_SIZE].display = false;

  memParameters[STREAMS_POOL_SIZE].display = false;

  memParameters[PGA_AGGREGATE_TARGET].display = false;

  memParameters[DB_CACHE_SIZE].display = false;

  // Each write-back stores the proposal as the Parameter's minimum, cast to long so fractions are
  // dropped. It is skipped when the parameter is not in the map.
  if (memParameters[MEMORY_TARGET].display) {
    Parameter para = parameters.get("memory_target");
    if (para != null) {
      para.setMinValue((long)memParameters[MEMORY_TARGET].new_value);
      parameters.put("memory_target", para);
    }
  }

  if (memParameters[SGA_TARGET].display) {
    Parameter para = parameters.get("sga_target");
    if (para != null) {
      para.setMinValue((long)memParameters[SGA_TARGET].new_value);
      parameters.put("sga_target", para);
    }
  }

  if (memParameters[PGA_AGGREGATE_TARGET].display) {
    Parameter para = parameters.get("pga_aggregate_target");
    if (para != null) {
      para.setMinValue((long)memParameters[PGA_AGGREGATE_TARGET].new_value);
      parameters.put("pga_aggregate_target", para);
    }
  }

  if (memParameters[JAVA_POOL_SIZE].display) {
    Parameter para = parameters.get("java_pool_size");
    if (para != null) {
      para.setMinValue((long)memParameters[JAVA_POOL_SIZE].new_value);
      parameters.put("java_pool_size", para);
    }
  }
}

//================================================================*
//              !find_sga_mem_values                              *
//----------------------------------------------------------------*
//Description:                                                   *
//  Find out values to be used with sga to determine minimum and *
//  maximum sizes to be used with sga parameters.                *
//                                                               *
//----------------------------------------------------------------*
  private void find_sga_mem_values() {

    // Each pool's dif_value is its current size above its minimum. It stays at its initial 0 when
    // the pool is at or below the minimum.
    if (memParameters[DB_CACHE_SIZE].old_value > memParameters[DB_CACHE_SIZE].min_value)
      memParameters[DB_CACHE_SIZE].dif_value = memParameters[DB_CACHE_SIZE].old_value - memParameters[DB_CACHE_SIZE].min_value;

    if (memParameters[JAVA_POOL_SIZE].old_value > memParameters[JAVA_POOL_SIZE].min_value)
      memParameters[JAVA_POOL_SIZE].dif_value = memParameters[JAVA_POOL_SIZE].old_value - memParameters[JAVA_POOL_SIZE].min_value;

    if (memParameters[SHARED_POOL_SIZE].old_value > memParameters[SHARED_POOL_SIZE].min_value)
      memParameters[SHARED_POOL_SIZE].dif_value = memParameters[SHARED_POOL_SIZE].old_value - memParameters[SHARED_POOL_SIZE].min_value;

    if (memParameters[LARGE_POOL_SIZE].old_value > memParameters[LARGE_POOL_SIZE].min_value)
      memParameters[LARGE_POOL_SIZE].dif_value = memParameters[LARGE_POOL_SIZE].old_value - memParameters[LARGE_POOL_SIZE].min_value;

    if (memParameters[STREAMS_POOL_SIZE].old_value > memParameters[STREAMS_POOL_SIZE].min_value)
      memParameters[STREAMS_POOL_SIZE].dif_value = memParameters[STREAMS_POOL_SIZE].old_value - memParameters[STREAMS_POOL_SIZE].min_value;

    if (memParameters[PGA_AGGREGATE_TARGET].old_value > memParameters[PGA_AGGREGATE_TARGET].min_value)
      memParameters[PGA_AGGREGATE_TARGET].dif_value = memParameters[PGA_AGGREGATE_TARGET].old_value - memParameters[PGA_AGGREGATE_TARGET].min_value;

    // The SGA proposal is its minimum plus the excess of every SGA pool, excluding PGA; the memory
    // proposal also adds the PGA excess. For example, a shared pool currently at 800 MiB against a
    // 660 MiB minimum adds 140 MiB to both.
    memParameters[SGA_TARGET].new_value   =   memParameters[SGA_TARGET].min_value
                                            + memParameters[DB_CACHE_SIZE].dif_value
                                            + memParameters[JAVA_POOL_SIZE].dif_value
                                            + memParameters[SHARED_POOL_SIZE].dif_value
                                            + memParameters[LARGE_POOL_SIZE].dif_value
                                            + memParameters[STREAMS_POOL_SIZE].dif_value; 
    memParameters[MEMORY_TARGET].new_value  =   memParameters[MEMORY_TARGET].min_value
                                              + memParameters[DB_CACHE_SIZE].dif_value
                                              + memParameters[JAVA_POOL_SIZE].dif_value
                                              + memParameters[SHARED_POOL_SIZE].dif_value
                                              + memParameters[LARGE_POOL_SIZE].dif_value
                                              + memParameters[STREAMS_POOL_SIZE].dif_value
                                              + memParameters[PGA_AGGREGATE_TARGET].dif_value;
  }

//================================================================*
//              num_pdb_batches_upg                                          *
//----------------------------------------------------------------*
//Description:                                                    *
//  Get number of pdb batches to be processed.                    *
//----------------------------------------------------------------*
  private int num_pdb_batches_upg(int pdbs_in_parallel) {

    // 0 parallel PDBs or a non-CDB give 0 batches, and -1 asks for the parallel count to be
    // computed here.
    int pdbs_para = pdbs_in_parallel;

    if (pdbs_para != 0) {
      if (uc.isCdb()) {
        if (pdbs_para == -1) {
          try {
            pdbs_para = num_pdbs_upg_in_parallel();
          } catch (Exception e) {
            pdbs_para = 1;
          }
        }
        // The quotient is computed in int arithmetic before Math.ceil, so 10 PDB names with 4 in
        // parallel give 2.
        int pdb_batches = (int) Math.ceil(uc.getPdbNamesList().size() / pdbs_para);
        return pdb_batches;
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }
//================================================================*
//              db_platform                                       *
//----------------------------------------------------------------*
//Description:                                                    *
//  Get platform of database.                                     *
//----------------------------------------------------------------*
  private void db_platform() throws SQLException  {

    List<String> db_platform;
    String nl = System.getProperty("line.separator");
    // An anonymous PL/SQL block prints the platform name with DBMS_OUTPUT, and the trailing "/"
    // ends the block. The printed line is expected as the first element of the result.
    String query = "DECLARE " + nl +
        "db_platform     VARCHAR2(500); " + nl +
        "BEGIN " + nl +
        "   EXECUTE IMMEDIATE 'SELECT platform_name " + nl +
        "           FROM v$database' " + nl +
        "  INTO  db_platform; " + nl +
        "  DBMS_OUTPUT.PUT_LINE(db_platform);" + nl +
        "END;" + nl +
        "/";
    // A failure is logged and rethrown, which stops loadContext before parameters are read.
    try {
      db_platform = sql.quickSQL("CDB$ROOT", query);
    } catch (SQLException e) {
      logger.warn("Couldn't determine the platform information ", e);
      throw e;
    }
    constants.put("DB_PLATFORM", db_platform.get(0));
  }


  /**
   * Tests for a key by fetching it and catching MissingResourceException. getObject also searches
   * parent bundles, so a key found in a parent counts as present.
   */
  private boolean containsKey(String key, ResourceBundle params) {

    try {
      params.getObject(key);
      return true;
    } catch (MissingResourceException e) {
      return false;
    }
  }

  /**
   * Turns a bracketed, '|'-separated list into a fixed-size list: "[a|b|c]" becomes [a, b, c].
   */
  private List<String> cleanValues(String rawString) {
    return Arrays.asList(rawString.replaceAll("[\\[\\]]", "").split("\\|"));
  }

  /**
   * Release constants are copied first, so entries derived from the connected database below
   * overwrite any with the same key.
   */
  private void initConstants() throws Exception {

    // Copy constants from release specific class
    constants.putAll(new ReleaseConstants(uc.getTargetVersion()).getReleaseConstants());
    //
    // Constants populated from the connected DB
    String DB_VERSION_4_DOTS = getVersion();
    // A version string a.b.c.d.e is cut into shorter forms: a.b.c.d, a.b.c, a.b and a. With fewer
    // than four dots the index error is logged, and none of the DB_VERSION or SOURCE entries from
    // this block are stored.
    String[] part = DB_VERSION_4_DOTS.split("\\.");
    try {
      String DB_VERSION_3_DOTS = part[0] + "." + part[1] + "." + part[2] + "." + part[3];
      String DB_VERSION_2_DOTS = part[0] + "." + part[1] + "." + part[2];
      String DB_VERSION_1_DOT = part[0] + "." + part[1];
      String DB_VERSION_0_DOTS = part[0];
  
      constants.put("DB_VERSION_4_DOTS", DB_VERSION_4_DOTS);
      constants.put("DB_VERSION_3_DOTS", DB_VERSION_3_DOTS);
      constants.put("DB_VERSION_2_DOTS", DB_VERSION_2_DOTS);
      constants.put("DB_VERSION_1_DOT", DB_VERSION_1_DOT);
      constants.put("DB_VERSION_0_DOTS", DB_VERSION_0_DOTS);
      //
      // In the pre-upgrade stages the connected DB is the source
      //
      if (stage == Stage.PREUPGRADE || stage == Stage.PRECHECKS || stage == Stage.PREFIXUPS) {
        //
        // Source
        //
        constants.put("SOURCE_VERSION_4_DOTS", DB_VERSION_4_DOTS);
        constants.put("SOURCE_VERSION_3_DOTS", DB_VERSION_3_DOTS);
        constants.put("SOURCE_VERSION_2_DOTS", DB_VERSION_2_DOTS);
        constants.put("SOURCE_VERSION_1_DOT", DB_VERSION_1_DOT);
        constants.put("SOURCE_VERSION_0_DOTS", DB_VERSION_0_DOTS);
      }

    } catch (ArrayIndexOutOfBoundsException ex) {
      logger.error(AppContext.lang.entxt("UNEXPECTED_ERR"), ex);
    }
    //
    // In the post-upgrade stages the source version comes from the upgrade configuration
    //
    if (stage == Stage.POSTCHECKS || stage == Stage.POSTFIXUPS) {
      String SOURCE_VERSION_4_DOTS = uc.getSourceVersion();
      part = SOURCE_VERSION_4_DOTS.split("\\.");
      try {
        String SOURCE_VERSION_3_DOTS = part[0] + "." + part[1] + "." + part[2] + "." + part[3];
        String SOURCE_VERSION_2_DOTS = part[0] + "." + part[1] + "." + part[2];
        String SOURCE_VERSION_1_DOT = part[0] + "." + part[1];
        String SOURCE_VERSION_0_DOTS = part[0];
        //
        // Source
        //
        constants.put("SOURCE_VERSION_4_DOTS", SOURCE_VERSION_4_DOTS);
        constants.put("SOURCE_VERSION_3_DOTS", SOURCE_VERSION_3_DOTS);
        constants.put("SOURCE_VERSION_2_DOTS", SOURCE_VERSION_2_DOTS);
        constants.put("SOURCE_VERSION_1_DOT", SOURCE_VERSION_1_DOT);
        constants.put("SOURCE_VERSION_0_DOTS", SOURCE_VERSION_0_DOTS);
      } catch (ArrayIndexOutOfBoundsException ex) {
        logger.error(AppContext.lang.entxt("UNEXPECTED_ERR"), ex);
      }
    }     


    // For a high version of 18 or later, reports use the short form; earlier versions use the full
    // dotted form.
    if (Utilities.cmpVersions(constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"), Integer.toString(18)) >= 0) {
      constants.put("C_ORACLE_VERSION_REPORT", constants.get("C_ORACLE_HIGH_VERSION_0_DOTS"));
    } else {
      constants.put("C_ORACLE_VERSION_REPORT", constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"));
    }
  
    // Upgrading in place means the connected database already has the high version of the target
    // release.
    if (Utilities.cmpVersions(constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"), DB_VERSION_4_DOTS) == 0) { 
      constants.put("DB_INPLACE_UPGRADE", "TRUE");
    } else {
      constants.put("DB_INPLACE_UPGRADE", "FALSE");
    }

    constants.put("DB_IS_CDB", uc.isCdb() ? "TRUE" : "FALSE");
    // Each call below runs get_npdbs again, so the PDB count is queried more than once. All of
    // them return 0 for a non-CDB.
    constants.put("DB_N_PDBS", String.valueOf(get_npdbs()));
    constants.put("NUM_PDBS_UPG_IN_PARALLEL", String.valueOf(num_pdbs_upg_in_parallel()));
    constants.put("NUM_PDB_BATCHES_UPG", String.valueOf(num_pdb_batches_upg()));
    constants.put("CRLF", System.getProperty("line.separator"));
    constants.put("C_STR_MAX", "4000");
    // The per-PDB flashback allowance is stored as 333 * c_kb, and find_recovery_area_info
    // multiplies it by c_kb again.
    constants.put("C_MIN_FLASHBACK_KB_PER_PDB", Long.toString(333 * Constants.c_kb));
    // TRUE when no line of v$version contains DATABASE followed by ENTERPRISE EDITION, compared
    // case-insensitively through upper().
    constants.put("DB_IS_SE", isDatabaseSE() ? "TRUE" : "FALSE");
  }
  private String getVersion() throws Exception {
    final String query = "select version from sys.v$instance;";
    try {
      // The first row is taken. Failures are logged and rethrown so loading stops.
      return sql.quickSQL("CDB$ROOT", query).get(0);
    } catch (Exception e) {
      logger.error(AppContext.lang.entxt("SD_UNKNOWN_VERSION"), e);
      throw e;
    }
  }
  /**
   * Whole PDB count divided by the parallel count in int arithmetic: 10 PDBs with 4 in parallel
   * give 2.
   */
  private int  num_pdb_batches_upg() throws Exception {
    if (!uc.isCdb()) {
      return 0;
    }
    int pdbs_para = num_pdbs_upg_in_parallel();
    return (get_npdbs() / pdbs_para);
  }

  /**
   * Uses the core count of the host running this code, not the database cpu_count. For example, 16
   * cores and 20 PDBs give 8, 5 PDBs give 5, and 1 core gives 1.
   */
  private int num_pdbs_upg_in_parallel() throws Exception {
    if (!uc.isCdb()) {
      return 0;
    }
    int pdbs_para;
    int db_n_pdbs = get_npdbs();
    if (db_n_pdbs >= (Constants.CPU_CORES / 2)) {
      if (Constants.CPU_CORES == 1) {
        pdbs_para = 1;
      } else {
        pdbs_para = Constants.CPU_CORES / 2;
      }
    } else {
      pdbs_para = db_n_pdbs;
    }
    return pdbs_para;
  }

  private int get_npdbs() throws Exception {
    if (!uc.isCdb()) {
      return 0;
    }
    int pdbs = 0;
    final String query = "select count(*) from sys.v$pdbs;";
    try {
      // The count is trimmed before parsing. A failure is logged and rethrown, which stops
      // initConstants.
      String npdbs = sql.quickSQL("CDB$ROOT", query).get(0);
      pdbs = Integer.valueOf(npdbs.trim());
      return pdbs;
    } catch (Exception e) {
      logger.error(AppContext.lang.entxt("SD_UNKNOWN_PDB_COUNT"), e);
      throw e;
    }
  }

  private boolean isDatabaseSE() throws SQLException {
    final String SE_query = "SELECT count(*) FROM v$version" + " where upper(banner)" + " like '%DATABASE%ENTERPRISE EDITION%';";
    // Passes null as the container, unlike the other queries, which name one.
    return (Integer.parseInt(sql.quickSQL(null, SE_query).get(0)) == 0);
  }

  /**
   * Returns the live map, so changes by callers are visible to this instance.
   */
  public Map<String, String> getConstants() {
    return constants;
  }

  /**
   * Null for a container whose tablespace task failed or was never run.
   */
  public Map<String, Tablespace> getTBInfo(String conName) {
    return tb_info.get(conName);
  }

  public Map<String, Parameter> getMyParameters(String conName) {
    return myParameters.get(conName);
  }


  public String get_db_log_mode() {
    return db_log_mode;
  }

  public boolean isFlashBackOn() {
    return db_flashback_on;
  }

  public long get_pMinFlashbackLogGen() {
    return pMinFlashbackLogGen;
  }

  public long get_pMinArchiveLogGen() {
    return pMinArchiveLogGen;
  }

  /**
   * Replaced by every tablespace task, so with several containers it holds whichever task assigned
   * it last.
   */
  public FlashbackInfo getFlashbackInfo() {
    return flashback_info;
  }

  /**
   * Live list shared by all tablespace tasks, empty when undo management is AUTO.
   */
  public List<RSInfo> getRSInfo() {
    return rsInfos;
  }

  public UpgradeConfig getUpgradeConfig() {
    return uc;
  }

  Set<String> getRemovedParams(String conName) {
    return removedParams.get(conName);
  }

  ResourceBundle getReservedUsersRoles() {
    return reservedUsersRoles;
  }

  ArchiveInfo getArchiveInfo() {
    return archive_info;
  }

  RecoveryInfo getRecoveryInfo() {
    return recovery_info;
  }

  ResourceBundle getMandatoryUpgPfileInfo() {
    return mandatoryUpgPfileInfo;
  }

  /**
   * Working record for one memory parameter, with values in bytes: old_value is the current
   * setting, min_value the upgrade minimum, dif_value the excess over that minimum, new_value the
   * proposal, and display whether the proposal is written back.
   */
  class Memparameter_record_t {
    String name;
    double old_value;
    double min_value;
    double new_value;
    double dif_value;
    boolean isdefault;
    boolean display;
  }  

  /**
   * Carries one container's tablespace map from a worker thread back to initTablespaceInfo.
   */
  private class TablespaceUnit {

    final String conName;
    final Map<String, Tablespace> tablespacesMap;

    TablespaceUnit(String conName, Map<String, Tablespace> tablespacesMap) {
      this.conName = conName;
      this.tablespacesMap = tablespacesMap;
    }
  }


  /**
   * Computes, for one container, how much each relevant tablespace must grow. It also collects
   * rollback segments and recovery-area details, and reads the components map and recovery_info
   * filled earlier.
   */
  private class TablespaceTask implements Callable<TablespaceUnit> {

    final String conName;

    TablespaceTask(String conName) {
      this.conName = conName;
    }

    @Override
    public TablespaceUnit call() throws Exception {
      Map<String, Tablespace> props = new HashMap<>();
      /*
       * Build the list of tablespaces used by the container's components,
       * starting with SYSTEM and SYSAUX.
       */
      List<String> tbList = new ArrayList<>();
      // Builds a quoted, comma-separated list for the SQL IN clause: SYSTEM and SYSAUX, then each
      // component default tablespace that is not null and not already listed. Unprocessed
      // components keep a null default tablespace, so they are skipped here.
      StringBuilder tbListStr = new StringBuilder();
      tbList.add("SYSTEM");
      tbListStr.append("'SYSTEM'");
      tbList.add("SYSAUX");
      tbListStr.append(",'").append("SYSAUX'");
      Map<String,Component> tmpComponents = components.get(conName);
      for(String key : tmpComponents.keySet()) {
        Component tmpComp = tmpComponents.get(key);
        if((tmpComp.getDef_ts() != null) && !(tbList.contains(tmpComp.getDef_ts().trim()))) {
          tbList.add(tmpComp.getDef_ts());
          tbListStr.append(",'").append(tmpComp.getDef_ts()).append("'");
        }
      }
  
      // The name returned may be a single temporary tablespace or a tablespace group, which is
      // checked below.
      String query = "SELECT TEMPORARY_TABLESPACE FROM DBA_USERS WHERE UPPER(USERNAME)='SYS';";
      String tempTablespace = sql.quickSQL(conName, query).get(0);
      // For PDB$SEED the first tablespace with UNDO in its name is used, otherwise the
      // undo_tablespace parameter. If either query fails the name is "", which then fills :d.
      if (conName.equalsIgnoreCase("PDB$SEED")) {
        query = "SELECT UPPER(tablespace_name) FROM dba_tablespaces WHERE UPPER(tablespace_name) like '%UNDO%';";
      } else {
        query = "SELECT value FROM v$parameter WHERE name = 'undo_tablespace';";
      }
      String db_undo_tbs;
      try {
        db_undo_tbs = sql.quickSQL(conName, query).get(0);
      } catch (Exception e) {
        db_undo_tbs = "";
      }
  
      query = "SELECT DECODE(COUNT(1), 0,'NO','YES') " +
              "FROM DBA_TABLESPACE_GROUPS " +
              "WHERE GROUP_NAME='" + tempTablespace + "';";
      String ret = sql.quickSQL(conName, query).get(0);
      boolean isGroup = false;
      if (ret != null && ret.equals("YES")) {
        isGroup = true;
      }

      if (isGroup) {

        // SYS uses a temporary tablespace group: size of the group in KB
        query = "select sum(b.bytes)/1024 " +
                "from dba_tablespace_groups a join dba_temp_files b " +
            "on(a.tablespace_name=b.tablespace_name) " +
            "where group_name='" + tempTablespace + "';";
        // The group's total temp file size in KB decides which query variant runs. When it reaches
        // c_temp_minsz_kb, the group row reports the fixed c_temp_minsz instead of the largest
        // file's bytes.
        double grpsz_kb = Double.parseDouble(sql.quickSQL(conName, query).get(0));
        if (grpsz_kb >= Constants.c_temp_minsz_kb) {
          // Group is large enough: use a fixed size for its temp files
          long c_temp_minsz = 100 * 1024;
          // Each variant returns one '#'-joined row per tablespace: name, contents, temporary
          // flag, locally managed flag, in-use KB, allocated KB, autoextend headroom KB and
          // allocated plus headroom. It covers the undo tablespace, the listed tablespaces,
          // tablespaces holding queue tables and the SYS temporary tablespace or group.
          query = "with  segments as (select tablespace_name, inuse from(   select  ds.tablespace_name,           row_number() over (partition by tablespace_name order by 1)  rn,           round(nvl(sum(ds.bytes) over (partition by ds.tablespace_name),0)/:a,2) as inuse   from sys.dba_segments ds) where rn=1), tmp_tsgrp as (    select group_name, tablespace_name, "
              + c_temp_minsz
              + " bytes, maxbytes    from (select a.group_name, a.tablespace_name, b.bytes, b.maxbytes,    rank() over (partition by a.group_name order by b.bytes desc) rnk    from dba_tablespace_groups a join dba_temp_files b    on(a.tablespace_name=b.tablespace_name)) WHERE rnk = 1 and rownum = 1), ts_qresult as (    SELECT /*+ MATERIALIZE */            dt.tablespace_name                                                   as name,           dt.contents                                                          as contents,           decode(dt.contents,'TEMPORARY',1,0)                                  as temporary,           decode(dt.extent_management,'LOCAL',1,0)                             as localmanaged,           nvl(ds.inuse,0)                                                      as inuse,           nvl(round(sum(case dt.contents when 'TEMPORARY' then                     dtf.bytes               else  ddf.bytes end)/:b, 2),0)                                    as alloc,            nvl(round(sum(case dt.contents when  'TEMPORARY' then                    decode(dtf.maxbytes, 0, 0, dtf.maxbytes-dtf.bytes)            else decode(ddf.maxbytes, 0, 0, ddf.maxbytes-ddf.bytes)end)/:c,2),0) as auto    FROM   sys.dba_tablespaces    dt    left join segments  ds on(dt.tablespace_name=ds.tablespace_name)    left join sys.dba_data_files ddf on(ddf.tablespace_name=dt.tablespace_name)    left join tmp_tsgrp          dtf on(dtf.tablespace_name=dt.tablespace_name)    WHERE   (dt.tablespace_name in (:d,"
              + tbListStr.toString()
              + "))    or      (dt.tablespace_name in (  SELECT distinct T.tablespace_name                          FROM sys.dba_queues Q, sys.dba_tables T                           WHERE Q.queue_table=T.table_name AND                           Q.owner = T.owner))    or      (dtf.group_name = '"
              + tempTablespace
              + "')    group by    dt.tablespace_name,         dt.contents,dt.extent_management,ds.inuse   )  select tq.name||'#'||tq.contents||'#'||tq.temporary||'#'||tq.localmanaged||'#'||tq.inuse||'#'||tq.alloc||'#'||tq.auto||'#'||(tq.alloc+tq.auto)  from ts_qresult tq order by tq.name; ";
        } else {
          query = "with  segments as (select tablespace_name, inuse from(   select  ds.tablespace_name,           row_number() over (partition by tablespace_name order by 1)  rn,           round(nvl(sum(ds.bytes) over (partition by ds.tablespace_name),0)/:a,2) as inuse   from sys.dba_segments ds) where rn=1), tmp_tsgrp as (      select group_name, tablespace_name, bytes, maxbytes      from ( select   a.group_name, a.tablespace_name, b.bytes, b.maxbytes,              rank() over (partition by a.group_name order by b.bytes desc) rnk              from dba_tablespace_groups a join dba_temp_files b              on(a.tablespace_name=b.tablespace_name)            )  WHERE rnk = 1 and rownum = 1              ),  ts_qresult as (      SELECT /*+ MATERIALIZE */             dt.tablespace_name                                                   as name,              dt.contents                                                          as contents,              decode(dt.contents,'TEMPORARY',1,0)                                  as temporary,              decode(dt.extent_management,'LOCAL',1,0)                             as localmanaged,              nvl(ds.inuse,0)                                                      as inuse,              nvl(round(sum(case dt.contents when 'TEMPORARY' then                       dtf.bytes                  else  ddf.bytes end)/:b, 2),0)                                    as alloc,              nvl(round(sum(case dt.contents when  'TEMPORARY' then                      decode(dtf.maxbytes, 0, 0, dtf.maxbytes-dtf.bytes)              else decode(ddf.maxbytes, 0, 0, ddf.maxbytes-ddf.bytes)end)/:c,2),0) as auto      FROM   sys.dba_tablespaces    dt      left join segments ds on(dt.tablespace_name=ds.tablespace_name)      left join sys.dba_data_files ddf on(ddf.tablespace_name=dt.tablespace_name)      left join tmp_tsgrp dtf on(dtf.tablespace_name=dt.tablespace_name)      WHERE   (dt.tablespace_name in (:d,"
              + tbListStr.toString()
              + "))          or (dt.tablespace_name in (  SELECT distinct T.tablespace_name                                       FROM sys.dba_queues Q, sys.dba_tables T                                       WHERE Q.queue_table=T.table_name AND Q.owner = T.owner))          or  (dtf.group_name = '"
              + tempTablespace
              + "')      group by    dt.tablespace_name,dt.contents,dt.extent_management,ds.inuse                 )  select tq.name||'#'||tq.contents||'#'||tq.temporary||'#'||tq.localmanaged||'#'||tq.inuse||'#'||tq.alloc||'#'||tq.auto||'#'||(tq.alloc+tq.auto)  from ts_qresult tq order by tq.name; ";
        }
      }
      else {
        // Used, allocated and autoextend space (in KB) of the relevant tablespaces;
        // segments keeps only one row per tablespace.
        query = "with  segments as (select tablespace_name, inuse from(   select  ds.tablespace_name,           row_number() over (partition by tablespace_name order by 1)  rn,           round(nvl(sum(ds.bytes) over (partition by ds.tablespace_name),0)/:a,2) as inuse           from sys.dba_segments ds) where rn =1 ),   ts_qresult as (        SELECT /*+ MATERIALIZE */               dt.tablespace_name                                                   as name,               dt.contents                                                          as contents,               decode(dt.contents,'TEMPORARY',1,0)                                  as temporary,               decode(dt.extent_management,'LOCAL',1,0)                             as localmanaged,               nvl(ds.inuse,0)                                                      as inuse,               nvl(round(sum(case dt.contents when 'TEMPORARY' then                         dtf.bytes                   else  ddf.bytes end)/:b, 2),0)                                    as alloc,               nvl(round(sum(case dt.contents when  'TEMPORARY' then                        decode(dtf.maxbytes, 0, 0, dtf.maxbytes-dtf.bytes)                   else decode(ddf.maxbytes, 0, 0, ddf.maxbytes-ddf.bytes)end)/:c,2),0) as auto         FROM   sys.dba_tablespaces dt        left join segments ds on(dt.tablespace_name=ds.tablespace_name)        left join sys.dba_data_files ddf on(ddf.tablespace_name=dt.tablespace_name)        left join sys.dba_temp_files dtf on(dtf.tablespace_name=dt.tablespace_name)        WHERE   (dt.tablespace_name in (:d,"
            + tbListStr.toString()
            + "))               or (dt.tablespace_name in (SELECT distinct T.tablespace_name                                           FROM sys.dba_queues Q, sys.dba_tables T                                           WHERE Q.queue_table=T.table_name AND                                              Q.owner = T.owner))                or (dt.tablespace_name = '"
            + tempTablespace
            + "')        group by dt.tablespace_name,                dt.contents,                dt.extent_management,                ds.inuse    )  select tq.name||'#'||tq.contents||'#'||tq.temporary||'#'||tq.localmanaged||'#'||tq.inuse||'#'||tq.alloc||'#'||tq.auto||'#'||(tq.alloc+tq.auto)  from ts_qresult tq order by tq.name; ";
      }

      // Placeholders are plain text replacements, not bind variables. :a, :b and :c become the
      // c_kb divisor, and :d becomes the quoted undo tablespace name.
      query = query.replace(":a", Long.toString(Constants.c_kb));
      query = query.replace(":b", Long.toString(Constants.c_kb));
      query = query.replace(":c", Long.toString(Constants.c_kb));
      query = query.replace(":d", "'" + db_undo_tbs + "'");

      List<String> retList = sql.quickSQL(conName, query);
      if (!(retList == null || retList.isEmpty())) {
    
        for (String tbStr : retList) {
          String atts[] =  tbStr.split("#");
          String name = atts[0].trim();
          String contents = atts[1].trim();
          boolean isTempTbs = (atts[2].trim().equalsIgnoreCase("1")?true:false);
          boolean isLocallyManaged = (atts[3].trim().equalsIgnoreCase("1")?true:false);
          long inUse = Long.parseLong(atts[4].trim());
          long allocatedToTbs = Long.parseLong(atts[5].trim());
          long autoExtendAvail = Long.parseLong(atts[6].trim());
          long available = Long.parseLong(atts[7].trim());
          long reqForUpgrade = 0;
          long toIncrease = 0;
          long minReqForUpgrade = 0;
          long addAllocForUpgrade = 0;
          String fileNameInTbs = null;
          boolean aFileHasAutoExtendOn = false;
          long delta_kbytes = 0;
    
          // SYSTEM grows by each processed component's system estimate, using the install figure
          // for components being installed and the upgrade figure otherwise.
          if (name.equalsIgnoreCase("SYSTEM")) {
            final Map<String,Component> comps = components.get(conName);
            for (String key : comps.keySet()) {
              final Component comp = comps.get(key);
              if (comp.isProcessed()) {
                if (comp.isInstall()) {
                  delta_kbytes += comp.getIns_sys_kbytes();
                } else {
                  delta_kbytes += comp.getSys_kbytes();
                }
              }
            }
          }
          // SYSAUX takes, for each processed component defaulting to SYSAUX or SYSTEM, the larger
          // of its SYSAUX and default-tablespace estimates. For example, 300 against 200 adds 300.
          if (name.equalsIgnoreCase("SYSAUX")) {
            final Map<String,Component> comps = components.get(conName);
            for (String key : comps.keySet()) {
              final Component comp = comps.get(key);
              if (comp.isProcessed() && (comp.getDef_ts().equalsIgnoreCase("SYSAUX") ||
                    comp.getDef_ts().equalsIgnoreCase("SYSTEM"))) {
                // use the larger of sysaux_kbytes and def_ts_kbytes
                if (comp.getSysaux_kbytes() >= comp.getDef_ts_kbytes()) {
                  delta_kbytes += comp.getSysaux_kbytes();
                } else {
                  delta_kbytes += comp.getDef_ts_kbytes();
                }
              }
            }
          }
    
          // Any other non-undo tablespace grows by the estimates of processed components whose
          // default tablespace it is.
          if (!(name.equalsIgnoreCase("SYSTEM") || name.equalsIgnoreCase("SYSAUX") || name.equalsIgnoreCase(db_undo_tbs))) {
            final Map<String,Component> comps = components.get(conName);
            for (String key : comps.keySet()) {
              final Component comp = comps.get(key);
              if (comp.isProcessed() && comp.getDef_ts().equalsIgnoreCase(name)) {
                if (comp.isInstall()) {
                  delta_kbytes += comp.getIns_def_kbytes();
                } else {
                  delta_kbytes += comp.getDef_ts_kbytes();
                }
              }
            }
          }
    
          // Add 48K for every non-system queue table in this tablespace
          if (!name.equalsIgnoreCase(db_undo_tbs)) {
            query = "SELECT count(*) FROM sys.dba_tables tb, sys.dba_queues q " +
                "WHERE q.queue_table = tb.table_name AND tb.tablespace_name ='" + name  + "' AND tb.owner NOT IN  ('SYS','SYSTEM','MDSYS','ORDSYS','OLAPSYS','XDB','LBACSYS','CTXSYS','ODM','DMSYS', 'WKSYS','WMSYS','SYSMAN','EXFSYS');";
            int delta_queues = Integer.parseInt(sql.quickSQL(conName, query).get(0));
            if (delta_queues > 0) {
               // For example, 3 queue tables add 144 KB.
               delta_kbytes += (delta_queues * 48) ;
            }
          }

    // *----------------------------------------------------*
    // *  sys user's temporary tablespace                   *
    // *  needs an initial minimum size                     *
    // *----------------------------------------------------*
          query = "SELECT username FROM sys.dba_users WHERE username = 'SYS' AND temporary_tablespace = '" + name + "';";
          List<String> tempRet = sql.quickSQL(conName, query);
          // If SYS uses this tablespace as its temporary tablespace, the growth is replaced, not
          // increased, by the fixed temp minimum.
          if (!tempRet.isEmpty()) {
            delta_kbytes = Constants.c_temp_minsz_kb;
          }
          query = "SELECT count(a.TEMPORARY_TABLESPACE) " +
                  "FROM DBA_USERS A, DBA_TABLESPACE_GROUPS  B " +
                  "WHERE UPPER(USERNAME)='SYS' and a.TEMPORARY_TABLESPACE=B.GROUP_NAME and b.TABLESPACE_NAME='" + name + "';";
          List<String> sysTempIsgroup = sql.quickSQL(conName, query);
          // The same replacement applies when this tablespace belongs to the group SYS uses as
          // temporary.
          if ( !sysTempIsgroup.isEmpty() && !sysTempIsgroup.get(0).trim().equals("0")) {
            delta_kbytes = Constants.c_temp_minsz_kb;
          }
    
          // Undo tablespace: minimum size plus extra space depending on the object count
          if (name.equalsIgnoreCase(db_undo_tbs)) {
            // The undo minimum is a fixed base plus object-count extra. Without local undo, the
            // PDBs upgraded in parallel share it, so 4 in parallel multiply it by 4. Growth is the
            // minimum less current use, or 0 when enough is already allocated.
            minReqForUpgrade = Constants.c_undo_minsz_kb + get_addl_undo_space(conName);
            query = "SELECT COUNT(*) FROM DATABASE_PROPERTIES WHERE PROPERTY_NAME='LOCAL_UNDO_ENABLED' AND PROPERTY_VALUE='TRUE';";
            int local_undo_enabled = Integer.parseInt(sql.quickSQL(conName, query).get(0));
            int pdbs_para = Integer.parseInt(constants.get("NUM_PDBS_UPG_IN_PARALLEL"));
            if ((local_undo_enabled == 0) && (pdbs_para > 1)) {
              minReqForUpgrade *= pdbs_para;
            }
            if (allocatedToTbs < minReqForUpgrade) {
              delta_kbytes = minReqForUpgrade - inUse;
            } else {
              delta_kbytes = 0;
            }
          }
    
          // 20% buffer added to growth estimate
          delta_kbytes = (Math.round(delta_kbytes * 1.2));
    
          // At this point delta_kbytes includes a 20% margin, so 1000 KB has become 1200.
          reqForUpgrade = delta_kbytes;
    
          if(!name.equalsIgnoreCase(db_undo_tbs)) {
            // For non-undo tablespaces the minimum is current use plus growth. SYSAUX is never
            // below c_sysaux_minsz_kb, and the undo tablespace keeps the minimum set above.
            minReqForUpgrade = inUse + reqForUpgrade;
    
            if (name.equalsIgnoreCase("SYSAUX") && minReqForUpgrade < Constants.c_sysaux_minsz_kb) {
              minReqForUpgrade = Constants.c_sysaux_minsz_kb;
            }
          }
    
          // The minimum is scaled down by c_kb and rounded up, so 2.5 units become 3.
          minReqForUpgrade = (long) Math.ceil((minReqForUpgrade * 1.0) / Constants.c_kb);
    
          // The 511 offset rounds the truncating long division up for allocated space and down for
          // available space. In-use space is simply truncated.
          allocatedToTbs = Math.round((allocatedToTbs + 511) / Constants.c_kb);
          available = Math.round((available - 511) / Constants.c_kb);
          inUse = Math.round(inUse / Constants.c_kb);
    
          // Extra allocation needed beyond what is currently allocated. For example, a minimum of
          // 500 with 400 allocated needs 100.
          if (minReqForUpgrade > allocatedToTbs) {
            addAllocForUpgrade = (minReqForUpgrade - allocatedToTbs);
          } else {
            addAllocForUpgrade = 0;
          }
    
          // Growth still missing after autoextend headroom. For example, a minimum of 500 with 450
          // available gives 50.
          if (minReqForUpgrade <= available) {
            toIncrease = 0;
          } else {
            toIncrease = (minReqForUpgrade - available);
          }
    
          // Select one file with autoextend on
          String tmp_varchar2 = "";
          // Temporary tablespaces keep their files in DBA_TEMP_FILES, all others in
          // DBA_DATA_FILES.
          if (isTempTbs) {
            tmp_varchar2 = "DBA_TEMP_FILES";
          } else {
            tmp_varchar2 = "DBA_DATA_FILES";
          } 
          query = "SELECT FILE_NAME FROM " + tmp_varchar2 + " WHERE TABLESPACE_NAME ='" + name+ "' AND AUTOEXTENSIBLE = 'YES'" +
                  "   AND ROWNUM=1;";
          try {
           // Any failure, including no autoextensible file, leaves aFileHasAutoExtendOn false and
           // no file name.
           String fName = (sql.quickSQL(conName, query).get(0)).trim();
           fileNameInTbs = fName;
            aFileHasAutoExtendOn = true;
          } catch (Exception ee){
            aFileHasAutoExtendOn = false;
          }
          query = "SELECT count(a.TEMPORARY_TABLESPACE) " +
                  "FROM DBA_USERS A, DBA_TABLESPACE_GROUPS  B " +
                  "WHERE UPPER(USERNAME)='SYS' and a.TEMPORARY_TABLESPACE=B.GROUP_NAME and b.TABLESPACE_NAME='" + name + "';";
          sysTempIsgroup = sql.quickSQL(conName, query);
          // Members of the SYS temporary group are stored under one TMP_GROUP[...] label, so each
          // member overwrites the previous entry in props.
          if ( !(sysTempIsgroup.isEmpty() || sysTempIsgroup.get(0).trim().equals("0"))) {
            name = "TMP_GROUP[" + tempTablespace + "]";
          }
          // The undo flag is checked against the possibly relabelled name.
          Tablespace tb = new Tablespace(name, inUse, allocatedToTbs, autoExtendAvail,  available, reqForUpgrade, toIncrease, minReqForUpgrade,
              addAllocForUpgrade, fileNameInTbs, aFileHasAutoExtendOn, isTempTbs, name.equalsIgnoreCase(db_undo_tbs),  isLocallyManaged,  contents);
          props.put(name, tb);
        }
      }
    
      query = "SELECT value FROM v$parameter WHERE name = 'undo_management';";
      // Rollback segments are examined only when undo management is not AUTO.
      String db_undo = sql.quickSQL(conName, query).get(0);
      if(!db_undo.equalsIgnoreCase("AUTO")) {
        query = "SELECT segment_name||'#'||next_extent||'#'||max_extents||'#'||status " +
                "FROM SYS.dba_rollback_segs WHERE owner='PUBLIC' OR (owner='SYS' AND " +
                "segment_name != 'SYSTEM');";
        retList = sql.quickSQL(conName, query);
        if (!(retList == null || retList.isEmpty())) {
    
// Each row holds:
//     offset   meaning
//       0   segment name
//       1   next extent
//       2   max extents
//       3   status
    
          for (String str : retList) {
            String items[] = str.split("#");
            String tmp_varchar1 = items[0];   
            long tmp_num1 = Long.parseLong(items[1]);
            long tmp_num2 = Long.parseLong(items[2]);
            String p_status = items[3];
      
            try {
              String p_tsname;
              // Finds the segment's tablespace and its size. The size is converted to KB and is at
              // least 1.
              query = "SELECT tablespace_name||'#'||sum(bytes) FROM sys.dba_segments " +
                      " WHERE segment_name = '"  + tmp_varchar1 + "'" +
                      " AND ROWNUM = 1 GROUP BY tablespace_name;";
              String[] tName = sql.quickSQL(conName, query).get(0).split("#");
              p_tsname = tName[0];
              long sum_bytes = Long.parseLong(tName[1]);
      
              if (sum_bytes < Constants.c_kb)
                sum_bytes = 1;
              else
                sum_bytes = (sum_bytes/Constants.c_kb);
      
              // Autoextend headroom of that tablespace in KB, rounded.
              query = "SELECT ROUND(SUM(DECODE(maxbytes, 0, 0,maxbytes-bytes)/"+Constants.c_kb+")) FROM sys.dba_data_files WHERE tablespace_name='" + p_tsname+"';";
              String auto = sql.quickSQL(conName, query).get(0);
        
                // The next extent is stored divided by c_kb. A failure for one segment is logged
                // and only that segment is skipped.
                RSInfo rsInfo = new RSInfo(p_tsname, tmp_varchar1, p_status, (tmp_num1/Constants.c_kb), tmp_num2, sum_bytes, Long.parseLong(auto));
                rsInfos.add(rsInfo);
            } catch (Exception ee) {
              logger.error(AppContext.lang.entxt("EXCEPTION_ERROR"), ee);
              long p_tsname_null = -1L;
            }
          }
        }
      }
    
      // Rebuilt with flashback state and empty sizes. The recovery-area columns are read only when
      // the earlier root-level check found a recovery area set.
      flashback_info = new FlashbackInfo(db_flashback_on,"",0,0,0,0,"",0);
      // * Dont do recovery_file_dest if its not set                          *
      if (recovery_info.get_db_fra_set()) {
        query = "SELECT rfd.name||'#'||rfd.space_limit||'#'||rfd.space_used||'#'||rfd.space_reclaimable||'#'||rfd.number_of_files||'#'||vp1.value||'#'||vp2.value \n" +
                " FROM v$recovery_file_dest rfd, v$parameter vp1, v$parameter vp2\n" +
                " WHERE UPPER(vp1.name) = 'DB_RECOVERY_FILE_DEST' AND\n" +
                " UPPER(vp2.name) = 'DB_RECOVERY_FILE_DEST_SIZE';";
        try {
          retList = sql.quickSQL(conName, query);
          if (!(retList == null || retList.isEmpty())) {// name,space_limit,space_used,space_reclaimable,number_of_files,DB_RECOVERY_FILE_DEST,DB_RECOVERY_FILE_DEST_SIZE
            // Seven fields in query order, matching the setters. Any failure marks the info as
            // inactive.
            String atts[] = retList.get(0).split("#");
            flashback_info.setName(atts[0]);
            flashback_info.setLimit(Long.parseLong(atts[1]));
            flashback_info.setUsed(Long.parseLong(atts[2]));
            flashback_info.setReclaimable(Long.parseLong(atts[3]));
            flashback_info.setFiles(Long.parseLong(atts[4]));
            flashback_info.set_file_dest(atts[5]);
            flashback_info.setDSize(Long.parseLong(atts[6]));
          }
        } catch (Exception e) {
          flashback_info.setActive(false);
        }
      }
      return new TablespaceUnit(conName, props);
    }
  }


  /**
   * Carries one container's component map from a worker thread back to initComponentsInfo.
   */
  private class ComponentUnit {

    final String conName;
    final Map<String, Component> componentMap;

    ComponentUnit(String conName, Map<String, Component> componentMap) {
      this.conName = conName;
      this.componentMap = componentMap;
    }
  }

  /*
   * Collect component-related information for one container
   */
  private class ComponentTask implements Callable<ComponentUnit> {

    /**
     * Builds one container's component map from the catalogue bundle and then marks the components
     * found in that container's registry.
     */
    final String conName;

    ComponentTask(String conName) {
      this.conName = conName;
    }

    @Override
    public ComponentUnit call() throws Exception {
      Component comps = null;
      Map<String,Component> props = new HashMap<>();
      String lowerVersion;
      // Picks the catalogue key prefix from the source version: major 18 or later uses the
      // two-part form, earlier releases the four-part form, with dots replaced by underscores.
      if(Integer.parseInt(constants.get("SOURCE_VERSION_0_DOTS")) >= 18) {
        lowerVersion = constants.get("SOURCE_VERSION_1_DOT").replace(".", "_");
      } else {
        lowerVersion = constants.get("SOURCE_VERSION_3_DOTS").replace(".", "_");
      }

      String query = "SELECT value FROM v$parameter WHERE name = 'db_block_size';";
      // Block size is read from CDB$ROOT whatever the task's container is.
      String db_block_size = sql.quickSQL("CDB$ROOT", query).get(0);
      boolean is16KBlockSize = db_block_size.trim().equals("16384");

      // Registry rows for the SERVER namespace, excluding status 99 and 8 and the APEX id. Fields
      // are cid, status name, version, schema number, user name and default tablespace.
      query = "SELECT r.cid||'#'||dbms_registry.status_name(r.status)||'#'||r.version||'#'||r.schema#||'#'||u.name||'#'||d.default_tablespace " +
              "FROM sys.registry$ r JOIN sys.user$ u on u.user#=r.schema# " +
              "LEFT OUTER JOIN sys.dba_users d on d.username = u.name " +
              "WHERE r.namespace = 'SERVER' and r.status not in (99,8) and r.cid !='APEX';";
      String query2 = "SELECT default_tablespace FROM sys.dba_users WHERE username = 'SYS';";
      List<String> compInfoFromDB = sql.quickSQL(conName, query);
      sql.quickSQL(conName, query2);
// Set unique keys
      HashSet<String> hs = new HashSet<>();
      // Collects the distinct component ids listed for this source version. The id is the second
      // segment of keys like <version>.<cid>.<field>.
      Enumeration<String> e = compInfo.getKeys();
      while (e.hasMoreElements()) {
        String key = e.nextElement();
        String[] stringVals = key.split("\\.");
        if (lowerVersion.equalsIgnoreCase(stringVals[0])) {
          Collections.addAll(hs, new String[]{stringVals[1]});
        }
      }
    // For each key read  values
      for (String cid : hs) {
        String cname2 = lowerVersion + "." + cid + ".cname";
        String script = lowerVersion + "." + cid + ".script";
        // All eight size estimates must exist for each id: getString throws
        // MissingResourceException on a missing key, which fails this task.
        long sys_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".sys_kbytes"));
        long sysaux_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".sysaux_kbytes"));
        long def_ts_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".def_ts_kbytes"));
        long ins_sys_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".ins_sys_kbytes"));
        long ins_def_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".ins_def_kbytes"));
        long archivelog_kbytes =  Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".archivelog_kbytes"));
        long flashbacklog_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".flashbacklog_kbytes"));
        long pdb_archivelog_kb = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".pdb_archivelog_kbytes"));


        String status = null, version = null;
        long numSchema = 0;
        String schema = null, def_ts = null;
        boolean processed = false;
        boolean install = false;

        // Catalogue components start unprocessed, with null status, version, schema and default
        // tablespace.
        comps = new Component(cid, compInfo.getString(cname2), version, status,
            numSchema, schema, def_ts, compInfo.getString(script), processed,
            install, sys_kbytes, sysaux_kbytes, def_ts_kbytes, ins_sys_kbytes, 
            ins_def_kbytes,  archivelog_kbytes, flashbacklog_kbytes,pdb_archivelog_kb);
        if (props.isEmpty() || !(props.containsKey(cid))) {
          props.put(cid, comps);
        } else {
          continue;
        }
      }

      // Registry rows for ids the catalogue does not list are ignored. Matching ones get their
      // database details and are marked processed.
      for (String comp : compInfoFromDB) {
        String[] componentsDB = comp.split("#"); // cid,status,version,schema#,name,default_tablespace
        if (props.containsKey(componentsDB[0])) {
          Component tempComp = props.get(componentsDB[0]);
          tempComp.setStatus(componentsDB[1]);
          tempComp.setVersion(componentsDB[2]);
          tempComp.setSchema(componentsDB[4]);
          tempComp.setDef_ts(componentsDB[5]);
          tempComp.setNumSchema(Long.parseLong(componentsDB[3]));
          tempComp.setProcessed(true);
          props.put(componentsDB[0], tempComp);
        }
      }
      // With a 16K block size XDB needs twice the install space
      if (is16KBlockSize && props.containsKey("XDB")) {
        Component tempComp = props.get("XDB");
        tempComp.setIns_def_kbytes(tempComp.getIns_def_kbytes() * 2);
        props.put("XDB", tempComp);
      }

      // STATS is treated as processed with the SYS schema and SYS default tablespace, even when
      // the registry does not list it.
      Component stats = props.get("STATS");
      if (stats != null) {
        stats.setProcessed(true);
        stats.setSchema("SYS");
        query = "SELECT default_tablespace FROM sys.dba_users WHERE username ='SYS';";
        String ret = sql.quickSQL(conName, query).get(0);
        stats.setDef_ts(ret);
        props.put("STATS", stats);
      }
      return new ComponentUnit(conName, props);
    }
  }


  /**
   * Carries one container's parameter map from a worker thread back to initParametersInfo.
   */
  private class ParametersUnit {

    final String conName;
    final Map<String, Parameter> parameterMap;

    ParametersUnit(String conName, Map<String, Parameter> parameterMap) {
      this.conName = conName;
      this.parameterMap = parameterMap;
    }
  }


  /**
   * Reads one container's parameters and marks each as deprecated, obsolete or renamed from the
   * bundle. It then raises minimum values for memory and processes.
   */
  private class ParametersTask implements Callable<ParametersUnit> {

    final String conName;
    final ResourceBundle params;

    private ParametersTask(String conName, ResourceBundle params) {
      this.conName = conName;
      this.params = params;
    }


    @Override
    public ParametersUnit call() throws Exception {
      Map<String, Parameter> parameter = new HashMap<>();
      boolean db_VLM_enabled = false;
      String query = "SELECT value FROM v$parameter WHERE name ='use_indirect_data_buffers';";
      List<String> queryResult = sql.quickSQL(conName, query);
      // VLM counts as enabled only for a value of TRUE, ignoring case. An empty result leaves it
      // off.
      if (!queryResult.isEmpty() && queryResult.get(0).equalsIgnoreCase("TRUE")) {
        db_VLM_enabled = true;
      }
      final String nl = System.getProperty("line.separator");
      // One row per parameter: name, type, value with carriage returns removed and line feeds
      // turned into spaces, isdefault, and the spfile flag. The flag is NOSPF when no spfile row
      // for '*' or this instance matches. Fields are separated by ':_:'.
      query = "select distinct vp.name||':_:'||vp.type||':_:'||replace (replace (vp.value, chr (13), ''), chr (10), ' ')||':_:'||vp.isdefault||':_:'||nvl(vsp.isspecified,'NOSPF') record " + nl +
              "from sys.v$parameter vp left outer join sys.v$spparameter vsp on vp.name=vsp.name " + nl +
              "and (vsp.sid='*' or vsp.sid in (select instance_name from v$instance) ) order by 1;";
      try {
        queryResult = sql.quickSQL(conName, query);
      } catch (SQLException e) {
        logger.warn("Couldn't determine the parameters information", e);
        throw e;
      }
      for (String line : queryResult) {
        String[] part = line.split(":_:");
        // Rows that do not split into exactly five fields are logged and skipped, so those
        // parameters are absent from the map.
        if (part.length != 5) {
          logger.warn("Unexpected row found: " + line + " there are missing values, five elements expected " + part.length + " found skipping parameter");
          continue;
        }
        String name = part[0];
        String type = part[1];
        String value = part[2];
        boolean isDefault = part[3].equals("TRUE");
        //isSpecified: the parameter is specified in the spfile
        boolean isSpecified = (!part[4].equals("NOSPF") && !part[4].equalsIgnoreCase("false"));
        String obsoleteKey = "obsolete." + part[0];
        String deprecatedKey = "deprecated." + part[0];
        String removedKey = "removed." + part[0];
        boolean isObsoleted = false;
        boolean isDeprecated = false;
        //
        // A parameter can be marked as deprecated and obsolete at the same time; deprecated takes precedence
        if (containsKey(deprecatedKey, params)) {
          isDeprecated = true;
          isObsoleted = false;
        } else if (containsKey(obsoleteKey, params) || containsKey(removedKey, params)) {
          isDeprecated = false;
          isObsoleted = true;
        }

        String renNewNameKey = "renamed." + part[0] + ".new_name";
        String renOldValueKey = "renamed." + part[0] + ".old_value";
        String renNewValueKey = "renamed." + part[0] + ".new_value";
        String old_name = part[0];
        String new_name = null;
        boolean isRenamed = false;
        // db_block_buffers and buffer_pool_recycle are renamed in code, not from the bundle, and
        // also marked obsolete, but only without VLM. Other renames come from the bundle and count
        // only when the new name differs from the old one.
        if (old_name.equalsIgnoreCase("db_block_buffers")) {

          // renamed only if not using VLM
          if (!db_VLM_enabled) {
            new_name = "db_cache_size";
            isRenamed = true;
            isObsoleted = true;
          }
        } else if (old_name.equalsIgnoreCase("buffer_pool_recycle")) {
          // renamed only if not using VLM
          if (!db_VLM_enabled) {
            new_name = "db_recycle_cache_size";
            isRenamed = true;
            isObsoleted = true;
          }
        } else if (containsKey(renNewNameKey, params)) {
          new_name = params.getString(renNewNameKey);
          isRenamed = !(old_name.equalsIgnoreCase(new_name));
        }
        Map<String, String> newValue = new HashMap<>();
        if (isRenamed) {
          // Every renamed parameter, including the two handled in code, needs old_value and
          // new_value keys in the bundle. Matching positions pair up: "[a|b]" with "[x|y]" maps a
          // to x and b to y. Lists of unequal length are logged and leave no mapping.
          List<String> oldValueA = cleanValues(params.getString(renOldValueKey));
          List<String> newValueA = cleanValues(params.getString(renNewValueKey));
          if (oldValueA.size() == 0) {
            // newValue stays empty
          } else if (oldValueA.size() != newValueA.size()) {
            logger.error(AppContext.lang.entxt("CE_PARAMS_ERR", oldValueA.toString(), newValueA.toString()));
          } else {
            for (int idx = 0; idx < oldValueA.size(); idx++) {
              newValue.put(oldValueA.get(idx), newValueA.get(idx));
            }
          }
        }
        // Every parameter starts with minimum 0. The memory and processes calculations below raise
        // selected ones.
        long minValue = 0;
        parameter.put(name, new Parameter(name, value, type, isDefault, isSpecified, isObsoleted, isDeprecated,
            isRenamed, new_name, newValue, minValue));
      }
      ///////////////////////////////////////
      //  Static Memory Management         //
      ///////////////////////////////////////
      // calculate minimum values for different types of memory parameters,
      // only for a non-CDB or for CDB$ROOT
  
      if (!uc.isCdb() || conName.equalsIgnoreCase("CDB$ROOT")) {
        // The memory sizing writes the shared memParameters array and sets instance-wide minimums,
        // so it runs only for a non-CDB or for CDB$ROOT.
        init_mem_sizes(parameter);
        find_mem_sizes(parameter);
      }

      // The processes calculation runs for every container, querying that container's parameters
      // and processes.
      findProcessInfo(conName, parameter);

      return new ParametersUnit(conName, parameter);
    }
  }

  /**
   * Returns the executor registered for this database name. That is null once the tablespace step
   * has finished, or a shut-down executor left by an earlier step.
   */
  static ExecutorService getExecutor(String dbname) {
    return executors.get(dbname);
  }
}
