package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Function;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsStage;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;

/**
 * Base of the validators: the checks run once, when the orchestration first asks whether it may
 * go on.
 */
public abstract class FsValidator extends FsStage implements FsVerifiable {

    /**
     * Deepest level of IFILE includes followed.
     */
    private static final int MAX_IFILE_LEVEL = 3;

    protected Path sourcePath;
    protected Path targetPath;
    private boolean validated = false;

    protected FsValidator(final UpgLogger logger, final String key) {
        super(logger, key);
    }

    /**
     * Sets the paths and checks the files; calls stop() when there is nothing to do and fail()
     * when the files cannot be processed.
     */
    protected abstract void validate();

    @Override
    public boolean continueExecution() {
        // validate() runs only on the first call, so its remote checks are not repeated. Later
        // calls just return the state it left.
        if (!validated) {
            validated = true;
            validate();
        }
        return super.continueExecution();
    }

    @Override
    public Path getSourcePath() {
        return sourcePath;
    }

    @Override
    public Path getTargetPath() {
        return targetPath;
    }

    /**
     * Adds to the tree the files that a file includes through IFILE lines and that stand in the
     * source directory (a relative name stands there); each goes to the same place under the
     * target directory. Includes are followed up to three levels.
     *
     * @param reader gives the lines of a source file, empty when it cannot be read
     */
    static void addIncludedFiles(final List<IFileNode> tree, final Path sourceDir, final Path targetDir,
                                 final Path file, final Function<Path, List<String>> reader, final int level) {
        // Calls deeper than MAX_IFILE_LEVEL return at once. The count starts at the level the
        // caller passes.
        if (level > MAX_IFILE_LEVEL) {
            return;
        }
        for (String line : reader.apply(file)) {
            // Lines are trimmed, so an indented IFILE line also counts here.
            String trimmed = line.trim();
            int eq = trimmed.indexOf('=');
            if (eq < 0 || !trimmed.substring(0, eq).trim().equalsIgnoreCase("IFILE")) {
                continue;
            }
            // A relative name resolves against the source directory, and an absolute one stays as
            // it is. normalize() removes "..", so with source /s the name ../x.ora becomes /x.ora
            // and is rejected below.
            Path included = sourceDir.resolve(Paths.get(trimmed.substring(eq + 1).trim())).normalize();
            // startsWith compares whole path elements, so /s2/x.ora is outside /s. A file already
            // in the tree is not added again, which also ends include loops.
            if (!included.startsWith(sourceDir)
                    || tree.stream().anyMatch(n -> n.getSourcePath().equals(included))) {
                continue;
            }
            // The target keeps the same relative place: /s/sub/a.ora under source /s goes to
            // /t/sub/a.ora under target /t.
            tree.add(new IFileNode(included, targetDir.resolve(sourceDir.relativize(included))));
            // The walk is depth first, so a file's own includes come right after it in the tree.
            addIncludedFiles(tree, sourceDir, targetDir, included, reader, level + 1);
        }
    }
}
