/*
 * Collects two location values for the conversion and stores them in the job context: the temp
 * file of the default temporary tablespace, read through getExecuteSql(false), and the
 * db_create_file_dest of the target CDB instance, read from CDB$ROOT through getExecuteSql(true).
 * Each lookup returns N/A when no row comes back or the query throws, so neither query can fail
 * the step.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Gather metadata for non-cdb to pdb
 *
 */
public class NonCDBToPDBMeta extends AbstractNonCDBToPDB implements DrainStep {

    public NonCDBToPDBMeta(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    private String findTempFileLocation() {
        ExecuteSql sql = getExecuteSql(false);
        try {
            // If the default temporary tablespace has several files, only the first row returned
            // is kept.
            List<String> rows = sql.quickSQL(String.join(
                    " ",
                    "SELECT FILE_NAME",
                    "FROM DBA_TEMP_FILES ",
                    "WHERE TABLESPACE_NAME ",
                    "    =(SELECT PROPERTY_VALUE",
                    "      FROM DATABASE_PROPERTIES",
                    "      WHERE PROPERTY_NAME = ",
                    "      'DEFAULT_TEMP_TABLESPACE');"
            ));
            if (rows.isEmpty()) {
                return "N/A";
            }

            return rows.get(0);
        } catch (SQLException serr) {
            // SQL errors are logged at info level and replaced by N/A.
            upgLogger.info(serr.getMessage(), serr);
            return "N/A";
        }
    }

    private String findDbCreateFileDest() {
        ExecuteSql sql = getExecuteSql(true);

        try {
            // nvl turns an unset parameter into N/A, and the instance name is matched by
            // upper-casing both sides, using English locale rules for the CDB name so the result
            // does not depend on the default locale.
            List<String> rows = sql.quickSQL("CDB$ROOT", String.join(
                    " ",
                    "select nvl(gp.value,'N/A')",
                    "from gv$parameter gp join gv$instance gi",
                    "    on (gp.INST_ID=gi.INST_ID)",
                    "where name='db_create_file_dest' and",
                    "upper(gi.instance_name)='" + upgcfg.getTargetCdb().toUpperCase(Locale.ENGLISH) + "';"
            ));

            if (rows.isEmpty()) {
                return "N/A";
            }
            if (rows.get(0).equals("N/A")) {
                return "N/A";
            }
            return rows.get(0);
        } catch (SQLException serr) {
            upgLogger.info(serr.getMessage(), serr);
            return "N/A";
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("CPDB_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }

    @Override
    public void action() throws AutoUpgException {
        // Both lookups run in order, and N/A is stored under its key rather than leaving the key
        // out.
        upgLogger.info(lang.entxt("START"));
        addJobContext(ContextValues.noncdb_temp_file, findTempFileLocation());
        addJobContext(ContextValues.target_cdb_file_dest, findDbCreateFileDest());
        upgLogger.info(lang.entxt("END"));
    }
}
