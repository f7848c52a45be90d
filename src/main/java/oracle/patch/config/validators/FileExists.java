/*
 * Checks that a parameter names an existing regular file. N/A is accepted with nothing sent to the
 * builder. Any other value must be a path for which Files.isRegularFile is true, and only then is
 * the untrimmed value passed to the builder setter. A missing path or a directory returns the
 * FILE_FAIL_NOT_FOUND message pair.
 */
package oracle.patch.config.validators;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

public class FileExists extends PatchConfigValidator<String> {

    private FileExists(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
        final String value,
        final String prefix,
        final String parameter) {
        super(value, prefix, parameter, builderMethod);
    }

    public static ValidationSupplier<FileExists> newSupplier(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {
        return (value, prefix, parameter) -> new FileExists(builderMethod, value, prefix, parameter);
    }

    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        if (value.equals("N/A")) return Optional.empty();

        // A relative value is resolved against the process working directory.
        final Path filePath = Paths.get(value);

        if (Files.isRegularFile(filePath)) {

            getBuilderMethod().ifPresent(
                b -> b.apply(builder).accept(value));

            return Optional.empty();

        } else {

            return Optional.of(new String[] {
                lang.entxt("FILE_FAIL_NOT_FOUND", parameterName, prefix),
                lang.txt("FILE_FAIL_NOT_FOUND", parameterName, prefix)});
        }
    }
}
