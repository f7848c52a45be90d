package oracle.upgrade.commons.helpers;

/**
 * The few helpers that need nothing but the JDK, so they can be used where the rest of the
 * framework is not loaded (e.g. the REST plug-in). Utilities extends it.
 */
public class BasicUtilities {

    protected BasicUtilities() {
    }

    /**
     * @return the Windows command processor: the ComSpec variable when set, otherwise "cmd.exe"
     *         from the PATH
     */
    public static String getWindowsCmd() {
        final String comSpec = System.getenv("ComSpec");
        // A bare "cmd.exe" is found through the PATH. An empty ComSpec is still returned as is.
        return comSpec != null ? comSpec : "cmd.exe";
    }
}
