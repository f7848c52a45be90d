package oracle.upgrade.commons.reports;

/**
 * The types of the values of the parameters in a report in XML.
 */
enum ParamType {
    c_param_type_number(1),
    c_param_type_string(2),
    c_param_type_version(3),
    c_param_type_other(4);

    /**
     * val is kept apart from the ordinal and starts at 1.
     */
    final int val;

    ParamType(int val) {
        this.val = val;
    }
}
