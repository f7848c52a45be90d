/*
 * Names two sets of checks: PREUPGRADE and AUTOUPGRADE.
 */
package oracle.upgrade.commons.dbinspector.tools;

public enum ChecksSet {
    PREUPGRADE,
    AUTOUPGRADE
}
