/*
 * Tracks the progress of the non-CDB to PDB conversion by reading its log each time run is called.
 * Each run first pulses if the log has grown since the last call. It then rescans the whole log
 * for SQL_SHIPPED_FILE markers that name known scripts and turns the count of those markers into a
 * percentage. A "Disconnected from Oracle" line marks completion and reports 100. While utlrp.sql
 * is the latest script, the message instead carries the invalid-object count from
 * UtlrpProgressMonitor. The last size, progress and message fields persist across runs, so
 * progress never drops and an unchanged message is not re-sent.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.UtlrpProgressMonitor;

/**
 * A simple helper class to track the progress of the
 * non-CDB to PDB conversion script
 */
public class CheckProgressNonCDBToPDB extends BackBone implements Runnable {

  private final Language lang = Language.getInstance();
  /**
   * Starting at -1 makes the first run pulse even if the log is empty or absent, because its
   * length is then 0.
   */
  private long lastSize = -1;
  private int lastProgress = -1;
  private String lastMessage = "";
  private final UtlrpProgressMonitor utlrpMonitor;
  private final UpgLogger logger;
  private final Path nonCdbLog;
  /**
   * Once set, the flag is never cleared, so later runs keep reporting 100.
   */
  private boolean noncdb2pdbFinished = false;
  private final String targetPdbName;
  private static final Pattern newScript =
      Pattern.compile("SQL_SHIPPED_FILE:\\s*(.*)\\s*$");
  private static final Pattern endOfScript =
      Pattern.compile("Disconnected from Oracle.*$");
  private static final String utlrp = "rdbms/admin/utlrp.sql";
  /**
   * These ten scripts are the only markers counted; any other SQL_SHIPPED_FILE line is ignored.
   */
  private static final List<String> scripts = Arrays.asList(
      "rdbms/admin/loc_to_common0.sql",
      "rdbms/admin/loc_to_common1.sql",
      "rdbms/admin/loc_to_common2.sql",
      "rdbms/admin/loc_to_common3.sql",
      "rdbms/admin/loc_to_common3_nor.sql",
      "rdbms/admin/loc_to_common4.sql",
      "rdbms/admin/reenable_indexes.sql",
      "rdbms/admin/utlip.sql",
      "rdbms/admin/dbmsstdx.sql",
      utlrp
  );
  private static final int expectedScriptReferences = scripts.size();
  /**
   * With ten scripts each one is worth 10 percent.
   */
  private static final float unitaryProgress = 100.0F / expectedScriptReferences;

  CheckProgressNonCDBToPDB(ExecuteSql sql, UpgLogger logger, int job,
                           Path nonCdbLog, String targetPdbName) {
    super(job);
    this.utlrpMonitor = new UtlrpProgressMonitor(sql, targetPdbName, logger);
    this.logger = logger;
    this.nonCdbLog = nonCdbLog;
    this.targetPdbName = targetPdbName;
  }

  @Override
  public void run() {
    checkFileSize();
    reviewScriptsRun();
  }

  private void reviewScriptsRun() {
    List<String> scriptsRunSoFar = findScriptsRun();
    if (noncdb2pdbFinished) {
      updateMessage(lang.txt("EXECUTING_NCDB_MSG", "100"));
    } else {
      if (scriptsRunSoFar.size() == 0) {
        logger.info(lang.entxt("NCTB_M1"));
      } else {
        String currentScript = scriptsRunSoFar.get(scriptsRunSoFar.size() - 1);
        // Progress is capped at 99, so 100 appears only after the end-of-script line.
        int progress = Math.min(calculateProgress(scriptsRunSoFar), 99);
        String message;
        if (currentScript.compareTo(utlrp) == 0) {
          long invalidObjects = updateProgressWithUTLPRP();
          // A count of Long.MAX_VALUE is treated as unknown, and the PDB name is shown instead of
          // a number.
          if (invalidObjects == Long.MAX_VALUE) {
            message = lang.txt("NCTB_M2", progress, targetPdbName);
          } else {
            message = lang.txt("NCTB_M2", progress, invalidObjects);
          }
        } else {
          message = lang.txt("EXECUTING_NCDB_MSG", progress);
        }
        // The message is sent only when its text changes.
        if (lastMessage.compareTo(message) != 0) {
          lastMessage = message;
          updateMessage(message);
        }
      }
    }
  }

  private long updateProgressWithUTLPRP() {
    logger.info(lang.entxt("UPM_MSG1", targetPdbName));
    if (utlrpMonitor.hasProgress()) {
      pulse();
      logger.info(lang.entxt("NONCDB_SCRIPT_INVALID_OBJECT_CHANGE",
          utlrpMonitor.getLastObjCount()));
    }
    return utlrpMonitor.getLastObjCount();
  }

  private int calculateProgress(List<String> scriptsRunSoFar) {
    // For example, three markers give floor(10 × 3) = 30. Each occurrence of a marker counts, so a
    // repeated script adds another step.
    int progress = (int) Math.floor(unitaryProgress * scriptsRunSoFar.size());
    // Keeps progress monotonic if a later scan finds fewer markers.
    if (progress > lastProgress) {
      lastProgress = progress;
    }
    return lastProgress;
  }

  private List<String> findScriptsRun() {
    try {
      List<String> lines = Files.readAllLines(nonCdbLog);
      List<String> scriptsRunSoFar = new LinkedList<>();
      for (String line : lines) {
        Matcher newScriptMatcher = newScript.matcher(line);
        Matcher endMatcher = endOfScript.matcher(line);
        if (newScriptMatcher.find()) {
          String script = newScriptMatcher.group(1);
          for (String knownScript : scripts) {
            if (script.compareTo(knownScript) == 0) {
              scriptsRunSoFar.add(script);
              break;
            }
          }
        } else {
          // The end marker is checked only on lines that are not script markers.
          if (endMatcher.find()) {
            noncdb2pdbFinished = true;
          }
        }
      }
      return scriptsRunSoFar;
    } catch (Exception e) {
      logger.info(e.getMessage());
      return new ArrayList<>();
    }
  }

  private void checkFileSize() {
    // File.length returns 0 for a missing file, so a missing log never counts as growth after the
    // first run.
    long currentSize = nonCdbLog.toFile().length();
    if (currentSize > lastSize) {
      lastSize = currentSize;
      // Growth of the log resets the utlrp monitor, so its progress is measured afresh from the
      // new log state.
      utlrpMonitor.reset();
      pulse();
      logger.info(lang.entxt("NONCDB_SCRIPT_SIZE_CHANGE"));
    }
  }

}
