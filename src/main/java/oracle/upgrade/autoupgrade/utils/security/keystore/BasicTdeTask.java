/*
 * Gathers one container's encryption state (encrypted tablespaces or columns, master-key
 * activation, keystore details, WALLET_ROOT and the external keystore credential directory) and
 * packs it into a BasicTdeInfo. The constructor fixes once how every query is sent. Normally it
 * goes to the container itself through the source or target home. In an unplug-relocate run
 * executing on the target, it goes to the target CDB root, with each view name suffixed by the
 * cloned database's link. call() wraps generateBasicTdeInfo in log markers. That method returns a
 * failed instance early when the SID is unknown, the home directory is missing, the database is
 * not open or keystore details cannot be read. Later query errors still give a failed instance,
 * but one that keeps the details.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.commonx.utils.wallet.KeystoreMode;
import oracle.commonx.utils.wallet.WalletStatus;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Calling analyzeSource gives a task that returns Basic TDE Info for the
 * given source container. Calling analyzeTargetCDB gives a task
 * that returns Basic TDE Info for the root container of the target CDB.
 */
class BasicTdeTask implements Callable<BasicTdeInfo> {

    /**
     * Either the source SID or the target CDB name; the marker "N/A" means no target CDB is
     * configured, and generateBasicTdeInfo then fails without querying.
     */
    private final String sid;
    private final Container container;
    /**
     * Container name given to every query; it equals container except in relocate mode, where
     * queries run in the target CDB root and reach the clone over the link.
     */
    private final Container queryContainer;
    private final ExecuteSql sql;
    private final ClonedDB clonedDB;
    private final DBLink dbLink;
    /**
     * Suffix appended to view names in the queries; it is empty when not relocating, so the same
     * format strings produce plain local view names.
     */
    private final String link;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    private BasicTdeTask(CommonConfig config, Container container, UpgLogger logger, ExecutionEnv.SelectDB db) {
        this.container = container;
        this.logger = logger;

        // True only when analyzing a source that is being unplug-relocated while this process runs
        // on the target side.
        final boolean isRelocateSourceFromTarget;
        if (db == ExecutionEnv.SelectDB.SOURCE) {
            this.sid = config.getSid();

            CommonSettings<?, ?, ?> settings = Settings.getInstance();
            DeployMode depMode = settings.getDepMode();
            // Any deploy mode other than ANALYZE or FIXUPS counts as running on the target, as
            // does an analyze or fixups run with the load-password setting on.
            boolean notAnalyzeOrFixups = depMode != DeployMode.ANALYZE && depMode != DeployMode.FIXUPS;
            boolean runningOnTarget = notAnalyzeOrFixups || settings.isLoadPassword();

            isRelocateSourceFromTarget = config.getCommonWorkOption().isUnplugRelocate() && runningOnTarget;
        }
        else {
            // Without a configured target CDB the SID becomes "N/A", which generateBasicTdeInfo
            // turns into a CLOSED failed result.
            this.sid = config.getOptionalTargetCdb().orElse("N/A");
            isRelocateSourceFromTarget = false;
        }

        if (isRelocateSourceFromTarget) {
            this.queryContainer = Constants.CDBROOT_CONTAINER;
            this.sql = ExecuteSql.execFromTargetCDB(logger, config);

            // Relocate mode cannot work without the cloned database entry, so a missing one makes
            // construction throw IllegalArgumentException carrying the container name.
            this.clonedDB = Utilities.getClonedDB(container, config).orElseThrow(() -> new IllegalArgumentException(container.getName()));
            this.dbLink = clonedDB.getDbLink();
            this.link = dbLink.getSqlLink();
        }
        else {
            this.queryContainer = container;
            // Queries go straight to the container, except that a source non-CDB already moved to
            // the target home is queried through the target environment.
            this.sql = ExecuteSql.execFromSelectDB(logger, config, movedToTargetHome(config, db, logger)
                    ? ExecutionEnv.SelectDB.TARGET : db);

            this.clonedDB = null;
            this.dbLink = null;
            this.link = "";
        }
    }

    /**
     * A non-CDB that the deploy converts after it moved (at NONCDBTOPDB) runs from the target home
     * by then, so its source home sees an idle instance.
     */
    private static boolean movedToTargetHome(CommonConfig config, ExecutionEnv.SelectDB db, UpgLogger logger) {
        final CommonWorkOption workOption = config.getCommonWorkOption();
        // The && chain runs the status query only for a source non-CDB conversion that is not
        // plugged in before upgrade. An absent status counts as not open, so such a database is
        // then routed to the target home.
        return db == ExecutionEnv.SelectDB.SOURCE && workOption.isNonCDBConversion() && !workOption.pluginBeforeUpgrade()
                && !CommonDatabase.useCustomDB(ExecuteSql.execFromSelectDB(logger, config, db), logger)
                        .queryDbStatus(null, null).map(DBStatus::isOpen).orElse(false);
    }

