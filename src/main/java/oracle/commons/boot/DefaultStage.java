package oracle.commons.boot;

/**
 * An empty stage enum. It should not include any constants.
 *
 */
enum DefaultStage
{
    /**
     * The lone semicolon ends an empty constant list, so this enum has no values.
     */
    ;
}
