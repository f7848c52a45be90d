/*
 * Groups the regular expressions used to classify lines of SQL or tool output into error
 * categories such as general errors, ignorable errors, errors that stop processing, fatal errors,
 * init parameter errors and warnings. Each constant joins its patterns into one alternation and
 * compiles it once when the enum is loaded.
 */
package oracle.commonx.errors;

import java.util.regex.Pattern;

/**
 * This enum brings into a simple structure the error patterns that need to be checked, each as a simple kind of a value
 */
public enum ErrConstants {
    SQL_ERRORS(
           "^PLS-",
           "^\\.?ORA-",
           "^SP2-",
           "^LRM-",
           "^SQL>\\s+PLS-",
           "^SQL>\\s+\\.?ORA-",
           "^SQL>\\s+SP2-",
           "^SQL>\\s+LRM-",
           "^CATCTL FATAL ERROR",
           "^Warning:",
            "^AutoUpgException",
            "^Error:"
    ),
    /**
     * The PDB warning entry has no ^ anchor and its dots match any character, so it matches that
     * text anywhere in a line.
     */
    IGNORE_ERRORS(
            "^\\.?ORA-32004",
            "^\\.?ORA-32006",
            "Warning: PDB altered with errors.",
            "^\\.?ORA-20001:.*WWV_FLOW.*"       //APEX (WWV_FLOW) error
    ),
    STOP_ERRORS(
            "^\\.?ORA-01034",
            "^\\.?ORA-03113",
            "^\\.?ORA-03114",
            "^\\.?ORA-03135",
            "^\\.?ORA-12547",
            "^SP2-0157",
            "^SP2-0751",
                        "^SP2-0640",
            "^\\.?ORA-01109",
            "^\\.?ORA-01012",
            "^\\.?ORA-01652"
    ),
    FATAL_ERRORS(
            "^\\.?ORA-00600",
            "^\\.?ORA-07445"

    ),
    INITPARAM_ERROR(
            "^LRM-00101"
    ),
    WARNINGS(
            "^AUTOUPGRADE_INVALID_OBJECT_FOUND"
    ),
    /**
     * Common Patterns
     */
    EXECUTESQL_COMMON_ERRORS("^(((\\.?ORA|PLS|SP2)-(\\d{4,5}))|Warning):(.*)$")

    ;

    private final String val;
    private final Pattern regex;
    ErrConstants(String... code){
        // Joining with "|" makes a line match if any one pattern matches; each alternative keeps
        // its own ^ anchor.
        this.val = String.join("|",code);
        regex = Pattern.compile(this.val);
    }

    public String getVal() {
        return val;
    }

    public Pattern getRegex() {
        return regex;
    }
}
