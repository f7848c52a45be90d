/*
 * Converts a text value into a constant of a given enum type and passes that constant to the
 * builder setter. The value is trimmed and upper-cased before Enum.valueOf, so " yes " matches a
 * constant named YES. An unknown name returns ENUM_FAIL messages listing every constant name in
 * sorted order. When optional is set, N/A in any case is accepted with nothing passed to the
 * builder.
 */
package oracle.patch.config.validators;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

public class EnumValidation<T extends Enum<T>> extends PatchConfigValidator<T> {

    final Class<T> enumClass;
    final boolean optional;

    EnumValidation(
        final Class<T> enumClass,
        final Function<PatchConfigBuilder, Consumer<T>> builderMethod,
        final String value,
        final String prefix,
        final String parameterName,
        final boolean optional) {

        super(value, prefix, parameterName, builderMethod);

        this.enumClass = enumClass;
        this.optional = optional;
    }

    public static <T extends Enum<T>> ValidationSupplier<EnumValidation<T>> newSupplier(
        final Class<T> enumClass,
        final Function<PatchConfigBuilder, Consumer<T>> builderMethod,
        final boolean optional) {
        return (value, prefix, parameterName) -> new EnumValidation<>(enumClass, builderMethod, value, prefix, parameterName, optional);
    }

    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        // Only optional parameters take this shortcut. For a required one, N/A is looked up as a
        // constant name, which no Java enum can declare because of the slash, so it fails.
        if (optional && value.equalsIgnoreCase("N/A")) return Optional.empty();

        final T instance;

        try {

            instance = Enum.valueOf(enumClass, value.trim().toUpperCase());

        } catch (IllegalArgumentException e) {

            // Example: constants C, A, B produce the text "A, B, C" in the message.
            final String allowedValues = Arrays.stream(enumClass.getEnumConstants())
                .map(Enum::name)
                .sorted()
                .collect(Collectors.joining(", "));

            return Optional.of(new String[] {
                lang.entxt("ENUM_FAIL", parameterName, prefix, allowedValues),
                lang.txt("ENUM_FAIL", parameterName, prefix, allowedValues)});
        }

        getBuilderMethod().ifPresent(
            b -> b.apply(builder).accept(instance));

        return Optional.empty();
    }
}
