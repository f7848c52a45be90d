package oracle.commonx.utils.wallet;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;

/**
 * Utility class that provides methods to interact with Keystores.
 */
public class KeyStoreUtils {

    private static final Language lang = Language.getInstance();

    private KeyStoreUtils() {
    }

    public static KeyStoreDetails getKeyStoreDetailsForDb(final ExecuteSql sql, final UpgLogger logger) throws SQLException {
        // No container and no clone: the non-CDB or local view is queried.
        return KeyStoreUtils.getKeyStoreDetailsForPdb(sql, null, logger, null);
    }

    /**
     * Queries the database and returns the details of the TDE Keystore of the given container, or of the non CDB
     * or local environment when no container name is given.
     *
     * @param sql      The sql executor.
     * @param conName  The container name, or null.
     * @param logger   The logger.
     * @param clonedDB The cloned database whose db link is used, or null.
     *
     * @return The keystore details.
     *
     * @throws SQLException On SQL failures.
     */
    public static KeyStoreDetails getKeyStoreDetailsForPdb(final ExecuteSql sql,
                                                           final String conName,
                                                           final UpgLogger logger,
                                                           final ClonedDB clonedDB) throws SQLException {
        final CommonConfig uc = sql.getConfig();
        final ExecutionEnv.SelectDB selectDb = sql.getEnv().getSelectDB();
        final DBLink dbLink = clonedDB != null ? clonedDB.getDbLink() : null;

        final String version;

        if (dbLink == null) {
            // Without a clone, the version follows the selected database: the target version for
            // TARGET_CDB, else the source version.
            version = selectDb == ExecutionEnv.SelectDB.TARGET_CDB ? uc.getTargetVersion() : uc.getSourceVersion();
        } else {
            version = clonedDB.getDbVersion();
        }
        logger.info(lang.entxt("LOG_ONE_VALUE", version));

        // Before 12.1 an empty literal stands in for wallet_type, so the row still has five
        // '#'-separated fields.
        final String walletTypeCol = Utilities.cmpVersions(version, Version.V121) >= 0 ? "wallet_type" : "''";

        // Before 19, keystore_mode is replaced by a literal. For example, version 18 with conName
        // "PDB1" selects 'UNITED', and with no container selects 'NONE'.
        final String defaultMode = conName == null ? "NONE" : "UNITED";
        final String keystoreModeCol = Utilities.cmpVersions(version, Version.V19) >= 0
                ? "keystore_mode"
                : String.format("'%s'", defaultMode);

        // query the remote view through the db link when one is given
        final String viewName = dbLink != null ? String.format("v$encryption_wallet@%s", dbLink.getName()) : "sys.v$encryption_wallet";

        final String predicate;
        final String cdbRootDir;
        // Through a db link no container filter is used. From 12.2 only the current container's
        // row is selected, and earlier versions also accept con_id 0.
        if (uc.isCdb() || selectDb == ExecutionEnv.SelectDB.TARGET_CDB) {
            if (dbLink != null) {
                predicate = "";
            } else {
                if (Utilities.cmpVersions(version, Version.V122) >= 0) {
                    // only the current container info
                    predicate = "where con_id = sys_context('userenv', 'con_id')";
                } else {
                    predicate = "where con_id = sys_context('userenv', 'con_id') or con_id = 0";
                }
            }

            // Queried in CDB$ROOT only when a container is named. It becomes the fallback for a
            // blank wrl_parameter.
            cdbRootDir =  conName != null ? sql.simpleQueryNoError (
                    "CDB$ROOT",
                    String.format("select wrl_parameter from %s %s;", viewName, predicate)
                ) : null;
        } else {
            predicate = "";
            cdbRootDir = null;
        }


        // The five columns are joined by '#' in the order KeyStoreDetails reads them: directory,
        // type, status, wallet type, mode. The predicate is appended after the view name, ahead of
        // the ';'.
        final String ksQuery = String.format(
                String.join(
                        " ",
                        "select wrl_parameter || '#' ||",
                        "       wrl_type || '#' ||",
                        "       status || '#' ||",
                        "       %s || '#' ||",
                        "       %s",
                        "from %s", "%s;"
                ),
                walletTypeCol,
                keystoreModeCol,
                viewName, predicate
        );

        logger.info(lang.entxt("KS_QUERY", ksQuery));

        final String queryResult = sql.simpleQuery(
                conName,
                ksQuery
        );

        // A null result is reported as a SQLException rather than parsed.
        if (queryResult == null) {
            // if we failed to get a result, then either something went really wrong or we need to have other code
            // paths for version checks.
            throw new SQLException(lang.txt("KS_QUERY_RESULTS_INVALID"));
        }

        final KeyStoreDetails details = new KeyStoreDetails(
                sql.getEnv(),
                queryResult,
                logger,
                version,
                conName,
                cdbRootDir
        );

        logger.info(lang.entxt("KS_DETAILS", details));

        return details;

    }

    /**
     * Returns the keystore location of the wallet for the given job.
     * @param sql    The sql executor.
     * @param logger The logger.
     * @param jobid  The job id.
     */
    public static String getKeyStoreLocation(final ExecuteSql sql, final UpgLogger logger, final int jobid) {
        // The location comes from the wallet configuration of this job and environment. No query
        // is built here.
        final Wallet wallet = new Wallet(sql.getUpgCfg(), logger, jobid);

        // Getting the wallet location for the environment.
        String ksDir = wallet.getWalletLocation(sql.getEnv());
        logger.info(lang.entxt("KS_DIR", ksDir));
        return ksDir;
    }
}
