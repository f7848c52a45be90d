package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.Mergeable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.Replaceable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.Terraformable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.Updatable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.FsVerifiable;

/**
 * Builds the orchestration of a file: validation, preparation of a working copy, merge of the
 * source (merge orchestrations only), update of the content and replacement of the target. Each
 * stage runs only when the stages before it allow it; the failures of all stages go to the
 * exceptions map.
 */
public final class FsOrchestratorBuilder {

    private Map<String, Exception> exceptionsMap = new HashMap<>();
    private FsVerifiable validator;
    private Terraformable terraformer;
    private Mergeable merger;
    private Updatable contentUpdater;
    private Replaceable fsReplacer;

    private FsOrchestratorBuilder() {
    }

    /**
     * @return a builder for a file of the source merged into the file of the target
     */
    public static FsOrchestratorBuilder newMergeBuilder() {
        // Both factories give the same empty builder; a merge happens only when merger() is set.
        return new FsOrchestratorBuilder();
    }

    /**
     * @return a builder for a file edited in place
     */
    public static FsOrchestratorBuilder newFileEditBuilder() {
        return new FsOrchestratorBuilder();
    }

    public FsOrchestratorBuilder exceptionsMap(Map<String, Exception> exceptionsMap) {
        this.exceptionsMap = exceptionsMap;
        return this;
    }

    public FsOrchestratorBuilder validator(FsVerifiable validator) {
        this.validator = validator;
        return this;
    }

    public FsOrchestratorBuilder terraformer(Terraformable terraformer) {
        this.terraformer = terraformer;
        return this;
    }

    public FsOrchestratorBuilder merger(Mergeable merger) {
        this.merger = merger;
        return this;
    }

    public FsOrchestratorBuilder contentUpdater(Updatable contentUpdater) {
        this.contentUpdater = contentUpdater;
        return this;
    }

    /**
     * Without a replacer the working copy is written over the local target file.
     */
    public FsOrchestratorBuilder fsReplacer(Replaceable fsReplacer) {
        this.fsReplacer = fsReplacer;
        return this;
    }

    public Orchestrable build() {
        // Each call of the returned orchestration runs processFile again on the same stages and
        // map.
        return this::processFile;
    }

    private void processFile() {
        // Order matters: the validator supplies the paths, and the terraformer supplies the
        // working copy that every later stage edits.
        if (!passed(validator)) {
            return;
        }
        Path source = validator.getSourcePath();
        Path target = validator.getTargetPath();
        terraformer.terraform(source, target);
        if (!passed(terraformer)) {
            return;
        }
        Path working = terraformer.getWorkingPath();
        if (merger != null) {
            merger.merge(terraformer.getSourceCopy(), working);
            if (!passed(merger)) {
                return;
            }
        }
        contentUpdater.setFileToUpdate(working);
        if (!passed(contentUpdater)) {
            return;
        }
        if (fsReplacer != null) {
            fsReplacer.replace(working, target);
            // A replacer ends the orchestration; its failures are collected and the local write
            // below is skipped.
            passed(fsReplacer);
            return;
        }
        try {
            // The working copy overwrites the target and is then removed; a failure in either step
            // is keyed by the target path.
            Files.write(target, Files.readAllBytes(working));
            Files.delete(working);
        } catch (IOException e) {
            exceptionsMap.put(target.toString(), e);
        }
    }

    /**
     * Collects the failures of a stage.
     *
     * @return whether the next stage may run
     */
    private <T extends Continuable & Reportable> boolean passed(T stage) {
        // Failures are collected whether or not the next stage may run, and a later failure under
        // the same key replaces an earlier one.
        boolean go = stage.continueExecution();
        exceptionsMap.putAll(stage.exceptions());
        return go;
    }
}
