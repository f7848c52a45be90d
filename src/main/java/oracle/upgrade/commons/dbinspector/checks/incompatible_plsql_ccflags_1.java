/*
 * Flags a non-CDB source whose listed SYS objects carry a plsql_ccflags value in sys.settings$
 * that the target CDB's objects lack. It applies only when the target CDB is available and the
 * work option is a non-CDB conversion or unplugRelocate. The same query runs on the source and,
 * only when the source has such values, on the target CDB.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * 
 *         Compares plsql_ccflags settings of SYS objects between the source
 *         and the target CDB
 * 
 */
@CheckInfo(
           contact = "CMLIM",
           fixable = false,
           lastModified = "10/09/22"
)
public class incompatible_plsql_ccflags_1 extends UpgradeCheck {

  /*************************************************************************************************************/
  public incompatible_plsql_ccflags_1(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Version.V121;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.ERROR;
  }

  /*************************************************************************************************************/
  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    // A CDB source is out of scope, as is a run where the target CDB is unavailable.
    if (uc.isCdb()) {
      return Action.newJavaResult("SUCCESS");
    }
    if (engine.targetCdbUnavailable()) {
      return Action.newJavaResult("SUCCESS");
    }

    // Only non-CDB conversion or unplugRelocate are compared; any other work option passes.
    WorkOption workOption = uc.getWorkOption();
    if (!workOption.isNonCDBConversion() && workOption != WorkOption.unplugRelocate) {
      return Action.newJavaResult("SUCCESS");
    }

    // Check the Source.
    String checkCode = "";
    // decode(count(*), 0, 1, 0) yields 1 when no listed SYS object has a non-null plsql_ccflags
    // value and 0 otherwise, e.g. two such rows give count 2 and output 0.
    checkCode = "select decode(count(*), 0, 1, 0) " +
                "\n" +
                "FROM sys.settings$ " +
                "\n" +
                "where obj# in (select object_id from sys.dba_objects where object_name in " +
                "\n" +
                "  ('ANYDATA', 'ANYTYPE', 'DBMS_ANYDATA_LIB', 'REG$', 'DBMS_SQLTUNE_INTERNAL') " +
                "\n" +
                "  and owner='SYS') and param='plsql_ccflags' and value is not null;";
    List<String> results = sql.quickSQL(conName, checkCode);

    // An empty result or 1 means the source has no such values, so nothing can mismatch and the
    // check passes.
    if (results.size() != 0 && !results.get(0)
                                       .trim()
                                       .equals("1")) {
      ExecuteSql targetCdbSql = ExecuteSql.execFromTargetCDB(this.logger, this.uc);

      String targetCheckCode = "";
      targetCheckCode = "select decode(count(*), 0, 1, 0) " +
                        "\n" +
                        "FROM sys.settings$ " +
                        "\n" +
                        "where obj# in (select object_id from sys.dba_objects where object_name in " +
                        "\n" +
                        "  ('ANYDATA', 'ANYTYPE', 'DBMS_ANYDATA_LIB', 'REG$', 'DBMS_SQLTUNE_INTERNAL') " +
                        "\n" +
                        "  and owner='SYS') and param='plsql_ccflags' and value is not null;";
      List<String> targetResults = targetCdbSql.quickSQL(targetCheckCode);

      // A 0 on both sides (values present in source and target) passes; a target result of 1, or
      // an empty one, returns oh, the Oracle home argument, as the finding text.
      if (targetResults.size() != 0 && !targetResults.get(0)
                                                     .trim()
                                                     .equals("1")) {
        return Action.newJavaResult("SUCCESS");
      }
      return Action.newJavaResult(oh);

    }
    return Action.newJavaResult("SUCCESS");
  }
}
