/*
 * Kinds of job monitor a utility may supply through getJobMonitor.
 */
package oracle.commons.config;

public enum MonitorType {
    DEPLOY,
    RESTORE,
    NONE
}
