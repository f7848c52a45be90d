/*
 * Checks that the three OPATCH directory objects owned by SYS are defined in the database and
 * point to the expected paths under the source home and base. It also checks that those paths
 * exist on disk locally and, outside Windows, on every other node of a clusterware cluster.
 * checkCode walks these stages in order and returns at the first stage that finds problems, as a
 * localized header followed by the offending entries serialized with "#". The setters let a caller
 * supply the directory rows and skip the database query.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CLU100;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact = "dev_a", fixable = false, lastModified = "11/28/22")
public class sc_qi_dba_directories<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends  CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  /**
   * When true, checkCode skips the dba_directories query and uses directoryResult as set through
   * setDirectoryResult.
   */
  private boolean isQIDirectoriesValidation = false;
  private List<String> directoryResult = new ArrayList<>();

  public sc_qi_dba_directories(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    PDBCompatible = false;
    fixable       = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage         = StageMapper.CommonStage.PRECHECKS;
    severity      = Severity.ERROR;
    runScope      = CommonRunScope.DATAPATCH;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException, IOException, CLU100 {
    final String OPATCH_INST_DIR = "OPATCH_INST_DIR";
    final String OPATCH_LOG_DIR = "OPATCH_LOG_DIR";
    final String OPATCH_SCRIPT_DIR = "OPATCH_SCRIPT_DIR";

    if (!isQIDirectoriesValidation) {
      // Each row comes back as name#path, for example "OPATCH_LOG_DIR#/u01/base/rdbms/log", for
      // every SYS directory whose name starts with OPATCH.
      directoryResult = sql.quickSQL(conName,"select directory_name ||'#'|| directory_path from sys.dba_directories where directory_name like 'OPATCH%' and owner = 'SYS';");
    }

    Map<String, String> directoryMap = new HashMap<>();
    for (String row : directoryResult) {
      // The piece before the first "#" is the key and the next piece is the path. A duplicate name
      // overwrites the earlier entry in the map.
      String[] columns = row.split("#");
      directoryMap.put(columns[0], columns[1]);
    }
    List<String> qiDirectories = Arrays.asList(OPATCH_INST_DIR, OPATCH_LOG_DIR, OPATCH_SCRIPT_DIR);

    //Validating directory defined in DB
    List<String> directoriesNotDefinedInDB = qiDirectories.stream().filter(directoryName -> !directoryMap.containsKey(directoryName)).collect(Collectors.toList());
    if (!directoriesNotDefinedInDB.isEmpty()) {
      String header = lang.entxt("SC_QI_DBA_DIRECTORIES");
      return Action.newJavaResult(header + "#" + engine.serializeTable(directoriesNotDefinedInDB, "#", header));
    }
    String opatchInstDirStr = directoryMap.get(OPATCH_INST_DIR);
    String opatchLogDirStr = directoryMap.get(OPATCH_LOG_DIR);
    String opatchScriptDirStr = directoryMap.get(OPATCH_SCRIPT_DIR);
    // With source home /u01/home and "/" as FILE_SEP, OPATCH_INST_DIR must be /u01/home/OPatch and
    // OPATCH_SCRIPT_DIR must be /u01/home/QOpatch. OPATCH_LOG_DIR is built from the source Oracle
    // base home plus rdbms/log.
    String expectedOpatchInstDirStr = config.getSourceHome() + Constants.FILE_SEP + "OPatch";
    String expectedOpatchLogDirStr = config.getSourceOrabaseHome() + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "log";
    String expectedOpatchScriptDirStr = config.getSourceHome() + Constants.FILE_SEP + "QOpatch";
    List<String> errorInPathsDefinitions = new ArrayList<>();
    String directoryName = lang.entxt("SC_QI_DIRECTORY_NAME") + ":";
    String directoryValue = lang.entxt("SC_QI_DIRECTORY_VALUE") + ":";
    String directoryHostName = lang.entxt("SC_QI_DIRECTORY_HOSTNAME") + ":";

    //Validating directories definitions
    if (!opatchInstDirStr.equalsIgnoreCase(expectedOpatchInstDirStr)) {
      errorInPathsDefinitions.add(directoryName + " " + OPATCH_INST_DIR + "," + " " + directoryValue + " " + opatchInstDirStr);
    }
    if (!opatchLogDirStr.equalsIgnoreCase(expectedOpatchLogDirStr)) {
      errorInPathsDefinitions.add(directoryName + " " + OPATCH_LOG_DIR + "," + " " + directoryValue + " " + opatchLogDirStr);
    }
    if (!opatchScriptDirStr.equalsIgnoreCase(expectedOpatchScriptDirStr)) {
      errorInPathsDefinitions.add(directoryName + " " + OPATCH_SCRIPT_DIR + "," + " " + directoryValue + " " + opatchScriptDirStr);
    }
    if (!errorInPathsDefinitions.isEmpty()) {
      String header = lang.entxt("SC_QI_DBA_DIRECTORIES_DEFINITIONS");
      return Action.newJavaResult(header + "#" + engine.serializeTable(errorInPathsDefinitions, "#", header));
    }
    Path opatchInstDirPath = Paths.get(opatchInstDirStr);
    Path opatchLogDirPath = Paths.get(opatchLogDirStr);
    Path opatchScriptDirPath = Paths.get(opatchScriptDirStr);

    //Validating existance of local directories
    List<String> nonExistentFilesList = new ArrayList<>();
    // Local existence is tested only after the definitions match, so the paths checked here equal
    // the expected ones apart from case.
    if (!Files.exists(opatchInstDirPath)) {
      nonExistentFilesList.add(opatchInstDirStr);
    }
    if (!Files.exists(opatchLogDirPath)) {
      nonExistentFilesList.add(opatchLogDirStr);
    }
    if (!Files.exists(opatchScriptDirPath)) {
      nonExistentFilesList.add(opatchScriptDirStr);
    }
    if (!nonExistentFilesList.isEmpty()) {
      String header = lang.entxt("SC_QI_DBA_DIRECTORIES_EXISTENCE");
      return Action.newJavaResult(header + "#" + engine.serializeTable(nonExistentFilesList, "#", header));
    }

    // Validating remote cluster nodes.
    if (!Constants.IS_WINDOWS && config.getSourceCluster().isClusterwareResource()) {
      List<String> errorInNodes = new ArrayList<>();
      List<Instance> nodes = config.getSourceCluster().getNodes();    
      for (Instance instance : nodes) {
          // Skips the node this check runs on, matched when the configured node name starts with
          // the instance host name, because the local Files.exists tests already covered it.
          if (config.getNode().startsWith(instance.getHostName())) {
            continue;
          }
          String hostName = instance.getHostName();     
          // Each of the three directories is probed on each remote host, and every missing one
          // adds an entry with host, name and value.
          boolean opatchInstDirExistInNode = ClusterwareUtils.directoryExists(opatchInstDirStr, hostName, logger, config);
          if (!opatchInstDirExistInNode) {
            errorInNodes.add(directoryHostName + " " + hostName + "," + " " + directoryName + " " + OPATCH_INST_DIR + "," + " " + directoryValue + " " + opatchInstDirStr);
          }
          boolean opatchLogDirExistInNode = ClusterwareUtils.directoryExists(opatchLogDirStr, hostName, logger, config);
          if (!opatchLogDirExistInNode) {
            errorInNodes.add(directoryHostName + " " + hostName + "," + " " + directoryName + " " + OPATCH_LOG_DIR + "," + " " + directoryValue + " " + opatchLogDirStr);
          }
          boolean opatchScriptDirInNode = ClusterwareUtils.directoryExists(opatchScriptDirStr, hostName, logger, config);
          if (!opatchScriptDirInNode) {
            errorInNodes.add(directoryHostName + " " + hostName + "," + " " + directoryName + " " + OPATCH_SCRIPT_DIR + "," + " " + directoryValue + " " + opatchScriptDirStr);
          }
      }
      if (!errorInNodes.isEmpty()) {
        String header = lang.entxt("SC_QI_DBA_DIRECTORIES_EXISTENCE_NODES");
        return Action.newJavaResult(header + "#" + engine.serializeTable(errorInNodes, "#", header));
      }
      return Action.newJavaResult("SUCCESS");
    }
    else {       
        return Action.newJavaResult("SUCCESS");
    }
  }

  public void setQIDirectoriesValidation(boolean isQIDirectoriesValidation) {
    this.isQIDirectoriesValidation = isQIDirectoriesValidation;
  }

  public void setDirectoryResult(List<String> directoryResult) {
    this.directoryResult = directoryResult;
  }
}
