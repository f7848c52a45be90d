/*
 * Collects the database facts that upgrade checks read: log and flashback mode, version and
 * release constants, platform, per-container parameters and components, and archive and recovery
 * area sizes. The constructor picks the source or target database, and loadContext then runs six
 * steps in a fixed order through load, which times each step and turns interruption, SQL and task
 * failures into job errors. Parameters and components are gathered by one task per container on a
 * fixed thread pool, with the results keyed by container name. The recovery area step reads the
 * component map and the constants filled earlier, and the getters hand out the collected maps
 * themselves, not copies.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.SQL100;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.Parameter;

/**
 * SteadyData.java
 *
 * A class with methods to access information about the database to be upgraded.
 */

public final class SteadyData<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
    implements Serializable {

  /**
   * Fields marked transient (logger, sql, lang, compInfo) are left out of the serialized form, so
   * they are not restored by deserialization.
   */
  private static final long serialVersionUID = 2113296655430411271L;

  /**
   * Length of memParameters; the same array is handed to every ParametersTask.
   */
  private final int MEM_PARAMETER_MAX_SIZE = 8;

  private final CONFIG uc;
  private final transient UpgLogger logger;
  private final transient ExecuteSql  sql;
  private final STAGE stage;
  /**
   * Supplies the localized messages logged when a step fails.
   */
  private final transient Language lang = Language.getInstance();

  /**
   * Both figures are in KB. pMinArchiveLogGen is set by find_archive_dest_info, and
   * pMinFlashbackLogGen is set only when flashback is on. Each keeps 0 when its method returns
   * early.
   */
  private long pMinFlashbackLogGen = 0;
  private long pMinArchiveLogGen =0;

  /**
   * Set by logMode, the first load step. The archive and recovery area methods call
   * equalsIgnoreCase on it, so they need that step to have run.
   */
  private String  db_log_mode;
  private boolean db_flashback_on;

  /**
   * Thread count for the per-container pools. With 8 cores, 8 / 2 + 1 = 5 threads; with 1 core, 0
   * + 1 = 1 thread.
   */
  private final int POOL_SIZE = Constants.CPU_CORES / 2 + 1;

  /**
   * Recovery area figures set by find_recovery_area_info, in bytes.
   */
  private boolean db_fra_set = false;
  /**
   * These keep "" and 0 unless find_recovery_area_info reaches its end.
   */
  private String fra_dest = "";
  private long fra_space_limit = 0;
  private long fra_new_spacelimit = 0;
  private long fra_additional_size = 0;

  /**
   * Filled by initConstants, then read by later steps and by ComponentTask threads. getConstants
   * returns this map itself.
   */
  private final Map<String, String> constants = new HashMap<>();

  /**
   * Both maps are keyed by container name. A container whose task failed has no entry, so its
   * lookups return null.
   */
  private final Map<String, Map<String, Parameter>> myParameters = new HashMap<>();
  private final Map<String, Set<String>>            removedParams = new HashMap<>();

  /**
   * Static, so the bundle is loaded once when the class is initialized; if the bundle is missing,
   * getBundle throws MissingResourceException.
   */
  private static final ResourceBundle reservedUsersRoles = ResourceBundle
      .getBundle("resources.preupgrade.config.oracle_users_roles");

  /**
   * Null until loadContext loads the components bundle for the target version.
   */
  private transient ResourceBundle compInfo;

  /**
   * Keyed by container name and filled by initComponentsInfo from the ComponentTask results.
   */
  private final Map<String, Map<String, Component>> components = new HashMap<>();
  private final Map<String, MiscPdbInfo> pdbInfo = new HashMap<>();

  /**
   * Passed unchanged to every ParametersTask, so all containers' tasks share this one array.
   */
  private final Memparameter_record_t[] memParameters = new Memparameter_record_t[MEM_PARAMETER_MAX_SIZE];

  /**
   * Nothing is read from the database until loadContext runs.
   *
   * @param uc the configuration of the database
   * @param stage the stage the data is collected for
   * @param logger the job logger
   */
  public SteadyData(CONFIG uc, STAGE stage, UpgLogger logger) {
    this.uc = uc;
    this.logger = logger;
    this.stage = stage;
    // The pre-upgrade stages query the source database and all other stages query the target.
    // Every query below therefore runs against whichever database was chosen here. The clones of
    // an unplugRelocate are in the target CDB before the upgrade too.
    if (this.stage.isPre() && !uc.getCommonWorkOption().isUnplugRelocate()) {
      sql = ExecuteSql.execFromSource(logger, uc);
    } else {
      sql = ExecuteSql.execFromTarget(logger, uc);
    }
  }

  /**
   * Reads the database: log mode, constants, platform, parameters, components and recovery area.
   *
   * @throws JobAbortRequest when the loading is interrupted
   * @throws CommonException when a query fails
   */
  public void loadContext() throws JobAbortRequest, CommonException {
    logger.debug("Loading context [" + uc.getDbName() + "]");
    // The bundle name gets a suffix taken from the target version, so component sizes come from
    // that release's file.
    final String componentsFile = "resources.preupgrade.config.components" + Utilities.getFileSuffix(uc.getTargetVersion());
    compInfo = ResourceBundle.getBundle(componentsFile);
    // The order of these steps matters. Constants supply the SOURCE_VERSION, DB_N_PDBS and
    // NUM_PDBS_UPG_IN_PARALLEL values read by the later steps. Components must exist before the
    // recovery area step reads them.
    load("logMode", this::logMode);
    load("initConstants", this::initConstants);
    load("db_platform", this::db_platform);
    load("initParametersInfo", this::initParametersInfo);
    load("initComponentsInfo", this::initComponentsInfo);
    load("initRecoveryAreaInfo", this::initRecoveryAreaInfo);
  }

  /**
   * The time is logged in whole seconds, so a step shorter than a second logs "0 s". Runtime
   * exceptions thrown by a step are not caught here and pass through unwrapped.
   */
  private void load(String step, LoadingMethod method) throws JobAbortRequest, CommonException {
    long a = System.currentTimeMillis();
    try {
      method.run();
    } catch (InterruptedException e) {
      // Restores the interrupt flag, which InterruptedException clears, so callers can still see
      // the interruption after the job abort.
      Thread.currentThread().interrupt();
      throw new JobAbortRequest();
    } catch (SQLException | ExecutionException e) {
      throw new SQL100(e);
    }
    long b = System.currentTimeMillis();
    logger.info(step + " " + ((b - a) / 1000) + " s");
  }

  private void logMode() throws SQLException {
    String query = "SELECT LOG_MODE from v$database;";
    // Trimmed so the ARCHIVELOG comparisons match the value without padding.
    db_log_mode = sql.quickSQL("CDB$ROOT", query).get(0).trim();
    query = "SELECT count(*) FROM v$database  WHERE flashback_on = 'NO';";
    List<String> queryResult = sql.quickSQL("CDB$ROOT", query);
    // True only when a result came back and its first value is "0", meaning no row of v$database
    // has flashback_on = 'NO'.
    db_flashback_on = ((queryResult != null) && (queryResult.size() > 0) && queryResult.get(0).trim().equals("0"));
  }

  /*
   * Archive and recovery area info; in a CDB only the root is looked at
   */
  private void initRecoveryAreaInfo() throws SQLException {

    // The archive information must be computed first, because find_recovery_area_info reads the
    // pMinArchiveLogGen it sets. Both use the component map built earlier, which holds CDB$ROOT
    // only when it is among the containers (not for PDBs plugged into a target CDB).
    if (uc.isIncludeCDBRoot()) {
      // Component data for CDB$ROOT exists only when the root is among the config's containers.
      // Otherwise both methods look under the SID, which is the name containers() uses for a
      // non-CDB.
      find_archive_dest_info("CDB$ROOT");
      find_recovery_area_info("CDB$ROOT");
    } else {
      find_archive_dest_info(uc.getSid());
      find_recovery_area_info(uc.getSid());
    }
  }

  /**
   * The containers to read. A non-CDB upgraded in place has none in its config; it is read as
   * itself, under its SID, the name its checks run with.
   */
  private List<Container> containers() {
    // For a CDB, or whenever the config lists containers, that list is used as given, even if it
    // is empty.
    if (uc.isCdb() || !uc.getContainerList().isEmpty()) {
      return uc.getContainerList();
    }
    // Builds a single non-root container whose name is the SID, so tasks and map keys for a
    // non-CDB use the SID.
    return Collections.singletonList(Container.newContainer("0", "0", "N/A", uc.getSid(),
        false, false, false, "N/A", false, false, "0"));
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

    // In a CDB only the root goes on; for a non-CDB the conName is the SID, which isRootContainer
    // does not gate here.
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

    // Sums bytes from processed components only. For example, processed components of 100 KB and
    // 50 KB give 150 * c_kb bytes, which is stored as 150 in pMinArchiveLogGen.
    final Map<String,Component> cmp_info = components.get(conName);
    for (String key : cmp_info.keySet()) {
      Component cmp = cmp_info.get(key);
      if (cmp.isProcessed()) {
        minArchivelogGen += (cmp.getArchivelog_kbytes() * Constants.c_kb);
        logger.info("ARCHIVE/FRA: " + cmp.getCid() + " archive size " + cmp.getArchivelog_kbytes());
      }
    }
    // The per-PDB estimate is added only when DB_N_PDBS, which initConstants sets to 0 for a
    // non-CDB, is at least 1.
    if (Integer.parseInt(constants.get("DB_N_PDBS")) >= 1) {
      minAllPDBArchiveGen = find_all_pdb_archive_size(conName);
    }

    logger.info("ARCHIVE/FRA: min_archivelog_gen without pdbs " + minArchivelogGen);
    logger.info("ARCHIVE/FRA: min_allpdb_archive_gen for all pdbs " + minAllPDBArchiveGen);
    logger.info("ARCHIVE/FRA: db_n_pdbs " + constants.get("DB_N_PDBS"));

    minArchivelogGen += minAllPDBArchiveGen;

    // The stored figure is in KB.
    pMinArchiveLogGen = minArchivelogGen / Constants.c_kb;

    // Picks the first active primary archive destination that is neither the recovery area keyword
    // nor the recovery area path itself.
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
    // pMinArchiveLogGen is already stored at this point, so returning because no outside
    // destination exists does not undo it.
    List<String> checkList = sql.quickSQL(conName, check_stmt);
    if (checkList == null || checkList.isEmpty()) {
      continue_check = false;
      logger.info("ARCHIVE/FRA: exiting because archived logs are not going to a destination outside of fra");
      return;
    } else {    
      // Each row ends with '#', and split drops the trailing empty field, leaving name,
      // destination and status.
      String[] cols = checkList.get(0).split("#");
      logger.info("ARCHIVE/FRA: name " + cols[0]);
      logger.info("ARCHIVE/FRA: dest " + cols[1]);
      logger.info("ARCHIVE/FRA: status " + cols[2]);
    }
    logger.info("ARCHIVE/FRA: pMinArchiveLogGen " + pMinArchiveLogGen);

    logger.info("ARCHIVE/FRA: end of find_archive_dest_info");
  }
  
  /*
    This function finds the details of the FRA, if it is in use, like its
    name, its total size, used size and reclaimable space requirements.

    It also determines the recovery area size that will be 
    required if flashback option and/or archivelog generated are 
    directed to the recovery area.

    The results are stored in the fra_* fields:
    ---------------
    fra_dest           - fra destination path.
    reclaimable_space  - reclaimable space in the recovery area.
    new_spacelimit     - size of the expanded recovery area location
    additional_size    - number of bytes to be added to increase recovery area size
  */
  void find_recovery_area_info(String conName) throws SQLException {
    // The field is assigned before the early returns, so isFraSet reflects the query even when the
    // method then exits for a PDB.
    db_fra_set = getDBFRA(conName);
    boolean is_archivelog_in_fra = false;
    int row_count = 0;
    long space_limit = 0;
    long space_used = 0;
    long space_reclaimable = 0;
    long space_avail = 0;
    int fra_files = 0;
    long new_spacelimit = 0;
    long min_archivelog_gen = 0;
    long min_flashback_gen = 0;
    long min_freespace_reqd = 0;
    long additional_size = 0;

    logger.info("ARCHIVE/FRA: begin of find_recovery_area");

    // Every early return leaves zero sizes.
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

    // Reads the recovery area row whose name equals the db_recovery_file_dest parameter. The
    // columns are name, limit, used, reclaimable and file count, in bytes except the count.
    String check_stmt = "SELECT r.name || '#' || r.space_limit || '#' || r.space_used || '#' || " +
                        "       r.space_reclaimable || '#' || r.number_of_files || '#'" +
                        "FROM sys.v$recovery_file_dest r, sys.v$parameter p " +
                        "WHERE r.name = p.value " +
                        "  AND p.name = 'db_recovery_file_dest';";
    try{
      // A failure or an empty result is only logged, leaving the limit and usage at 0 for the sums
      // below.
      List<String> checkList = sql.quickSQL(conName, check_stmt);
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
    try{
      List<String> checkList = sql.quickSQL(conName, check_stmt);
      // At least one active primary destination writing to the recovery area means the archive
      // logs land there, so their size counts toward the needed space.
      row_count = Integer.parseInt(checkList.get(0));
    } catch(SQLException e) {
      logger.info("FIND_RECOVERY_AREA: Internal error while querying sys.v$archive_dest");
    }

    is_archivelog_in_fra = false;
    if (row_count >= 1) {
      is_archivelog_in_fra = true;
      // pMinArchiveLogGen is in KB and is converted back to bytes here. It relies on
      // find_archive_dest_info having run first.
      min_archivelog_gen = (pMinArchiveLogGen * Constants.c_kb);
      min_freespace_reqd = min_archivelog_gen;

    } else {
      min_freespace_reqd = 0;
    }

    logger.info("ARCHIVE/FRA: is_archivelog_in_fra is "+ is_archivelog_in_fra);

    if (db_flashback_on) { 
      // Uses the same processed-component filter as the archive sum, but with each component's
      // flashback size.
      final Map<String,Component> cmp_info = components.get(conName);
      for (String key : cmp_info.keySet()) {
        Component cmp = cmp_info.get(key);
        if (cmp.isProcessed()) {
          min_flashback_gen += (cmp.getFlashbacklog_kbytes()*Constants.c_kb);
          logger.info("ARCHIVE/FRA: " + cmp.getCid() + " flashback size " + cmp.getFlashbacklog_kbytes());
        }
      }
      logger.info("ARCHIVE/FRA: min_flashback_gen without pdbs "+ min_flashback_gen);

      // Adds the C_MIN_FLASHBACK_KB_PER_PDB constant, scaled by c_kb, once for each of DB_N_PDBS.
      // The total is then stored in KB.
      min_flashback_gen += ((Integer.parseInt(constants.get("C_MIN_FLASHBACK_KB_PER_PDB")) * Constants.c_kb) * Integer.parseInt(constants.get("DB_N_PDBS")));
      pMinFlashbackLogGen = min_flashback_gen / Constants.c_kb;

      logger.info("ARCHIVE/FRA: min_freespace_reqd with archive in fra is "+ min_freespace_reqd);
      logger.info("ARCHIVE/FRA: min_flashback_gen with pdbs "+ min_flashback_gen);
      logger.info("ARCHIVE/FRA: final pMinFlashbackLogGen "+ pMinFlashbackLogGen);
    }

    min_freespace_reqd = min_freespace_reqd + min_flashback_gen;
    // Example with limit 100, used 80 and required 30: 20 is available, which is short by 10, so
    // the new limit is 110 and the additional size is 10. With limit 200, 120 is available, so the
    // new limit is 30 + 80 = 110 and the additional size is 0.
    space_avail = (space_limit - space_used);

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

    // The results are published only here, so any earlier return leaves the previous field values
    // in place.
    fra_space_limit = space_limit;
    fra_new_spacelimit = new_spacelimit;
    fra_additional_size = additional_size;

    logger.info("ARCHIVE/FRA: end of find_recovery_area");
  }

  /**
   * For each processed component, counts its cdb_registry rows, excluding CON_ID 2, and adds its
   * per-PDB archive size for each of them. For example, 10 KB and 3 rows add 30 * c_kb bytes.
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
        // No result counts as zero rows, so that component adds nothing.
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
   * Returns true only when db_recovery_file_dest both has a non-null value and a value other than
   * '0'; if either count is 0, it returns false. The local variable hides the field, which the
   * caller assigns.
   */
  private boolean getDBFRA(String conName) throws SQLException {
boolean db_fra_set = false;
int tmp_count = 0;

    String fraQuery = "SELECT count(*) FROM sys.v$parameter WHERE (name = 'db_recovery_file_dest' AND value IS NOT NULL);";
    List<String> fraList = sql.quickSQL(conName, fraQuery);
    if ((fraList != null) && (fraList.size() > 0)) {
      tmp_count = Integer.parseInt(fraList.get(0));
    }
    // The second query runs only when the first found a non-null value.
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

  /*
   * Collect component-related information for every container
   */
  private void initComponentsInfo() throws InterruptedException {

    // One task per container from containers(), so a non-CDB yields a single task under its SID.
    List<ComponentTask> componentTasks = new ArrayList<>();
    for (Container container : containers()) {
      componentTasks.add(new ComponentTask(container));
    }
    ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE, Utilities.threadPoolFactory(uc.getDbName() + "-steady-cmp"));
    // take() hands back futures in completion order, not submission order. The loop takes exactly
    // as many futures as it submitted.
    ExecutorCompletionService<ComponentUnit> completionService = new ExecutorCompletionService<>(executor);
    for (ComponentTask task : componentTasks) {
      completionService.submit(task);
    }

    try {
      for (int i = 0; i < componentTasks.size(); i++) {
        // An interrupt while waiting propagates out as InterruptedException, which load turns into
        // JobAbortRequest.
        Future<ComponentUnit> result = completionService.take();
        try {
          ComponentUnit cu = result.get();
          components.put(cu.conName, cu.componentMap);
          pdbInfo.put(cu.conName, cu.miscPdbInfo);
        } catch (ExecutionException ee) {
          logger.error(lang.entxt("EXCEPTION_ERROR"), ee);
        }
      }
    } finally {
      // In finally, so the pool threads are released even when take is interrupted.
      executor.shutdown();
    }
  }

  /**
   * Pairs the components bundle with the per-container component map for callers outside this
   * class.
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
    // Passes the live components map, so the holder sees the same map this object fills.
    return new ComponentsInfo(compInfo, components);
  }

  private void initParametersInfo() throws InterruptedException {

    // Parameter metadata comes from a bundle chosen by the target version, as the components
    // bundle is.
    final String paramsFile = "resources.preupgrade.config.parameters"
        + Utilities.getFileSuffix(uc.getTargetVersion());
    final ResourceBundle params = ResourceBundle.getBundle(paramsFile);

    List<ParametersTask<CONFIG>> parametersTasks = new ArrayList<>();
    for (Container container : containers()) {
      // Each task gets the same sql executor, constants map and memParameters array.
      parametersTasks.add(new ParametersTask<>(container, params, sql, logger, uc, constants, memParameters));
    }
    ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE, Utilities.threadPoolFactory(uc.getDbName() + "-steady-param"));
    ExecutorCompletionService<ParametersUnit> completionService = new ExecutorCompletionService<>(executor);
    for (ParametersTask<CONFIG> task : parametersTasks) {
      completionService.submit(task);
    }

    try {
      for (int i = 0; i < parametersTasks.size(); i++) {
        Future<ParametersUnit> result = completionService.take();
        try {
          ParametersUnit pu = result.get();
          // The removed-parameter set is derived from the same map before that map is stored for
          // getMyParameters.
          removedParams.put(pu.conName, listRemovedParameters(pu.parameterMap, params));
          myParameters.put(pu.conName, pu.parameterMap);
        } catch (ExecutionException ee) {
          logger.error(lang.entxt("EXCEPTION_ERROR"), ee);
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
    // A parameter counts as removed when the bundle has the key "removed." followed by its name.
    // For example, a parameter foo is listed only if "removed.foo" exists.
    HashSet<String> removedParams = new HashSet<>();

    Iterator<String> e = parameterInfo.keySet().iterator();
    while (e.hasNext()) {
      String key = e.next();
      if (SteadyUtils.containsKey("removed." + key, params)) {
        removedParams.add(key);
      }
    }
    return removedParams;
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
    // An anonymous PL/SQL block prints the platform name through DBMS_OUTPUT, and the first
    // returned line is stored. The lines are joined with the system line separator and end with
    // "/".
    String query = "DECLARE " + nl +
        "db_platform     VARCHAR2(500); " + nl +
        "BEGIN " + nl +
        "   EXECUTE IMMEDIATE 'SELECT platform_name " + nl +
        "           FROM v$database' " + nl +
        "  INTO  db_platform; " + nl +
        "  DBMS_OUTPUT.PUT_LINE(db_platform);" + nl +
        "END;" + nl +
        "/";
    try {
      db_platform = sql.quickSQL("CDB$ROOT", query);
    } catch (SQLException e) {
      logger.warn("Couldn't determine the platform information ", e);
      // Rethrown after logging, so load turns it into SQL100 and stops loadContext.
      throw e;
    }
    constants.put("DB_PLATFORM", db_platform.get(0));
  }

  private void initConstants() throws SQLException {

    // Copy constants from release specific class
    constants.putAll(new ReleaseConstants(uc.getTargetVersion()).getReleaseConstants());
    //
    // Constants populated from the connected DB
    String DB_VERSION_4_DOTS = getVersion();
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
      if (stage.isPre()) {
        //
        // Source
        //
        constants.put("SOURCE_VERSION_4_DOTS", DB_VERSION_4_DOTS);
        // In a pre stage the connected database is the source, so the source constants repeat the
        // DB ones.
        constants.put("SOURCE_VERSION_3_DOTS", DB_VERSION_3_DOTS);
        constants.put("SOURCE_VERSION_2_DOTS", DB_VERSION_2_DOTS);
        constants.put("SOURCE_VERSION_1_DOT", DB_VERSION_1_DOT);
        constants.put("SOURCE_VERSION_0_DOTS", DB_VERSION_0_DOTS);
      }

    } catch (ArrayIndexOutOfBoundsException ex) {
      logger.error(lang.entxt("UNEXPECTED_ERR"), ex);
    }
    //
    // In the post-upgrade stages the source version comes from the upgrade configuration
    //
    if (stage.isPost()) {
      // Post stages connect to the target, so the source version is split from the configuration
      // instead, using the same four forms.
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
        logger.error(lang.entxt("UNEXPECTED_ERR"), ex);
      }
    }     


    // Releases 18 and later report only the first number, so a high version "19.3.0.0.0" reports
    // "19". Older releases report the full string.
    if (Utilities.cmpVersions(constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"), Integer.toString(18)) >= 0) {
      constants.put("C_ORACLE_VERSION_REPORT", constants.get("C_ORACLE_HIGH_VERSION_0_DOTS"));
    } else {
      constants.put("C_ORACLE_VERSION_REPORT", constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"));
    }
  
    // TRUE only when the connected version equals the release's high version exactly.
    if (Utilities.cmpVersions(constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"), DB_VERSION_4_DOTS) == 0) { 
      constants.put("DB_INPLACE_UPGRADE", "TRUE");
    } else {
      constants.put("DB_INPLACE_UPGRADE", "FALSE");
    }

    constants.put("DB_IS_CDB", uc.isCdb() ? "TRUE" : "FALSE");
    // Each of these three helpers calls get_npdbs again, so v$pdbs is queried once per call.
    constants.put("DB_N_PDBS", String.valueOf(get_npdbs()));
    constants.put("NUM_PDBS_UPG_IN_PARALLEL", String.valueOf(num_pdbs_upg_in_parallel()));
    constants.put("NUM_PDB_BATCHES_UPG", String.valueOf(num_pdb_batches_upg()));
    constants.put("CRLF", System.getProperty("line.separator"));
    constants.put("C_STR_MAX", "4000");
    constants.put("C_MIN_FLASHBACK_KB_PER_PDB", Long.toString(333 * Constants.c_kb));
    constants.put("DB_IS_SE", isDatabaseSE() ? "TRUE" : "FALSE");
  }
  private String getVersion() throws SQLException {
    final String query = "select version from sys.v$instance;";
    try {
      return sql.quickSQL("CDB$ROOT", query).get(0);
    } catch (Exception e) {
      logger.error(lang.entxt("SD_UNKNOWN_VERSION"), e);
      throw e;
    }
  }
  /**
   * For example, 10 PDBs upgraded 4 at a time give 10 / 4 = 2 batches; integer division drops the
   * remainder. A non-CDB gives 0.
   */
  private int  num_pdb_batches_upg() throws SQLException {
    if (!uc.isCdb()) {
      return 0;
    }
    int pdbs_para = num_pdbs_upg_in_parallel();
    return (get_npdbs() / pdbs_para);
  }

  /**
   * With 8 cores and 10 PDBs, 10 >= 4 gives 4 at a time. With 3 PDBs, 3 < 4 gives 3. With 1 core,
   * 1 / 2 is 0, so every count takes the branch that gives 1.
   */
  private int num_pdbs_upg_in_parallel() throws SQLException {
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

  /**
   * Counts the rows of v$pdbs from CDB$ROOT; a non-CDB returns 0 without querying.
   */
  private int get_npdbs() throws SQLException {
    if (!uc.isCdb()) {
      return 0;
    }
    int pdbs = 0;
    final String query = "select count(*) from sys.v$pdbs;";
    try {
      String npdbs = sql.quickSQL("CDB$ROOT", query).get(0);
      pdbs = Integer.valueOf(npdbs.trim());
      return pdbs;
    } catch (Exception e) {
      logger.error(lang.entxt("SD_UNKNOWN_PDB_COUNT"), e);
      throw e;
    }
  }

  /**
   * TRUE when no v$version banner matches the Enterprise Edition pattern.
   */
  private boolean isDatabaseSE() throws SQLException {
    final String SE_query = "SELECT count(*) FROM v$version" + " where upper(banner)" + " like '%DATABASE%ENTERPRISE EDITION%';";
    return (Integer.parseInt(sql.quickSQL(null, SE_query).get(0)) == 0);
  }

  /**
   * Returns the live map, so callers see, and can change, the same constants the tasks read.
   */
  public Map<String, String> getConstants() {
    return constants;
  }

  /**
   * Null when no parameters were collected for that container name.
   */
  public Map<String, Parameter> getMyParameters(String conName) {
    return myParameters.get(conName);
  }

  public Map<String, Component> getComponents(String conName) {
    return components.get(conName);
  }

  public MiscPdbInfo getPdbInfo(String conName) {
    return pdbInfo.get(conName);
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

  public CONFIG getConfig() {
    return uc;
  }

  /**
   * These accessors return the defaults until find_recovery_area_info has reached its end.
   */
  boolean isFraSet() {
    return db_fra_set;
  }

  String getFraDest() {
    return fra_dest;
  }

  long getFraSpaceLimit() {
    return fra_space_limit;
  }

  long getFraNewSpaceLimit() {
    return fra_new_spacelimit;
  }

  long getFraAdditionalSize() {
    return fra_additional_size;
  }

  Set<String> getRemovedParams(String conName) {
    return removedParams.get(conName);
  }

  /**
   * The same static bundle is shared by every instance.
   */
  ResourceBundle getReservedUsersRoles() {
    return reservedUsersRoles;
  }

  /*
   * Collect component-related information for one container
   */
  private class ComponentTask implements Callable<ComponentUnit> {

    /**
     * The container is kept for MiscPdbTask, and conName is the name used for queries and map keys
     * at the current stage.
     */
    final Container container;
    final String conName;

    ComponentTask(Container container) {
      this.container = container;
      this.conName = BootSettings.getOptions().getPdbNameBasedOnCurrentStage(uc, container);
    }

    @Override
    public ComponentUnit call() throws Exception {
      Map<String,Component> props = new HashMap<>();
      String lowerVersion;
      // Picks the bundle key prefix. Source 19.3.0.0.0 gives "19_3", while a source below 18, such
      // as 12.2.0.1.0, gives "12_2_0_1". This needs the SOURCE_VERSION constants that
      // initConstants set.
      if(Integer.parseInt(constants.get("SOURCE_VERSION_0_DOTS")) >= 18) {
        lowerVersion = constants.get("SOURCE_VERSION_1_DOT").replace(".", "_");
      } else {
        lowerVersion = constants.get("SOURCE_VERSION_3_DOTS").replace(".", "_");
      }

      String query = "SELECT value FROM v$parameter WHERE name = 'db_block_size';";
      // The block size is read from CDB$ROOT, not from this task's container.
      String db_block_size = sql.quickSQL("CDB$ROOT", query).get(0);
      boolean is16KBlockSize = db_block_size.trim().equals("16384");

      // One row per registered SERVER component, excluding APEX and statuses 99 and 8, as cid,
      // status name, version, schema number, schema name and default tablespace joined by '#'.
      query = "SELECT r.cid||'#'||dbms_registry.status_name(r.status)||'#'||r.version||'#'||r.schema#||'#'||u.name||'#'||d.default_tablespace " +
              "FROM sys.registry$ r JOIN sys.user$ u on u.user#=r.schema# " +
              "LEFT OUTER JOIN sys.dba_users d on d.username = u.name " +
              "WHERE r.namespace = 'SERVER' and r.status not in (99,8) and r.cid !='APEX';";
      String query2 = "SELECT default_tablespace FROM sys.dba_users WHERE username = 'SYS';";
      Map<String, String[]> dbRows = new HashMap<>();
      for (String comp : sql.quickSQL(conName, query)) {
        String[] componentsDB = comp.split("#"); // cid,status,version,schema#,name,default_tablespace
        dbRows.put(componentsDB[0], componentsDB);
      }
      // SYS's default tablespace in this container, used as the tablespace for STATS.
      String sysDefTs = sql.quickSQL(conName, query2).get(0);
// Set unique keys
      HashSet<String> hs = new HashSet<>();
      // Bundle keys have the form prefix.cid.field. Only keys whose prefix matches lowerVersion
      // add their cid, and the set removes duplicates; for example "19_3.XDB.cname" adds XDB.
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
        // getString throws MissingResourceException when a size key is absent. That fails this
        // task, and initComponentsInfo then logs it and stores nothing for the container.
        long sys_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".sys_kbytes"));
        long sysaux_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".sysaux_kbytes"));
        long def_ts_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".def_ts_kbytes"));
        long ins_sys_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".ins_sys_kbytes"));
        long ins_def_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".ins_def_kbytes"));
        long archivelog_kbytes =  Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".archivelog_kbytes"));
        long flashbacklog_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".flashbacklog_kbytes"));
        long pdb_archivelog_kb = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".pdb_archivelog_kbytes"));


        // Registry rows whose cid is not in the bundle are ignored. Only matched components are
        // processed; STATS always is, owned by SYS and placed in SYS's default tablespace.
        String[] db = dbRows.get(cid);
        boolean isStats = cid.equals("STATS");
        boolean processed = db != null || isStats;
        String status = db != null ? db[1] : null;
        String version = db != null ? db[2] : null;
        // Unmatched components get a null version, status, schema and tablespace and a schema
        // number of 0, but their bundle sizes are kept.
        long numSchema = db != null ? Long.parseLong(db[3]) : 0;
        String schema = isStats ? "SYS" : db != null ? db[4] : null;
        String def_ts = isStats ? sysDefTs : db != null ? db[5] : null;
        // With a 16K block size XDB needs twice the install space
        if (is16KBlockSize && cid.equals("XDB")) {
          ins_def_kbytes *= 2;
        }

        // Every cid listed in the bundle for this version gets an entry, processed or not. The
        // archive and flashback sums later count only the processed ones.
        props.put(cid, Component.newFullInstance(cid, compInfo.getString(cname2), version, status,
            numSchema, schema, def_ts, compInfo.getString(script), processed,
            false, sys_kbytes, sysaux_kbytes, def_ts_kbytes, ins_sys_kbytes,
            ins_def_kbytes,  archivelog_kbytes, flashbacklog_kbytes, pdb_archivelog_kb,
            "SERVER", null, null, false));
      }
      // MiscPdbTask runs inline on this pool thread, so its result becomes part of the same
      // ComponentUnit.
      return new ComponentUnit(conName, props, new MiscPdbTask<>(container, uc, logger, sql).call());
    }
  }
}
