package oracle.upgrade.autoupgrade.rest;

import java.io.File;

/**
 * Constants of the REST plug-in: the content types of the answers and where the upgrade utility
 * puts its logs and status files under a task's log folder.
 */
public final class Constants {

    private Constants() {
    }

    public static final String SEPARATOR = File.separator;

    public static final String NEW_LINE = System.lineSeparator();

    /**
     * The folder of the utility's own logs under its global log folder, with separators on both
     * sides.
     */
    private static final String LOGS_BASE = String.join(SEPARATOR, "", "cfgtoollogs", "upgrade", "auto", "");

    public static final String AUTOLOGFILE = LOGS_BASE + "autoupgrade.log";

    public static final String USERLOGFILE = LOGS_BASE + "autoupgrade_user.log";

    public static final String ERRLOGFILE = LOGS_BASE + "autoupgrade_err.log";

    public static final String PROGRESSFILE = LOGS_BASE + String.join(SEPARATOR, "status", "progress.json");

    public static final String STATUSFILE = LOGS_BASE + String.join(SEPARATOR, "status", "status.json");

    /**
     * The output of the utility's process, in the task's folder.
     */
    public static final String CONSOLEFILE = "console.out";

    /**
     * The content types of the answers.
     */
    public enum MIME_TYPE {
        JSON("application/json"),
        HTML("text/html"),
        XML("application/xml"),
        TEXT("text/plain");

        public final String value;

        MIME_TYPE(final String value) {
            this.value = value;
        }
    }
}
