/*
 * Creates an SPFILE for the target database from one of two pfiles by running a CREATE SPFILE ...
 * FROM PFILE statement through ExecuteSql and checking the returned buffer. For the after-upgrade
 * pfile, the SPFILE location comes from an spfile line in the target's init<SID>.ora, with the
 * source home and base rewritten to the target config directory. Otherwise it defaults to
 * spfile<SID>.ora under dbs, or database on Windows. A nonzero status there raises UPG1407. For
 * the during-upgrade pfile, the location is always the default path and the status is returned to
 * the caller. In both flows, status 4 triggers repeated removal of an unknown parameter from the
 * pfile and a rerun.
 */
package oracle.upgrade.commons.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1407;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class DbCreateSpFile {

  private final Language lang = Language.getInstance();
  private final String targetHome;
  private final String sid;
  private final String afterUpgradePfile;
  private final String duringUpgradePfile;
  private final String dbName;
  /**
   * Set at the start of createSpfileFromAfterPfile; the private path helpers read it, so they rely
   * on that call having run first.
   */
  private String oraBaseConfig = "";
  /**
   * Holds the output of the most recent SQL run, overwritten on each attempt, including retries.
   */
  private String sqlRetBuffer = "";
  private String exceptionString = null;

  public final String STARTMSG = lang.entxt("START");
  public final String STOPMSG = lang.entxt("STOP");
  public final String BEGINMSG = lang.entxt("BEGIN");
  public final String ENDMSG = lang.entxt("END");

  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final ExecuteSql executeSql;
  private final CheckForErrors checkForErrors;
  private final String part;

  public DbCreateSpFile(final UpgradeConfig upgCfg, final UpgLogger logger,
			final ExecuteSql executeSql, final CheckForErrors checkForErrors) {
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.executeSql = executeSql;
    this.checkForErrors = checkForErrors;
    this.targetHome = upgCfg.getTargetHome();
    this.sid = upgCfg.getSID();
    this.afterUpgradePfile = PFileLocation.getAfterPFileLocation(upgCfg);
    this.duringUpgradePfile = PFileLocation.getDuringPFileLocation(upgCfg);
    this.dbName = upgCfg.getDbName().toLowerCase();
    // The directory that holds init and spfile files under the config directory, chosen once per
    // platform.
    if (Constants.IS_WINDOWS) {
      part = "database";
    } else {
      part = "dbs";
    }
  }

  public void createSpfileFromAfterPfile()
		  throws AutoUpgException {

    logger.info(STARTMSG);
    logger.info(BEGINMSG+lang.entxt("CREATE_SP"));

    try {
      oraBaseConfig = upgCfg.getTargetOracleBaseConfig();
      Path initFile = getInitFilePath();

      String spLocation = getSpFileLocation(initFile);
      // The default path is used only when getSpFileLocation returns null, that is, when the init
      // file is unreadable or has no spfile line.
      spLocation = getDefaultSpFileLocation(spLocation);

      final CheckForErrorsStatus retStat = createSpfileFromAfterPfile(spLocation);
      checkStatus(retStat);

    } catch (IOException e) {
      // A read error on the init file is wrapped as UPG1407, the same error type checkStatus
      // throws for a failed statement.
      throw ((UPG1407) new UPG1407(e).setStatusErrorMsg(lang.txt("CREATE_SP_FAIL")));
    }
    logger.info(ENDMSG+lang.entxt("CREATE_SP"));
    logger.info(STOPMSG);
  }

  public CheckForErrorsStatus createSpfileFromDuringPfile()
      throws AutoUpgException {
    logger.info(lang.entxt("START"));
    // Compute the SPFILE location
    final String spLocation = String.join(Constants.FILE_SEP, upgCfg.getTargetOracleBaseConfig(),
            part, "spfile" + upgCfg.getSID() + ".ora");
    logger.info(lang.entxt("DCS_M3", spLocation));
    final String createSPSqlCmd = String.format(
            "CREATE SPFILE='%s' FROM  PFILE='%s';"+ Constants.NEW_LINE, spLocation, duringUpgradePfile);
    final List<String> sqlCommands = new ArrayList<>();
    logger.info(STARTMSG);

    sqlCommands.add(createSPSqlCmd);
    //execute
    CheckForErrorsStatus retStat;
    try {
      sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, Boolean.valueOf(true));
      logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
      retStat =
          checkForErrors.checkBuf(null, sqlRetBuffer);
      // Only status 4 goes to the unknown-parameter retry loop; any other status is returned as it
      // is.
      if (retStat.getStatus() == 4) {
        retStat = checkForUnknownParametersWhenCreatingSpfile(retStat, sqlCommands);
      }
    } catch (SQLException se) {
      logger.error(lang.entxt("SQLPLUS_BUF") + se.getMessage(), se);
      // A SQL failure is reported as status 1, which counts as failure because it is nonzero.
      retStat = new CheckForErrorsStatus(1);
    }
    logger.info(STOPMSG);
    logger.info(lang.entxt("END"));
    return retStat;
  }

  private Path getInitFilePath() {
    // Only a null base config falls back to the target home.
    String targetConfig = oraBaseConfig != null ? oraBaseConfig : targetHome;
    logger.info(STARTMSG);
    Path initFile;
    if (Constants.IS_WINDOWS) {
      // Trying : windows
      initFile = Paths.get(targetConfig, "database", "init" + sid + ".ora");
    } else {
      // For example, SID ORCL gives <config>/dbs/initORCL.ora.
      initFile = Paths.get(targetConfig, "dbs", "init" + sid + ".ora");
    }
    logger.info(lang.entxt("SP_INIT_FILE", initFile.toString()));
    logger.info(STOPMSG);
    return initFile;
  }

  private String getDefaultSpFileLocation(String spLocation) {

    String spRetLocation = spLocation;
    logger.info(STARTMSG);
    if (spRetLocation == null) {
      String targetConfig = oraBaseConfig != null ? oraBaseConfig : targetHome;
      if (Constants.IS_WINDOWS) {
        spRetLocation = targetConfig + Constants.FILE_SEP + "database" + Constants.FILE_SEP + "spfile"
            + sid + ".ora";
      } else {
        spRetLocation = targetConfig + Constants.FILE_SEP + "dbs" + Constants.FILE_SEP + "spfile"
            + sid + ".ora";
      }
      String msgeng = lang.entxt("SP_FILENAME", dbName, spRetLocation);
      logger.info(msgeng);
    }
    logger.info(STOPMSG);
    return spRetLocation;
  }

  private String getSpFileLocation(Path initFile)
		  	throws IOException {
    String spFileLocation = null;
    String targetConfig = oraBaseConfig != null ? oraBaseConfig : targetHome;

    logger.info(STARTMSG);
    // An unreadable file returns null here, which getDefaultSpFileLocation then replaces with the
    // default path.
    if (!Files.isReadable(initFile)) {
      logger.info(lang.entxt("FILE_NOT_READABLE", initFile),
          lang.txt("FILE_NOT_READABLE", initFile));
      logger.info(STOPMSG);
      return spFileLocation;
    }
    //loop on init file
    try (BufferedReader reader = Files.newBufferedReader(initFile, StandardCharsets.UTF_8)) {
      String currentLine;
      while ((currentLine = reader.readLine()) != null) {
        // The first line that starts with "spfile" after trimming, in any case, wins. For example,
        // SPFILE='/a/b.ora' # note becomes '/a/b.ora' when cut at '#', and then /a/b.ora once the
        // quotes are stripped.
        if (currentLine.trim().toLowerCase(Locale.ENGLISH).startsWith("spfile")) {
          logger.info(lang.entxt("SP_ORIG_INIT_FILE", currentLine));
          spFileLocation = currentLine.substring(currentLine.indexOf("=") + 1);
          int idx = spFileLocation.indexOf("#");
          if (idx != -1) {
            // The comment is cut from '#' onwards.
            spFileLocation = spFileLocation.substring(0, idx).trim();
          }
          // The home is replaced first, so a path under the source home maps to the target config
          // in one step; the base replacement then catches paths that lie only under the source
          // base.
          spFileLocation = spFileLocation.replace(upgCfg.getSourceHome(), targetConfig);
          spFileLocation = spFileLocation.replace(upgCfg.getSourceBase(), targetConfig);

          //will fail with ' and " in spfile name
          spFileLocation = spFileLocation.replace("'", "");
          spFileLocation = spFileLocation.replace("\"", "");
          logger.info(lang.entxt("SP_RETURN_INIT_FILE", spFileLocation));
          break;
        }
      }
    }
    logger.info(STOPMSG);
    return spFileLocation;
  }

  private CheckForErrorsStatus createSpfileFromAfterPfile(String spLocation) {
    String createSPSqlCmd = "CREATE SPFILE='" + spLocation + "' FROM  PFILE='" + afterUpgradePfile
        + "';\n";
    final List<String> sqlCommands = new ArrayList<>();
    logger.info(STARTMSG);

    sqlCommands.add(createSPSqlCmd);
    //execute
    CheckForErrorsStatus retStat;
    try {
      sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, Boolean.valueOf(true));
      logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
      retStat =
          checkForErrors.checkBuf(null, sqlRetBuffer);
      if (retStat.getStatus() == 4) {
        retStat = checkForUnknownParametersWhenCreatingSpfile(retStat, sqlCommands);
      }
    } catch (SQLException se) {
      logger.error(lang.entxt("SQLPLUS_BUF") + se.getMessage(), se);
      retStat = new CheckForErrorsStatus(1);
    }
    logger.info(STOPMSG);
    return retStat;
  }

  private void checkStatus(CheckForErrorsStatus retStat)
		  throws AutoUpgException {
    logger.info(STARTMSG);
    // Any nonzero status, including the status 1 produced for a SQLException, aborts with UPG1407.
    if (retStat.getStatus() != 0) {
      throw new UPG1407(lang.txt("CREATE_SP_FAIL"));
    } else {
      logger.info(lang.entxt("CREATE_SP_SUCCEED"), lang.txt("CREATE_SP_SUCCEED"));
    }
    logger.info(STOPMSG);
  }

  private CheckForErrorsStatus checkForUnknownParametersWhenCreatingSpfile(CheckForErrorsStatus retStat,
                                                                           List<String> sqlCommands) {
    // Each pass removes the parameter named in the last status from the pfile and reruns the same
    // statement. The loop ends once the status is no longer 4; a SQLException ends it with status
    // 1.
    do {
      logger.warn(lang.entxt("CREATE_SPFILE_INITPARAM_ERROR"));
      UpgradeUtilities.deleteUnknownParameterFromPfile(retStat, upgCfg, logger);
      try {
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, Boolean.valueOf(true));
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        retStat = checkForErrors.checkBuf(null, sqlRetBuffer);
      } catch (SQLException se) {
        logger.error(lang.entxt("SQLPLUS_BUF") + se.getMessage(), se);
        retStat = new CheckForErrorsStatus(1);
        return retStat;
      }
    } while (retStat.getStatus() == 4);
    return retStat;
  }
}
