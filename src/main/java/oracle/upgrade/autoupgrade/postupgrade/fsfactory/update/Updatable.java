package oracle.upgrade.autoupgrade.postupgrade.fsfactory.update;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;

/**
 * Signature of the class responsible for updating File content.
 * Depending on the implementation, update can consist of update of just one option
 * across a file or across whole set of files belonging to a particular code package.
 */
public interface Updatable extends Continuable, Reportable {

    /**
     * This is how Updater gets access to file it needs to update.
     * @param filePath - path to file
     */
    void setFileToUpdate(Path filePath);
}
