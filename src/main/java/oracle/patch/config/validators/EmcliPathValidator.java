/*
 * Validates a directory that should hold an emcli executable by reusing the DirectoryValidator
 * chain. A value of N/A skips every check but is still passed to the builder setter. Any other
 * value must be absolute and a directory, and its emcli entry must pass
 * Utilities.validateExecutable. The supplier fixes this check list, so callers choose only the
 * builder setter.
 */
package oracle.patch.config.validators;

import static oracle.patch.config.validators.DirectoryValidation.EMCLI_MUST_BE_EXECUTABLE;
import static oracle.patch.config.validators.DirectoryValidation.MUST_BE_ABSOLUTE;
import static oracle.patch.config.validators.DirectoryValidation.MUST_BE_DIRECTORY;
import static oracle.patch.config.validators.DirectoryValidation.SKIP_IF_NOT_DEFINED;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

public class EmcliPathValidator extends DirectoryValidator {
    EmcliPathValidator(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
            final String value,
            final String prefix,
            final String parameterName,
            final List<DirectoryValidation> validationTypes) {

        super(builderMethod, value, prefix, parameterName, validationTypes);
    }
    public static ValidationSupplier<DirectoryValidator> newSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {
        // Order matters: checks run in list order and the first failure stops the chain, so a
        // relative path fails before emcli is looked up.
        return (value, prefix, parameter) -> new EmcliPathValidator(builderMethod, value, prefix, parameter, Arrays.asList(SKIP_IF_NOT_DEFINED, MUST_BE_ABSOLUTE, MUST_BE_DIRECTORY, EMCLI_MUST_BE_EXECUTABLE));
    }

}
