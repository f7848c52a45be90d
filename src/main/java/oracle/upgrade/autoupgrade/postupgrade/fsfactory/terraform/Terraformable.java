package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;

/**
 * Prepares the ground for the change of a file: a local working copy that the later stages edit,
 * holding the target file, or the source file when there is no target yet.
 */
public interface Terraformable extends Continuable, Reportable {

    /**
     * @param sourcePath the source file, as the validator found it
     * @param targetPath the target file, as the validator found it
     */
    void terraform(Path sourcePath, Path targetPath);

    /**
     * @return a local copy of the source file that can be read
     */
    Path getSourceCopy();

    /**
     * @return the local working copy
     */
    Path getWorkingPath();
}
