package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;

/**
 * Merges the content of the source file into the working copy of the target file.
 */
public interface Mergeable extends Continuable, Reportable {

    /**
     * The implementations shown report an IOException through fail() rather than throwing it.
     */
    void merge(Path sourcePath, Path workingPath);
}
