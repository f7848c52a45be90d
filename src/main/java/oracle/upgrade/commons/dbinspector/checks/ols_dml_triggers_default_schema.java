/*
 * Post-upgrade warning about Label Security DML triggers in the LBACSYS schema. A PL/SQL block
 * counts LBACSYS triggers whose names contain LBAC and any of AI, AU, BI or BU. It prints SUCCESS
 * only when that count is zero, and then always prints the literal DB_VERSION_4_DOTS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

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
        lastModified = "11/08/21"
)
public class ols_dml_triggers_default_schema extends UpgradeCheck {

    /**
     * @param engine
     */
    public ols_dml_triggers_default_schema(ChecksEngine engine) {
        super(engine);

        //when true the check will run in all the containers (CDBs)
        PDBCompatible = true;

        fixable = false;

        minIncVersion = Version.V19;
        maxExcVersion = Version.V23;

        introducedInRelease = Version.V23;

        stage = Stage.POSTCHECKS;
        severity = Severity.WARNING;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
      // Counts the LBACSYS DML triggers (AI, AU, BI, BU) of Oracle Label Security
                                                                         
      String checkCode = engine.assemble("DECLARE",
              "  lbac_trigger_count NUMBER := 0;",
              "BEGIN",
              "  EXECUTE IMMEDIATE",
              "       'select count(*) FROM sys.DBA_TRIGGERS where OWNER = ''LBACSYS'' ",
              "          AND TRIGGER_NAME like ''%LBAC%''",
              "          AND (TRIGGER_NAME like ''%AI%''",
              "          OR TRIGGER_NAME like ''%AU%''",
              "          OR TRIGGER_NAME like ''%BI%''",
              "          OR TRIGGER_NAME like ''%BU%'')'",
              "       INTO lbac_trigger_count;",
              "",
              "  IF (lbac_trigger_count = 0) THEN",
              "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
              "  END IF;",
              "",
              "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
              "END;",
              "/");

      // With no matching trigger the output is two lines, SUCCESS then DB_VERSION_4_DOTS; with any
      // match it is DB_VERSION_4_DOTS alone. Each LIKE pattern matches the letters anywhere in the
      // name, not only as a suffix.
      return Action.newPlSqlAction(checkCode);
    }

}
