package oracle.upgrade.commons.reports;

/**
 * The status levels of the checks in a report in XML, kept in its Status attribute.
 */
enum Severity {
    /**
     * val is the Status number written to the XML. ordering puts errors first (0) and successes
     * last (4), so it differs from val.
     */
    c_check_level_success(0, 4),
    c_check_level_info(1, 3),
    c_check_level_warning(2, 1),
    c_check_level_error(3, 0),
    c_check_level_recommend(4, 2);

    final int val;
    private final int ordering;

    Severity(int val, int ordering) {
        this.val = val;
        this.ordering = ordering;
    }

    /**
     * @return the order of the level in a report: errors first, then warnings, recommendations,
     * information and successes
     */
    int getOrdering() {
        return ordering;
    }

    /**
     * @param status the Status attribute
     * @return the level whose value it is
     */
    static Severity getSeverity(String status) {
        // Spaces around the number are allowed. Text that is not a number throws
        // NumberFormatException, and an unknown number throws IllegalArgumentException.
        int val = Integer.parseInt(status.trim());
        for (Severity s : values()) {
            if (s.val == val) {
                return s;
            }
        }
        throw new IllegalArgumentException(status);
    }

    /**
     * @return the level of a check severity
     */
    static Severity of(oracle.upgrade.commons.dbinspector.tools.Severity severity) {
        // For example, WARNING maps to c_check_level_warning. A check severity with no level of
        // that name throws IllegalArgumentException.
        return valueOf("c_check_level_" + severity.name().toLowerCase());
    }
}
