package oracle.commonx.config.links.ziplinks;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.config.links.ziplinks.datapatch.DatapatchHelper;
import oracle.commonx.helpers.ZipUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;

/**
 * this class adds the datapatch related log files to the Zip
 */
public class ZipDatapatch<GEAR extends CommonGear<?, ?, ?, ?>,
	      JOB  extends CommonJob<?, ?, JOB>,
	     CONFIG extends CommonConfig,
	   SETTINGS extends CommonSettings<CONFIG,?,JOB>> extends ZipLink<GEAR, SETTINGS> {
  /**
   * various constants from the 
   * datapatch upgrade log and normal log.
   * these constants are used for parsing 
   * of data from the datapatch files. 
   */
  private static final String SQL_INVOCATION = "Log file for this invocation:";
  private static final String LOGFILE = "logfile:";

  /**
   * the ZipContainer instance.
   */
  protected ZipContainer<GEAR,SETTINGS> zipContainer;
  private final Language lang = Language.getInstance();
  
  /**
   * this method will retrieve the 
   * datapatch upgrade and normal log files from the ZipContainer and store it in a separate Map. 
   */
  @Override
  public void process(ZipContainer<GEAR,SETTINGS> zipContainer) {
    // Stored before parsing, because parseDatapatchFile adds its wrappers to this field. It must
    // therefore hold the current container first.
    this.zipContainer = zipContainer;
    List<String> datapatchUpgradeFiles = zipContainer.getDatapatchUpgradeFiles();
    List<String> datapatchNormalFiles = zipContainer.getDatapatchNormalFiles();
    // Upgrade logs are parsed before normal logs, so their wrappers enter the container first. An
    // empty list skips reading entirely.
    if(!datapatchUpgradeFiles.isEmpty()) {
      //if the datapatch upgrade file exist
      Map<String, List<String>> contentDatapatchUpgrade = getDatapatchFiles(datapatchUpgradeFiles);
      parseDatapatchFile(contentDatapatchUpgrade);
    }
    if(!datapatchNormalFiles.isEmpty()) {
      //if the datapatch normal file exist
      Map<String, List<String>> contentDatapatchNormal = getDatapatchFiles(datapatchNormalFiles);
      parseDatapatchFile(contentDatapatchNormal);
    }
    // The chain always continues, even when neither list had files.
    nextLink(zipContainer);
  }

  /**
   * this method retrieves the dp log files and stores into a map.
   * they keys are the absolute path of 
   * the file and the lines of the file will be stored as value
   * @param fileList - the list of absolute path of datapatch log files
   * @return the datapatch logs as Map. the keys are the absolute path of 
   * the file and list of their file contents are the values
   */
  public Map<String, List<String>> getDatapatchFiles(List<String> fileList) {
    // Paths that do not exist are skipped without a message. Unreadable ones print
    // ZIP_INVALID_PATH and are skipped. A repeated path keeps a single entry, and HashMap
    // iteration does not follow the order of fileList.
    Map<String, List<String>> contentDatapatchUpgrade = new HashMap<String, List<String>>();
    for(String path : fileList) {
      File file = new File(path);
      if(file.exists()) {
        try {
            contentDatapatchUpgrade.put(path, Utilities.readFileToAry(path));
        } catch (COM103 e) {
            StdUtil.println(lang.txt("ZIP_INVALID_PATH", file));
        } 
      }
    }
    return contentDatapatchUpgrade;
  }
  
  /**
   * this method will parse the datapatch log files given as Map.
   * once parsing is completed,
   * the SQL invocation log and log files are stored in ZipWrapper objects and the ZipWrappers are
   * added to the ZipContainer.
   * @param contentDatapatchFile - the map of file paths and their list of string list
   */
  public void parseDatapatchFile(Map<String, List<String>> contentDatapatchFile) {
    // Each file is parsed on its own: its invocation text and log paths go into a separate
    // DatapatchHelper.
    for(Map.Entry<String, List<String>> map : contentDatapatchFile.entrySet()) { 
    List<String> contentFile = map.getValue();
    List<String> logFileDP = new LinkedList<>();
    StringBuilder sqlInvocation = new StringBuilder();
    String fileDatapatchUpgrade = map.getKey();
    for(String x: contentFile) {
      String parsingFile = null;
      String trimmedLine = x.trim();
      if (trimmedLine.startsWith(SQL_INVOCATION)) {
        //if the line starts with "Log file for this invocation"
        parsingFile = trimmedLine.replaceAll(SQL_INVOCATION, "").trim();
        sqlInvocation.append(parsingFile);
      }
      if (trimmedLine.startsWith(LOGFILE)) {
        //if the line starts with "logfile"
        parsingFile = trimmedLine.replaceAll(LOGFILE, "").trim();
        // Only the text before the first space is kept as the path, e.g. "logfile: /u01/dp.log
        // extra" gives "/u01/dp.log".
        String[] removedErrorMsg = parsingFile.split(" ");
        String file;
        if(Constants.IS_WINDOWS) {
            // In a regex replacement "\\\\" yields one literal backslash, so "C:/dp/a.log" becomes
            // "C:\dp\a.log".
            file = removedErrorMsg[0].replaceAll("/", "\\\\");
        } else {
            file = removedErrorMsg[0];
        }
        logFileDP.add(file);
        }
      }
    // The collected paths pass through updateListOfFiles, which subclasses may override.
    List<String> getExitingLogFiles = updateListOfFiles(logFileDP);
    DatapatchHelper datapatchHelper = new DatapatchHelper(sqlInvocation.toString(), getExitingLogFiles, fileDatapatchUpgrade);
    // Each part is added only when the helper reports it should be zipped.
    if(datapatchHelper.isSqlInvocationToZip()) {
      zipContainer.addZipWrapperToList(datapatchHelper.getZipWrapperSqlInv());
    } 
    if(datapatchHelper.isLogFileToZip()) {
      List<ZipWrapper> logFileListWrapper = datapatchHelper.getZipWrapperLogFileList();
      for(ZipWrapper zipWrapper : logFileListWrapper) {
        zipContainer.addZipWrapperToList(zipWrapper);
      }
    }
  }
}
  
  /**
   * this method expand the datapatch log file path
   * @param logFileDP - the datapatch log file paths
   * @return the datapatch log files as list
   * 
   */
  protected List<String> updateListOfFiles(List<String> logFileDP) {
     return ZipUtils.getTreeFiles(logFileDP);
   }
}
