package oracle.upgrade.autoupgrade.utils.errors;

import java.util.regex.Pattern;

/**
 * Naming rule of the error classes and codes.
 */
public final class AutoUpgExceptionV2 {

    /**
     * An error class name: the code letters (group 1) and its number (group 2), e.g. UPG1000 or
     * COM116; shown to the user as UPG-1000.
     */
    public static final Pattern EXCEPTION_NAME_PATTERN = Pattern.compile("^([A-Z]+)(\\d{3,4})$");

    /**
     * Holds only the pattern; the class cannot be instantiated.
     */
    private AutoUpgExceptionV2() {
    }
}
