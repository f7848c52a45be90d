/*
 * Runs the YesOrNo parent check on the value with no builder setter of its own. Only when that
 * check reports no failure does it register checkClass and the untrimmed value on the builder
 * through addRunCheck.
 */
package oracle.patch.config.validators;

import java.util.Optional;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

public class CheckOnOff extends YesOrNo {

    private final Class<?> checkClass;

    private CheckOnOff(
        final Class<?> checkClass,
        final String value,
        final String prefix,
        final String parameterName) {
        super(null, value, prefix, parameterName, false);
        this.checkClass = checkClass;
    }

    public static ValidationSupplier<CheckOnOff> newSupplier(final Class<?> checkClass) {
        return (value, prefix, parameterName) -> new CheckOnOff(checkClass, value, prefix, parameterName);
    }

    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        final Optional<String[]> failure = super.validateAndBuild(builder);
        // A parent failure returns here, so no run check is added for a rejected value.
        if (failure.isPresent()) return failure;

        builder.addRunCheck(checkClass, value);

        return Optional.empty();
    }
}
