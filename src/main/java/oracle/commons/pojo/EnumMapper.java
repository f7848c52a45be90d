package oracle.commons.pojo;

/**
 * An enum of a utility whose constants stand, by name, for the constants of a common enum that the
 * shared code uses.
 *
 * @param <E> the utility's enum
 * @param <C> the common enum
 * @param <M> the mapper that resolves common constants to the utility's ones
 */
public interface EnumMapper<E extends Enum<E>, C extends Enum<C>, M> {

    /**
     * @param common a constant of the common enum
     * @return whether this constant stands for the given common one
     */
    default boolean isSameAs(final Enum<?> common) {
        // The cast holds only for an enum implementation. Only names are compared, so equal names
        // in unrelated enums also match.
        return ((Enum<?>) this).name().equals(common.name());
    }
}
