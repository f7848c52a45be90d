package oracle.upgrade.autoupgrade.utils.rollback.pojos;

/**
 * Kinds of change made to a line of a file.
 */
public enum EditType {
    ADD,
    REMOVE,
    REPLACE
}
