package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commons.helpers.Utilities;

public class CommonTDEUtils {

    CommonTDEUtils() {}

    /**
     * Clears the given char[]
     * Calls Utilities class
     *
     * @param array char[] to be cleared
     */
    static void clearCharArray(char[] array) {
        // Clears the array so that secret characters do not stay in memory.
        Utilities.clearCharArray(array);
    }
}
