/*
 * Checks that a user-set log_archive_format contains %t, %s and %r, and its fixup writes a fixed
 * format value into both the during-upgrade and after-upgrade PFILEs. checkCode returns a PL/SQL
 * block: when the during-upgrade PFILE already holds that value the block only prints SUCCESS.
 * Otherwise it reads v$parameter and prints SUCCESS or a report line with the current format.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
           contact = "bymotta",
           fixable = true,
           lastModified = "01/07/19")
public class invalid_laf extends UpgradeCheck {
  /**
   * Supplies the format text through entxt, so checkCode and fixUpCode build the same value.
   */
  private final Language lang = Language.getInstance();

  public invalid_laf(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {

    // the check passes right away when the PFILE already holds the value written by the fixup
    String pFileParamValue = engine.getParamFromPFile("log_archive_format", PFileScope.DURING_UPGRADE);
    String checkCode = null;

    // Quoted exactly as fixUpCode writes it, so a PFILE updated by that fixup compares equal;
    // equals is case-sensitive.
    String value = "'" + lang.entxt("LOG_ARC_FORMAT") + "'";

    // A null PFILE value (parameter absent) always leads to the v$parameter query.
    if (pFileParamValue != null && pFileParamValue.equals(value)) {
      checkCode = engine.assemble("DECLARE",

                                  "BEGIN",

                                  "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",

                                  "END;",

                                  "/");
    } else {

      // Lookup errors are swallowed, leaving tmp_varchar1 null, so the IF is not taken and SUCCESS
      // prints. LOWER makes %R count as %r. A user-set arch_%t_%s.arc lacks %r, sets status 1 and
      // prints C_ORACLE_VERSION_REPORT# followed by the format.
      checkCode =
          engine.assemble("DECLARE",

                          "  laf_format   VARCHAR2(4000);",

                          "  tmp_varchar1 VARCHAR2(512);",

                          "  t_null       CHAR(1);",

                          "  status       NUMBER := 0;",

                          "BEGIN",

                          "",

                          "   --",

                          "   -- invalid log_archive_format check",

                          "   --",

                          "   -- for 9.x, RDBMS set a default value which did not include %r,",

                          "   -- which is required by 11.2.",

                          "   -- Grab the format string, and if its defaulted or not,",

                          "   -- Only report an error if its NOT defaulted (user set) and it is",

                          "   -- missing the %r.",

                          "   --",

                          "   BEGIN",

                          "     EXECUTE IMMEDIATE",

                          "        'SELECT value, isdefault FROM sys.v$parameter WHERE name = ''log_archive_format'''",

                          "     INTO laf_format, tmp_varchar1;",

                          "   EXCEPTION WHEN OTHERS THEN NULL;",

                          "   END;",

                          "",

                          "   IF (tmp_varchar1 = 'FALSE') AND",

                          "      ((instr (LOWER(laf_format), '%t') = 0) OR",

                          "      (instr (LOWER(laf_format), '%s') = 0) OR",

                          "      (instr (LOWER(laf_format), '%r') = 0)) THEN",

                          "     --",

                          "     -- no %[r|R] and we are not defaulted by the system - we have to report something...",

                          "     --",

                          "     status := 1;",

                          "   END IF;",

                          "",

                          "  IF (status = 0) THEN",

                          "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",

                          "  ELSE",

                          "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT#'||laf_format);",

                          "  END IF;",

                          "END;",

                          "/");
    }

    // The block is returned as a PL/SQL action and is not run here.
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {

    String parameter = "log_archive_format";
    String value = null;

    // With run false nothing is written and an empty fix action is returned.
    if (run) {
      value = "'" + lang.entxt("LOG_ARC_FORMAT") + "'";
      // The same quoted value is updated or added in both PFILE scopes, so a later check finds it
      // in the during-upgrade PFILE and skips the query.
      engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
      engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
    }
    return Action.newJavaFix();
  }
}
