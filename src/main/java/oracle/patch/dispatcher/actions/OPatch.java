/*
 * Applies each patch chosen for the job to the target home with that home's opatch in silent mode,
 * one process per patch, stopping at the first failure. executePatchStage holds a lock on the
 * MultiJobSupport class for the whole loop, so jobs in the same JVM run opatch one at a time while
 * others wait after posting a lock-wait message. Each run writes to a per-patch log, and the
 * opatch log path found in that output is copied into the OPatch directory for use in the error.
 */
package oracle.patch.dispatcher.actions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.helpers.MultiJobSupport;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.Patchable;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.errors.PATCH111;

public class OPatch extends ProcessPatchJobAction {
  private final Path oPatchDir;

  public OPatch(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    super(config, job, jobLogger, ExecutionEnv.SelectDB.TARGET);
    oPatchDir = config.getPath(PatchDirectory.OPATCH_DIR);
  }

  @Override
  public boolean executePatchStage() throws CommonException {
    updateMessage(lang.txt("LOCK_WAIT"));
    logger.infoBoth("LOCK_WAIT");
    // Ensure that only 1 Single OPatch is being run at a time.
    // The trick we are doing here is quite simple - add a sync block based on the MultiJobSupport class.
    synchronized (MultiJobSupport.class) {
      return runOPatch();
    }
  }

  private boolean runOPatch() throws CommonException {
    updateMessage(lang.txt("OPATCH_MSG"));
    logger.infoBoth("OPATCH_MSG");
    Path oPatch = Paths.get(config.getTargetHome(), "OPatch", "opatch");
    List<Patchable> patches = PatchUtilities.getPatchesToInstall(job);
    int total = patches.size();
    int percentage = 0;
    for (Patchable patch : patches) {

      Path patchPath = patch.getPathToPatch();
      List<String> commandLine = new ArrayList<>();
      commandLine.add(oPatch.toString());
      commandLine.add("apply");
      commandLine.add(patchPath.toString());
      commandLine.add("-customLogDir");
      // opatch writes its own logs to the parent of the OPatch directory, not into it.
      commandLine.add(oPatchDir.getParent().toString());
      commandLine.add("-silent");
      // The patch ID keeps each patch's log separate; a rerun backs up the old one first.
      Path outputDest = oPatchDir.resolve(String.format("install_patch_%s.log", patch.getPatchId()));
      Utilities.backupFile(outputDest, logger);
      updateMessage(lang.txt("OPATCH_INSTALL_MSG", patch.getDescription()));
      logger.infoBoth("OPATCH_INSTALL", patch.getDescription(), patchPath);
      ExecuteProcess.ProcessResult result = process.doCmds(commandLine, null, outputDest.toString(),
        Collections.singletonList((Consumer<String>) this::keepJobUpdated));
      // Each step is 100 divided by the patch count and truncated, so three patches give 33, 66,
      // 99 and the total may stay below 100; with no patches the loop never divides.
      percentage += (int) (100.0 / total);
      progress.updateProgressPercentage(percentage);
      progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("INSTALL_PATCH"), commandLine.toString());

      // Grab opatch log file - we will need it!
      Optional<Path> oPatchLogFile = PatchUtilities.findAndCopy(Pattern.compile("^\\s*Log file location\\s*:\\s*(.*\\.log)\\s*$",
        Pattern.MULTILINE), result, oPatchDir, oPatch, logger);
      // The log copy above runs before this check, so the error can name the copied opatch log, or
      // the OPatch directory when none was found.
      if (!result.wasSuccessful()) {
        throw new PATCH111(patchPath, oPatchLogFile.orElse(oPatchDir));
      }
    }
    return true;
  }
}
