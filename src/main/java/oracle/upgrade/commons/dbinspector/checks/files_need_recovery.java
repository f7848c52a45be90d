package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * --------------------------------------
 * metal$com$.checks.generic.files_need_recovery
 * --------------------------------------------------------------------------------
 *
 * Purpose/description:
 *   Check if the source database contains datafiles that are:
 *     - needing recovery
 *     - corrupted
 *     - and are not taken offline or dropped
 *
 */
@CheckInfo(contact = "YULI", fixable = false, lastModified = "05/14/17" )
public class files_need_recovery extends UpgradeCheck {
  public files_need_recovery(ChecksEngine engine) {
    super(engine);
    PDBCompatible   = true;
    fixable         = false;
    minIncVersion   = Constants.NONE;
    maxExcVersion   = Constants.NONE;
    stage           = Stage.PRECHECKS;
    severity        = Severity.ERROR;
  }

  public Action checkCode(String oh, String conName) throws SQLException {
    String cRecoverNormal = "SELECT count(1) FROM sys.v$recover_file WHERE ((error <> 'OFFLINE NORMAL') or (error is null)) and rownum <=1;";
    String cRecoverSeed = "SELECT count(1) FROM sys.v$recover_file WHERE ((error <> 'OFFLINE NORMAL') or (error is not null)) and rownum <=1;";
    String cRecoverRoot = "SELECT count(1) FROM sys.v$recover_file WHERE (((error <> 'OFFLINE NORMAL') or (error is null)) and con_id = 1) and rownum <=1 ;";
    List<String> offlineFiles;
    // conName must not be null, since equals is called on it. The query depends on the container.
    // The root counts only files with con_id = 1. Every other container, the seed too, counts
    // rows whose error is null or anything other than OFFLINE NORMAL.
    if (conName.equals("PDB$SEED"))
      offlineFiles = sql.quickSQL(conName, "SELECT count(1) FROM sys.v$recover_file WHERE ((error <> 'OFFLINE NORMAL') or (error is null)) and rownum <=1;");
    else if (conName.equals("CDB$ROOT"))
      offlineFiles = sql.quickSQL(conName, "SELECT count(1) FROM sys.v$recover_file WHERE (((error <> 'OFFLINE NORMAL') or (error is null)) and con_id = 1) and rownum <=1 ;");
    else
      offlineFiles = sql.quickSQL(conName, "SELECT count(1) FROM sys.v$recover_file WHERE ((error <> 'OFFLINE NORMAL') or (error is null)) and rownum <=1;");
    // count always returns exactly one row and rownum <= 1 caps it, so the first value is "0" or
    // "1". Anything other than "0" returns the engine's C_ORACLE_VERSION_REPORT value as the
    // result.
    if (offlineFiles.get(0).equals("0"))
      return Action.newJavaResult("SUCCESS");
    else
      return Action.newJavaResult(engine.val("C_ORACLE_VERSION_REPORT"));
  }
}
