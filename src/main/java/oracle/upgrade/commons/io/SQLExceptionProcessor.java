/*
 * Scans SQL output lines for errors that match a shared common-errors pattern and turns them into
 * one SQLException. process() is fed line by line. Each matching line is collected and the log
 * message is rebuilt from the whole list, while the SQL state prefix and the vendor code come from
 * the first match only. Once all lines are processed, throwFoundException throws if any line
 * matched and does nothing otherwise.
 */
package oracle.upgrade.commons.io;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.errors.ErrConstants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class SQLExceptionProcessor {
  private final UpgLogger logger;
  private final String sql;
  private final String conName;
  private final Language lang = Language.getInstance();
  private final Pattern COMMON_ERRORS = ErrConstants.EXECUTESQL_COMMON_ERRORS.getRegex();

  /**
   * Stays null until a line matches; throwFoundException uses null to mean that no error was seen.
   */
  private String error = null;
  private String errorPrefix = null;
  private int errorNumber = 0;

  private final List<String> errorList = new ArrayList<>();

  public SQLExceptionProcessor(UpgradeConfig uc, UpgLogger logger, String sql, String conName) {
    this.logger = logger;
    this.sql = sql;
    // In a CDB, a PDB name is kept; the root container, or a non-CDB, reports the SID instead.
    this.conName = uc.isCdb() && !uc.isContainerRoot(conName) ? conName : uc.getSID();
  }

  public void process(String line) {
    Matcher matcher = COMMON_ERRORS.matcher(line);

    if (matcher.find()) {
      errorList.add(line);
      // Get the first error as we want to have this one
      if (errorPrefix == null) {
        // Group 3 becomes the SQL state, and group 4 becomes the vendor code, or 0 when that group
        // did not match.
        errorPrefix = matcher.group(3);
        errorNumber = matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0;
      }

      // Log error we found
      error = lang.entxt("SQLCLIENT.SQLEXCEPTION", sql, UpgradeUtilities.list2text(errorList), conName);
      // A message is logged on each match, so three error lines give three messages that list one,
      // two and then three lines.
      logger.info(error);
    }
  }

  public void throwFoundException() throws SQLException {
    if (error != null) {
      throw new SQLException(error, errorPrefix, errorNumber);
    }
  }
}
