/*
 * Builds a PL/SQL block that reports directory objects not created by Oracle, for the engine to
 * run as a postcheck. The block branches on whether the text 'DB_VERSION_4_DOTS' equals
 * 'C_ORACLE_HIGH_VERSION_4_DOTS'. In the first branch, a dynamic block calls
 * dbms_utility.directory_has_symlink for each non-Oracle-maintained directory. It passes the
 * result back through the IN OUT bind of symlink_exists, stops at the first hit and prints
 * dir_symlinks or SUCCESS. In the other branch it only lists directory names outside a fixed
 * exclusion list, printing SUCCESS or "count#names".
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <H1>Directory Symbolic Links</H1>
 * <p>
 *   This postcheck verifies that no directory path in the
 *   {@code DBA_DIRECTORIES} view traverses a symbolic link. If a target
 *   directory is determined to contain a symbolic link, then this check will
 *   report a message: {@code "dir_symlinks"}
 * </p>
 */
@CheckInfo(contact = "checkauthor4", fixable = false, lastModified = "07/24/18")
public class dir_symlinks extends UpgradeCheck {

  /**
   * <H2>Constructor</H2>
   * @param engine Checks-engine
   */
  public dir_symlinks(final ChecksEngine engine) {
    // The version bounds and the POSTCHECKS stage decide when the engine schedules this check.
    // Findings are only a WARNING, and no fixup is offered.
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Version.V18;
    this.introducedInRelease = Version.V184;
    this.stage = Stage.POSTCHECKS;
    this.severity = Severity.WARNING;
  }

  /**
   * Neither oh nor conName is used, so the block runs wherever the engine executes the returned
   * action.
   */
  @Override
  public Action checkCode(String oh, String conName) {
    // The dynamic branch also excludes PREUPGRADE_DIR, SDO_DIR_ADMIN and SDO_DIR_WORK, and it
    // filters on oracle_maintained = 'N'; the listing branch does neither. The listing appends
    // "NAME, " for each directory and then drops the last two characters, so directories A and B
    // print "2#A, B". If dirlist grows beyond its 4000 characters, VALUE_ERROR prints the count so
    // far and the last 21 characters of the list, marked as incomplete.
    final String checkCode = engine.assemble(
      "declare",
      "  symlink_exists NUMBER :=0;",
      "  dircnt         NUMBER :=0;",
      "  dirlist        VARCHAR2(4000) := '';",
      "BEGIN",
      "  IF 'DB_VERSION_4_DOTS' = 'C_ORACLE_HIGH_VERSION_4_DOTS' THEN",
      "     -- Perform post-upgrade check with dbms_utility",
      "     -- Use execute immediate for pre-12c releases (no oracle_maintained)",
      "     EXECUTE IMMEDIATE",
      "    q'[DECLARE",
      "         link_exists NUMBER;",
      "       BEGIN ",
      "         FOR dir IN (SELECT directory_name ",
      "                   FROM sys.dba_directories d, sys.dba_objects o",
      "                   WHERE o.oracle_maintained = 'N' ",
      "                   AND o.object_name = d.directory_name",
      "                   AND o.object_type = 'DIRECTORY'",
      "                   AND directory_name NOT IN  ",
      "                   -- exclude Oracle directories that may not be tagged OM",
      "                       ('DATA_PUMP_DIR','JAVA$JOX$CUJS$DIRECTORY$',",
      "                        'OPATCH_INST_DIR','OPATCH_LOG_DIR','OPATCH_SCRIPT_DIR',",
      "                        'ORACLE_BASE','ORACLE_HOME',",
      "                        'ORACLE_OCM_CONFIG_DIR','ORACLE_OCM_CONFIG_DIR2',",
      "                        'ORA_DBMS_FCP_ADMINDIR','ORA_DBMS_FCP_LOGDIR',",
      "                        'PREUPGRADE_DIR','SDO_DIR_ADMIN','SDO_DIR_WORK',",
      "                        'XMLDIR','XSDDIR')) LOOP",
      "          SELECT sys.dbms_utility.directory_has_symlink(dir.directory_name) ",
      "          INTO link_exists FROM sys.dual;",
      "          IF link_exists = 1 THEN ",
      "             :exists := 1;",
      "             EXIT;",
      "           END IF;",
      "         END LOOP;",
      "   ",
      "        END;]' USING IN OUT symlink_exists;",
      "      IF symlink_exists = 1 THEN",
      "         dbms_output.put_line('dir_symlinks'); -- a directory with symlinks was found",
      "      ELSE",
      "         dbms_output.put_line('SUCCESS'); -- no directories with symlinks found",
      "      END IF;",
      "  ELSE",
      "     -- Perform pre-upgrade check without dbms_utility",
      "     FOR dir IN (SELECT directory_name FROM sys.dba_directories",
      "                 WHERE directory_name NOT IN  -- exclude Oracle directories",
      "                       ('DATA_PUMP_DIR','JAVA$JOX$CUJS$DIRECTORY$',",
      "                        'OPATCH_INST_DIR','OPATCH_LOG_DIR','OPATCH_SCRIPT_DIR',",
      "                        'ORACLE_BASE','ORACLE_HOME',",
      "                        'ORACLE_OCM_CONFIG_DIR','ORACLE_OCM_CONFIG_DIR2',",
      "                        'ORA_DBMS_FCP_ADMINDIR','ORA_DBMS_FCP_LOGDIR',",
      "                        'XMLDIR','XSDDIR')",
      "                   ORDER BY directory_name) LOOP",
      "        dircnt:=dircnt+1;",
      "        dirlist := dirlist || dir.directory_name || ', ';",
      "     END LOOP;",
      " ",
      "     IF dircnt = 0 THEN  -- no USER directories",
      "        dbms_output.put_line('SUCCESS');",
      "     ELSE",
      "        dirlist := substr(dirlist,1,length(dirlist) - 2);  -- remove last comma",
      "        dbms_output.put_line(dircnt||'#'||dirlist);",
      "     END IF;",
      "  END IF;",
      "EXCEPTION",
      "     WHEN VALUE_ERROR THEN -- filled up dirlist string, "
      + "so just show what is there",
      "                dbms_output.put_line(dircnt||'#'||"
      + "substr(dirlist,length(dirlist)-20)||' (incomplete list)');",
      "END;",
      "/"
    );

    // What the block prints is taken as the check result: SUCCESS, dir_symlinks, or a count
    // followed by names.
    return Action.newPlSqlAction(checkCode);
  }
}
