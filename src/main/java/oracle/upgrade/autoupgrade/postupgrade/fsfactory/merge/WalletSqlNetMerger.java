/*
 * Adds to the target sqlnet.ora only those source entries that are wallet parameters and that the
 * target lacks. The entries that the target already has are kept unchanged. The stage then
 * publishes the working copy's path in a shared StringBuilder, which a later replace stage reads
 * to find the file.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsStage;
import oracle.upgrade.autoupgrade.utils.wallet.SqlnetParam;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Merges the wallet parameters of the source sqlnet.ora (wallet locations and wallet override)
 * that the target lacks into the working copy, and gives the path of the working copy to the
 * later stages through the holder.
 */
public class WalletSqlNetMerger extends FsStage implements Mergeable {

    /**
     * The accepted entry names; the filter compares each entry name with val() ignoring case, so
     * the case used in the file does not matter.
     */
    private static final List<SqlnetParam> WALLET_PARAMS = Arrays.asList(
            SqlnetParam.WALLET_LOCATION, SqlnetParam.ENCRYPTION_WALLET_LOCATION, SqlnetParam.SQLNET_WALLET_OVERRIDE);

    private final Language lang = Language.getInstance();
    private final String fileName;
    private final String hostname;
    /**
     * The holder shared with the replace stage; it holds a path only after a merge has written the
     * working copy.
     */
    private final StringBuilder tmpTarget;

    public WalletSqlNetMerger(UpgradeConfig uc, UpgLogger logger, Instance instance, UpgradeJob job,
                              String fileName, StringBuilder tmpTarget) {
        super(logger, instance.getInstanceName());
        this.fileName = fileName;
        this.hostname = instance.getHostName();
        this.tmpTarget = tmpTarget;
    }

    @Override
    public void merge(Path sourcePath, Path workingPath) {
        logger.info(lang.entxt("FSF_MERGE", sourcePath, fileName, hostname));
        try {
            // Both files are read from the paths as given. The result keeps every target line,
            // then adds a blank line and each missing wallet entry; an entry with any other name
            // is never added.
            Files.write(workingPath, IFileLinearMerger.mergeEntries(Files.readAllLines(sourcePath),
                    Files.readAllLines(workingPath),
                    name -> WALLET_PARAMS.stream().anyMatch(p -> p.val().equalsIgnoreCase(name))));
            // The holder is cleared and then refilled only after the write succeeds, so when an
            // IOException occurs it keeps whatever it held before.
            tmpTarget.setLength(0);
            tmpTarget.append(workingPath);
        } catch (IOException e) {
            fail(e);
        }
    }
}
