/*
 * Tests whether a loaded JAVAVM actually works by calling dbms_java.longname inside a PL/SQL
 * block, which prints SUCCESS or the Oracle error code and message joined by '#'. checkCode
 * serialises on uc and delegates to checkCodeMain. checkCodeMain runs the block directly and turns
 * its first output line, or an exception raised on the way, into the result. For exceptions,
 * hasCheckReportedError pulls a code#message pair out of the exception text.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 *
 * Check if the JAVAVM is loaded and, if so, whether it is working.
 *
 */
@CheckInfo(
        lastModified = "11/18/20",
        contact = "tsouth",
        fixable = false)
public class javavm_status extends UpgradeCheck {

    /**
     * Matches, at the start of any line, a minus sign, one to five digits and '#', then lazily up
     * to the first ']', which group 1 leaves out; DOTALL lets the message span lines. For the text
     * '-1234#some message]', group 1 is '-1234#some message'.
     */
    private static final Pattern FAILED_CHECK_PATTERN = Pattern.compile("^(-[\\d]{1,5}#.*?)]", Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Written by hasCheckReportedError and read right after it returns true, so both steps must
     * happen under the same lock.
     */
    private String reportedOraMsg;

    public javavm_status(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V18;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws InterruptedException {
        // Holds the uc lock for the whole query, so concurrent runs sharing uc do not interleave
        // on it or on reportedOraMsg.
        synchronized (uc) {
            return checkCodeMain(oh, conName);
        }
    }

    private Action checkCodeMain(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  javavm      VARCHAR2(20):='ok';",
                "  error       VARCHAR2(20);",
                "  message     VARCHAR2(1000);",
                "BEGIN",
                "  ",
                "    IF sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL THEN",
                "        BEGIN",
                "            EXECUTE IMMEDIATE 'declare junk varchar2(10):=dbms_java.longname(''foo''); begin null; end;';",
                "        EXCEPTION",
                "            WHEN OTHERS THEN ",
                "                javavm  := 'notok'; ",
                "                error   := SQLCODE;",
                "                message := SQLERRM;",
                "        END;",
                "    END IF;",
                "  ",
                "    if (javavm='ok') then",
                "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    ELSE",
                "      DBMS_OUTPUT.PUT_LINE(error||'#'||message);",
                "    end if;",
                "END;",
                "/");
        List<String> result;
        try {
            result = sql.quickSQL(conName, checkCode);
        } catch (SQLException e) {
            // A failure whose text carries a code#message line is reported as that pair; any other
            // SQL failure becomes a fixed not-connected message.
            if (hasCheckReportedError(e.getMessage())) {
                return Action.newJavaResult(reportedOraMsg);
            }
            return Action.newJavaResult("ORA-03114#not connected to ORACLE");
        }

        // Only the first output line counts, and no output at all is reported as FAILURE.
        if (result.size() != 0) {
            if (result.get(0).equals("SUCCESS")) {
                return Action.newJavaResult("SUCCESS");
            } else {
                return Action.newJavaResult(result.get(0));
            }
        } else {
            return Action.newJavaResult("FAILURE");
        }
    }

    private boolean hasCheckReportedError(String errorStr) {
        Matcher m = FAILED_CHECK_PATTERN.matcher(errorStr);
        if (m.find()) {
            this.reportedOraMsg = m.group(1).trim();
            return true;
        } else {
            return false;
        }
    }

}
