package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Path;

/**
 * One file of a network file tree: the main file or a file that it includes through IFILE. The
 * stages of the orchestration fill in the local copies.
 */
public class IFileNode {

    private final Path sourcePath;
    private final Path targetPath;
    private Path sourceCopy;
    private Path workingPath;

    public IFileNode(final Path sourcePath, final Path targetPath) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        // Until a stage sets a copy, the copy is the source file itself. workingPath stays null
        // until it is set.
        this.sourceCopy = sourcePath;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    public Path getTargetPath() {
        return targetPath;
    }

    public Path getSourceCopy() {
        return sourceCopy;
    }

    public void setSourceCopy(final Path sourceCopy) {
        this.sourceCopy = sourceCopy;
    }

    public Path getWorkingPath() {
        return workingPath;
    }

    public void setWorkingPath(final Path workingPath) {
        this.workingPath = workingPath;
    }
}
