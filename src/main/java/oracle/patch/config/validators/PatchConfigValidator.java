package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfigBuilder;

/**
 * Checks one value of the config file and, when it passes, hands it to the builder of its
 * database entry.
 *
 * @param <T> the type the builder method takes
 */
public abstract class PatchConfigValidator<T> {

    protected final Language lang = Language.getInstance();
    /**
     * Validators are made before the loggers of the run exist, so they do not log.
     */
    protected final UpgLogger logger = Utilities.getNoLoggingLogger();
    /**
     * The assembler passes "N/A" for a value the config file lacks, so validators must handle that
     * text.
     */
    protected final String value;
    protected final String prefix;
    protected final String parameterName;
    private final Function<PatchConfigBuilder, Consumer<T>> builderMethod;

    /**
     * @param value the value read from the config file
     * @param prefix the prefix of the database entry
     * @param parameterName the name of the parameter
     * @param builderMethod the builder method the accepted value goes to, e.g. "b -&gt; b::folder";
     *        null when the validator sets nothing
     */
    protected PatchConfigValidator(final String value, final String prefix, final String parameterName,
            final Function<PatchConfigBuilder, Consumer<T>> builderMethod) {
        this.value = value;
        this.prefix = prefix;
        this.parameterName = parameterName;
        this.builderMethod = builderMethod;
    }

    /**
     * Empty when no builder method was given, so the validator then sets nothing.
     */
    protected Optional<Function<PatchConfigBuilder, Consumer<T>>> getBuilderMethod() {
        return Optional.ofNullable(builderMethod);
    }

    /**
     * Checks the value and, when it passes, sets it in the builder.
     *
     * @return empty when the value passes, otherwise the failure message in English and in the
     *         user's language
     */
    public abstract Optional<String[]> validateAndBuild(PatchConfigBuilder builder);
}
