package oracle.upgrade.autoupgrade.config;

import java.sql.SQLException;

import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;

/**
 * The source database checks of the upgrade utility, with the questions the PDB processors ask a
 * database whose containers are plugged in.
 */
public class UpgradeSourceDBValidator extends SourceDBValidator {

    public UpgradeSourceDBValidator(final String oracleHome, final String oracleSID, final String oracleBase,
            final String tnsAdmin, final String ldapAdmin, final UpgradeSettingsGear gear, final boolean simpleInit,
            final DBLink dbLink) {
        super(oracleHome, oracleSID, oracleBase, tnsAdmin, ldapAdmin, gear, simpleInit, dbLink);
    }

    /**
     * A container plugged in from a non-CDB keeps an unresolved plug-in violation that asks for
     * noncdb_to_pdb.sql until that script has run in it.
     *
     * @param conName the container
     * @param prefix the config entry, for the log
     * @return true when the conversion of the container is still to be done
     * @throws SQLException when the violations cannot be read
     */
    public boolean isNonCdbToPdbRequired(final String conName, final String prefix) throws SQLException {
        // Single quotes in the container name are doubled so the name stays one SQL string
        // literal. String.format halves each doubled percent sign, so the query still holds %s
        // after the view name and %% around noncdb_to_pdb.
        final String query = String.format("select count(*) from sys.pdb_plug_in_violations%%s where name = '%s' "
                + "and status <> 'RESOLVED' and lower(action) like '%%%%noncdb_to_pdb%%%%';",
                conName.replace("'", "''"));
        final String count = sql.simpleQuery(query);
        logger.info(Language.getInstance().entxt("LOG_TWO_VALUES", prefix, conName + ": " + count));
        // A null count, from a failed read, means no conversion is due. Any count other than "0"
        // means at least one unresolved violation.
        return count != null && !count.trim().equals("0");
    }
}
