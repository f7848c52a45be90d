package oracle.patch.config;

import oracle.patch.config.validators.PatchConfigValidator;

/**
 * Makes the validator of one config parameter value.
 *
 * @param <T> the validator type
 */
@FunctionalInterface
public interface ValidationSupplier<T extends PatchConfigValidator<?>> {

    /**
     * @param value the value read from the config file
     * @param prefix the prefix of the database entry, e.g. "patch1"
     * @param parameterName the name of the parameter
     * @return the validator of the value
     */
    T get(String value, String prefix, String parameterName);
}