    static BasicTdeTask analyzeSource(CommonConfig config, Container container, UpgLogger logger) {
        return new BasicTdeTask(config, container, logger, ExecutionEnv.SelectDB.SOURCE);
    }

    static BasicTdeTask analyzeTargetCDB(List<CommonConfig> configs, UpgLogger logger) {
        // Any one config serves to reach the target CDB root; an empty list throws
        // IllegalStateException.
        return new BasicTdeTask(configs.stream().findAny().orElseThrow(IllegalStateException::new),
                Constants.CDBROOT_CONTAINER, logger, ExecutionEnv.SelectDB.TARGET_CDB
        );
    }

    @Override
    public BasicTdeInfo call() {
        try {
            logger.info(lang.entxt("START"));
            logger.info(lang.entxt("LOG_TWO_VALUES", sid, container.getName()));

            BasicTdeInfo tdeInfo = generateBasicTdeInfo();
            logger.info(tdeInfo.toString());

            return tdeInfo;
        }
        finally {
            // In finally, so the STOP marker is logged even when generateBasicTdeInfo throws.
            logger.info(lang.entxt("STOP"));
        }
    }

    private BasicTdeInfo generateBasicTdeInfo() {
        // Cheap checks first: an unknown SID or a home path that does not exist yields CLOSED
        // without opening any SQL session.
        if (sid.equals("N/A") || !Files.exists(Paths.get(sql.getEnv().getOracleHome()))) {
            return BasicTdeInfo.failedInstance(sid, container, null, DBStatus.CLOSED);
        }

        DBStatus dbStatus = getDBStatus();
        // Any non-open status is passed into the failed result unchanged, so callers can tell, for
        // example, a mounted database from a closed one.
        if (!dbStatus.isOpen()) {
            return BasicTdeInfo.failedInstance(sid, container, null, dbStatus);
        }

        KeyStoreDetails details;
        try {
            details = oracle.commonx.utils.wallet.KeyStoreUtils.getKeyStoreDetailsForPdb(sql, TDEUtils.getPdbNameFromContainerOrNull(queryContainer), logger, clonedDB);
        }
        catch (Exception e) {
            logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            return BasicTdeInfo.failedInstance(sid, container, null, dbStatus);
        }

        try {
            // Wallet root is read before the external directory because getExternalStoreDir builds
            // on it and only queries the parameter when it is absent.
            boolean hasTde = tdeInUse();
            TdeInitialized tdeInitialized = getTdeInitialized(details, hasTde);
            AnyFile walletRootDir = getWalletRoot()
                    .map(path -> AnyFile.newFile(path, details.getEnv(), logger))
                    .orElse(null);
            AnyFile extKsDir = getExternalStoreDir(walletRootDir, details.getKeystoreMode())
                    .map(path -> AnyFile.newFile(path, details.getEnv(), logger))
                    .orElse(null);

            // Status is fixed to OPEN here because this point is reached only after the open check
            // passed.
            return BasicTdeInfo.newInstance(sid, container, DBStatus.OPEN, details, hasTde, tdeInitialized, walletRootDir, extKsDir);
        }
        catch (Exception e) {
            // Failures after the details were read keep those details in the failed result.
            logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            return BasicTdeInfo.failedInstance(sid, container, details, dbStatus);
        }
    }

    private boolean tdeInUse() throws SQLException {
        logger.info(lang.entxt("START"));

        // Adds three counts into one number: encrypted tablespaces, encrypted columns, and ENC$
        // rows for the listed owners. The link is appended to each of the three views. For
        // example, 2 encrypted tablespaces and no columns or rows gives "2", so TDE is in use.
        String tdeQuery = String.format(String.join(" ",
                "SELECT (T1.A + T2.B + T3.C)",
                "    FROM   (SELECT count(*) A",
                "            FROM SYS.DBA_TABLESPACES%s",
                "            WHERE UPPER(ENCRYPTED) = 'YES') T1,",
                "           (SELECT count(*) B",
                "            FROM SYS.DBA_ENCRYPTED_COLUMNS%s) T2,",
                "           (SELECT count(*) C",
                "           FROM SYS.ENC$%s WHERE OWNER# IN (100,101)) T3;"), link, link, link
        );
        String tdeResult = sql.simpleQuery(queryContainer.getName(), tdeQuery);

        logger.info(lang.entxt("LOG_ONE_VALUE", tdeResult));
        logger.info(lang.entxt("STOP"));

        // A null or non-numeric result throws NumberFormatException here, which
        // generateBasicTdeInfo catches and turns into a failed result.
        return Integer.parseInt(tdeResult) != 0;
    }

