package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;

/**
 * Base of the checks that need parameters of the database set to given values.
 */
public abstract class mandatory_upgrade_changes<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    /** The parameters that do not have their value yet, as left by the last setParams. */
    protected final List<String> mandatoryParams = new ArrayList<>();

    public mandatory_upgrade_changes(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
    }

    /**
     * Looks whether the parameter has the value in the database and, if not and apply is true,
     * sets it in memory and in the server parameter file.
     */
    protected void setParams(String param, String value, boolean apply) throws SQLException {
        // Cleared on every call, so the list reflects only the last parameter passed, never
        // several.
        mandatoryParams.clear();
        // Exact string match: a value that differs only in case or quoting counts as different.
        // value must not be null.
        if (value.equals(engine.getParameterValue(param))) {
            return;
        }
        if (apply) {
            // Runs in the root, for memory and spfile on all instances. The name is quoted; the
            // value goes in as given, so a string value must carry its own quotes.
            sql.quickSQL("CDB$ROOT", "ALTER SYSTEM SET \"" + param + "\"=" + value + " SCOPE=BOTH SID='*';");
        } else {
            // Without apply nothing changes in the database; the caller reads the list to report
            // the missing value.
            mandatoryParams.add(param);
        }
    }
}
