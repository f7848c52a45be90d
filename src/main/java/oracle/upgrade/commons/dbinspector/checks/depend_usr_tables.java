/*
 * Produces a PL/SQL block that looks for user tables that depend, directly or through other
 * objects, on types owned by Oracle-supplied schemas, plus a fixup that runs utluptabdata.sql. The
 * block branches on the registry release version: when it equals the literal in the IF, the block
 * runs a post-upgrade query over column type flags; otherwise it runs the pre-upgrade query over
 * object ownership. Either way, finding a row prints DB_VERSION_4_DOTS and finding none prints
 * SUCCESS. fixUpCode returns a manual Java fix unless run is true, in which case it returns a
 * script call.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.utils.errors.IO100;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <PRE>
 * 
 * RDBMS Identifier: depend_usr_tables
 * 
 * </PRE>
 */
@CheckInfo(
           contact     = "OWNER_B", 
           fixable     = true, 
           lastModified= "05/13/17")
public class depend_usr_tables extends UpgradeCheck 
{
  /**
   * Constructor.
   * @param engine
   */
  public depend_usr_tables(ChecksEngine engine)
  {
    super(engine);
    
    // Both version bounds are Constants.NONE and the stage is POSTCHECKS, even though the
    // generated block also contains a pre-upgrade branch.
    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage    = Stage.POSTCHECKS;
    this.severity = Severity.WARNING;
  }
  
  @SuppressWarnings("nls")
  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {
    // SELECT ... INTO needs exactly one row. No row raises NO_DATA_FOUND, which maps to SUCCESS;
    // more than one row raises TOO_MANY_ROWS, which OTHERS catches. The post-upgrade query has no
    // row limit, so several matching columns reach OTHERS and print the same DB_VERSION_4_DOTS
    // token as a single match, and any other SQL error does the same. The pre-upgrade query caps
    // its result with rownum <= 1. In both queries CONNECT BY NOCYCLE walks the dependency$ rows
    // transitively from the starting types and still returns rows if the graph loops.
    String checkCode = engine.assemble(
      "DECLARE",
      "  t_null varchar2(1);",
      "BEGIN",
      "  -- Look for any user tables dependent on Oracle-Maintained types.",
      "  -- If there are any, then IF the -T option is used to set user tablespaces to",
      "  -- READ ONLY during the upgrade, then a post-upgrade action to run ",
      "  -- utluptabdata.sql is required.",
      "",
      " IF sys.dbms_registry.release_version = 'C_ORACLE_HIGH_VERSION_4_DOTS' THEN",
      "   -- Perform post-upgrade check:",
      "   --   If -T has NOT been used, then all tables should be already upgraded.",
      "   --   If -T was used, and utluptabdata.sql was run successfully, then all",
      "   --       tables should already be upgraded. ",
      "   --   If -T was used but utluptabdata.sql was NOT run to upgrade all of the",
      "   --       remaining tables, then this check will fail post upgrade.",
      "   WITH DEPOBJ AS",
      "        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO",
      "        WHERE DO.OBJ# = D.D_OBJ#",
      "        AND DO.TYPE# IN (2,13)",
      "        )",
      "   SELECT NULL into t_null",
      "   FROM sys.obj$ o, sys.user$ u, sys.col$ c, sys.coltype$ t",
      "   WHERE bitand(t.flags,256) = 256 AND -- UPGRADED = NO",
      "         t.intcol# = c.intcol# AND",
      "         t.col# = c.col# AND",
      "         t.obj# = c.obj# AND",
      "         c.obj# = o.obj# AND",
      "         o.owner# = u.user# AND",
      "         o.owner# NOT IN -- Not an Oracle-Supplied user",
      "            (SELECT user# FROM sys.user$",
      "             WHERE type#=1 AND bitand(spare1, 256)= 256) AND",
      "         o.obj# IN  -- A dependent of an Oracle-Maintained type",
      "            (SELECT d.d_obj#  ",
      "             FROM DEPOBJ d",
      "             START WITH d.p_obj# IN -- Oracle-Maintained types" ,
      "                (SELECT obj# from sys.obj$ ",
      "                 WHERE type#=13 AND ",
      "                       owner# IN -- an Oracle-Supplied user ",
      "                           (SELECT user# FROM sys.user$",
      "                            WHERE type#=1 AND ",
      "                            bitand(spare1, 256)= 256))             ",
      "             CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#);",
      "  -- Found a dependent table", 
      "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
      "  RETURN;",
      "  ",
      " ELSE -- Perform preupgrade check",
      "  WITH DEPOBJ AS",
      "        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO",
      "        WHERE DO.OBJ# = D.D_OBJ#",
      "        AND DO.TYPE# IN (2,13)",
      "        )",
      "  SELECT NULL into t_null",
      "  FROM sys.obj$",
      "  WHERE type# = 2",
      "    AND owner# NOT IN ",
      "       (SELECT schema# FROM sys.registry$ WHERE namespace = 'SERVER'",
      "        UNION",
      "        SELECT schema# FROM sys.registry$schemas WHERE namespace = 'SERVER'",
      "        UNION",
      "        SELECT user# FROM user$ WHERE type#=1 AND bitand(spare1,256)=256)",
      "    AND obj# IN",
      "        (SELECT d.obj# FROM DEPOBJ d",
      "         START WITH d.p_obj# IN -- Oracle-Maintained types",
      "           (SELECT obj# from sys.obj$ ",
      "            WHERE type#=13  ",
      "              AND owner# IN",
      "                 (SELECT schema# FROM sys.registry$ ",
      "                  WHERE namespace = 'SERVER'",
      "                  UNION",
      "                  SELECT schema# FROM sys.registry$schemas ",
      "                  WHERE namespace = 'SERVER'",
      "                  UNION",
      "                  SELECT user# FROM sys.user$",
      "                  WHERE type#=1 AND bitand(spare1,256)=256))",
      "         CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#)",
      "    AND rownum <=1;",
      "  -- Found a dependent table", 
      "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
      "  RETURN; ",
      " END IF;",
      "EXCEPTION",
      "  WHEN NO_DATA_FOUND THEN " ,
      "     -- No rows found, so no dependent tables", 
      "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "     RETURN;",
      "  WHEN OTHERS THEN",  
      "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
      "    RETURN;  ",
      "END;",
      "/");
    
    return Action.newPlSqlAction(checkCode);
  }

  @SuppressWarnings("nls")
  @Override
  public Action fixUpCode(String oh, String conName, boolean run)
      throws SQLException, IO100
  {
    // When run is false the fixup is left to the user and only a Java fix action is returned.
    if (!run)
    {
      return Action.newJavaFix();
    }
    else // in case of automated fixup
    {
      String scriptName = "utluptabdata.sql";
      // Joins the value from uc.getTargetHome() with rdbms and admin using the file separator
      // constant. For example, a home of /u01/home gives /u01/home/rdbms/admin when the separator
      // is a slash, and this directory is passed with the script name to
      // engine.getScriptToExecute.
      String localScript = String.join(Constants.FILE_SEP, uc.getTargetHome(), "rdbms", "admin");
      // The "@@" prefix is SQL*Plus syntax for running a script file, so the returned PL/SQL
      // action executes utluptabdata.sql rather than an inline block.
      String utluptabdata = "@@" + engine.getScriptToExecute(scriptName, localScript);
      return Action.newPlSqlAction(utluptabdata);
    }
  }

}