    private Optional<Path> getExternalStoreDir(AnyFile walletRootDir, KeystoreMode keystoreMode) throws SQLException {
        logger.info(lang.entxt("START"));

        Path externalKeystoreDir;

        // With a wallet root the directory is derived, not queried. For example, a root of /wr
        // gives /wr/tde_seps, and an ISOLATED PDB gets its GUID level in between.
        if (walletRootDir != null) {
            if (keystoreMode == KeystoreMode.ISOLATED && TDEUtils.containerIsPdb(container)) {
                String guid = container.getGuid().orElse("");
                externalKeystoreDir = walletRootDir.getPath().resolve(guid).resolve("tde_seps");
            }
            else {
                externalKeystoreDir = walletRootDir.getPath().resolve("tde_seps");
            }
        }
        else {
            // Without a wallet root the path comes from the EXTERNAL_KEYSTORE_CREDENTIAL_LOCATION
            // parameter.
            String externalDirQuery = String.format("select value from %s where upper(name)='EXTERNAL_KEYSTORE_CREDENTIAL_LOCATION';", parameterView());
            String externalDir = sql.simpleQuery(queryContainer.getName(), externalDirQuery);

            logger.info(lang.entxt("LOG_ONE_VALUE", externalDir));

            // A null result means the parameter is not set, so there is no external store
            // directory and the caller stores null.
            if (externalDir == null) {
                logger.info(lang.entxt("PIP_SEPS_NO_DIR_DEFINED", this.sid));
                return Optional.empty();
            }
            externalKeystoreDir = Paths.get(externalDir);
        }

        logger.info(lang.entxt("PIP_SEPS_DIR", this.sid));
        logger.info(lang.entxt("STOP"));

        return Optional.of(externalKeystoreDir);
    }

    private TdeInitialized getTdeInitialized(KeyStoreDetails details, boolean hasTde) throws SQLException {
        logger.info(lang.entxt("START"));
        // Checks run in order and stop at the first that decides. TDE data or an OPEN wallet means
        // YES. From 18 on, the key-info view is asked about an activated master key in the current
        // container. Clones on older versions and databases below 12.1 give UNKNOWN. Everything
        // else falls back to the x$ table.
        if (hasTde || details.getWalletStatus() == WalletStatus.OPEN) {
            return TdeInitialized.YES;
        }
        else if (Utilities.cmpVersions(details.getVersion(), Version.V18) >= 0) {
            // For a clone the v_$ view name is used so the link suffix can be attached; locally
            // the v$ name is queried.
            String viewName = ( clonedDB != null ) ? String.format( "sys.v_$database_key_info%s", link ) : "sys.v$database_key_info";
            String keyQuery = String.format(
                    "select count(*) from %s where MASTERKEY_ACTIVATED = 'YES' and con_id = sys_context('userenv', 'con_id');", viewName
            );
            int queryCnt = Integer.parseInt(sql.simpleQuery(queryContainer.getName(), keyQuery));

            logger.info(lang.entxt("LOG_ONE_VALUE", queryCnt));
            return (queryCnt > 0) ? TdeInitialized.YES : TdeInitialized.NO;
        }
        else if (clonedDB != null) {
            return TdeInitialized.UNKNOWN;
        }
        // Following applies only to non-'un-plugged' DBs
        else if (Utilities.cmpVersions(details.getVersion(), Version.V121) < 0) {
            // Versions before 12.1 offer neither check, so the state cannot be determined.
            return TdeInitialized.UNKNOWN;
        }
        else {
            // A nonzero mklocact row for the current container counts as an initialized master
            // key.
            String x$query = "select count(*) from sys.x$kcbtek where mklocact <> 0 and con_id = sys_context('userenv', 'con_id');";
            int queryCnt = Integer.parseInt(sql.simpleQuery(queryContainer.getName(), x$query));
            logger.info(lang.entxt("LOG_ONE_VALUE", queryCnt));
            return (queryCnt > 0) ? TdeInitialized.YES : TdeInitialized.NO;
        }
    }

    private Optional<Path> getWalletRoot() throws SQLException {
        logger.info(lang.entxt("START"));

        String walletRootQuery = String.format("select value from %s where upper(name)='WALLET_ROOT';", parameterView());
        String walletRootDir = sql.simpleQuery(queryContainer.getName(), walletRootQuery);
        logger.info(lang.entxt("LOG_ONE_VALUE", walletRootDir));
        // A null value means WALLET_ROOT is unset; the caller then leaves walletRootDir null and
        // the external directory falls back to its parameter.
        return (walletRootDir == null) ? Optional.empty() : Optional.of(Paths.get(walletRootDir));
    }

    /** The parameter view of the database asked: a clone's source is reached over its link. */
    private String parameterView() {
        return ( clonedDB != null ) ? String.format( "sys.v_$parameter%s", link ) : "sys.v$parameter";
    }

    DBStatus getDBStatus() {
        logger.info(lang.entxt("START"));
        try {
            CommonDatabase<?> db = CommonDatabase.useCustomDB(sql, logger);
            // dbLink is null outside relocate mode, so the status is read locally; an empty answer
            // counts as CLOSED.
            return db.queryDbStatus(queryContainer.getName(), dbLink).orElse(DBStatus.CLOSED);
        }
        finally {
            logger.info(lang.entxt("STOP"));
        }
    }
}
