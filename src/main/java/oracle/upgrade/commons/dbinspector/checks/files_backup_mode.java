/*
 * Detects datafiles in hot backup mode, a blocking error for sources with version bounds V102 and
 * V121, runnable from a PDB or non-CDB, with no fixup. checkCode returns a PL/SQL block that
 * prints SUCCESS or FAILURE.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * --------------------------------------------------------------------------------
 * metal$com$.checks.generic.files_backup_mode
 * --------------------------------------------------------------------------------
 *
 * Purpose/description:
 *
 *   This check verifies if there are file in source database in hot backup mode
 *
 */
@CheckInfo(contact = "CDILLING", fixable = false, lastModified = "05/14/17" )
public class files_backup_mode extends UpgradeCheck {
  public files_backup_mode(ChecksEngine engine) {
    super(engine);
    PDBCompatible      = true; // runs from PDB or Non-CDB
    fixable            = false; // has not fixup code
    minIncVersion      = Version.V102;
    maxExcVersion      = Version.V121;
    stage              = Stage.PRECHECKS; // runs in Stage PRECHECKS
    severity           = Severity.ERROR;
  }

  public Action checkCode(String oh, String conName) throws SQLException {

    // Rows in v$backup with status ACTIVE mark files in backup mode. The rownum <= 1 condition
    // stops at the first such row, so the count is only 0 or 1: 0 prints SUCCESS and 1 prints
    // FAILURE.
    String checkCode = engine.assemble("DECLARE",
                                       "rows NUMBER;",
                                       "BEGIN",
                                       "  SELECT count(1) into rows FROM sys.v$backup  WHERE",
                                       "  status = 'ACTIVE' AND rownum <=1;",
                                       "  IF rows = 0 THEN",
                                       "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                                       "  ELSE",
                                       "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                                       "  END IF;",
                                       "END;",
                                       "/");

    return Action.newPlSqlAction(checkCode);
  }
}
