package oracle.commons.boot;

/**
 * An empty context enum. It should not include any constants.
 *
 */
enum DefaultContext
{
    /**
     * Has no constants, so no common context maps to a value under the default options.
     */
    ;
}
