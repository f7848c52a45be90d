/*
 * Warns when db_block_size is smaller than 8192 bytes. The returned PL/SQL block prints the actual
 * block size, such as 4096, when it is below that limit, and SUCCESS when it is not.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Warns when the DB block size is below 8K
 */
@CheckInfo(contact = "devseven", fixable = false, lastModified = "12/07/18")
public class db_block_size extends UpgradeCheck {

    public db_block_size(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        // The check applies to no release from V18 onward.
        this.removedInRelease = Version.V18;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.WARNING;
    }

    /**
     * The parameter is read with dynamic SQL from v$parameter. A missing row is caught by the
     * inner block, so NO_DATA_FOUND does not end the outer block.
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {

        // this is pretty basic, check db_block_size value, if < 8KB, display messages for it
        String checkCode
                = engine.assemble(
                        "DECLARE"
                        , "    blocksize       SYS.V$PARAMETER.VALUE%TYPE;"
                        , "BEGIN"
                        , "    BEGIN"
                        , "      EXECUTE IMMEDIATE 'select value from sys.v$parameter"
                        , "                         where name = ''db_block_size'''"
                        , "      INTO blocksize;"
                        , "     EXCEPTION WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');"
                        , "    END;"
                        , ""
                        , "    IF TO_NUMBER(blocksize) < 8192 THEN"
                        , "      DBMS_OUTPUT.PUT_LINE(blocksize);"
                        , "    ELSE"
                        , "      DBMS_OUTPUT.PUT_LINE('SUCCESS');"
                        , "    END IF;"
                        , "END;"
                        , "/"
                );

        // The output line is either SUCCESS or a numeric block size; a value such as 4096 is
        // reported because it is less than 8192.
        return Action.newPlSqlAction(checkCode);
    }
}
