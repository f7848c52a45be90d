package oracle.upgrade.commons.io.pfile;

/**
 * What a fixup does to a parameter of a PFILE.
 */
public enum PFileOperation {
    /** add the parameter with the value, commenting out an existing setting */
    ADD,
    /** comment the parameter out */
    DELETE,
    /** set the value where the parameter is set, otherwise add it */
    UPDATE_OR_ADD,
    /** set the value only where the parameter is set to a lower number */
    UPDATE_IF_GREATER
}
