package oracle.upgrade.commons.reports;

/**
 * The formats of the reports.
 */
public enum Format {
    TEXT,
    HTML,
    XML,
    /**
     * LOG is set both by the classic log and by the log after the upgrade.
     */
    LOG,
    CFG
}
