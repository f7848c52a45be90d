package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;

/**
 * Writes the working copy over the target file.
 */
public interface Replaceable extends Continuable, Reportable {

    /**
     * The flushers shown delete the working copy once its content has been written.
     */
    void replace(Path workingPath, Path targetPath);
}
