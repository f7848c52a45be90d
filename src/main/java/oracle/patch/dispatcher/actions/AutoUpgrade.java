/*
 * Runs the AutoUpgrade jar with the target home's Java in deploy mode, as a patch job stage bound
 * to the target database environment. createConfigFile writes an AutoUpgrade config once per
 * AutoUpgrade directory and reuses it if it already exists. The child's output goes to a log that
 * is backed up first, and each output line is passed to updateMessageFromLsj to refresh the job's
 * status message. A failed run raises PATCH112 naming that log.
 */
package oracle.patch.dispatcher.actions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.errors.PATCH112;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;

public class AutoUpgrade extends ProcessPatchJobAction {
  private final Path autoUpgradeDir;

  public AutoUpgrade(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    super(config, job, jobLogger, ExecutionEnv.SelectDB.TARGET);
    this.autoUpgradeDir = config.getPath(PatchDirectory.AUTOUPGRADE_DIR);
  }

  @Override
  public boolean executePatchStage() throws CommonException {
    runAutoUpgrade();
    return true;
  }

  private void runAutoUpgrade() throws CommonException {
    updateMessage(lang.txt("AU_MSG"));

    Path targetHome = Paths.get(config.getTargetHome());
    Path javaPath = targetHome.resolve(Paths.get("jdk", "bin", "java"));
    // A jar path from runningInsideAU wins; otherwise the jar under the target home's rdbms/admin
    // is used.
    Path autoUpgradeJar = PatchUtilities.runningInsideAU().orElse(targetHome.resolve(Paths.get("rdbms", "admin", "autoupgrade.jar")));
    Path configFile = createConfigFile();
    List<String> commandLine = new ArrayList<>();
    commandLine.add(javaPath.toString());
    commandLine.add("-jar");
    commandLine.add(autoUpgradeJar.toString());
    commandLine.add("-config");
    commandLine.add(configFile.toString());
    commandLine.add("-mode");
    // The enum name lowercased gives the argument value "deploy".
    commandLine.add(DeployMode.DEPLOY.name().toLowerCase());
    commandLine.add("-noconsole");

    // Progress moves to 10 once the command line is built and to 30 after the log backup.
    progress.updateProgressPercentage(10);
    progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("COMMANDLINE_CREATION"), commandLine.toString());

    Path outputDest = autoUpgradeDir.resolve("autoupgrade-jar.log");
    // Any previous log is backed up before this run writes to the same path.
    Utilities.backupFile(outputDest, logger);
    progress.updateProgressPercentage(30);
    progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("BACKUP"), "");
    logger.infoBoth("AU_RUN", configFile);
    ExecuteProcess.ProcessResult result = process.doCmds(commandLine, null, outputDest.toString(),
      Collections.singletonList((Consumer<String>) this::updateMessageFromLsj));
    if (!result.wasSuccessful()) {
      throw new PATCH112(outputDest);
    }
  }

  void updateMessageFromLsj(String lsjOutput) {


    Matcher lsjMatcher = Constants.LSJ_PATTERN.matcher(lsjOutput);
    // Only lines matching LSJ_PATTERN whose group 2 equals this job's SID, ignoring case, update
    // the message; group 3 is the stage and group 11 the optional detail.
    if (lsjMatcher.find() && lsjMatcher.group(2).equalsIgnoreCase(config.getSid())) {
      String msg = lsjMatcher.group(11);
      String stage = lsjMatcher.group(3);
      // Stage X with detail Y becomes "X - Y"; with no detail the message is just X.
      if (msg == null || msg.isEmpty()) {
        updateMessage(stage);
      } else {
        updateMessage(String.format("%s - %s", stage, msg));
      }
    }
  }

  private Path createConfigFile() throws CommonException {
    Path configFile = autoUpgradeDir.resolve("autoupgrade.cfg");
    // An existing file is returned unchanged, so settings changed after the first run are not
    // written again.
    if (Files.exists(configFile)) {
      return configFile;
    }
    List<String> content = new ArrayList<>();
    content.add(String.format("global.autoupg_log_dir=%s", autoUpgradeDir));
    String prefix =  BootSettings.getOptions().getUtility().map(Utility::getPrefix).orElse("N/A");
    content.add(String.format("%s.sid=%s", prefix, config.getSid()));
    content.add(String.format("%s.source_home=%s", prefix, config.getSourceHome()));
    content.add(String.format("%s.target_home=%s", prefix, config.getTargetHome()));
    // %S uppercases the value; "NO" is already uppercase.
    content.add(String.format("%s.restoration=%S", prefix, "NO"));
    // For a CDB, pdbs lists the container names minus PDB$SEED and CDB$ROOT, compared ignoring
    // case: CDB$ROOT, PDB$SEED, PDB1, PDB2 gives "PDB1,PDB2", and only those two give an empty
    // value.
    if (config.isCdb()) {
      List<Container> pdbs = config.getContainerList();
      String pdbNames = pdbs.stream().map(Container::getName).filter(c -> !c.equalsIgnoreCase("PDB$SEED"))
      .filter(c -> !c.equalsIgnoreCase("CDB$ROOT")).collect(Collectors.joining(","));
      content.add(String.format("%s.pdbs=%s", prefix, pdbNames));
    }
    // The text N/A, in any case, marks that no catalog connect string is set, so no line is
    // written.
    if (!config.getRmanCatalogConnectString().equalsIgnoreCase("N/A")) {
      content.add(String.format("%s.rman_catalog_connect_string=%s", prefix, config.getRmanCatalogConnectString()));
    }
    if (isKeyStoreRequired()) {
      addKeyStoreLine(content, KeyStore.getInstance().getKeyStoreDir().get());
    }
    Utilities.writeAryToFile(content, configFile.toString());

    return configFile;
  }

  /**
   * True when any alias starts with neither ARU_MAP nor the SECRET group name; an empty keystore
   * gives false.
   */
  boolean isKeyStoreRequired() throws CommonException {
    return KeyStore.getInstance().getAllAliases().stream().anyMatch(alias -> !(alias.startsWith("ARU_MAP") || alias.startsWith(PasswordGroup.SECRET.name())));
  }

  private static void addKeyStoreLine(List content, Path ks) {
    content.add(String.format("global.keystore=%s", ks));
  }

}
