/*
 * An immutable record of one plug-in violation row that turns the raw cause, type and status
 * strings into enums when it is built. Callers test the cause with hasCause and search the message
 * with a regex through matchesMessage. getReportableString formats a short report line, and
 * toString gives a labelled dump of all fields.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginViolation {
    private final String name;
    private final PluginCause cause;
    private final PluginViolation.Type type;
    private final int errorNumber;
    private final int line;
    private final String message;
    private final PluginViolation.Status status;
    private final String action;
    private final int conId;

    /**
     * Each constant holds the text its cause is matched against, ignoring case; "sql patch" maps
     * to SQLPATCH.
     */
    public enum PluginCause {
        APEX("APEX"),
        APP_ROOT_TO_PDB("Application Root to Non-Application PDB"),
        BLOCK_SIZE("block size"),
        COMPONENT("Option"),
        MASTER_KEY("Master key must be set in the CDB"),
        NONCDB_TO_PDB("Non-CDB to PDB"),
        SQLPATCH("SQL Patch"),
        VERSION_MISMATCH("VSN not match"),
        WALLET_KEY("Wallet Key Needed"),
        UNKNOWN("Unknown"),
        ;

        private final String causeText;

        PluginCause(String causeText) {
            this.causeText = causeText;
        }

        /**
         * The first constant whose text equals the input, ignoring case, wins; unmatched or null
         * input yields UNKNOWN, because equalsIgnoreCase returns false for null.
         */
        static PluginCause deriveCause(String cause) {
            return Arrays.stream(PluginCause.values())
                    .filter(c -> c.causeText.equalsIgnoreCase(cause))
                    .findFirst()
                    .orElse(PluginCause.UNKNOWN);
        }

        public String getCauseText() {
            return causeText;
        }
    }

    public enum Type {
        ERROR,
        WARNING
    }

    public enum Status {
        IGNORE,
        PENDING,
        RESOLVED
    }

    /**
     * Unlike cause, type and status go through valueOf, which is exact and case-sensitive:
     * "warning" throws IllegalArgumentException and null throws NullPointerException.
     */
    public PluginViolation(String name, String cause, String type, int errorNumber, int line, String message, String status, String action, int conId) {
        this.name = name;
        this.cause = PluginCause.deriveCause(cause);
        this.type = PluginViolation.Type.valueOf(type);
        this.errorNumber = errorNumber;
        this.line = line;
        this.message = message;
        this.status = PluginViolation.Status.valueOf(status);
        this.action = action;
        this.conId = conId;
    }

    public String getName() {
        return this.name;
    }

    public PluginViolation.PluginCause getCause() {
        return this.cause;
    }

    public PluginViolation.Type getType() {
        return this.type;
    }

    public int getErrorNumber() {
        return this.errorNumber;
    }

    public int getLine() {
        return this.line;
    }

    public String getMessage() {
        return this.message;
    }

    public PluginViolation.Status getStatus() {
        return this.status;
    }

    public String getAction() {
        return this.action;
    }

    public int getConId() {
        return this.conId;
    }

    public boolean hasCause(PluginViolation.PluginCause cause) {
        return getCause() == cause;
    }

    /**
     * find searches anywhere in the message, so the pattern need not match the whole text.
     */
    public boolean matchesMessage(Pattern pattern) {
        Matcher m = pattern.matcher(getMessage());
        return m.find();
    }

    public String getReportableString() {
        // Joins name, container id, type, status, trimmed message and action with single spaces,
        // e.g. "PDB1 3 ERROR PENDING bad option run script".
        return this.getName() + " " + this.getConId() + " " + this.getType() + " " + this.getStatus() + " " + this.getMessage().trim() + " " + this.getAction();
    }

    @Override
    public String toString() {
        // Unlike the reportable string, this includes cause, error number and line, and leaves the
        // message untrimmed.
        return "Name [" + this.getName() + "]Cause [" + this.getCause() + "]Type [" + this.getType() + "]Erorr# [" + this.getErrorNumber() + "]Line [" + this.getLine() + "]Message [" + this.getMessage() + "]Status [" + this.getStatus() + "]Action [" + this.getAction() + "]ConId [" + this.getConId() + "]";
    }
}
