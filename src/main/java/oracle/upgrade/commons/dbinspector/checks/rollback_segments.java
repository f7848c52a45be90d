/*
 * Lists manually managed rollback segments owned by PUBLIC, or by SYS other than SYSTEM, when undo
 * management is not AUTO. Each query row is an '@'-separated string whose sixth field is the
 * in-use size in units of Constants.c_kb. That field is rewritten through engine.displayBytes, and
 * the rows are serialized under an eight-column header and returned as the result text.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(
  contact = "dbadev1",
  fixable = false,
  lastModified = "10/10/18"
  )
public class rollback_segments<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {
  public rollback_segments(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V18;
    stage = StageMapper.CommonStage.PRECHECKS;
    severity = Severity.WARNING;
    runScope = CommonRunScope.ALL;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    // AUTO undo management short-circuits to SUCCESS before any query; the comparison is
    // case-sensitive because it uses equals.
    if (engine.db_undo(conName).equals("AUTO")) {
      return Action.newJavaResult("SUCCESS");  
    }
    
    // The same c_kb factor divides the sizes here and later multiplies the parsed value back.
    // Autoextend is ON when the rounded sum of remaining growth room across the tablespace's files
    // is positive; files with maxbytes 0 add nothing.
    String rbs_segs =
      engine.assemble("SELECT t.tablespace_name || ' / ' || r.segment_name || '@' ||",
                      "       r.segment_name || '@' ||",
                      "       t.tablespace_name || '@' ||",
                      "       r.status || '@' ||",
                      "       (CASE ",
                      "          WHEN (round(SUM(DECODE(d.maxbytes, 0, 0, d.maxbytes-d.bytes)/" +
                      Constants.c_kb + ")) > 0)",
                      "          THEN 'ON' ",
                      "          ELSE 'OFF' ",
                      "        END) || '@' ||",
                      "       ceil(sum(t.bytes)/count(DISTINCT d.file_id)/" + Constants.c_kb + ") || '@' ||",
                      "       r.next_extent || '@' ||",
                      "       r.max_extents ",
                      "FROM SYS.dba_rollback_segs r ",
                      "     JOIN SYS.dba_segments t on r.segment_name = t.segment_name ",
                      "     JOIN sys.dba_data_files d on d.tablespace_name = t.tablespace_name ",
                      "WHERE r.owner='PUBLIC' OR ",
                      "       (r.owner='SYS' AND r.segment_name != 'SYSTEM') ",
                      "GROUP BY r.segment_name, t.tablespace_name, r.status, r.next_extent, r." +
                      "max_extents ",
                      "ORDER BY t.tablespace_name, r.segment_name;");

    List<String> rollback_segs = new ArrayList<String>();
    
    List<String> queryRows = sql.quickSQL(conName, rbs_segs);
    // Example: "USERS / R1@R1@USERS@ONLINE@OFF@2048@40960@100" gives group 1 "USERS /
    // R1@R1@USERS@ONLINE@OFF@", group 2 "2048" and group 3 "@40960@100". 2048 times c_kb bytes is
    // then formatted and spliced back in. Rows that do not match are kept unchanged. A non-numeric
    // sixth field makes parseLong throw out of checkCode.
    Pattern rowPattern = Pattern.compile("^(.+@.+@.+@.+@.+@)(.+)(@.+@.+)$");
    if (queryRows != null) {
      for (String row : queryRows) {
        // need to parse result to format msg col
        Matcher m = rowPattern.matcher(row);
        String newRow;
        if (m.matches()) {
          long inUse = Long.parseLong(m.group(2))*Constants.c_kb;
          newRow = m.group(1) + engine.displayBytes(inUse) + m.group(3);
        } else {
          newRow = row;
        }
        rollback_segs.add(newRow);
        
      }
    
    }
    
    String header =
      "Tablespace Name / Segment Name@Segment Name@Tablespace name@Status@Autoextend@Inuse@Next " +
      "Extents@Max Extents";
    // The table is returned even when the list is empty, so the result is the serialized table
    // text rather than SUCCESS.
    String result = engine.serializeTable(rollback_segs, "@", header);

    return Action.newJavaResult(result);
  }
}
