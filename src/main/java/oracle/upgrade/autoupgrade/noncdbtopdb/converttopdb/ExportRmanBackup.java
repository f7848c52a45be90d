/*
 * Calls DBMS_PDB.EXPORTRMANBACKUP on the original database for the current container; both action
 * and executeStep lead here.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.Optional;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class ExportRmanBackup extends AbstractNonCDBToPDB implements DrainStep {

    public ExportRmanBackup(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    
    private void exportRmanBackup() {
        try {
            // CDB$ROOT calls the procedure with no argument, and any other container passes its
            // name as a quoted string.
            if (conName.equalsIgnoreCase("CDB$ROOT")) {
                originalDBSql.simpleQuery("execute DBMS_PDB.EXPORTRMANBACKUP();");
            } else {
                originalDBSql.simpleQuery("execute DBMS_PDB.EXPORTRMANBACKUP('"+conName+"');");
            }
        } catch (SQLException serr) {
            // SQL errors are only logged and never rethrown, so the step still finishes and logs
            // its end message.
            upgLogger.errorBoth(serr.getMessage(), serr);
        } 
       
    }

    @Override
    public String getMessage() {
        return lang.txt("EXPORT_RMAN_BACKUP");
    }

    @Override
    public Optional<String> getErrorMessage() {
        // Always empty, since exportRmanBackup keeps no failure state.
        return Optional.empty();
    }

    @Override
    public void action() throws AutoUpgException {
        upgLogger.info(lang.entxt("START"));
        exportRmanBackup();
        upgLogger.info(lang.entxt("END"));
    }
}
