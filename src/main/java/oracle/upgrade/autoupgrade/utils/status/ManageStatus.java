/*
 * Records how a module ended for a database and saves it to disk. writeJsonStatus first rewrites
 * progress.json through the held ManageProgress, then removes any earlier success or failure
 * marker for that database and module, adds the entry to the shared Status pojo, writes that pojo
 * to status.json and creates an empty marker file named after the outcome. A failing step does not
 * stop the later ones: the first error is kept and thrown as UpgException only after the last
 * step. Callers reach the one instance through getInstance.
 */
package oracle.upgrade.autoupgrade.utils.status;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Status;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class that manages the Modules status
 */
public class ManageStatus {

  private final Status status;        // POJO for status
  private String jsonModuleFile = "";  // Module json file
  /**
   * Created together with the status holder, so step 1 always writes this object's progress pojo
   * to the same directory as status.json.
   */
  private final ManageProgress progress = new ManageProgress();

  private static ManageStatus instance = null;

  private ManageStatus() {
    status = new Status(AutoUpgMain.settings) ;
  }

  /**
   * Creates the instance on the first call and returns that same object on every later call, so
   * every caller adds to one Status pojo.
   */
  public static ManageStatus getInstance() {
    if (instance == null)
      instance = new ManageStatus();
    return instance;
  }    

  public ManageProgress getManageProgress() {
    return progress;
  }

  public Status getStatus() {
    return this.status;
  }

  /**
   * Adds into the status pojo the status of the module execution. This pojo maintains the state of the
   * different modules
   * @param dbName
   * @param moduleName
   * @param status
   * @param cause
   * @param reason
   * @param action
   * @param info
   * @param isExecutionError
   * @param errorMsg
   */
  private synchronized void addStatus(String dbName, String moduleName, int status, String cause, String reason, String action, 
                                      String info, boolean isExecutionError, String errorMsg) {

    this.status.addStatus(dbName, moduleName, status, cause, reason, action, info, isExecutionError, errorMsg);
  }

  /**
   * Writes status json file
   * @param dbName
   * @param moduleName
   * @param status
   * @param cause
   * @param reason
   * @param action
   * @param info
   * @param isExecutionError
   * @param errorMsg
   * @throws oracle.upgrade.commons.errors.UpgException
   */
  public synchronized void writeJsonStatus(String dbName, String moduleName, int status, String cause, String reason, String action, 
                                           String info, boolean isExecutionError, String errorMsg) throws UpgException {
    
    // Whatever dbName is, every file goes to the status directory of the first database in the
    // settings.
    String logDir = ((UpgradeConfig) AutoUpgMain.settings.getDbs().get(0)).path(Directories.STATUS_DIR.name());

    jsonModuleFile = logDir + Constants.FILE_SEP;

    ObjectMapper objectMapper = new ObjectMapper();
    String jsonData = " ";
    String orgStatusFile = jsonModuleFile + "status.json";

    // Writers
    BufferedWriter bw = null;
    FileWriter fw = null;

    // Handle success and failures
    File orgFile                      = null;
    boolean isDeleted                 = false;
    Exception exception               = null;
    String exceptionFile              = "";
    // Used as the cause only when the caller passes null: the DONE text for status 0, the ERROR
    // text for any other status.
    String msgcauseloc                = 
      (status == 0) ? AppContext.lang.txt("DONE") : AppContext.lang.txt("ERROR");
    
    // For example, dbName "CDB1", moduleName "Precheck" and status 0 give
    // "<statusdir>/cdb1_precheck.success"; status 1 would select the ".failure" name.
    String moduleFileNameSuccess      = jsonModuleFile + dbName.toLowerCase() + "_" + moduleName.toLowerCase() + ".success";
    String moduleFileNameFailure      = jsonModuleFile + dbName.toLowerCase() + "_" + moduleName.toLowerCase() + ".failure";
    String moduleFileName             = (status == 0) ? moduleFileNameSuccess : moduleFileNameFailure;
    
    // **********************
    // 1.- Write Progress
    // **********************
    try {
      // The error is caught and kept so that the markers and status.json are still handled; its
      // message already ends with the progress file name, so exceptionFile stays empty.
      getManageProgress().writeJsonStatus(logDir);
    } catch (UpgException e) {
      exception = e;
    }
    
    // ****************************************
    // 2.- Delete previous $MODULE.success file
    // ****************************************
    orgFile  = new File(moduleFileNameSuccess);
    // Both old markers are removed whatever the new outcome, so after step 6 only the marker for
    // the latest result exists.
    if (orgFile.exists()) {
      try {
        isDeleted = orgFile.delete();		
      } catch (Exception e) {
        // Only the first error is kept, so the thrown message names the step that failed first.
        if (exception==null) {
          exception =  e;
          exceptionFile = "-" + moduleFileNameSuccess;
        }
      }
    }

    // ****************************************
    // 3.- Delete previous $MODULE.failure file
    // ****************************************
    orgFile  = new File(moduleFileNameFailure);

    if (orgFile.exists()) {
      try {
        isDeleted = orgFile.delete();	
      } catch (Exception e) {
        if (exception==null) {
          exception =  e;
          exceptionFile = "-" + moduleFileNameFailure;
        }
      }
    }

    // **********************
    // 4.- Add Status
    // **********************

    addStatus(dbName, moduleName, status, (cause == null) ? msgcauseloc : cause,  reason, action, info, 
              isExecutionError, errorMsg);

    // **************************
    // 5.- Write Global json file
    // **************************
    try {
      // Runs after addStatus, so status.json already holds the entry just added.
      jsonData = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(this.status);

      // FileWriter truncates status.json, so each call replaces the whole file with the full
      // status pojo.
      fw = new FileWriter(orgStatusFile);
      bw = new BufferedWriter(fw);
      bw.write(jsonData);
    } catch (JsonGenerationException e) {
      if (exception==null) {
        exception =  e;
        exceptionFile = "-" + orgStatusFile;
      }
    } catch (JsonMappingException e) {
      if (exception==null) {
        exception =  e;
        exceptionFile = "-" + orgStatusFile;
      }
    } catch (IOException e) {
      if (exception==null) {
        exception =  e;
        exceptionFile = "-" + orgStatusFile;
      }
    } finally {
      try {
        if (bw != null) {
          bw.close();
        }
      } catch (IOException ignore) {
      }

      try {
        if (fw != null) {
          fw.close();
        }
      } catch (IOException ignore) {
      }
    }
    
    // ***********************************************************
    // 6.- Create the empty $MODULE.success / $MODULE.failure file
    // ***********************************************************
    
    try {
      // Nothing is written; opening and closing the writer leaves an empty file whose existence
      // alone marks the outcome.
      fw = new FileWriter(moduleFileName);
      bw = new BufferedWriter(fw);
    } catch (IOException e) {
      if (exception==null) {
        exception =  e;
        exceptionFile = "-" + moduleFileName ;
      }
    } finally {
      try {
        if (bw != null) {
          bw.close();
        }
      } catch (IOException ignore) {
      }

      try {
        if (fw != null) {
          fw.close();
        }
      } catch (IOException ignore) {
      }
    }
    
    // The message is the first error's text plus "-" and the path of the file being handled when
    // it failed.
    if (exception != null) {
      throw new UpgException(exception.getMessage() + exceptionFile);
    }
  }

}
