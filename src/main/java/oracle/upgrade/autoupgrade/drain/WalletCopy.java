/*
 * Drain step that copies the wallet for the configured database by building a new Wallet and
 * calling copyWallet on each run. Errors surface only as exceptions, because getErrorMessage
 * always returns empty.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class WalletCopy extends BackBone implements DrainStep {

    private final UpgradeConfig upgcfg;
    private final UpgLogger drainLogger;
    private final oracle.commonx.lang.Language lang =
        oracle.commonx.lang.Language.getInstance();

    public WalletCopy(UpgradeConfig upgcfg, UpgLogger drainLogger, int jobId) {
        super(jobId);
        this.upgcfg = upgcfg;
        this.drainLogger = drainLogger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        var wallet =
            new Wallet(upgcfg, drainLogger, getJob().getJobId());
        wallet.copyWallet();
    }

    @Override
    public String getMessage() {
        return lang.txt("WALLET_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }
}
