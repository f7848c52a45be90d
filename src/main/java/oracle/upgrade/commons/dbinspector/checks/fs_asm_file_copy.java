/*
 * Fails a precheck when a wallet's location in the source environment and its location in the
 * target environment resolve to AnyFile values of different types. The failure reports both
 * locations and a version value. The per-wallet test is a function handed to
 * keystore_conflict.copyFileFail, and the Action that call returns is the check result.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.function.Function;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "ownerc", fixable = false, lastModified = "08/29/22")
public class fs_asm_file_copy extends UpgradeCheck {

  public fs_asm_file_copy(final ChecksEngine engine) {
    super(engine);

    PDBCompatible = false;
    fixable = false;

    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;

    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(final String oh, final String conName) throws SQLException, IOException, CommonException {

    // For one wallet, the function resolves the wallet location in each environment to an AnyFile,
    // so that their types can be compared.
    final Function<Wallet, Action> walletFileFunc =
        wallet -> {
          final ExecutionEnv sourceEnv = wallet.getSourceEnv();
          final ExecutionEnv targetEnv = wallet.getTargetEnv();

          final AnyFile sourceDir =
              AnyFile.newFile(Paths.get(wallet.getWalletLocation(sourceEnv)));
          final AnyFile targetDir =
              AnyFile.newFile(Paths.get(wallet.getWalletLocation(targetEnv)));

          final boolean copyToFromAsm = sourceDir.getAnyFileType() != targetDir.getAnyFileType();
          logger.debug("[" + copyToFromAsm + "]");

          // The failure text joins the string forms of the source and target AnyFile with the
          // engine value C_ORACLE_VERSION_REPORT, using '#', giving the shape
          // source#target#version.
          if (copyToFromAsm) {
            return Action.newJavaResult(sourceDir + "#" + targetDir + "#" + engine.val("C_ORACLE_VERSION_REPORT"));
          }

          return Action.newJavaResult("SUCCESS");

        };

    // The function is passed on with the job, engine, SQL helper and logger, and the Action that
    // copyFileFail returns is passed through unchanged.
    return keystore_conflict.copyFileFail(walletFileFunc, uc, this.getJob(), engine, sql, logger);

  }

}
