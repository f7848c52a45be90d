package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.io.ResourceFinder;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * <H1>Dictionary Health</H1>
 * <p>
 *   The {@code DICTIONARY_HEALTH} precheck runs the Data Dictionary Health
 *   Check in the mode given by the configured health check option.
 * </p>
 * <p>
 *   The status information returned includes the number of potential
 *   problem(s), the number of warnings, the number of critical problem(s), and
 *   the location of the results log file.
 * </p>
 */
@CheckInfo(contact = "checkauthor1", fixable = false, lastModified = "03/06/23")
public class dictionary_health<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  /**
   * <H2>Constructor</H2>
   *
   * @param engine Checks-engine
   */
  public dictionary_health(final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    this.PDBCompatible = false;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = StageMapper.CommonStage.PRECHECKS;
    this.severity = Severity.INFO;
    this.runScope = CommonRunScope.ALL;
  }

  /**
   * <H2>Check Code</H2>
   *
   * @param oh Oracle home location
   * @param conName Container name
   * @return Check action
   * @throws IOException If the resources cannot be read, or copied to the
   * destination file
   * @throws SQLException If the SQL code fails to be executed in the database
   * connection
   */
  @Override
  public Action checkCode(String oh, String conName) throws IOException, SQLException {
    // An absent option is mapped to null so the early return below is the single place that
    // handles "no health check configured".
    final HcheckOption hcheckOption = config.getHcheckOption().orElse(null);
    final String dbmshcheck = "dbmsdictcheck.sql";
    final String prvthcheck = "prvtdictcheck.plb";

    // If there is no HCHECK_OPTION specified, then the check exits immediately
    if (hcheckOption == null) {
      return Action.newJavaResult("SUCCESS");
    }

    final String dbVersion = config.getSourceVersion();
    final Path adminPath = Paths.get(config.getTargetHome(), "rdbms", "admin");
    final Path dbmshcheckHomePath = adminPath.resolve(dbmshcheck);
    final Path prvthcheckHomePath = adminPath.resolve(prvthcheck);
    final String dbmshcheckScriptRaw, prvthcheckScript;

    // Only if the dictionary check files are available in the target ORACLE_HOME,
    // otherwise revert to resources
    if (Files.exists(dbmshcheckHomePath) && Files.exists(prvthcheckHomePath)) {
      // Both files must exist in the target home; if either is missing, both are taken from
      // bundled resources so the pair always comes from one source.
      final byte[] dbmshcheckScriptRawBytes = Files.readAllBytes(dbmshcheckHomePath);
      // Decoded with the platform default charset, while the copy written below is always UTF-8.
      dbmshcheckScriptRaw = new String(dbmshcheckScriptRawBytes);
      final byte[] prvthcheckScriptRawBytes = Files.readAllBytes(prvthcheckHomePath);
      prvthcheckScript = new String(prvthcheckScriptRawBytes);
      logger.info(lang.txt("HCHECK_DBMS_HOME_FILE", dbmshcheckHomePath));
      logger.info(lang.txt("HCHECK_PVRT_HOME_FILE", prvthcheckHomePath));
    } else {
      final String dbmshcheckResourcePath = "common/sql/" + dbmshcheck;
      final String prvthcheckResourcePath = "common/sql/" + prvthcheck;
      final ResourceFinder dbmshcheckResourceFinder = new ResourceFinder(dbmshcheckResourcePath);
      final ResourceFinder prvthcheckResourceFinder = new ResourceFinder(prvthcheckResourcePath);
      dbmshcheckScriptRaw = dbmshcheckResourceFinder.getResourceAsText();
      prvthcheckScript = prvthcheckResourceFinder.getResourceAsText();
      logger.info(lang.txt("HCHECK_DBMS_RESOURCE_FILE", dbmshcheckResourcePath));
      logger.info(lang.txt("HCHECK_PVRT_RESOURCE_FILE", prvthcheckResourcePath));
    }

    // If lower than 19.13, it will remove the read-only pragma line
    final String dbmshcheckScript;
    
    if (Utilities.cmpVersions(dbVersion, Version.V19_13) < 0) {
      // The pattern matches the exact text with escaped parentheses; any other spacing or casing
      // leaves the line in place.
      dbmshcheckScript = dbmshcheckScriptRaw.replaceAll("PRAGMA SUPPLEMENTAL_LOG_DATA\\(default, READ_ONLY\\);", "");
    } else {
      dbmshcheckScript = dbmshcheckScriptRaw;
    }

    final Path tempDir = Paths.get(Constants.TMP_DIR);
    final Path dbmshcheckScriptPath = tempDir.resolve(dbmshcheck);
    final Path prvthcheckScriptPath = tempDir.resolve(prvthcheck);

    // Write dictionary SQL code to the temporary directory
    Files.write(dbmshcheckScriptPath, dbmshcheckScript.getBytes(StandardCharsets.UTF_8));
    Files.write(prvthcheckScriptPath, prvthcheckScript.getBytes(StandardCharsets.UTF_8));

    // Run the dictionary check scripts
    sql.quickSQL("@" + dbmshcheckScriptPath);
    sql.quickSQL("@" + prvthcheckScriptPath);

    // Run the check
    final String hcheckOptionString = hcheckOption.name().toLowerCase();
    // The option name lower-cased becomes the procedure name, so each HcheckOption constant must
    // match a procedure in dbms_dictionary_check.
    final String hcheckQuery = String.join(Constants.NEW_LINE,
      "BEGIN",
      "  dbms_dictionary_check." + hcheckOptionString + ";",
      "EXCEPTION",
      "  WHEN OTHERS THEN",
      "    IF SQLCODE = -20000 OR SQLCODE = -20001 THEN",
      "      NULL;",
      "    ELSE",
      "      RAISE;",
      "    END IF;",
      "END;",
      "/"
    );
    final List<String> hcheckResult = sql.quickSQL(hcheckQuery);
    final String hcheckResultString = String.join(Constants.NEW_LINE, hcheckResult);

    // Grabs the log
    final String tracePatternString = "Trace File: (.*?(\\w+\\.trc))";
    final Pattern tracePattern = Pattern.compile(tracePatternString);
    final Matcher traceMatcher = tracePattern.matcher(hcheckResultString);
    final Path hcheckLogPath;

    if (traceMatcher.find()) {
      final String hcheckLogName = config.getDbName().toLowerCase() + "_healthcheck_result.log";
      final String prechecksDir = config.getPath(Directory.PRECHECKS_DIR).toString();

      hcheckLogPath = Paths.get(prechecksDir, hcheckLogName);

      final Path tracePath = Paths.get(traceMatcher.group(1));
      // The copy replaces any log left from an earlier run; a trace path that is not readable from
      // this host makes the copy throw IOException.
      Files.copy(tracePath, hcheckLogPath, StandardCopyOption.REPLACE_EXISTING);
    } else {
      // With no trace line, "N/A" is reported as the log path in place of a real file.
      hcheckLogPath = Paths.get("N/A");
      logger.info(lang.entxt("HCHECK_TRACE"));
    }

    // Grab the potential problems and warnings
    final String summaryPatternString = "Found (\\d+) potential problem\\(s\\) and (\\d+) warning\\(s\\)";
    final Pattern summaryPattern = Pattern.compile(summaryPatternString);
    final Matcher summaryMatcher = summaryPattern.matcher(hcheckResultString);
    final int potentialProblems, warnings;

    if (summaryMatcher.find()) {
      potentialProblems = Integer.parseInt(summaryMatcher.group(1));
      warnings = Integer.parseInt(summaryMatcher.group(2));
    } else {
      potentialProblems = 0;
      warnings = 0;
      logger.info(lang.entxt("HCHECK_SUMMARY"));
    }

    // Grab the critical problems
    final String criticalProblemsPatternString = "Found (\\d+) CRITICAL problem\\(s\\) needing attention";
    final Pattern criticalProblemsPattern = Pattern.compile(criticalProblemsPatternString);
    final Matcher criticalProblemsMatcher = criticalProblemsPattern.matcher(hcheckResultString);
    final int criticalProblems;

    if (criticalProblemsMatcher.find()) {
      criticalProblems = Integer.parseInt(criticalProblemsMatcher.group(1));
    } else {
      criticalProblems = 0;
    }

    // If there are potential problems or critical problems, then the
    // severity is "ERROR", otherwise, if there are warnings, it is "WARNING",
    // else, it is the current severity (INFO)
    final String checkValues = potentialProblems + DELIMITER_CHAR + warnings + DELIMITER_CHAR + hcheckLogPath + DELIMITER_CHAR + criticalProblems;

    // Severity is only ever raised from INFO here, never lowered back within this call.
    if (potentialProblems + criticalProblems > 0) {
      this.severity = Severity.ERROR;
    } else if (warnings > 0) {
      this.severity = Severity.WARNING;
    }

    return Action.newJavaResult(checkValues);
  }
}
