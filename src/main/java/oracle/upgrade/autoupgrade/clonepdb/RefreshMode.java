/*
 * Declares three named refresh mode constants: NONE, MANUAL and AUTO.
 */
package oracle.upgrade.autoupgrade.clonepdb;

public enum RefreshMode {
    NONE,
    MANUAL,
    AUTO;
}
