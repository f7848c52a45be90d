/*
 * Compares the parameter values held in memory on each instance with the values in the parameter
 * file the database uses, and reports every mismatch. checkCode first finds out whether the
 * instance started from an SPFILE or a PFILE. For an SPFILE it uses the engine's during-upgrade
 * pfile, and otherwise it uses the pfile found through the alert log by getPFileManager. It then
 * runs batched gv$parameter2 queries for the pfile entries, followed by the non-default query from
 * getQueryBuilder, and collects the memory values under "instance.name" keys. Pfile values are
 * normalized and compared with those memory values key by key. Mismatches become
 * "instance#parameter#memory#pfile" rows, and when there are none the result is SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.io.pfile.PFileManager;
import oracle.commonx.io.pfile.PFileEntry;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check for parameter values in memory that differ from the values in the parameter file.
 */
@CheckInfo(
    contact = "jdoe",
    fixable = false,
    lastModified = "10/12/22")
public class param_values_in_mem_only extends UpgradeCheck
{
  /**
   * Marks the check as not PDB-compatible and not fixable, run at the prechecks stage with warning
   * severity.
   */
  public param_values_in_mem_only(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override public Action checkCode(final String oh, final String conName) throws SQLException, IOException
  {
    // First of all we check if we are using SPFile or PFile
    String parameterFileQuery = "select decode(value, NULL, 'PFILE', 'SPFILE') from sys.v_$parameter where name ='spfile';";
    List<String> parameterFileQueryResult = sql.quickSQL(conName, parameterFileQuery);
    String parameterFile;
    // When the query returns no row, the instance is treated as started from a PFILE.
    if (parameterFileQueryResult.size() > 0){
      parameterFile = parameterFileQueryResult.get(0);
    } else {
      parameterFile = "PFILE";
    }
    //In case of SPFILE we need to use a pfile describing the list of parameters that were in the spfile before the upgrade to get the spfile parameter list
    PFileManager pFileManager;
    if (parameterFile.equals("SPFILE")){
      // For an SPFILE, the engine's during-upgrade pfile supplies the list of parameters that were
      // set before the upgrade.
      pFileManager = engine.getPfDuringUpgPFile();
    }
    else {
      pFileManager = getPFileManager();
    }
    List<PFileEntry> pFileEntryList = pFileManager.getParamEntriesInPFile();

    // This map contains as key the name of the parameter; as value a list of all the parameter values in memory.
    Map<String, List<String>> memoryValues = new HashMap<>();
    // Set of parameters already collected by the pfile-based queries. It's used to avoid adding them twice
    Map<String, String> addedInstanceParams = new HashMap<>();

    // Caps each IN list at 450 names. For example, 1000 pfile entries give three queries of 450,
    // 450 and 100 names, plus the non-default query. With no pfile entries, only the non-default
    // query runs.
    int queryMaxLines = 450;
    List<String> parameterQueries = new ArrayList<String>();
    StringBuilder queryBuilder = new StringBuilder("select instance_name ,name, value "
                                                 + "from gv$parameter2 param2, gv$instance inst2 " 
                                                 + "where inst2.inst_id=param2.inst_id and name in (\n");
    for(int i=1;i<=pFileEntryList.size();i++){
      PFileEntry pFileEntry = pFileEntryList.get(i-1);
      String paramName = pFileEntry.getParamName().toLowerCase();
      String paramNameWithPrefix = pFileEntry.getParamNameWithPrefix().toLowerCase();
      // Seeds an empty memory list under the prefixed pfile name. A pfile parameter that no memory
      // row matches then still reaches the comparison and is reported with memory value NONE.
      memoryValues.put(paramNameWithPrefix, new ArrayList<String>());
      queryBuilder.append("'"+paramName+"'");
      //We introduce at most queryMaxLines parameters in each query
      if (i % queryMaxLines == 0 || i == pFileEntryList.size()){
        queryBuilder.append(");");
        parameterQueries.add(queryBuilder.toString());
        if (i < pFileEntryList.size()){
          queryBuilder = new StringBuilder("select instance_name ,name, value "
                                         + "from gv$parameter2 param2, gv$instance inst2 " 
                                         + "where inst2.inst_id=param2.inst_id and name in (\n");
        }
      } else {
        queryBuilder.append(",\n");
      }
    }
    String memoryChangedParamsQuery = getQueryBuilder();
    parameterQueries.add(memoryChangedParamsQuery);
   
    for(String query: parameterQueries){
      List<String> queryResult = sql.quickSQL(conName, query);
      // Only the getQueryBuilder text contains the word isdefault, so this tells its rows apart
      // from rows of the pfile batches.
      boolean isDefaultQuery = query.contains("isdefault"); //To distinguish the query used to add non-default parameters
      for (String row: queryResult){
        // Columns are tab-separated with optional spaces around them. Rows with fewer than three
        // fields are skipped.
        String[] param = row.split(" *\t+ *");
        if (param.length <= 2){
          continue;
        }
        String paramInstance = param[0].toLowerCase();
        String paramName = param[1].toLowerCase();
        String paramValue = param[2].toLowerCase();
        //Non-default parameters that are defined in the parameter file are already covered by the pfile-based queries
        if (isDefaultQuery && pFileManager.getParameterPrefix(paramInstance+"."+paramName).isPresent() ){
          continue;
        }
        if (!isDefaultQuery){
          // Remembers each key returned by a pfile batch so that the later non-default query
          // cannot add it again.
          addedInstanceParams.put(paramInstance+"."+paramName, "");
        }
        //If we analyze the query containing non-default parameters we need to check that we don't insert twice a parameter
        if (isDefaultQuery && addedInstanceParams.containsKey(paramInstance+"."+paramName)){
          continue;
        }
        List<String> paramValues;
        // Values accumulate per key, so a multi-valued parameter ends up with several entries.
        if (memoryValues.containsKey(paramInstance + "." + paramName)){
          paramValues = memoryValues.get(paramInstance + "." + paramName);
        } else {
          paramValues = new ArrayList<>();
        }
        paramValues.add(paramValue);
        memoryValues.put(paramInstance + "." + paramName, paramValues);
      }
    }

    List<String> differentValues = new ArrayList<>();
    for (Map.Entry<String, List<String>> entry: memoryValues.entrySet()){
      String paramName = entry.getKey();
      //Skip parameters whose name starts with __
      if (paramName.substring(paramName.lastIndexOf(".")+1).startsWith("__")){
        continue;
      }
      //We skip local_listener parameter
      if (paramName.contains("local_listener")){
        continue;
      }
      //Skip keys without an instance prefix
      if (!paramName.contains(".")) {
        continue;
      } 
      List<String> paramValues = new ArrayList<String>();
      // The exact prefixed key is tried first. If the pfile has no plain entry for that key but
      // does have a "*." entry for the bare name, the "*." entry is used. For example,
      // sid1.processes with only *.processes in the pfile is compared against the *.processes
      // value.
      Optional<PFileEntry> optionalPFileEntry = pFileManager.getParameterPrefix(paramName);
      Optional<PFileEntry> optionalPFileEntryGeneral = pFileManager.getParameterPrefix("*." + paramName.substring(paramName.lastIndexOf(".")+1));
      if (! pFileManager.getParameter(paramName).isPresent() && optionalPFileEntryGeneral.isPresent()){
          optionalPFileEntry = optionalPFileEntryGeneral;
      }
      if (optionalPFileEntry.isPresent()){
        paramValues = new ArrayList<String>();
        PFileEntry pFileEntry = optionalPFileEntry.get();
        List<String> pFileParamValues = pFileEntry.getParamValues();
        String pFileParamSingleValue = pFileEntry.getParamValue();
        // When the entry's value list is empty, its single value, if non-empty, is used instead.
        if (pFileParamValues.isEmpty() && !pFileParamSingleValue.equals("")){
          pFileParamValues.add(pFileParamSingleValue);
        }
        paramValues.addAll(pFileParamValues);
      } 
       
      List<String> pFileParamValuesParsed = new ArrayList<String>();
      for(String value: paramValues){
        // convertToBytes returns -1 for values it cannot read as a size. Such values are expanded
        // from the environment (%VAR% on Windows, $VAR elsewhere) and lowercased. A size becomes
        // its byte count written as a decimal string.
        long paramLongValue = engine.convertToBytes(value);
        String parsedValue;
        if (paramLongValue != -1){
          parsedValue = Long.toString(paramLongValue);
        } else {
          ExecutionEnv executionEnv = sql.getEnv();
          String resolvedValue;
          if (Constants.IS_WINDOWS){
            resolvedValue = executionEnv.replaceWithEnv(value, '%', '%');
          } else {
            resolvedValue = executionEnv.replaceWithEnv(value, '$', null);
          }
          parsedValue = resolvedValue.toLowerCase();
        }
        pFileParamValuesParsed.add(parsedValue);
      }
      
      
      List<String> memoryParamValues = memoryValues.get(paramName);
      // Equality works like set equality: each list must contain every element of the other, so
      // order and repeats don't matter. For example, [a, a, b] equals [b, a].
      boolean listsAreEqual = (pFileParamValuesParsed.containsAll(memoryParamValues) 
                  && memoryParamValues.containsAll(pFileParamValuesParsed)); 
      if (!listsAreEqual){
        String stringMemoryValues;
        if (memoryParamValues.isEmpty()){
          stringMemoryValues = "NONE";
        } else {
          stringMemoryValues = String.join(", ", memoryParamValues);
        }
        String stringPfileValues;
        // The NONE decision uses the raw pfile list, while the joined text uses the normalized
        // values. Both lists have the same length.
        if (paramValues.isEmpty()){
          stringPfileValues = "NONE";
        } else {
          stringPfileValues = String.join(", ", pFileParamValuesParsed);
        }   
        
        //In case the parameter is a general one (starting with *) and is modified in an instance we need to add those instances
        if (paramName.startsWith("*")){
          for (Instance node: uc.getRACInfo().getNodes()){
            String paramInstance = node.getInstanceName().toLowerCase();
            String paramNameVal = paramName.substring(paramName.lastIndexOf(".")+1);
            //In case we have detected a modified parameter for that instance we skip it, otherwise it has been added to differentValues already
            if (!memoryValues.containsKey(paramInstance + "." + paramNameVal)){
              differentValues.add(paramInstance + "#" + paramNameVal + "#" + stringMemoryValues + "#" + stringPfileValues);
            }
          }
        } else { 
          // The instance is everything before the last dot, and the parameter is everything after
          // it.
          String paramInstance = paramName.substring(0,paramName.lastIndexOf("."));
          String paramNameVal = paramName.substring(paramName.lastIndexOf(".")+1);
          differentValues.add(paramInstance + "#" + paramNameVal + "#" + stringMemoryValues + "#" + stringPfileValues);
        }
      }
      
    }
    if (differentValues.isEmpty()){
      return Action.newJavaResult("SUCCESS");
    }
    String header = "Instance Name#Parameter#Memory value#Parameter File value";
    String differentValuesTable = engine.serializeTable(differentValues, "#", header);
    // The result begins with SPFILE or PFILE, followed by the serialized table.
    return Action.newJavaResult(parameterFile + "#" + differentValuesTable);
  }

  /**
   * Builds one union query over non-default parameters. It takes the local instance's rows from
   * v$parameter2, plus rows from other instances in gv$parameter2 whose name and value pair is not
   * in the local non-default set, ordered by name and then instance.
   */
  public String getQueryBuilder()
  {
    //query for the non-default parameters of all instances
    String queryBuilder = engine.assemble(
      "select (select instance_name from v$instance) , name, value from v$parameter2 where isdefault <> 'TRUE' ",    
      "union ",
      "select instance_name ,name, value ",
      "from gv$parameter2 param2, gv$instance inst2 ",
      "where isdefault <> 'TRUE' ",
      "and inst2.inst_id=param2.inst_id and inst2.instance_name not in (select instance_name from v$instance) ",
      "and param2.name||param2.value not in (select name||value  from v$parameter2 where isdefault <> 'TRUE') ",
      "order by 2,1","/");
    return queryBuilder;
  }

  /**
   * Finds the pfile the instance started with by searching alert_<SID>.log in the trace directory.
   * Because of the greedy DOTALL prefix, find() captures the last startup message in the log. If
   * the log or the message is missing, a path named emptyPfile under the temp directory is used.
   */
  public PFileManager getPFileManager() throws IOException{
    String alertlogLocation = uc.getTraceDir();
    Path alertlogPath = Paths.get(alertlogLocation, "alert_"+uc.getSID()+".log");
    String pFileLocation;
    if (Files.exists(alertlogPath)){
      byte[] alertlogEncoded = Files.readAllBytes(alertlogPath);
      String alertlog = new String(alertlogEncoded, StandardCharsets.UTF_8);

      Pattern pFilePattern = Pattern.compile(".*Using parameter settings in (client|server)-side pfile ([^\\n ]+)", Pattern.DOTALL);
      Matcher pFileMatcher = pFilePattern.matcher(alertlog);
      if (pFileMatcher.find()) {
        pFileLocation = pFileMatcher.group(2);
      } else {
        pFileLocation = uc.path(UpgradeDirectory.TEMP_DIR).resolve("emptyPfile").toString();
      }
    } else {
      pFileLocation = uc.path(UpgradeDirectory.TEMP_DIR).resolve("emptyPfile").toString();
    }

    // The capture group stops at spaces and newlines but can still end in a carriage return from
    // CRLF line endings, which must not remain in the path.
    String pFileLoc = pFileLocation.replaceAll("\r","").replaceAll("\n","");
    File pfile = new File(pFileLoc);
    return PFileManager.newSmartInstance(pfile, logger);
  }
} // class
