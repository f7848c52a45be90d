/*
 * Recommends action when SYS-owned tables named in sys.x$kewrtb, other than WRI$ tables, are
 * mostly free space. The returned PL/SQL block counts such tables and prints SUCCESS when the
 * count is zero and FAILURE otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "egreen", fixable = false,
    lastModified = "10/28/20")
public class awr_expired_snapshots extends UpgradeCheck {
  public awr_expired_snapshots(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.RECOMMEND;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // block_size is the SYSAUX block size in MB, so size_mb is the allocated space and data_mb is
    // rows times average row length in MB. A table with 10 MB allocated and 1 MB of data has
    // free_pct 90. It counts only if that exceeds 80 and its share of all listed tables' free
    // space exceeds 5 percent. Tables with zero size or data are dropped first, and any error
    // prints SUCCESS.
    String checkCode = engine.assemble(
      "DECLARE",
      "rows NUMBER;",
      "BEGIN",
      "  EXECUTE IMMEDIATE 'select count(*) from",
      "   (select table_name,",
      "           round(100*(1-(data_mb/size_mb)), 2) free_pct,",
      "           round(100*((size_mb-data_mb) /(sum(size_mb-data_mb) over ())), 2)",
      " total_free_pct",
      " from",
      "  (select table_name,",
      "  round((blocks+empty_blocks)*block_size, 1) size_mb,",
      "  round(num_rows * avg_row_len/1024/1024, 1) data_mb",
      "   from sys.dba_tables t, sys.x$kewrtb k,",
      "      (select block_size/1024/1024 block_size",
      "       from sys.dba_tablespaces",
      "       where tablespace_name = ''SYSAUX'')",
      "  where t.table_name = upper(k.table_name_kewrtb)",
      "    and t.table_name not like ''WRI$%''",
      "    and t.owner = ''SYS''",
      "    and t.blocks > 0)",
      " where size_mb > 0",
      " and data_mb > 0)",
      " where free_pct > 80",
      " and total_free_pct > 5' INTO rows;",
      "  IF rows = 0 THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "EXCEPTION ",
      "  WHEN others THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "END;",
      "/"
    );

    return Action.newPlSqlAction(checkCode);
  }
}
