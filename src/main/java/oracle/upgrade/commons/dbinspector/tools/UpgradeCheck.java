package oracle.upgrade.commons.dbinspector.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO102;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * A check of the upgrade utility, which sets an upgrade stage and a run scope.
 */
public abstract class UpgradeCheck extends Check<UpgradeConfig, Stage, ContextValues, UpgradeJob> {

  protected final ChecksEngine engine;
  protected final UpgradeConfig uc;
  protected RunScope runScope = RunScope.ALL;

  public UpgradeCheck(ChecksEngine engine) {
    super(engine);
    this.engine = engine;
    this.uc = engine.getUpgradeConfig();
  }

  /**
   * AUTOUPGRADE checks run when upgrading, AUTOPATCH and DATAPATCH checks when patching.
   */
  @Override
  public boolean filterByScope() {
    // A patch run keeps AUTOPATCH and DATAPATCH checks; an upgrade run keeps AUTOUPGRADE ones. ALL
    // passes in both.
    return runScope == RunScope.ALL || (runScope == RunScope.AUTOUPGRADE) != uc.isPatch();
  }

  /**
   * Runs a script that must not run twice: not when the fixup of this check already succeeded in
   * the container.
   */
  protected void runNotReRunnableScript(String script, String conName) throws SQLException {
    // The success check is per container, so a fixup done in one container does not skip the
    // others.
    if (CheckUtils.fixupWasSuccessful(getJob(), getClass(), conName)) {
      logger.info(lang.entxt("DBUI_SKIPPING_FIXUP_ALREADY_COMPLETE", getCheckName(), conName));
      return;
    }
    // Here the script output only goes to the log, one line per row.
    logger.info(String.join(System.lineSeparator(), sql.quickSQL(conName, script)));
  }

  /**
   * As runNotReRunnableScript, and writes the output of the script to a file.
   */
  protected void runNotReRunnableScript(String script, String conName, String outputPath)
      throws SQLException, CommonException {
    if (CheckUtils.fixupWasSuccessful(getJob(), getClass(), conName)) {
      logger.info(lang.entxt("DBUI_SKIPPING_FIXUP_ALREADY_COMPLETE", getCheckName(), conName));
      return;
    }
    // The script runs before any file work, so a failed write comes after it already ran.
    List<String> out = sql.quickSQL(conName, script);
    try {
      Path path = Paths.get(outputPath);
      Files.createDirectories(path.getParent());
      Files.write(path, out);
    } catch (IOException e) {
      // Failures creating the directories or writing the file both surface as IO102.
      throw new IO102(e);
    }
  }
}
