/*
 * Requires a value that has passed the YesOrNo parent check to equal one required text, ignoring
 * case. On a mismatch it returns FV_FAIL messages naming requiredValue. On a match it passes true
 * to the Boolean builder setter when the trimmed value equals YES ignoring case, otherwise false.
 */
package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

public class FixedValue extends YesOrNo {

    private final String requiredValue;

    private FixedValue(
        final String requiredValue,
        final Function<PatchConfigBuilder, Consumer<Boolean>> builderMethod,
        final String value,
        final String prefix,
        final String parameter) {
        super(builderMethod, value, prefix, parameter, false);
        this.requiredValue = requiredValue;
    }

    public static ValidationSupplier<FixedValue> newSupplier(
        final String requiredValue,
        final Function<PatchConfigBuilder, Consumer<Boolean>> builderMethod) {
        return (value, prefix, parameter) -> new FixedValue(requiredValue, builderMethod, value, prefix, parameter);
    }

    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        final Optional<String[]> failure = super.validateAndBuild(builder);
        if (failure.isPresent()) return failure;

        // Example: with requiredValue NO, the value yes returns FV_FAIL, while No passes and the
        // setter receives false.
        if (!value.equalsIgnoreCase(requiredValue)) {
            return Optional.of(new String[] {
                lang.entxt("FV_FAIL", parameterName, prefix, requiredValue),
                lang.txt("FV_FAIL", parameterName, prefix, requiredValue)});
        }
        getBuilderMethod().ifPresent(
            b -> b.apply(builder).accept(value.trim().equalsIgnoreCase("YES")));

        return Optional.empty();
    }
}
