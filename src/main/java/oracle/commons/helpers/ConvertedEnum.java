package oracle.commons.helpers;

/**
 * Base of the constant classes that were enums: the constants are public static fields, so a
 * subclass can add its own (see Utilities.getStaticFields for their values()).
 */
public abstract class ConvertedEnum {

    /**
     * @return the name of the constant, as Enum.name() gives it
     */
    public abstract String name();

    /**
     * Kept equal to name(), as for an enum, so a printed constant reads the same as before.
     */
    @Override
    public String toString() {
        return name();
    }
}
