/*
 * Delegates format checking of a custom environment value to CommonConfigUtils.validateCustomEnv.
 * A false result returns the FORMAT_FAIL message pair for the parameter and prefix. Otherwise the
 * value is passed to the builder setter when one is present.
 */
package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.commonx.config.CommonConfigUtils;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

public class CustomEnvValidation extends PatchConfigValidator<String> {

    public CustomEnvValidation(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
        final String value,
        final String prefix,
        final String parameterName) {
        super(value, prefix, parameterName, builderMethod);
    }

    public static ValidationSupplier<CustomEnvValidation> newSupplier(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {
        return (value, prefix, parameterName) -> new CustomEnvValidation(builderMethod, value, prefix, parameterName);
    }

    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        // There is no N/A shortcut here, so N/A also goes to validateCustomEnv and its result
        // decides.
        if (!CommonConfigUtils.validateCustomEnv(value, logger)) {
            return Optional.of(new String[] {
                lang.entxt("FORMAT_FAIL", parameterName, prefix),
                lang.txt("FORMAT_FAIL", parameterName, prefix)});
        }

        // The value is handed over as given, without trimming.
        getBuilderMethod().ifPresent(
            b -> b.apply(builder).accept(value));

        return Optional.empty();
    }
}
