/*
 * Checks, after the upgrade, whether any valid object still depends on a valid parent whose
 * current timestamp (stime) differs from the timestamp recorded in its dependency row, and offers
 * a fixup that tries to recompile each such dependent. checkCode runs the count itself and turns
 * the first line of output into SUCCESS or FAILURE, except in a pre stage, where it only returns a
 * fixed PL/SQL block. fixUpCode never queries; it builds one PL/SQL block and returns it as an
 * action.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Flags a failure if there's at least one object in the database that has an invalid dependency with the timestamp of a
 * referenced object in a not total compatible release.
 *
 */
@CheckInfo(
        contact = "asmith",
        fixable = true,
        lastModified = "09/28/20"
)
public class timestamp_mismatch extends UpgradeCheck {

    /**
     * Registers the check as usable in PDBs, fixable, with no version bounds, introduced in
     * release V112, run in POSTCHECKS and reported as a WARNING.
     */
    public timestamp_mismatch(ChecksEngine engine) {
        super(engine);

        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V112;
        stage = Stage.POSTCHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        logger.info(lang.entxt("START"));

        // No query runs while the engine is in a pre stage; the block returned here prints FAILURE
        // whatever the database holds.
        if (engine.getStage().isPre()) {
            String chkCode =
                    String.join(
                            Constants.NEW_LINE,
                            "    BEGIN ",
                            "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
                            "END;",
                            "/");

            return Action.newPlSqlAction(chkCode);
        }

        // The block joins each dependency$ row to its dependent obj$ and its parent obj$, which is
        // outer-joined. It counts rows where both objects are valid (status=1) but the parent's
        // stime no longer equals the recorded p_timestamp, then prints SUCCESS for a count of 0
        // and FAILURE otherwise.
        List<String> result =
                sql.quickSQL(
                        conName,
                        String.join(
                                Constants.NEW_LINE,
                                "DECLARE",
                                "    TS_MISMATCH_COUNT  NUMBER := 0;",
                                "    TS_MISMATCH_QUERY VARCHAR2(300) := 'select count(1)",
                                "        from sys.obj$ do, sys.dependency$ d, sys.obj$ po",
                                "        where P_OBJ#=po.obj#(+)",
                                "        and D_OBJ#=do.obj#",
                                "        and do.status=1 /*dependent is valid*/",
                                "        and po.status=1 /*parent is valid*/",
                                "        and po.stime!=p_timestamp /*parent timestamp not match*/';",
                                "    BEGIN ",
                                "    EXECUTE IMMEDIATE TS_MISMATCH_QUERY INTO TS_MISMATCH_COUNT;",
                                "    IF TS_MISMATCH_COUNT = 0 THEN",
                                "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                                "    ELSE",
                                "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
                                "    END IF;",
                                "END;",
                                "/"));

        // Only a first line that is exactly SUCCESS passes; an empty result or any other text
        // falls to FAILURE, so a count of 3 prints FAILURE and reaches the else branch.
        if (!result.isEmpty() && result.get(0).equals("SUCCESS")) {
            logger.info(lang.entxt("SUCCEEDED"));
            return Action.newJavaResult("SUCCESS");
        } else {
            logger.info(lang.entxt("END"));
            return Action.newJavaResult("FAILURE");
        }
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        logger.info(lang.entxt("START"));
        // The oh and run arguments are not read. The cursor selects the same mismatched rows as
        // checkCode, and v_mismatch holds both timestamps plus SAME or *DIFFER* for the log line
        // only. For each dependent name the block runs alter public synonym "name" compile, with
        // the name in double quotes so its case is kept. Each attempt has its own exception
        // handler, so a failed compile prints an unsupported message and the loop moves on to the
        // next row.
        String fixup =
                engine.assemble(
                        "DECLARE",
                        "v_name      VARCHAR2(128) := '';",             //OBJECT NAME
                        "v_mismatch  VARCHAR2(300) := '';",             //OBJECT TIMESTAMP MISMATCH
                        "v_statement varchar2(400)  := '';",			//EXECUTE IMMEDIATE STATEMENT
                        "  CURSOR c_object_fix",
                        "    IS",
                        "    select do.name, to_char(p_timestamp,'DD-MON-YYYY HH24:MI:SS') || ' ->P_Timestamp' || ' '||to_char(po.stime ,'DD-MON-YYYY ",
                        "HH24:MI:SS') ||' -->STIME'|| decode(sign(po.stime-p_timestamp),0,'SAME','*DIFFER*') ||';'",
                        "    from sys.obj$ do, sys.dependency$ d, sys.obj$ po",
                        "    where P_OBJ#=po.obj#(+)",
                        "    and D_OBJ#=do.obj#",
                        "    and do.status=1 /*dependent is valid*/",
                        "    and po.status=1 /*parent is valid*/",
                        "    and po.stime!=p_timestamp /*parent timestamp not match*/;",
                        "BEGIN",
                        "OPEN c_object_fix;",                                                //OPEN CURSOR
                        " LOOP",
                        "FETCH c_object_fix INTO v_name, v_mismatch;",
                        "EXIT WHEN c_object_fix%NOTFOUND;",                                    //EXIT LOOP
                        "    BEGIN",
                        "        v_statement := 'alter public synonym \"' || v_name  || '\" compile';",
                        "        DBMS_OUTPUT.PUT_LINE('OBJECT WITH MISMATCH FIX: ' || v_name || ' Mismatch: ' || v_mismatch);",
                        "        DBMS_OUTPUT.PUT_LINE('Statement: ' || v_statement);",
                        "       EXECUTE IMMEDIATE v_statement;",
                        "    EXCEPTION WHEN OTHERS then",
                        "        DBMS_OUTPUT.PUT_LINE('Unsupported synchronization for ' || v_name);",
                        "    END;",
                        "END LOOP;",
                        "CLOSE c_object_fix; ",
                        "END;",
                        "/");

        logger.info(lang.entxt("END"));
        return Action.newPlSqlAction(fixup);
    }
}
