package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;

/**
 * Writes the description file of the database to plug ({@code DBMS_PDB.DESCRIBE}), which the
 * compatibility check and the creation of the pluggable database read.
 */
public class PerformDescribe extends AbstractNonCDBToPDB {

    private final boolean replaceExisting;

    /**
     * @param replaceExisting whether a description file left by an earlier run is removed first
     */
    public PerformDescribe(NonCDBToPDBProperties nonCDBToPDBProperties, boolean replaceExisting) {
        super(nonCDBToPDBProperties);
        this.replaceExisting = replaceExisting;
    }

    @Override
    public void action() throws AutoUpgException {
        String xml = getNonCDBToPDBProperties().getXmlDescFullPath();
        updateMessage(lang.txt("PERFORM_DESCRIBE", xml));
        upgLogger.info(lang.entxt("PERFORM_DESCRIBE", xml));
        // With replaceExisting false, a file left by an earlier run stays in place for DESCRIBE.
        if (replaceExisting) {
            deleteFileLogException(Paths.get(xml));
        }
        try {
            // Single quotes in the path are doubled so it stays one SQL literal: o'x.xml becomes
            // 'o''x.xml'.
            originalDBSql.quickSQL(String.join("\n",
                    "BEGIN",
                    "  DBMS_PDB.DESCRIBE(pdb_descr_file => '" + xml.replace("'", "''") + "');",
                    "END;",
                    "/"));
        } catch (SQLException e) {
            upgLogger.error(e.getMessage(), e);
            // The full database message goes to the log; the status message keeps only the error
            // code.
            throw (UPG3000) new UPG3000().setStatusErrorMsg(lang.entxt("DATABASE_ERROR", e.getErrorCode()));
        }
    }
}
