/*
 * Validates a yes/no parameter value and, when it is valid, passes the matching boolean to the
 * entry's builder.
 */
package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

/**
 * Accepts YES or NO, ignoring case and surrounding whitespace, and hands the builder true for
 * YES.
 */
public class YesOrNo extends PatchConfigValidator<Boolean> {

    /**
     * Only the constructor sets this. newSupplier always passes false, so a value of N/A fails
     * when it comes through that supplier.
     */
    private final boolean optional;

    /**
     * @param optional whether "N/A" (any case) is accepted too, without calling the builder
     */
    protected YesOrNo(
        final Function<PatchConfigBuilder, Consumer<Boolean>> builderMethod,
        final String value,
        final String prefix,
        final String parameterName,
        final boolean optional) {
        super(value, prefix, parameterName, builderMethod);
        this.optional = optional;
    }

    public static ValidationSupplier<YesOrNo> newSupplier(
        final Function<PatchConfigBuilder, Consumer<Boolean>> builderMethod) {
        return (value, prefix, parameterName) -> new YesOrNo(builderMethod, value, prefix, parameterName, false);
    }

    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        // Returns before any check or builder call, so an optional parameter left at N/A keeps
        // whatever the builder already holds.
        if (optional && value.equalsIgnoreCase("N/A")) return Optional.empty();

        // Trimming lets " yes " pass, while the failure message quotes the value as read.
        final String answer = value.trim();
        if (!answer.equalsIgnoreCase("YES") && !answer.equalsIgnoreCase("NO")) {
            return Optional.of(new String[] {
                lang.entxt("YN_FAIL", parameterName, prefix, value),
                lang.txt("YN_FAIL", parameterName, prefix, value)});
        }

        // For example, "Yes" gives true and "no" gives false.
        getBuilderMethod().ifPresent(
            b -> b.apply(builder).accept(answer.equalsIgnoreCase("YES")));

        return Optional.empty();
    }
}
