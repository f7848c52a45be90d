/*
 * Narrows EnumValidation so that exactly one constant is allowed. The parent parses the value
 * first and returns any failure. This class then parses the value again and compares it by
 * identity with enumValue. Any other constant is rejected with FV_FAIL, and a match is passed to
 * the builder setter.
 */
package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

public class FixedEnumValidation<T extends Enum<T>> extends EnumValidation<T> {

    private final Enum<T> enumValue;

    public FixedEnumValidation(
        final Enum<T> enumValue,
        final Function<PatchConfigBuilder, Consumer<T>> builderMethod,
        final String value,
        final String prefix,
        final String parameterName) {

        // The enum class comes from the expected constant, and optional is false, so N/A is never
        // skipped.
        super(enumValue.getDeclaringClass(), builderMethod, value, prefix, parameterName, false);

        this.enumValue = enumValue;
    }

    public static <T extends Enum<T>> ValidationSupplier<FixedEnumValidation<T>> newSupplier(
        final Enum<T> enumValue,
        final Function<PatchConfigBuilder, Consumer<T>> builderMethod) {
        return (value, prefix, parameterName) -> new FixedEnumValidation<>(enumValue, builderMethod, value, prefix, parameterName);
    }

    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        final Optional<String[]> failure = super.validateAndBuild(builder);
        if (failure.isPresent()) return failure;

        // This valueOf cannot throw here: the parent reported no failure for the same text, and
        // optional is false.
        final T instance = Enum.valueOf(enumClass, value.trim().toUpperCase());
        if (instance != enumValue) {
            return Optional.of(new String[] {
                lang.entxt("FV_FAIL", parameterName, prefix, enumValue),
                lang.txt("FV_FAIL", parameterName, prefix, enumValue)});
        }

        getBuilderMethod().ifPresent(
            b -> b.apply(builder).accept(instance));

        return Optional.empty();
    }
}
