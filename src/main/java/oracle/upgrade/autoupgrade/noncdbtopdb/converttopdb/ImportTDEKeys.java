/*
 * Imports previously exported TDE master keys into one container during non-CDB to PDB conversion,
 * and serves as a drain step. The constructor fixes the container, the SQL connection, the
 * statement form and which database's secrets are substituted, depending on whether the stage is
 * group restore. executeStep first honors a requested skip, then checks whether an import is due,
 * then runs the ADMINISTER KEY MANAGEMENT import through TDEUtils with the secret and password
 * placeholders replaced, and finally deletes the key file for the target PDB. Failures are
 * converted to AutoUpgException, reported to ProgressManager and rethrown.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import oracle.commons.context.Version;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE101;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.AltDrainKey;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.SQLExceptionProcessor;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Import the exported TDE keys into a container.
 *
 */
public class ImportTDEKeys extends AbstractNonCDBToPDB implements DrainStep, AltDrainKey {

    /**
     * Location of the exported key file; it is named in the import statement and deleted after a
     * successful import into the target PDB.
     */
    private final String tdeKeysFullPath;
    private final String conName;
    private final ExecuteSql sql;
    private final Language lang = Language.getInstance();
    /**
     * When false the import statement leaves out FORCE KEYSTORE.
     */
    private final boolean useTde122Syntax;
    /**
     * Selects which database's aliases supply the replacements for the &secret and &pw tokens.
     */
    private final ExecutionEnv.SelectDB replacementDb;
    /**
     * The configured skip of key import is honored only when this is true; the two-argument
     * constructor passes false.
     */
    private final boolean processSkip;

    /**
     * Import TDE keys.
     *
     * @param nonCDBToPDBProperties Properties.
     * @param intoRoot              Import into CDB$ROOT instead of the target PDB.
     */
    public ImportTDEKeys(NonCDBToPDBProperties nonCDBToPDBProperties, boolean intoRoot) {
        this(nonCDBToPDBProperties, intoRoot, false);
    }

    /**
     * Import TDE keys.
     *
     * @param nonCDBToPDBProperties Properties.
     * @param intoRoot              Import into CDB$ROOT instead of the target PDB.
     * @param processSkip           Process the skip.
     */
    public ImportTDEKeys(NonCDBToPDBProperties nonCDBToPDBProperties, boolean intoRoot, boolean processSkip) {
        super(nonCDBToPDBProperties);
        tdeKeysFullPath = nonCDBToPDBProperties.getTdeKeysFullPath();
        this.processSkip = processSkip;
        // Outside group restore the import goes to the target CDB, into CDB$ROOT or the target
        // PDB, always with FORCE KEYSTORE; during group restore it goes back into the source
        // container and uses FORCE KEYSTORE only when the source version compares at or above
        // V122.
        if (nonCDBToPDBProperties.getStage() != Stage.GRPRESTORE) {
            this.conName = intoRoot ? "CDB$ROOT" : targetPdbName;
            this.sql = getExecuteSql(true);
            this.useTde122Syntax = true;
            this.replacementDb = ExecutionEnv.SelectDB.TARGET_CDB;
        } else {
            this.conName = getNonCDBToPDBProperties().getContainer().getName();
            this.sql = getExecuteSql(false);
            this.useTde122Syntax = UpgradeUtilities.cmpVersions(upgcfg.getSourceVersion(), Version.V122) >= 0;
            this.replacementDb = ExecutionEnv.SelectDB.SOURCE;
        }
    }

