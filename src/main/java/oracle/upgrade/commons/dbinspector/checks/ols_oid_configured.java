/*
 * Fails with ERROR severity when Label Security is configured for directory use, meaning
 * LBACSYS.DBA_OLS_STATUS has an OLS_DIRECTORY_STATUS row with status TRUE. The PL/SQL block prints
 * FAILURE for any such row and SUCCESS otherwise, including when the view does not exist.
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
        contact = "dev_foxtrot",
        fixable = false,
        lastModified = "12/01/22"
)
public class ols_oid_configured extends UpgradeCheck
{

    /**
     * @param engine
     */
    public ols_oid_configured(ChecksEngine engine) {
        super(engine);

        //when true the check will run in all the containers (CDBs)
        PDBCompatible = true;

        fixable = false;

        minIncVersion = Version.V19;
        maxExcVersion = Version.V23;

        introducedInRelease = Version.V23;

        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Action checkCode(String oh, String conName){
      // The query runs through EXECUTE IMMEDIATE inside an inner block, so a missing LBACSYS view
      // raises -942 at run time, where the handler turns it into SUCCESS. As static SQL, the block
      // would fail to compile, beyond that handler's reach. Any other error is re-raised.
      String checkCode = engine.assemble("DECLARE",
              "   ols_oid_configured NUMBER;",
              "   table_does_not_exist exception;",
              "   PRAGMA EXCEPTION_INIT(table_does_not_exist, -942);",
              "    ",
              "BEGIN",
              "  BEGIN",	       
              "    execute immediate 'select count(*) from LBACSYS.DBA_OLS_STATUS WHERE name = ''OLS_DIRECTORY_STATUS'' and status = ''TRUE''' into ols_oid_configured;",
              "    ",
              "    IF (ols_oid_configured > 0) THEN",
              "         DBMS_OUTPUT.PUT_LINE('FAILURE');",
              "    ELSE ", 
              "         DBMS_OUTPUT.PUT_LINE('SUCCESS'); ",
              "    END IF;",
              "  EXCEPTION ",
              "    WHEN table_does_not_exist then DBMS_OUTPUT.PUT_LINE('SUCCESS');",
              "    WHEN OTHERS THEN", 
              "        RAISE; ",
              "  END;",
              "END;",
              "/");

      return Action.newPlSqlAction(checkCode);
    }

}
