/*
 * Loads every initialization parameter of one container over SQL, classifies each one against a
 * resource bundle of deprecated, obsolete, removed and renamed keys, and returns them as a
 * ParametersUnit. call() runs the queries and builds one Parameter per result row. For a non-CDB
 * or for CDB$ROOT it then fills the caller's memParameters array with init_mem_sizes and
 * afterwards runs find_mem_sizes, which relies on the minimums and current values init_mem_sizes
 * stored there. Finally findProcessInfo may raise the minimum value of processes before the map is
 * returned.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.pojos.Parameter;

/**
 * Concurrent task to load parameters from given container.
 * 
 */
public class ParametersTask<CONFIG extends CommonConfig>
    implements Callable<ParametersUnit>
{

  // **********************************************
  // Variables ************************************
  // **********************************************

  private final String          conName;
  /**
   * Resource bundle whose keys "deprecated.<name>", "obsolete.<name>", "removed.<name>" and
   * "renamed.<name>.new_name/old_value/new_value" decide how each parameter is classified.
   */
  private final ResourceBundle  params;
  /**
   * Executor for every query; all queries run against conName except the numa pool lookup, which
   * targets CDB$ROOT.
   */
  private final ExecuteSql      sql;
  private final UpgLogger       logger;
  private final CONFIG          config;
  private final Language        lang       = Language.getInstance();
  
  /**
   * Must hold C_DEFAULT_PROCESSES as an integer string whenever the processes parameter is
   * present, because findProcessInfo parses it with Integer.parseInt.
   */
  private final Map<String, String>  constants;
  /**
   * Caller-owned array of at least eight records, written in place at indices 0 to 7:
   * db_cache_size, java_pool_size, shared_pool_size, large_pool_size, streams_pool_size,
   * pga_aggregate_target, sga_target, memory_target.
   */
  private final Memparameter_record_t [] memParameters;

  // **********************************************
  // Constructors **********************************
  // **********************************************

  /**
   * Constructor.
   */
  public ParametersTask(Container container, ResourceBundle params, ExecuteSql sql, UpgLogger logger, CONFIG config, 
                        Map<String, String> constants, Memparameter_record_t [] memParameters)
  {
    // The container name used by every later query is resolved once here from the boot options for
    // the current stage, not taken directly from the container.
    this.conName  = BootSettings.getOptions().getPdbNameBasedOnCurrentStage(config, container);
    this.sql      = sql;
    this.params   = params;    
    this.logger   = logger;  
    this.config   = config;
    this.constants = constants;
    this.memParameters = memParameters;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ParametersUnit call() throws SQLException
  {
    Map<String, Parameter> parameter = new HashMap<String, Parameter>();        
    
    String query = "SELECT value FROM sys.v$parameter WHERE name ='use_indirect_data_buffers';";
    String queryResultStr = sql.simpleQueryNoError(conName, query);
    // A null result from the error-tolerant query counts as false, so the VLM flag is true only
    // for a case-insensitive TRUE; it later decides how db_block_buffers and buffer_pool_recycle
    // are treated.
    boolean db_VLM_enabled = (queryResultStr != null) && queryResultStr.equalsIgnoreCase("TRUE");
    
    // Joins the five columns into one text row; every returned line must split back into exactly
    // five parts on this delimiter.
    String queryDelimiter = ":_:";
    // Column directive that widens the record column to 12000 characters so the concatenated row
    // is returned as one line.
    String columnFormat = "column record format a12000;" + System.lineSeparator();

    // Carriage returns are dropped and line feeds become spaces so a multi-line value stays on one
    // row; the left outer join yields NOSPF when no spfile row matches with sid '*' or a running
    // instance name.
    query = columnFormat + "with myTmp as (select instance_name from sys.gv$instance) " +
        "select concat(to_clob(replace (replace (vp.value, chr(13), ''), chr(10), ' ')), to_clob('"+queryDelimiter+"' ||"+
        "       vp.name || '"+queryDelimiter+"' ||"+
        "       vp.type || '"+queryDelimiter+"' ||"+
        "       vp.isdefault || '"+queryDelimiter+"' ||"+
        "       nvl(vsp.isspecified,'NOSPF')))  record "+ 
        " from sys.gv$parameter vp left outer join sys.v$spparameter vsp" +
        "         on vp.name=vsp.name and " +
        "            (vsp.sid='*' or vsp.sid in (select instance_name from myTmp)) order by vp.name;";
    
    List<String> queryResult;
    
    try {
      queryResult = sql.quickSQL(conName, query);
    } catch (SQLException e) {
      // The failure is logged and rethrown, so the caller receives the SQLException and no partial
      // map is returned.
      logger.warn(lang.entxt("CE_PT_M1"), e); // $NON-NLS$
      throw e;
    }

    for(String line : queryResult)
    {
      // 0 - Value
      // 1 - Name
      // 2 - Data type
      // 3 - Is Default
      // 4 - Is Specified        
      String [] part = line.split(queryDelimiter);
      
      // Rows that do not split into exactly five parts are logged and skipped; for example, a
      // value that itself contains ":_:" gives six parts.
      if (part.length != 5) { 
          logger.warn(lang.entxt("CE_PT_M2", line, part.length));
          continue; 
      }
       
      String name          = part[1];
      String type          = part[2];
      String value         = part[0];
      // isDefault needs an exact upper-case TRUE, while isSpecified is true for anything other
      // than NOSPF or a case-insensitive "false".
      boolean isDefault       = part[3].equals("TRUE");
      boolean isSpecified     = !part[4].equals("NOSPF") && !part[4].equalsIgnoreCase("false");
      String obsolete      = "obsolete."+name;
      String deprecated    = "deprecated."+name;
      String removed       = "removed."+name;
      boolean isObsoleted    = false;
      boolean isDeprecated   = false;
      
      
      
      // A deprecated key wins over obsolete and removed keys, so a parameter listed under both is
      // reported only as deprecated.
      if(SteadyUtils.containsKey(deprecated, params))
      {
        isDeprecated = true;
        isObsoleted  = false;
      }
      else if(SteadyUtils.containsKey(obsolete, params) || SteadyUtils.containsKey(removed, params))
      {
        isObsoleted = true;
      }
      
      String renNewNameKey = "renamed."+name+".new_name";
      String renOldValueKey = "renamed."+name+".old_value";
      String renNewValueKey = "renamed."+name+".new_value";
      
      String old_name = name;
      String new_name = null;
      boolean isRenamed = false;

      // A renamed entry whose new name differs from the current name always marks the parameter
      // renamed; when both names are equal, it counts only if the current value matches one of the
      // old_value entries case-insensitively.
      if(SteadyUtils.containsKey(renNewNameKey, params))
      {
        String newNameValue = params.getString(renNewNameKey);
        if(old_name.equals(newNameValue))
        {
          // This is a special case where the name is changing in different settings,
          // but we don't want to report it unless the old_value is valid
          List<String> oldValueA = SteadyUtils.cleanValues(params.getString(renOldValueKey));
          for (String s : oldValueA) {
              if (s.equalsIgnoreCase(value)) {
                  new_name = newNameValue; 
                  isRenamed = true;
                  // No need to check for any other pair
                  break;
              }
          }
        }
        else
        {
          new_name = newNameValue;
          isRenamed = true;
        }
      }

      // These two parameters override the bundle: with VLM enabled the rename flag is cleared,
      // otherwise they are forced obsolete; any new_name found above is kept.
      if (old_name.equalsIgnoreCase("db_block_buffers") ||
          old_name.equalsIgnoreCase("buffer_pool_recycle")) {

         if (db_VLM_enabled) {
            isRenamed = false;
         } else {
            isObsoleted = true;
         }
      }

      // For a renamed parameter, maps each old value to the new value at the same position,
      // skipping pairs that match case-insensitively; lists [A, B] and [A, C] give {B=C}.
      Map<String, String> newValue = new HashMap<String, String>();

      if(isRenamed)
      {
        List<String> oldValueA = SteadyUtils.cleanValues(params.getString(renOldValueKey));
        List<String> newValueA = SteadyUtils.cleanValues(params.getString(renNewValueKey));

        // On a length mismatch only an error is logged; the map stays empty while the parameter
        // stays renamed.
        if(oldValueA.size() == newValueA.size())
        {

          for(int idx = 0; idx < oldValueA.size(); idx++)
          {
            if(!oldValueA.get(idx).equalsIgnoreCase(newValueA.get(idx)))
            {
              newValue.put(oldValueA.get(idx), newValueA.get(idx));
            }
          }
        }
        else
        {
          // Sizes differ, log it as an error.
          logger.error(lang.entxt("CE_PARAMS_ERR", oldValueA.toString(), newValueA.toString()),
                                      lang.txt("CE_PARAMS_ERR", oldValueA.toString(), newValueA.toString()));
        }
      }
      
      if (old_name.equals("sessions") && 
          (config.getDbEdition() == DbEdition.XE || config.getDbEdition() == DbEdition.FREE)) {
        // sessions is treated as obsolete on XE and FREE editions
        isObsoleted = true;
      }
      // Starts at zero; findProcessInfo and find_mem_sizes may raise it later for processes and
      // the memory parameters.
      long minValue = 0;
      
      // The query reads gv$parameter, so a name can appear once per instance; each later row
      // replaces the earlier one in the map.
      parameter.put(name, new Parameter(name, value, type, isDefault, isSpecified, isObsoleted, isDeprecated, isRenamed, new_name, newValue, minValue));    
    }
    
    //do extra check for memory size and processes
    if (!config.isCdb() || conName.equalsIgnoreCase("CDB$ROOT")) {
        // Memory sizing runs only for a non-CDB or the root container, and init_mem_sizes must
        // come first because find_mem_sizes reads the minimums and old values it stores.
        init_mem_sizes(parameter);
        find_mem_sizes(parameter);
    }
    // The processes check runs for every container, including individual PDBs.
    findProcessInfo(conName, parameter);
    return new ParametersUnit(conName, parameter);
  }
  
  /**
   * Estimates how many processes the upgrade will need (background processes, user processes and
   * parallel slaves) and raises the processes minimum when that estimate exceeds the current
   * value.
   */
  private void findProcessInfo(String conName, Map<String, Parameter> parameters)
  {
      long db_n_pdbs = config.getPdbList().size(); 
      if(parameters.containsKey("processes"))
      {
          Parameter para = parameters.get("processes");
          // The minimum starts at the configured default; the lookups below may only raise it.
          para.setMinValue(Integer.parseInt(constants.get("C_DEFAULT_PROCESSES")));
          parameters.put("processes", para);
      }
      
      long db_cpus = config.getCpu().getCpuCount();
      
      String query = "select value from sys.v$parameter where name = 'processes';";
      String queryResult = sql.simpleQueryNoError(conName, query);
      
      // A null result becomes 0; a non-numeric result makes Long.parseLong throw.
      long processes_value_now = queryResult != null ? Long.parseLong(queryResult) : 0;
      
      //we found some where <min> value, it can be processes/CDB/non-CDB, find out min value
      if(parameters.get("processes") != null && processes_value_now < (parameters.get("processes")).getMinValue()) 
      { processes_value_now = (parameters.get("processes")).getMinValue(); }
      
      //calculate the number of background processes that are running
      query = "select count(*) from sys.v$process where pname is not null and pname not like 'P0%';";
      // Background processes are those with a process name that does not start with P0; names
      // starting with P0 are counted next as parallel slaves.
      queryResult = sql.simpleQueryNoError(conName, query);
      long n_background_proc_running = queryResult != null ? Long.parseLong(queryResult) : 0;
      
      //calculate the number of parallel query server processes that are currently running in the database
      query = "select count(*) from sys.v$process where pname like 'P0%';";
      queryResult = sql.simpleQueryNoError(conName, query);
      long n_para_slaves_running = queryResult != null ? Long.parseLong(queryResult) : 0;
      
      //calculate the minimum number of parallel slaves that will be running with this valu
      query = "select value from sys.v$parameter where name = 'parallel_min_servers';";
      queryResult = sql.simpleQueryNoError(conName, query);
      long n_min_para_slaves_can_run = queryResult != null ? Long.parseLong(queryResult) : 0;
      
      // The parallel slave count is lifted to parallel_min_servers, because at least that many can
      // be running.
      if(n_para_slaves_running < n_min_para_slaves_can_run) 
      { n_para_slaves_running = n_min_para_slaves_can_run; }
      
      //calculate the maximum number of parallel slaves that can run with this value
      query = "select value from sys.v$parameter where name = 'parallel_max_servers';";
      queryResult = sql.simpleQueryNoError(conName, query);
      long n_max_para_slaves_can_run = queryResult != null ? Long.parseLong(queryResult) : 0;
      
      //obtain the value of parallel_threads_per_cpu
      query = "select value from sys.v$parameter where name = 'parallel_threads_per_cpu';";
      queryResult = sql.simpleQueryNoError(conName, query);
      long para_threads_per_cpu = queryResult != null ? Long.parseLong(queryResult) : 0;
      
      long pdbs_para;
      // Non-CDB gives 0; a CDB with PDB count >= CPUs/2 gives CPUs/2, or 1 with one CPU; otherwise
      // the PDB count. With 8 CPUs, 6 PDBs give 4 and 2 PDBs give 2.
      if(!config.isCdb()) { pdbs_para = 0; }//non-CDB is 0
      else if(db_n_pdbs >= db_cpus / 2) 
      {
          //a special case : the db has only one CPU
          if(db_cpus == 1) { pdbs_para = 1; }
          else { pdbs_para = db_cpus / 2; }
      }
      else { pdbs_para = db_n_pdbs; }
      
      //For CDB databases, the PDBs are distributed evenly over the CPUs and 
      //the other parallel slaves (other than current P000 processes) remain idle.
      
      long n_para_slaves_can_run = db_cpus * para_threads_per_cpu + pdbs_para * 2;
      
      // Capped at parallel_max_servers: 8 CPUs times 2 threads plus 4 times 2 gives 24, cut to 20
      // if the maximum is 20.
      if(n_para_slaves_can_run >= n_max_para_slaves_can_run) 
      { n_para_slaves_can_run = n_max_para_slaves_can_run; }
      
      //4 user processes per PDB upgraded in parallel
      long n_user_proc_to_run;
      // Four user processes for a non-CDB, and four per PDB upgraded in parallel otherwise.
      if(pdbs_para == 0) { n_user_proc_to_run = 4; }
      else { n_user_proc_to_run = 4 * pdbs_para; }
      
      long n_total_proc_to_run;
      // Adds whichever slave count is larger: running or allowed. For example, 40 background
      // processes, 16 user processes and 20 slaves total 76.
      if(n_para_slaves_can_run <= n_para_slaves_running)
      { n_total_proc_to_run = n_background_proc_running + n_user_proc_to_run + n_para_slaves_running; }
      else
      { n_total_proc_to_run = n_background_proc_running + n_user_proc_to_run + n_para_slaves_can_run; }
      
      // Only ever raises the minimum; a current value of 300 against an estimate of 76 leaves it
      // unchanged.
      if(n_total_proc_to_run > processes_value_now)
      {
          //then set a new value
          long processes_value_to_set = n_total_proc_to_run; 
          Parameter tempPara = parameters.get("processes");
          tempPara.setMinValue(processes_value_to_set);
          parameters.put("processes", tempPara);
      }
  }
  
  /**
   * Fills slots 0 to 7 with each memory parameter's current byte value, parsed as a double (0 when
   * the parameter is missing, which also counts as default), then sets the minimums that
   * find_mem_sizes compares against.
   */
  private void init_mem_sizes(Map<String, Parameter> parameters)
  {
      //set values if we have defaule or specfied values
      memParameters[0] = new Memparameter_record_t();
      memParameters[0].name = "db_cache_size";
      memParameters[0].old_value = (parameters.get("db_cache_size") == null ? 0 : Double.parseDouble((parameters.get("db_cache_size")).getValue()));  
      memParameters[0].min_value = 0;
      memParameters[0].new_value = 0;
      memParameters[0].dif_value = 0;
      memParameters[0].isdefault = (parameters.get("db_cache_size") == null) || (parameters.get("db_cache_size")).isDefault(); 
      memParameters[0].display = false;
     
      memParameters[1] = new Memparameter_record_t();
      memParameters[1].name = "java_pool_size";
      memParameters[1].old_value = (parameters.get("java_pool_size") == null ? 0 : Double.parseDouble((parameters.get("java_pool_size")).getValue()));  
      memParameters[1].min_value = 0;
      memParameters[1].new_value = 0;
      memParameters[1].dif_value = 0;
      memParameters[1].isdefault = (parameters.get("java_pool_size") == null) || (parameters.get("java_pool_size")).isDefault(); 
      memParameters[1].display = false;
     
      memParameters[2] = new Memparameter_record_t();
      memParameters[2].name = "shared_pool_size";
      memParameters[2].old_value = (parameters.get("shared_pool_size") == null ? 0 : Double.parseDouble((parameters.get("shared_pool_size")).getValue()));  
      memParameters[2].min_value = 0;
      memParameters[2].new_value = 0;
      memParameters[2].dif_value = 0;
      memParameters[2].isdefault = (parameters.get("shared_pool_size") == null) ||(parameters.get("shared_pool_size")).isDefault() ; 
      memParameters[2].display = false;
     
      memParameters[3] = new Memparameter_record_t();
      memParameters[3].name = "large_pool_size";
      memParameters[3].old_value = (parameters.get("large_pool_size") == null ? 0 : Double.parseDouble((parameters.get("large_pool_size")).getValue()));  
      memParameters[3].min_value = 0;
      memParameters[3].new_value = 0;
      memParameters[3].dif_value = 0;
      memParameters[3].isdefault = (parameters.get("large_pool_size") == null) || (parameters.get("large_pool_size")).isDefault(); 
      memParameters[3].display = false;
     
      memParameters[4] = new Memparameter_record_t();
      memParameters[4].name = "streams_pool_size";
      memParameters[4].old_value = (parameters.get("streams_pool_size") == null ? 0 : Double.parseDouble((parameters.get("streams_pool_size")).getValue()));  
      memParameters[4].min_value = 0;
      memParameters[4].new_value = 0;
      memParameters[4].dif_value = 0;
      memParameters[4].isdefault = (parameters.get("streams_pool_size") == null) || (parameters.get("streams_pool_size")).isDefault(); 
      memParameters[4].display = false;
     
      memParameters[5] = new Memparameter_record_t();
      memParameters[5].name = "pga_aggregate_target";
      memParameters[5].old_value = (parameters.get("pga_aggregate_target") == null ? 0 : Double.parseDouble((parameters.get("pga_aggregate_target")).getValue()));  
      memParameters[5].min_value = 0;
      memParameters[5].new_value = 0;
      memParameters[5].dif_value = 0;
      memParameters[5].isdefault = (parameters.get("pga_aggregate_target") == null) || (parameters.get("pga_aggregate_target")).isDefault(); 
      memParameters[5].display = false;
  
      memParameters[6] = new Memparameter_record_t();
      memParameters[6].name = "sga_target";
      memParameters[6].old_value = (parameters.get("sga_target") == null ? 0 : Double.parseDouble((parameters.get("sga_target")).getValue()));  
      memParameters[6].min_value = 0;
      memParameters[6].new_value = 0;
      memParameters[6].dif_value = 0;
      memParameters[6].isdefault = (parameters.get("sga_target") == null) || (parameters.get("sga_target")).isDefault(); 
      memParameters[6].display = false;

      memParameters[7] = new Memparameter_record_t();
      memParameters[7].name = "memory_target";
      memParameters[7].old_value = (parameters.get("memory_target") == null ? 0 : Double.parseDouble((parameters.get("memory_target")).getValue()));  
      memParameters[7].min_value = 0;
      memParameters[7].new_value = 0;
      memParameters[7].dif_value = 0;
      memParameters[7].isdefault = (parameters.get("memory_target") == null) || (parameters.get("memory_target")).isDefault(); 
      memParameters[7].display = false;

      //the value is store in bytes
      memParameters[0].min_value = 48L * Constants.c_mb;//48m
      memParameters[4].min_value = 0;//0
      
      //on NUMA, the size of numa pool can be queried
      long numa_pool;
      // The numa pool is read from CDB$ROOT whatever conName is; any failure, such as no row, a
      // SQL error or a parse error, leaves it at 0.
      String query = "select sum(bytes) from sys.v$sgastat where pool='numa pool' group by pool;";
      try { numa_pool = Long.parseLong(sql.quickSQL("CDB$ROOT", query).get(0)); }
      catch(Exception e){ numa_pool = 0; }
      
      if(!config.isCdb())//non-CDB
      {
          // A non-CDB uses fixed minimums: large pool 8 MB, java pool 112 MB, shared pool 660 MB,
          // PGA 64 MB.
          memParameters[3].min_value = 8L * Constants.c_mb;//8m
          memParameters[1].min_value = 112L * Constants.c_mb;//112m
          memParameters[2].min_value = 660.0 * Constants.c_mb;//660m
          memParameters[5].min_value = 64L * Constants.c_mb;//64m
      }
      else//CDB
      {
          int pdbs_para;
          // If the parallel PDB count cannot be computed, one PDB at a time is assumed.
          try{ pdbs_para = SteadyUtils.num_pdbs_upg_in_parallel(this.config, logger); }
          catch(Exception e){ pdbs_para = 1; }
          
          memParameters[3].min_value = 64L * Constants.c_mb;//64m
          if(pdbs_para == 1){ memParameters[1].min_value = 112L * Constants.c_mb; /*112m*/ }
          else{ memParameters[1].min_value = (64 * pdbs_para + 16) * Constants.c_mb; }
          // The shared pool takes 660 MB, plus 120 MB per extra parallel PDB, plus 3 MB per PDB; 4
          // parallel and 10 PDBs give 660 + 360 + 30 = 1050 MB.
          memParameters[2].min_value = (660.0 + (pdbs_para - 1) * 120 + config.getPdbList().size() * 3)
              * Constants.c_mb;
          if(pdbs_para == 1){ memParameters[5].min_value = 64L * Constants.c_mb; /*64m*/ }
          else{ memParameters[5].min_value = 320L * Constants.c_mb; /*320m*/ }
      }
      
      // sga_target's minimum sums the five SGA pools and the numa pool; a non-CDB without numa
      // gives 48 + 112 + 660 + 8 + 0 = 828 MB.
      memParameters[6].min_value = memParameters[0].min_value + //db_cache_size
                                   memParameters[1].min_value + //java_pool_size
                                   memParameters[2].min_value + //shared_pool_size
                                   memParameters[3].min_value + //large_pool_size
                                   memParameters[4].min_value + //streams_pool_size
                                   numa_pool;    //for numa pool

      // memory_target's minimum also adds the PGA minimum, so the same non-CDB gives 828 + 64 =
      // 892 MB.
      memParameters[7].min_value = memParameters[0].min_value + //db_cache_size
                                   memParameters[1].min_value + //java_pool_size
                                   memParameters[2].min_value + //shared_pool_size
                                   memParameters[3].min_value + //large_pool_size
                                   memParameters[4].min_value + //streams_pool_size
                                   memParameters[5].min_value + //pga_aggregate_target
                                   numa_pool;    //for numa pool
  }
  
  /**
   * Chooses one of three paths by which overall target is set: memory_target, else sga_target,
   * else neither, then copies flagged new values into the matching Parameter minimums.
   */
  private void find_mem_sizes(Map<String, Parameter> parameters)
  {
      if(memParameters[7].old_value != 0)//if 'memory_target' is not 0, increase memory_target
      {
          // Computes new targets as each minimum plus how far every component currently exceeds
          // its own minimum.
          find_sga_mem_values();
          
          //the largest memory parameter needs to be displayed
          if(memParameters[7].new_value > memParameters[7].old_value)
          { memParameters[7].display = true; }
          
          //add 256M
          memParameters[7].new_value += 256L * Constants.c_mb;
          
          //add 128M
          if(memParameters[6].old_value != 0)
          {
              // When sga_target is also set, the current SGA plus PGA plus 128 MB becomes the
              // memory_target if it is larger.
              long mtgval = (long)(memParameters[6].old_value + memParameters[5].old_value + 128L * Constants.c_mb);
              //find out the larger one of these two
              if(mtgval > memParameters[7].new_value)
              { memParameters[7].new_value = mtgval; }
          }
      }
      else if(memParameters[6].old_value != 0)//if 'memory_target' is 0 and 'sga" is not 0, increase 'sga'
      {
          find_sga_mem_values();
          //the largest memory parameter needs to be displayed
          if(memParameters[6].new_value > memParameters[6].old_value)
          {//add 128M
              memParameters[6].display = true;
              memParameters[6].new_value += 128L * Constants.c_mb;
          }
          
          //create pga_aggregate_size by default
          if(parameters.get("pga_aggregate_size") == null || memParameters[5].old_value < memParameters[5].min_value)
          { 
              // The PGA new value is set to its minimum; its display flag is cleared again below.
              memParameters[5].display = true;
              memParameters[5].new_value = memParameters[5].min_value; 
          }  
      }
      else//if 'memory_target' is 0 and 'sga" is 0, build memory_target and increase its memories and pags
      {
          //parameters that will be created by default
          if(parameters.get("db_cache_size") == null || memParameters[0].old_value < memParameters[0].min_value)
          { 
              memParameters[0].display = true;
              memParameters[0].new_value = memParameters[0].min_value; 
          }  
          if(parameters.get("java_pool_size") == null || memParameters[1].old_value < memParameters[1].min_value)
          {
              memParameters[1].display = true;
              memParameters[1].new_value = memParameters[1].min_value; 
          }
          if(parameters.get("shared_pool_size") == null || memParameters[2].old_value < memParameters[2].min_value)
          {
              memParameters[2].display = true;
              memParameters[2].new_value = memParameters[2].min_value; 
          }
          if(parameters.get("pga_aggregate_size") == null || memParameters[5].old_value < memParameters[5].min_value)
          { 
              memParameters[5].display = true;
              memParameters[5].new_value = memParameters[5].min_value; 
          }        
      }
      
      //these parameters are never displayed
      memParameters[3].display = false;
      memParameters[4].display = false;
      memParameters[5].display = false;
      memParameters[0].display = false;
      
      Parameter para;
      if(memParameters[7].display)
      {
          para = parameters.get("memory_target");
          if(para != null)
          {
              // The double is truncated to a whole number of bytes; a parameter missing from the
              // map is skipped.
              para.setMinValue((long)memParameters[7].new_value);
              parameters.put("memory_target", para);
          }
      }
      
      if(memParameters[6].display)
      {
          para = parameters.get("sga_target");
          if(para != null)
          {
              para.setMinValue((long)memParameters[6].new_value);
              parameters.put("sga_target", para);
          }
      }
      
      
      if(memParameters[5].display)
      {
          para = parameters.get("pga_aggregate_target");
          if(para != null)
          {
              para.setMinValue((long)memParameters[5].new_value);
              parameters.put("pga_aggregate_target", para);
          }
      }
      
      if(memParameters[1].display)
      {
          para = parameters.get("java_pool_size");
          if(para != null)
          {
              para.setMinValue((long)memParameters[1].new_value);
              parameters.put("java_pool_size", para);
          }
      }
      
      if(memParameters[2].display)
      {
          para = parameters.get("shared_pool_size");
          if(para != null)
          {
              para.setMinValue((long)memParameters[2].new_value);
              parameters.put("shared_pool_size", para);
          }
      }
       
  }
  
  /**
   * dif_value records only the excess of a component above its minimum; a component at or below
   * the minimum keeps the 0 set by init_mem_sizes.
   */
  private void find_sga_mem_values()
  {
      if(memParameters[0].old_value > memParameters[0].min_value) //db_cache_size
      { memParameters[0].dif_value = memParameters[0].old_value - memParameters[0].min_value; }
      
      if(memParameters[1].old_value > memParameters[1].min_value) //java_pool_size
      { memParameters[1].dif_value = memParameters[1].old_value - memParameters[1].min_value; }
      
      // A shared pool of 800 MB against a 660 MB minimum gives a 140 MB excess.
      if(memParameters[2].old_value > memParameters[2].min_value) //shared_pool_size
      { memParameters[2].dif_value = memParameters[2].old_value - memParameters[2].min_value; }

      if(memParameters[3].old_value > memParameters[3].min_value) //large_pool_size
      { memParameters[3].dif_value = memParameters[3].old_value - memParameters[3].min_value; }

      if(memParameters[4].old_value > memParameters[4].min_value) //streams_pool_size
      { memParameters[4].dif_value = memParameters[4].old_value - memParameters[4].min_value; }

      if(memParameters[5].old_value > memParameters[5].min_value) //pga_aggregate_target
      { memParameters[5].dif_value = memParameters[5].old_value - memParameters[5].min_value; }

      // The SGA target excludes the PGA excess, so 828 MB plus a 140 MB shared pool excess gives
      // 968 MB.
      memParameters[6].new_value = memParameters[6].min_value + //sga_target
                                   memParameters[0].dif_value + 
                                   memParameters[1].dif_value + 
                                   memParameters[2].dif_value +
                                   memParameters[3].dif_value + 
                                   memParameters[4].dif_value; 
                                            
      // memory_target also adds the PGA excess on top of its own larger minimum.
      memParameters[7].new_value = memParameters[7].min_value + //memory_target
                                   memParameters[0].dif_value + 
                                   memParameters[1].dif_value + 
                                   memParameters[2].dif_value +
                                   memParameters[3].dif_value + 
                                   memParameters[4].dif_value +
                                   memParameters[5].dif_value;         
  }
  
  
}
