/*
 * Generates a PL/SQL check that, in a CDB, counts password-file users outside the root whose name
 * is in a fixed account list and whose SYS.user$ status bits match a set pattern, printing FAILURE
 * when the count is positive. A non-CDB skips the query and prints only SUCCESS.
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

@CheckInfo(contact = { "DEV_ECHO" }, fixable = false, lastModified = "02/24/22")
public class pwfile_local_admin extends UpgradeCheck {

  // Applies to sources from V12101 with no upper bound, first shipped in V21, as a warning.
  public pwfile_local_admin(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Version.V12101;
    this.maxExcVersion = Constants.NONE;
    this.introducedInRelease = Version.V21;

    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }

  // uc.isCdb() is spliced in as the Java text true or false, which PL/SQL reads as a boolean
  // literal, so the IF branch is fixed when the block is built.
  @Override
  public Action checkCode(String oh, String conName) {
    // The inner query is a string literal for EXECUTE IMMEDIATE, hence every doubled quote; it
    // keeps users of type# 1 without bit 65536 in astatus, with bit 1 or 2 set and with bit 4 or 8
    // set, matched against pwfile rows whose con_id is above 1.
    String checkCode = engine.assemble(
        "DECLARE",
        "  local_admin_cnt    NUMBER := 0;",
        "BEGIN",
        "  IF (" + uc.isCdb() + " = TRUE) THEN",
        "",
        "    -- Following query checks whether there are any PDB local administrative",
        "    -- users who's account status is LOCKED, PASSOWRD EXPIRED and are being",
        "    -- altered to NO AUTHENTICATION user. this query is similar to the query",
        "    -- run in catupend.sql during database upgrade",
        "    EXECUTE IMMEDIATE",
        "      'select count(*) from sys.v$pwfile_users where con_id > 1 and username in (SELECT distinct name",
        "       FROM SYS.user$ u",
        "       WHERE (u.type#  = 1) AND",
        "     (bitand(u.astatus, 65536) != 65536) AND",
        "     (((bitand(u.astatus,1) = 1) OR (bitand(u.astatus,2) = 2)) AND",
        "     ((bitand(u.astatus,4) = 4) OR (bitand(u.astatus,8) = 8)))",
        "        AND u.name IN (''ANONYMOUS'',",
        "                       ''APPQOSSYS'',",
        "                       ''AUDSYS'',",
        "                       ''DBSFWUSER'',",
        "                       ''DBSNMP'',",
        "                       ''DGPDB_INT'',",
        "                       ''DIP'',",
        "                       ''DVF'',",
        "                       ''DVSYS'',",
        "                       ''GGSYS'',",
        "                       ''GSMADMIN_INTERNAL'',",
        "                       ''GSMCATUSER'',",
        "                       ''GSMROOTUSER'',",
        "                       ''GSMUSER'',",
        "                       ''LBACSYS'',",
        "                       ''OJVMSYS'',",
        "                       ''OLAPSYS'',",
        "                       ''ORACLE_OCM'',",
        "                       ''ORDDATA'',",
        "                       ''ORDPLUGINS'',",
        "                       ''ORDSYS'',",
        "                       ''OUTLN'',",
        "                       ''REMOTE_SCHEDULER_AGENT'',",
        "                       ''SI_INFORMTN_SCHEMA'',",
        "                       ''SYS$UMF'',",
        "                       ''SYSBACKUP'',",
        "                       ''SYSDG'',",
        "                       ''SYSKM'',",
        "                       ''WMSYS'',",
        "                       ''XDB''))' INTO local_admin_cnt;",
        "    IF local_admin_cnt > 0 THEN",
        "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "    END IF;",
        "  END IF;",
        "",
        "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "END;",
        "/");

    // The closing PUT_LINE sits after END IF, so when local_admin_cnt is above 0 the output holds
    // FAILURE on one line and SUCCESS on the next.
    return Action.newPlSqlAction(checkCode);
  }
}
