/*
 * Finds tablespaces that a dictionary query selects from the default tablespaces and from those
 * used by registered server component schemas, and can bring them back to a writable, online
 * state. checkCode and fixUpCode each call getTableSpaces on their own, so nothing is cached and
 * the fix acts on whatever the query returns when it runs. checkCode returns SUCCESS for an empty
 * list and otherwise returns a <br>-separated table of names. fixUpCode works only when run is
 * true: it looks up each tablespace's status and issues one ALTER TABLESPACE statement per
 * tablespace.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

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

/**
 * Class to check non compatible tablespace which can be taken online during upgrade.
 *
 */
@CheckInfo(
    contact = "contact01",
    fixable = true,
    lastModified = "08/15/22"
)
public class ts_forupg_status<
    CONFIG extends CommonConfig,
    STAGE extends Enum<STAGE> & StageMethods,
    CONTEXT extends Enum<CONTEXT>,
    JOB extends CommonJob<STAGE, CONTEXT, JOB>
>
    extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{
    /**
     * Constructor ts_forupg_status
     * @param engine checks engine
     */
    public ts_forupg_status(
        final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine
    )
    {
        super(engine);
        PDBCompatible = true;
        fixable              = true;
        minIncVersion        = Constants.NONE;
        maxExcVersion        = Constants.NONE;
        introducedInRelease  = Version.V19;
        stage                = StageMapper.CommonStage.PRECHECKS;
        severity             = Severity.ERROR;
        runScope             = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(
        String oh,
        String conName
    ) throws SQLException {
        // The full dictionary query runs again on every call, and an empty list is the only case
        // reported as SUCCESS.
        List<String> tablespaceList = getTableSpaces(conName);

        // this test should return SUCCESS if the list of tablespaces is empty;
        // else, it should return the list.
        if (tablespaceList.size() == 0) {
            return Action.newJavaResult("SUCCESS");
        }
        // the trailing "<br> " of the last entry is cut off
        String tbsHeader = "Tablespace<br> -----------------------------<br>";
        // Worked example for USERS and TOOLS: the header, then " USERS<br> ", then " TOOLS<br> ",
        // which gives a trailing "<br> " that the next lines remove.
        StringBuilder tablespaces = new StringBuilder(tbsHeader);
        tablespaceList.forEach((ts) -> {
            tablespaces.append(" ").append(ts).append("<br> ");
        });
        // Removing exactly five characters strips the last "<br> ", so the example ends as "...
        // USERS<br>  TOOLS" with two spaces between entries. This is only correct because the
        // empty case has already returned; with no entries it would cut into the header.
        return Action.newJavaResult(tablespaces.substring(0, tablespaces.length() - 5));
    }

    @Override
    public Action fixUpCode(
        String oh,
        String conName,
        boolean run
    ) throws SQLException {
        // When run is false, an empty Java fix action is returned and no SQL is sent, so the ALTER
        // statements only run when run is true.
        if (!run) {
            return Action.newJavaFix();
        }

        // Each tablespace name goes into the quoted literal exactly as the query returned it, and
        // simpleQuery is expected to return that tablespace's single status value.
        String statusQuery = "select status from sys.dba_tablespaces where tablespace_name='%s';";
        List<String> tbsList = getTableSpaces(conName);
        String tsFix;
        for (String ts: tbsList) {
            String status = sql.simpleQuery(conName, String.format(statusQuery, ts));
            // Only the exact status READ ONLY gets READ WRITE, and any other status, OFFLINE for
            // example, gets ONLINE.
            if (status.equals("READ ONLY")) {
                tsFix = String.format("ALTER TABLESPACE %s READ WRITE;", ts);
            } else {
                tsFix = String.format("ALTER TABLESPACE %s ONLINE;", ts);
            }
            // Statements run one tablespace at a time. If one throws SQLException the loop stops,
            // and the tablespaces already altered stay altered.
            sql.quickSQL(conName, tsFix);
        }
        return Action.newJavaFix();
    }

    /**
     * The pivot_users CTE collects users whose user# is a SERVER-namespace schema in registry$ or
     * registry$schemas, or who match the type#/spare1 bit test. The main select keeps ts$ rows
     * with online$ 2 or 4 that are not named by _link_ts_name and fail the flags bit test. From
     * those it keeps default permanent and temp tablespaces, pivot users' default tablespaces,
     * tablespaces holding their segments, and those used by modeltab$ objects, sorted by name.
     */
    private List<String> getTableSpaces(
        String conName
    ) throws SQLException {
        String query = String.join(Constants.NEW_LINE,
            "WITH pivot_users as",
            "  (SELECT name",
            "    FROM sys.user$",
            "    WHERE",
            "      user# in (      ",
            "        SELECT schema# FROM sys.registry$",
            "          WHERE namespace = 'SERVER'",
            "        UNION                 ",
            "        SELECT schema# FROM sys.registry$schemas",
            "          WHERE namespace = 'SERVER'",
            "        UNION                 ",
            "        SELECT user# FROM sys.user$",
            "          WHERE type#=1 AND bitand(spare1,256)=256",
            "      )",
            "  )",
            "SELECT name",
            "  FROM sys.ts$           ",
            "  WHERE online$ IN (2, 4)",
            "  and name NOT IN ",
            "        (select value from sys.v$parameter where name = '_link_ts_name')",
            "  and bitand(flags, 16777216) != 16777216",
            "  and name IN",
            "  (",
            "     SELECT value$          ",
            "       FROM sys.props$      ",
            "       WHERE name IN ('DEFAULT_PERMANENT_TABLESPACE', 'DEFAULT_TEMP_TABLESPACE')",
            "     UNION                  ",
            "     SELECT unique(t.name)  ",
            "       FROM sys.user$ u, sys.ts$ t",
            "       WHERE u.name IN (SELECT name FROM pivot_users)",
            "             and u.datats# = t.ts#",
            "             and bitand(t.flags, 16777216) != 16777216",
            "     UNION                  ",
            "     SELECT unique(t.name)",
            "       FROM sys.seg$ s, sys.ts$ t, sys.user$ u",
            "       WHERE u.name IN (SELECT name FROM pivot_users)",
            "             and u.user# = s.user#",
            "             and s.ts# = t.ts#",
            "             and bitand(t.flags, 16777216) != 16777216",
            "     UNION",
            "     SELECT t.name",
            "       FROM sys.modeltab$ m, sys.ts$ t, sys.sys_objects s",
            "       WHERE m.obj#=s.object_id",
            "             and s.ts_number=t.ts#",
            "  ) order by name;"
        );
        // quickSQL supplies one list element per returned row, each holding a tablespace name.
        return sql.quickSQL(conName, query);
    }
}
