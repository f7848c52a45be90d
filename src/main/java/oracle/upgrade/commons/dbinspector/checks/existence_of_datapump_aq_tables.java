/*
 * Finds Data Pump advanced queue tables in SYS, named with the KUPC$DATAPUMP_QUETAB prefix, and
 * drops them through a PL/SQL fixup. The constructor marks the check as runnable from a pluggable
 * container, fixable, a prechecks-stage warning, and sets no version bounds here. checkCode and
 * fixUpCode each build a PL/SQL block through engine.assemble and return it as a PL/SQL action.
 * Both select tables with the same owner and name filter, so the check prints SUCCESS once no
 * matching table remains.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * --------------------------------------------------------------------------------
 * metal$com$.checks.generic.existence_of_datapump_aq_tables
 * --------------------------------------------------------------------------------
 *
 * Purpose/description:
 *
 *   See if the Data Pump advanced queue tables exist in the SYS schema, if so
 *   then the fixup drops them up front.
 *
 */
@CheckInfo(contact = "BWRIGHT", fixable = true, lastModified = "06/08/21" )
public class existence_of_datapump_aq_tables extends UpgradeCheck {
  public existence_of_datapump_aq_tables(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true; // runs from PDB
    fixable       = true; // has fixup code
    stage         = Stage.PRECHECKS; // runs in Stage PRECHECKS
    severity      = Severity.WARNING;
  }


  public Action checkCode(String oh, String conName) {

    // In LIKE, '_' matches any single character, so the pattern also matches names that differ at
    // those positions; any count above zero prints FAILURE and zero prints SUCCESS.
    String checkCode = engine.assemble("DECLARE",
                                       "    aq_tables NUMBER := 0;",
                                       "  BEGIN",
                                       "    SELECT count(*) into aq_tables FROM sys.dba_tables WHERE owner = 'SYS' AND table_name LIKE 'KUPC$DATAPUMP_QUETAB%';",
                                       "    IF (aq_tables > 0) THEN",
                                       "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
                                       "    ELSE",
                                       "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                                       "    END IF;",
                                       "  END;",
                                       "/");

    return Action.newPlSqlAction(checkCode);
  }


  /**
   * The run flag is not read here; the same block is returned whatever its value.
   */
  public Action fixUpCode(String oh, String conName, boolean run) {

    // The block switches the session's _ORACLE_SCRIPT setting on before the loop and off after it,
    // each in a block that discards any error so a refused setting does not stop the drops. Each
    // matching table is dropped by its SYS-qualified name with force => TRUE. A drop failing with
    // -24002 is passed over, while any other error adds to v_error_cnt and keeps the first 200
    // characters of SQLERRM, and the loop goes on to the next table.
    String fixUpCode = engine.assemble("declare",
                                       "  v_drop_cnt  NUMBER := 0;",
                                       "  v_error_cnt NUMBER := 0;",
                                       "  v_sqlerrm   VARCHAR2(200);",
                                       "  v_qtname    VARCHAR2(128);",
                                       "  CURSOR c1 IS SELECT table_name FROM sys.dba_tables WHERE",
                                       "  owner = 'SYS' AND table_name LIKE 'KUPC$DATAPUMP_QUETAB%';",
                                       "BEGIN",
                                       "  BEGIN",
                                       "    execute immediate 'alter session set \"_ORACLE_SCRIPT\" = true'; ",
                                       "  EXCEPTION",
                                       "    WHEN OTHERS THEN null;",
                                       "  END;",
                                       "  OPEN c1;",
                                       "  LOOP",
                                       "  FETCH c1 INTO v_qtname;",
                                       "  EXIT WHEN c1%NOTFOUND;  -- Exit when no more queue table names",
                                       "  --",
                                       "  -- For every Data Pump AQ table found, try to drop it.",
                                       "  --",
                                       "    BEGIN",
                                       "      dbms_aqadm.drop_queue_table(queue_table => 'SYS.' || v_qtname,",
                                       "      force       => TRUE);",
                                       "      v_drop_cnt := v_drop_cnt + 1;                                  -- Success",
                                       "    EXCEPTION",
                                       "    WHEN OTHERS THEN",
                                       "      IF SQLCODE != -24002 THEN   -- Ignore QUERY_TABLE <name> does not exist",
                                       "        v_error_cnt := v_error_cnt + 1;                            -- Failure",
                                       "        -- Remember the last unexpected error. Make sure it fits in variable.",
                                       "        v_sqlerrm := SUBSTR(SQLERRM, 1, 200);",
                                       "      END IF;",
                                       "    END;",
                                       "  END LOOP;",
                                       "  CLOSE c1;",
                                       "  BEGIN",
                                       "    execute immediate 'alter session set \"_ORACLE_SCRIPT\" = false'; ",
                                       "  EXCEPTION",
                                       "    WHEN OTHERS THEN null;",
                                       "  END;",
                                       "END;",
                                       "/");

    return Action.newPlSqlAction(fixUpCode);
  }
}
