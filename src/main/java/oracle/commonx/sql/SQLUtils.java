package oracle.commonx.sql;

/**
 * Constants to support SQLClient in running queries.
 */
public class SQLUtils {
    /**
     * Hard-coded marker for SQL output to recognize when read from stdout
     */
    public static final String outputMarker = "AutoUpgrade###login.sql DONE###AutoUpgrade";

    /**
     * Set the echo on in SQLPlus session
     */
    public static final String SQL_SETTINGS_ECHO_ON = "set echo on time on timing on";
    /**
     * Set the echo off in SQLPlus session
     */
    public static final String SQL_SETTINGS_ECHO_OFF = "set wrap off echo off heading off pagesize 0 linesize 12000";
    /**
     * Set the feedback off in SQLPlus session
     */
    public static final String SQL_SETTINGS_FEEDBACK_OFF = " feedback off";
    /**
     * Set the feedback on in SQLPlus session
     */
    public static final String SQL_SETTINGS_FEEDBACK_ON = " feedback on";

    /**
     * This class holds constants only. The feedback settings start with a space so they can be
     * appended to an echo setting, as doSqlCmds does.
     */
    private SQLUtils() {
    }

}
