/*
 * Two-state marker telling whether a stage has finished or not started.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

public enum StageStatus {
    FINISHED,
    NOT_STARTED
}
