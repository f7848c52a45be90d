package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;

/**
 * Interface that signatures implementations that can verify if local and or target system file
 * is viable for further process of validation.
 */
public interface FsVerifiable extends Continuable, Reportable {

    /**
     * Getter for the full path of the file on the remote or local source system.
     *
     * @return {@link Path} object that denotes full path to file.
     * If path is null, it is expected that it should be dealt with
     * in Validation Fs steps.
     */
    Path getSourcePath();

    /**
     * Getter for the full path of the file on the local target system.
     *
     * @return {@link Path} object that denotes full path to file.
     * If path is null, it is expected that it should be dealt with
     * in Validation Fs steps.
     */
    Path getTargetPath();
}
