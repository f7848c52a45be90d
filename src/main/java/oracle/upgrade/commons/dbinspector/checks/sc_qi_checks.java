/*
 * Checks the queryable inventory and fails with rule, broken-rule and action messages joined by
 * "/=/". checkCode skips physical standbys, then runs the control-lock, pending-activity and
 * inventory-table sub-checks in that order, returning the first result whose code is not SUCCESS.
 * The two XML sub-checks read the size of a CLOB, raise the SET LONG limit to that size and fetch
 * the whole document. The setters preset the stored query results and two failure flags; with a
 * flag set, the matching queries are skipped and the preset field values are examined instead.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact = "dev_b", fixable = false, lastModified = "02/21/23")
public class sc_qi_checks<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  /**
   * Length text written and parsed by both sc_qi_package and sc_qi_external_table, so it holds
   * whatever the last XML sub-check read.
   */
  private String lengthXmlResult = "";
  private String xmlResult1      = "";
  private String xmlResult2      = "";
  /**
   * Either flag makes sc_qi_locks pass outright. isPackageFailure makes the external-table check
   * pass and isExternalTableFailure makes the package check pass, while each flag also stops its
   * own sub-check from querying.
   */
  private boolean isPackageFailure = false;
  private boolean isExternalTableFailure = false;
  private String xmlResult = "";

  public sc_qi_checks(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    PDBCompatible = false;
    fixable       = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage         = StageMapper.CommonStage.PRECHECKS;
    severity      = Severity.ERROR;
    runScope      = CommonRunScope.DATAPATCH;
    DELIMITER_CHAR = "/=/";
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException, IOException, InterruptedException {

    // A physical standby passes at once, before any query is sent to it.
    if (config.getDbRole() == DatabaseRole.PHYSICAL_STANDBY) {
      return Action.newJavaResult("SUCCESS");
    }

    // A lock failure is reported before the package and table sub-checks are even run.
    Action sc_qi_locksAction = sc_qi_locks(conName);
    if (!sc_qi_locksAction.getCode().equals("SUCCESS")) {
      return sc_qi_locksAction;
    }
    Action sc_qi_packageAction = sc_qi_package();
    if (!sc_qi_packageAction.getCode().equals("SUCCESS")) {
      return sc_qi_packageAction;
    }
    Action sc_qi_external_tableAction = sc_qi_external_table();
    if (!sc_qi_external_tableAction.getCode().equals("SUCCESS")) {
      return sc_qi_external_tableAction;
    }
    return Action.newJavaResult("SUCCESS");
  }

  public Action sc_qi_locks(String conName) throws SQLException {

    if (isPackageFailure || isExternalTableFailure) {
      return Action.newJavaResult("SUCCESS");
    }
    // Lists sessions, with OS process id, machine and program, that hold a lock whose id1 equals
    // the lock id allocated under ORA$QP_CONTROL_LOCK; any returned row fails the check.
    List<String> result = sql.quickSQL(conName,"SELECT s.sid, p.spid, s.machine, s.program"
      + " FROM sys.v$session s, sys.v$process p"
      + " WHERE s.paddr = p.addr"
      + " AND s.sid IN (SELECT sid"
      + "              FROM sys.v$lock"
      + "              WHERE id1 = (SELECT lockid"
      + "                           FROM sys.dbms_lock_allocated"
      + "                           WHERE name = 'ORA$QP_CONTROL_LOCK'));");
    if (result.isEmpty()) {
      return Action.newJavaResult("SUCCESS");
    }

    String rule        = lang.entxt("SC_QI_LOCKS_RULE");
    // Only this sub-check fills its broken-rule text with the database name.
    String brokenRule  = lang.entxt("SC_QI_LOCKS_BROKEN_RULE", config.getDbName());
    String action      = lang.entxt("SC_QI_LOCKS_ACTION");
    return Action.newJavaResult(rule + DELIMITER_CHAR + brokenRule + DELIMITER_CHAR + action);
  }

  public Action sc_qi_package() throws SQLException {
    if (isExternalTableFailure) {
      return Action.newJavaResult("SUCCESS");
    }
    String rule        = lang.entxt("SC_QI_PACKAGE_RULE");
    String brokenRule  = lang.entxt("SC_QI_PACKAGE_BROKEN_RULE");
    String action      = lang.entxt("SC_QI_PACKAGE_ACTION");
    String checkMessages = rule + DELIMITER_CHAR + brokenRule + DELIMITER_CHAR + action;

    String lengthXmlSql = "SELECT trim(dbms_lob.getlength(XMLSerialize(CONTENT dbms_qopatch.get_pending_activity INDENT))) FROM sys.dual;";
    List<String> lengthXmlSqlList = Collections.singletonList(lengthXmlSql);
   
    if (!isPackageFailure) {
      // Skipped when isPackageFailure is set, so the preset lengthXmlResult is used as is.
      String lengthSqlXmlResult = sql.doSqlCmds(lengthXmlSqlList, "CDB$ROOT", null, true);
      lengthXmlResult = lengthSqlXmlResult.trim();
    }

    CheckForErrors checkForErrors = new CheckForErrors(config.getSourceHome(), config.getSid(), logger,Collections.emptyList(), getJob());
    // A nonzero status from CheckForErrors on the length output fails the check before the text
    // ever reaches Integer.parseInt.
    int retStat = checkForErrors.checkBuf("CDB$ROOT", lengthXmlResult).getStatus();

    if (retStat != 0) {
      return Action.newJavaResult(checkMessages);
    }

    int lengthXml = Integer.parseInt(lengthXmlResult);

    String XmlSql = "SELECT XMLSerialize(CONTENT dbms_qopatch.get_pending_activity INDENT) FROM sys.dual;";
    // SET LONG sizes the display limit to the document length, so the XML is not cut off when
    // printed. For example, a length of 4200 gives "SET LONG 4200".
    String longResult = "SET LONG " + lengthXml;
    List<String> sqlCommands = new ArrayList<>();
    sqlCommands.add(longResult);
    sqlCommands.add(XmlSql);
    if (!isPackageFailure) {
      xmlResult = sql.doSqlCmds(sqlCommands, "CDB$ROOT", null, false, true);
    }
    // Both the opening and the closing activityRoot tags must be present. A truncated or empty
    // result lacks at least one of them and fails.
    boolean startAttributeExists = xmlResult.contains("<activityRoot>");
    boolean endAttributeExists = xmlResult.contains("</activityRoot>");
    if (startAttributeExists && endAttributeExists) {
      return Action.newJavaResult("SUCCESS");
    } else {return Action.newJavaResult(checkMessages);}
  }

    public Action sc_qi_external_table() throws SQLException {

      if (isPackageFailure) {
        return Action.newJavaResult("SUCCESS");
      }
      String rule        = lang.entxt("SC_QI_EXTERNAL_TABLE_RULE");
      String brokenRule  = lang.entxt("SC_QI_EXTERNAL_TABLE_BROKEN_RULE");
      String action      = lang.entxt("SC_QI_EXTERNAL_TABLE_ACTION");
      String checkMessages = rule + DELIMITER_CHAR + brokenRule + DELIMITER_CHAR + action;
      String xml = "xml";

      // The inventory is first fetched without SET LONG. If that output already contains "xml",
      // the check passes and the length query is never run.
      String xmlSql = "SELECT xml_inventory FROM sys.opatch_xml_inv;";
      List<String> xmlSqlList = Collections.singletonList(xmlSql);
      if (!isExternalTableFailure) {
        String sqlXmlResult = sql.doSqlCmds(xmlSqlList, "CDB$ROOT", null, true);
        xmlResult1 = sqlXmlResult.trim();
      }
      boolean resultContainsXml = xmlResult1.contains(xml);

      if (resultContainsXml) {
        return Action.newJavaResult("SUCCESS");
      }
      String lengthXmlSql = "SELECT trim(dbms_lob.getlength(xml_inventory)) FROM sys.opatch_xml_inv;";
      List<String> lengthXmlSqlList = Collections.singletonList(lengthXmlSql);

      if (!isExternalTableFailure) {
        String lengthSqlXmlResult = sql.doSqlCmds(lengthXmlSqlList, "CDB$ROOT", null, true);
        lengthXmlResult = lengthSqlXmlResult.trim();
      }

      // Same error test as in sc_qi_package: a failed length query fails the check.
      CheckForErrors checkForErrors = new CheckForErrors(config.getSourceHome(), config.getSid(), logger,Collections.emptyList(), getJob());
      int retStat = checkForErrors.checkBuf("CDB$ROOT", lengthXmlResult).getStatus();
      if (retStat != 0) {
        return Action.newJavaResult(checkMessages);
      }

      int lengthXml = Integer.parseInt(lengthXmlResult);

      String longResult = "SET LONG " + lengthXml;
      List<String> sqlCommands = new ArrayList<>();
      sqlCommands.add(longResult);
      sqlCommands.add(xmlSql);

      if (!isExternalTableFailure) {
        // Second fetch, with the limit raised to the CLOB length; the check passes only if this
        // output contains "xml".
        xmlResult2 = sql.doSqlCmds(sqlCommands, "CDB$ROOT", null, false, true);
      }

      boolean xmlEntryExists = xmlResult2.contains(xml);
      if (!xmlEntryExists) {
        return Action.newJavaResult(checkMessages);
      } else {return Action.newJavaResult("SUCCESS");}
    }

  /**
   * The result setters matter only while the matching failure flag keeps the queries from
   * overwriting the stored values.
   */
  public void setLengthXmlResult(String lengthXmlResult) {
    this.lengthXmlResult = lengthXmlResult;
  }

  public void setXmlResult(String xmlResult) {
    this.xmlResult = xmlResult;
  }

  public void setXmlResult1(String xmlResult1) {
    this.xmlResult1 = xmlResult1;
  }

  public void setXmlResult2(String xmlResult2) {
    this.xmlResult2 = xmlResult2;
  }

  public void setPackageFailure(boolean packageFailure) {
    isPackageFailure = packageFailure;
  }

  public void setExternalTableFailure(boolean externalTableFailure) {
    isExternalTableFailure = externalTableFailure;
  }
}
