package oracle.upgrade.autoupgrade.utils.status;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Progress;
import oracle.upgrade.autoupgrade.utils.pojos.StageDBUpgradeProgress;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Class that manages the Job and StageDBUpgrade progress
 */
public class ManageProgress {

  private Progress progress = null;    // POJO for progress
  private String jsonModuleFile = "";  // Progress json file

  /**
   * Contructor for the progress
   */
  public ManageProgress () {
    // Progress is built from AutoUpgMain.settings, so those settings must be in place before this
    // constructor runs.
    progress = new Progress(AutoUpgMain.settings);
  }

  public Progress getProgress() {
    return this.progress;
  }

  public String getFileName() {
    return jsonModuleFile;
  }

  /**
   * Updates the information in the internal progress pojo.
   * This pojo maintains the state of the different jobs being executed.
   * @param logDir
   * @param dbName
   * @param conName
   * @param operation
   * @param progress
   * @param percentComplete
   * @param remainingWork
   * @param additionalInfo
   * @throws UpgException
   */
  public synchronized void updateUpgradeStatus (String logDir, String dbName, String conName, String operation,
                                                String progress, int percentComplete, String remainingWork, String additionalInfo) 
      throws UpgException {
    
    // Put the DBNAME in upper case, and the PDB name in lower case.

    String db     = (dbName  == null) ? "" : dbName.trim().toLowerCase();
    // A null name becomes an empty string. The container name ends up trimmed and lower case.
    String con    = (conName == null) ? "" : conName.trim().toLowerCase();
    // The earlier lower-casing is undone here, so the database key is trimmed upper case. For
    // example, " db1 " becomes "DB1".
    db  = db.toUpperCase();
    
    // Search for a recently added Job
    JobProgress jobProgress = this.progress.getJob(db);

    // If no job is registered under this name, nothing is updated, but progress.json is still
    // rewritten below.
    if(jobProgress != null) {
      // This cast requires the DBUPGRADE stage entry to be a StageDBUpgradeProgress; any other
      // type throws ClassCastException.
      StageDBUpgradeProgress stageprogress = (StageDBUpgradeProgress) jobProgress.getStageProgress(Stage.DBUPGRADE.name());
      if (stageprogress == null) {
        // We may be trying to update the progress of a module that is not upgrading the DB.
        // If so, ignore.
      } else {
        stageprogress.updatePDB(con, operation, progress, percentComplete, additionalInfo);
      }
    }      

    // Write the progress.json
    writeJsonStatus(logDir);
  }

  /**
   * Writes progress json file
   *
   * @throws oracle.upgrade.commons.errors.UpgException
   */
  public synchronized void writeJsonStatus(String logDir) throws UpgException {

    ObjectMapper  objectMapper = new ObjectMapper();
    String        jsonData = " ";

    // Writers
    BufferedWriter bw   = null;
    FileWriter fw       = null;

    // The path is stored on every call, so getFileName returns the last file attempted, and the
    // error messages below use it.
    jsonModuleFile  = logDir + Constants.FILE_SEP + "progress.json";

    try {

      // Serialize the progress pojo
      jsonData = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(this.progress) + Constants.NEW_LINE;

      // FileWriter replaces any existing content, so each call writes the whole progress snapshot.
      fw = new FileWriter(jsonModuleFile);
      bw = new BufferedWriter(fw);
      bw.write(jsonData);

    } catch (JsonGenerationException e) {
      // Every failure is reported as an UpgException whose message ends with "-" and the target
      // path.
      throw new UpgException(e.getMessage() + "-" + getFileName());
    } catch (JsonMappingException e) {
      throw new UpgException(e.getMessage() + "-" + getFileName());
    } catch (IOException e) {
      throw new UpgException(e.getMessage() + "-" + getFileName());
    } finally {
      // The buffered writer is closed first so that its buffer is flushed; errors on close are not
      // reported.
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
  }
}
