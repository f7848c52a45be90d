/*
 * Accepts any text for a configuration parameter without checking it. Each supplier call builds
 * one validator for one value, and validateAndBuild passes the value to the builder setter when
 * one is present. It never reports a failure.
 */
package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

public class AlwaysPass extends PatchConfigValidator<String> {

    AlwaysPass(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
        final String value,
        final String prefix,
        final String parameter) {
        super(value, prefix, parameter, builderMethod);
    }

    public static ValidationSupplier<AlwaysPass> newSupplier(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {
        return (value, prefix, parameter) -> new AlwaysPass(builderMethod, value, prefix, parameter);
    }

    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {
        // Trimming means surrounding whitespace never reaches the builder.
        getBuilderMethod().ifPresent(
            b -> b.apply(builder).accept(value.trim()));
        return Optional.empty();
    }
}
