/*
 * Checks a listener-creation setting. The literal N/A is accepted with nothing sent to the
 * builder. Any other value must pass a NetCA validity check. A rejected value returns the UCM_38
 * message pair, entxt then txt, naming the createListener parameter, the value and the prefix. An
 * accepted value is trimmed and passed to the builder setter when one is given.
 */
package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.netca.NetCA;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;
import oracle.patch.pojo.PatchDirectory;

public class CreateListenerValidation extends PatchConfigValidator<String> {

    CreateListenerValidation(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
        final String value,
        final String prefix,
        final String parameter) {
        super(value, prefix, parameter, builderMethod);
    }

    public static ValidationSupplier<CreateListenerValidation> newSupplier(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {
        return (value, prefix, parameter) -> new CreateListenerValidation(builderMethod, value, prefix, parameter);
    }

    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        // N/A is compared exactly, so lowercase n/a or padded text goes on to the NetCA check.
        if (value.equals("N/A")) return Optional.empty();

        // The NetCA instance is only used for isValidConfigParameter and is given the temporary
        // patch directory.
        final NetCA oNetCA = new NetCA(
            "N/A",
            logger,
            PatchDirectory.TEMP_DIR.getDir());

        if (!oNetCA.isValidConfigParameter(value)) {
            return Optional.of(new String[] {
                lang.entxt("UCM_38", CommonConfigParameters.createListener.getName(), value, prefix),
                lang.txt("UCM_38", CommonConfigParameters.createListener.getName(), value, prefix)});
        }

        getBuilderMethod().ifPresent(
            b -> b.apply(builder).accept(value.trim()));

        return Optional.empty();
    }
}
