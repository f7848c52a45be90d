/*
 * Builds a PL/SQL block that checks whether redo destination 1 is a remote standby while local
 * archive destinations exist, and returns it to the engine as a PL/SQL action. The block prints
 * SUCCESS early when the database is not in ARCHIVELOG mode. Otherwise it reads
 * DB_RECOVERY_FILE_DEST and counts log_archive_dest_% parameters whose value matches a location
 * pattern. When that count is positive, it counts VALID dest_id 1 rows that target STANDBY. Only a
 * count of exactly one sets status to 1, which prints the report token instead of SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "dbadev1",
    fixable = false,
    lastModified = "08/29/18"
  )
public class remote_redo extends UpgradeCheck {
  /**
   * Inherited fields mark the check as usable in PDBs and not fixable, bounded by versions V102
   * and V112, run in the PRECHECKS stage and reported with ERROR severity.
   */
  public remote_redo(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Version.V102;
    maxExcVersion = Version.V112;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  /**
   * Neither oh nor conName is used, so the same script is produced for every container.
   */
  @Override
  public Action checkCode(String oh, String conName) {
    // Example: in ARCHIVELOG mode, with a recovery destination set and two log_archive_dest
    // parameters matching the pattern, t_count is 2 and v$archive_dest is queried. One VALID
    // STANDBY row for dest_id 1 gives t_count 1 and status 1, while zero rows leave status 0 and
    // SUCCESS is printed. NO_DATA_FOUND on the log mode query is treated as NOARCHIVELOG. Any
    // other error in the first two queries raises exception_found, which no handler in the block
    // catches, so the block ends with that error instead of printing a result.
    String checkCode =
      engine.assemble("DECLARE",
                      "  exception_found EXCEPTION; ",
                      "  tmp_varchar1 VARCHAR2(100);",
                      "  t_count      INTEGER;",
                      "  status       NUMBER := 0;",
                      "BEGIN",
                      "  --",
                      "  -- Check to detect if REDO configuration is supported with beyond",
                      "  -- 11.2",
                      "  --",
                      "  --  For 11.2, REDO has changed its maximum number of remote redo transport",
                      "  --  destinations from 9 to 30, we need to see if 10 is being used, and what",
                      "  --  its default is, if its local, there is an error.",
                      "  --",
                      "  -- Condition 1) Archiving of log files is enabled",
                      "  --",
                      "  -- Condition 2) DB_RECOVERY_FILE_DEST is defined",
                      "  --",
                      "  -- Condition 3) No local destinations are defined",
                      "  --",
                      "  -- Condition 4) LOG_ARCHIVE_DEST_1 is in use, and is a remote destition",
                      "  --",
                      "  --",
                      "  -- Only continue if archive logging is on",
                      "  --",
                      "  ",
                      "  BEGIN",
                      "    EXECUTE IMMEDIATE 'SELECT LOG_MODE FROM sys.v$database' INTO tmp_varchar1;",
                      "    EXCEPTION ",
                      "      WHEN NO_DATA_FOUND THEN",
                      "        tmp_varchar1 := 'NOARCHIVELOG';",
                      "      WHEN OTHERS THEN raise exception_found;",
                      "  END;",
                      "  ",
                      "  IF tmp_varchar1 != 'ARCHIVELOG' THEN",
                      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                      "    return;",
                      "  END IF;",
                      "   ",
                      "  --",
                      "  -- Check for db_recovery_file_dest",
                      "  --",
                      "  BEGIN",
                      "    EXECUTE IMMEDIATE 'SELECT vp.value FROM sys.v$parameter vp WHERE",
                      "               UPPER(vp.NAME) = ''DB_RECOVERY_FILE_DEST''' INTO tmp_varchar1;",
                      "    EXCEPTION ",
                      "      WHEN NO_DATA_FOUND THEN",
                      "        tmp_varchar1 := NULL;",
                      "      WHEN OTHERS THEN raise exception_found;",
                      "  END;",
                      "  ",
                      "  IF tmp_varchar1 IS NOT NULL OR tmp_varchar1 != '' THEN",
                      "    --",
                      "    -- See if there are any local destinations defined",
                      "    -- Note the regexp_like",
                      "    --",
                      "    EXECUTE IMMEDIATE '",
                      "      SELECT count(*) FROM sys.v$parameter v",
                      "        WHERE v.NAME  LIKE ''log_archive_dest_%'' AND",
                      "        REGEXP_LIKE(v.VALUE,''*[ ^]?location([ ])?=([ ])?*'',''i'')'",
                      "    INTO t_count;",
                      "  ",
                      "    IF t_count > 0 THEN",
                      "      --",
                      "      -- Next is _1 in use, and remote",
                      "      --",
                      "      EXECUTE IMMEDIATE '",
                      "        SELECT count(*) FROM sys.v$archive_dest ad",
                      "        WHERE ad.status=''VALID'' AND ad.dest_id=1 AND",
                      "                 ad.target=''STANDBY'''",
                      "      INTO t_count;",
                      "   ",
                      "      IF t_count = 1 THEN",
                      "        --",
                      "        -- There is an issue to report.",
                      "        --",
                      "        status := 1;",
                      "      END IF;",
                      "    END IF; -- t_count = 1",
                      "  END IF;  -- having local dest values set",
                      "   ",
                      "  IF (status = 0) THEN",
                      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                      "  ELSE",
                      "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS#C_ORACLE_VERSION_REPORT');",
                      "   END IF;",
                      "END;",
                      "/");

    // The script is only wrapped here; running it is left to whoever consumes the returned action.
    return Action.newPlSqlAction(checkCode);
  }
}
