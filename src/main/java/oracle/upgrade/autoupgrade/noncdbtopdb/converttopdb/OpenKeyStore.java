/*
 * Makes sure the TDE keystore is open in one container, and does nothing when the source has no
 * TDE. The constructor picks either the target PDB on the target CDB or the source container,
 * along with the matching version. executeStep first opens the PDB in upgrade mode when the
 * version calls for it and the PDB is not open. It then reads the wallet status, issues the
 * keystore open with the TDE password alias only when the status is CLOSED, and finally rereads
 * the status and fails with TDE102 if the wallet is still not open.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.commons.context.Version;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE102;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.wallet.WalletStatus;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.SQLExceptionProcessor;

/**
 * Open key store for PDB trying to plugin.
 *
 */
public class OpenKeyStore extends AbstractNonCDBToPDB implements DrainStep {

    private final String conName;
    private final ExecuteSql sql;
    private final Database db;
    /**
     * True when cmpVersions(version, V122, 1) is zero or negative; only then may the PDB be opened
     * before the keystore.
     */
    private final boolean openPdb;
    /**
     * Also selects which database's TDE password alias replaces &pw.
     */
    private final ExecutionEnv.SelectDB selectDB;

    public OpenKeyStore(NonCDBToPDBProperties nonCDBToPDBProperties, ExecutionEnv.SelectDB selectDB) {
        super(nonCDBToPDBProperties);

        this.selectDB = selectDB;
        String version;
        if (selectDB == ExecutionEnv.SelectDB.TARGET_CDB) {
            this.conName = targetPdbName;
            this.db = getDatabase(true);
            version = upgcfg.getTargetVersion();
        } else {
            this.conName = nonCDBToPDBProperties.getContainer().getName();
            this.db = getDatabase(false);
            version = upgcfg.getSourceVersion();
        }
        this.openPdb = UpgradeUtilities.cmpVersions(version, Version.V122, 1) <= 0;
        this.sql = db.getExecuteSql();
    }

    /**
     * Open PDB in upgrade mode and wallet. Only for TDE.
     *
     * @throws AutoUpgException Exception.
     */
    @Override
    public void executeStep() throws AutoUpgException {
        /*
         * Don't even do this if TDE is not in source.
         */
        if (TDEUtils.sourceHasNoTde(getJob(), targetPdbName)) {
            return;
        }

        try {
            openPdbIfNecessary();
            openKeyStore();
        } catch (SQLException e) {
            AutoUpgException tde102 = AutoUpgException.convertToUpgrade(new TDE102(e, conName));
            ProgressManager.processAuException(this, upgLogger, tde102, tde102.getMessage());
            throw tde102;
        }
    }

    private void openKeyStore() throws AutoUpgException, SQLException {
        WalletStatus walletStatus = getWalletStatus(sql, conName);
        // A wallet that is already open returns here without the verification step.
        if (walletStatus.isOpen()) {
            return;
        }

        // Only CLOSED triggers an open attempt; any other status that is not open skips it and
        // goes straight to verification, which then throws TDE102.
        if (walletStatus == WalletStatus.CLOSED) {
            String openKeyStore = String.format(
                    "ADMINISTER KEY MANAGEMENT SET KEYSTORE OPEN IDENTIFIED BY %s;",
                    "&pw"
            );
            try {
                SQLExceptionProcessor sqlProcessor = new SQLExceptionProcessor(upgcfg, upgLogger, openKeyStore, conName);
                String output = TDEUtils.executeSQL(
                        upgcfg,
                        Collections.singletonList(openKeyStore),
                        Collections.singletonList(SqlplusReplacement.keystoreReplacement(
                                        "&pw",
                                        getTdeContext().getAliasHelper(upgcfg).getAlias(PasswordGroup.TDE, this.selectDB))
                        ),
                        Collections.singletonList((Consumer<String>) sqlProcessor::process),
                        conName,
                        sql.getEnv(), upgLogger
                );
                upgLogger.info(output);
                // Errors found in the output are thrown only after the output has been logged.
                sqlProcessor.throwFoundException();
            } catch (IOException e) {
                AutoUpgException tde102 = AutoUpgException.convertToUpgrade(new TDE102(e, conName));
                ProgressManager.processAuException(this, upgLogger, tde102, tde102.getMessage());
                throw tde102;
            } catch (InterruptedException e) {
                // After restoring the interrupt flag the method continues to the verification
                // below, which decides the outcome.
                Thread.currentThread().interrupt();
            } catch (CommonException e) {
                AutoUpgException auException = AutoUpgException.convertToUpgrade(e);
                ProgressManager.processAuException(this, logger, auException, auException.getMessage());
                throw auException;
            }
        }
        verifyOpenKeyStore();
    }

    private void verifyOpenKeyStore() throws AutoUpgException, SQLException {
        // The status is read again instead of relying on the output of the open statement.
        WalletStatus walletStatus = getWalletStatus(sql, conName);
        if (!walletStatus.isOpen()) {
            AutoUpgException tde102 = AutoUpgException.convertToUpgrade(new TDE102(conName));
            ProgressManager.processAuException(this, upgLogger, tde102, tde102.getMessage());
            throw tde102;
        }
    }

    private void openPdbIfNecessary() throws AutoUpgException, SQLException {
        if (!openPdb) {
            return;
        }

        if (db.getDbStatus(conName).isOpen()) {
            return;
        }

        upgLogger.info(lang.entxt("OKS_OPEN_PDB_UPGRADE", targetPdbName));
        // The statement names no PDB and relies on quickSQL running it in conName.
        sql.quickSQL(conName, "alter pluggable database open upgrade;", false);
    }

    @Override
    public void action() throws AutoUpgException {
        executeStep();
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }
}