    /**
     * Import keys or skip import.
     * <p>
     * If keys were exported on source, they are imported into the container.
     * <p>
     * If skipping the key import is requested and skips are processed,
     * the skip is recorded instead and a deprecation warning is logged.
     *
     * @throws AutoUpgException Exception.
     */
    @Override
    public void executeStep() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("IMPORT_TDE_KEYS_MSG"), lang.txt("IMPORT_TDE_KEYS", conName));
        upgLogger.info(lang.entxt("IMPORT_TDE_KEYS", conName));

        // The skip path returns before the need check and the import, and it returns even when
        // skipKeyImport declined to record the skip, so no keys are imported in either case.
        if (upgcfg.isSkipTdeKeyImport() && processSkip) {
            skipKeyImport();
            upgLogger.info(lang.entxt("IMPORT_TDE_KEYS_NONE", conName));
            upgLogger.warnBoth("SKIP_TDE_SKIP_KEYS_DEPRECATED");
            return;
        }

        if (importNotNeeded()) {
            upgLogger.info(lang.entxt("IMPORT_TDE_KEYS_NONE", conName));
            return;
        }

        // The key file is deleted only after importTdeKeys returns normally, including when error
        // 46655 is treated as nothing to import; any thrown failure leaves the file in place.
        importTdeKeys();

        deleteKeyFile();

        updateDetails(lang.txt("END_IMPORT_TDE_KEYS", conName));
        upgLogger.info(lang.entxt("END_IMPORT_TDE_KEYS", conName));
    }

    /**
     * Returns true when no keys were exported, or when the work option plugs in before upgrade and
     * the current stage is neither its transition stage nor group restore. Once keys were
     * exported, a work option without a transition stage raises IllegalArgumentException carrying
     * its name, even if it does not plug in before upgrade.
     */
    private boolean importNotNeeded() {
        if (!getTdeContext().isKeysExported()) {
            // In this case keys were not exported, so nothing to import.
            return true;
        }

        WorkOption workOption = upgcfg.getWorkOption();
        Stage transitionStage = workOption.getTransitionStage()
                .orElseThrow(() -> new IllegalArgumentException(workOption.name()));

        // When plugging in before upgrade, import only at the transition stage or group restore
        return workOption.pluginBeforeUpgrade() && stage != transitionStage && stage != Stage.GRPRESTORE;
    }

    private void importTdeKeys() throws AutoUpgException {
        // The &secret and &pw tokens stay literal here and are replaced inside
        // TDEUtils.executeSQL; without the 12.2 syntax the empty third argument only leaves an
        // extra space before identified by.
        String importKeys = String.format(
                "ADMINISTER KEY MANAGEMENT import keys with secret %s from '%s' %s identified by %s with backup;",
                "&secret", tdeKeysFullPath, useTde122Syntax ? "FORCE KEYSTORE" : "",
                "&pw"
        );

        try {
            // Each output line is passed to this processor, and whatever it records is thrown by
            // throwFoundException only after the full output has been logged.
            SQLExceptionProcessor sqlProcessor = new SQLExceptionProcessor(upgcfg, upgLogger, importKeys, conName);
            String output = TDEUtils.executeSQL(
                    upgcfg,
                    Collections.singletonList(importKeys),
                    getTdeContext().getAliasHelper(upgcfg).secretThenDb(replacementDb),
                    Collections.singletonList((Consumer<String>) sqlProcessor::process),
                    conName,
                    this.sql.getEnv(),
                    upgLogger
            );
            upgLogger.info(output);
            sqlProcessor.throwFoundException();
        } catch (IOException e) {
            AutoUpgException tde101 = AutoUpgException.convertToUpgrade(new TDE101(e, conName));
            ProgressManager.processAuException(this, upgLogger, tde101, tde101.getMessage());
            throw tde101;
        } catch (SQLException e) {
            // Error code 46655 is not treated as a failure: it is logged as no keys imported and
            // the step goes on to the key file deletion.
            if (e.getErrorCode() == 46655) {
                upgLogger.info(lang.entxt("NO_KEYS_IMPORTED"));
                return;
            }
            AutoUpgException tde101 = AutoUpgException.convertToUpgrade(new TDE101(e, conName));
            ProgressManager.processAuException(this, upgLogger, tde101, tde101.getMessage());
            throw tde101;
        } catch (InterruptedException e) {
            // Restores the interrupt flag and fails the step, so the key file is kept.
            Thread.currentThread().interrupt();
            AutoUpgException tde101 = AutoUpgException.convertToUpgrade(new TDE101(e, conName));
            ProgressManager.processAuException(this, upgLogger, tde101, tde101.getMessage());
            throw tde101;
        } catch (CommonException e) {
            AutoUpgException auException = AutoUpgException.convertToUpgrade(e);
            ProgressManager.processAuException(this, logger, auException, auException.getMessage());
            throw auException;
        }
    }

    private void deleteKeyFile() {
        // Only an import into the target PDB removes the file, and only when cmpVersions with a
        // third argument of 1 puts the source version at or above V122.
        if (conName.equals(targetPdbName)
                && UpgradeUtilities.cmpVersions(upgcfg.getSourceVersion(), Version.V122, 1) >= 0) {
            deleteFileLogException(Paths.get(tdeKeysFullPath));
        }
    }

    @Override
    public String getDrainStepKey(Container container) {
        // Including conName keeps the drain keys of a root import and a PDB import for the same
        // container distinct.
        return "drainstep-" + UpgradeUtilities.getClassName(getClass()) + "-" + container.getName() + "-" + conName;
    }

    /*
     * Record the key import as skipped for the target PDB, but only
     * when at most one pending error violation (and at most one
     * keystore violation) exists.
     */
    private void skipKeyImport() throws AutoUpgException {
        // Matches pending error violations; the second predicate narrows these to those caused by
        // the wallet key.
        BiPredicate<PluginViolation, UpgradeConfig> basePredicate
                = (v, uc) -> v.getType() == PluginViolation.Type.ERROR
                && v.getStatus() == PluginViolation.Status.PENDING;

        BiPredicate<PluginViolation, UpgradeConfig> keystorePredicate
                = basePredicate.and((v, uc) -> v.hasCause(PluginViolation.PluginCause.WALLET_KEY));

        int baseCount = queryResultCount(basePredicate);
        int keystoreCount = queryResultCount(keystorePredicate);

        upgLogger.info(lang.entxt("LOG_TWO_VALUES", baseCount, keystoreCount));

        // Example: counts of 1 and 1 record the skip; counts of 2 and 0 return with nothing
        // recorded and no warning.
        if (baseCount > 1 || keystoreCount > 1) {
            // Exit if more than 1 exist
            return;
        }

        // The skip flag is saved against the target PDB even when conName is CDB$ROOT.
        saveToConName(targetPdbName, ContextValues.skip_tde_key_import, "YES");
        upgLogger.warnBoth("SKIP_IMPORT_TDE_KEYS", targetPdbName);
    }

    @Override
    public String getMessage() {
        return lang.txt("IMPORT_TDE_KEYS_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }

    @Override
    public void action() throws AutoUpgException {
        // Both entry points run the same logic.
        executeStep();
    }
}
