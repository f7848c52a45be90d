/*
 * Post-upgrade step that upgrades the RMAN recovery catalog. It looks up the catalog user for the
 * SID in the keystore, starts rman from the target home against the local target, and sends the
 * connect, password and upgrade commands through standard input. A nonzero exit code, or output
 * holding both an RMAN- code and ERROR, counts as failure.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.ProcessPasswordWriter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Post-upgrade step that upgrades the recovery catalog of the database with the recovery manager
 * of the target home; the catalog user and password come from the keystore (RMAN group).
 */
public class UpgradeRmanCatalog extends BackBone implements PostUpgradeStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private PostActions.PostStatus status = PostActions.PostStatus.PENDING;

    public UpgradeRmanCatalog(UpgradeConfig uc, UpgLogger logger, UpgradeJob job) {
        super(job, logger);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStep() throws CommonException {
        // Set before any work, so each exception thrown below leaves FAILURE as the reported
        // status.
        status = PostActions.PostStatus.FAILURE;
        String user = KeyStoreUtils.lookUpPasswordInfo(PasswordGroup.RMAN, uc.getSID());
        // A null lookup for the RMAN group and this SID ends the step before rman is started.
        if (user == null) {
            throw new AutoUpgException(lang.txt("RCU_M1"));
        }
        String rman = uc.getTargetHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "rman";
        logger.info(lang.entxt("RMAN_CATALOG_UPGRADE", user, uc.getRmanCatalogConnectString()));
        Process process = new ExecuteProcess(ExecutionEnv.getTargetEnv(uc), logger)
                .startProcess(Arrays.asList(rman, "target", "/"));
        if (process == null) {
            throw new AutoUpgException(lang.txt("RMAN_CATALOG_UPGRADE_FAILED", rman));
        }
        String output;
        try (PrintWriter stdin = new PrintWriter(process.getOutputStream());
             BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            stdin.println("CONNECT CATALOG " + user + "@" + uc.getRmanCatalogConnectString());
            // The password is never held in a local variable here; the keystore writes it to
            // rman's stdin through the wrapper, right after the connect line.
            KeyStore.getInstance().usePassword(new ProcessPasswordWriter(stdin),
                    KeyStoreUtils.getAlias(PasswordGroup.RMAN, uc.getSID(), user));
            // the catalog asks for the command twice
            stdin.println("UPGRADE CATALOG;");
            stdin.println("UPGRADE CATALOG;");
            stdin.println("EXIT;");
            stdin.flush();
            // Closing stdin ends rman's input, so rman runs the script and exits, and the read
            // below reaches the end of its output.
            stdin.close();
            output = stdout.lines().collect(Collectors.joining(Constants.NEW_LINE));
            // Output is read fully before waiting, so rman cannot stall on a full output pipe.
            process.waitFor();
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AutoUpgException(e.getMessage());
        }
        logger.info(output);
        // && binds tighter than ||, so even a zero exit code fails when the output holds both
        // "RMAN-" and "ERROR".
        if (process.exitValue() != 0 || output.contains("RMAN-") && output.contains("ERROR")) {
            throw new AutoUpgException(lang.txt("RMAN_CATALOG_UPGRADE_FAILED", output));
        }
        status = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public String getMessage() {
        return lang.txt("RMAN_CATALOG_UPGRADE_MSG");
    }

    @Override
    public String getDetails() {
        return lang.txt(status.name());
    }

    @Override
    public String getENDetails() {
        return lang.entxt(status.name());
    }
}
