/*
 * Defines the fixed set of command-line option constants, each wrapping the literal option text,
 * and gives each one a name() that maps that text back to the constant's field name so the objects
 * can stand in for enum values. The name is worked out once, in the constructor, and cached in a
 * final field; later calls just return the cached value.
 */
package oracle.commons.config;

import java.util.Locale;

import oracle.commons.helpers.ConvertedEnum;

/**
 * Command line options, each holding the option's string value.<br>
 * <br>
 * name() is overridden to return the constant name matching the option's value.
 */
public class CliOption extends ConvertedEnum {

    /**
     * The string passed to each constructor is the option text itself; for most constants the
     * field name is that text upper-cased, and name() handles the exceptions.
     */
    public static final CliOption SETTINGS = new CliOption("settings");
    public static final CliOption CONFIG = new CliOption("config");
    public static final CliOption CONFIG_VALUES = new CliOption("config_values");
    public static final CliOption REGEN_HASH = new CliOption("regen_hash");
    public static final CliOption LISTCHECKS = new CliOption("listchecks");
    public static final CliOption HELP = new CliOption("help");
    public static final CliOption MODE = new CliOption("mode");
    public static final CliOption VERSION = new CliOption("version");
    public static final CliOption DEBUG = new CliOption("debug");
    public static final CliOption RESTORE_ON_FAIL = new CliOption("restore_on_fail");
    public static final CliOption NO_CONSOLE = new CliOption("noconsole");
    public static final CliOption SILENT = new CliOption("silent");
    public static final CliOption CONSOLE = new CliOption("console");
    public static final CliOption CREATE_SAMPLE = new CliOption("create_sample_file");
    public static final CliOption CLEAR_RECOVERY_DATA = new CliOption("clear_recovery_data");
    public static final CliOption ZIP = new CliOption("zip");
    public static final CliOption ZIP_EXCLUSION_LIST = new CliOption("zip_exclusion_list");
    public static final CliOption SID = new CliOption("sid");
    /**
     * The short text "d" cannot be upper-cased into this field's name, so name() maps it
     * explicitly to "ZIP_DESTINATION".
     */
    public static final CliOption ZIP_DESTINATION = new CliOption("d");
    public static final CliOption SYSTEM_RESTORE = new CliOption("restore");
    public static final CliOption JOBS = new CliOption("jobs");
    public static final CliOption ERROR_CODE = new CliOption("error_code");
    public static final CliOption LOAD_PASSWORD = new CliOption("load_password");
    public static final CliOption LOAD_WIN_CREDENTIAL = new CliOption("load_win_credential");
    public static final CliOption AUTO_CONFIG = new CliOption("auto_config");

    private final String val;
    private final String name;

    /**
     * val must be assigned before name() runs because name() reads it; at that point the name
     * field is still null, so name() derives the value instead of returning the cache. A null val
     * throws NullPointerException in name()'s switch.
     */
    public CliOption(String val) {
        this.val = val;
        this.name = name();
    }

    public String val() {
        return this.val;
    }

    @Override
    public String name() {
        // The cached name is non-null only once construction has finished; during the
        // constructor's own call this test fails and the value is derived below.
        if (name != null) {
            return name;
        }

        // Only four option texts differ from their field names; for example "restore" yields
        // "SYSTEM_RESTORE" rather than "RESTORE", and "noconsole" yields "NO_CONSOLE".
        switch (val) {
            case "noconsole":
                return "NO_CONSOLE";
            case "d":
                return "ZIP_DESTINATION";
            case "restore":
                return "SYSTEM_RESTORE";
             case "create_sample_file":
                 return "CREATE_SAMPLE";
            default:
                // Locale.ENGLISH keeps the result independent of the JVM's default locale, so
                // "listchecks" always becomes "LISTCHECKS" even where a default locale cases the
                // letter i differently.
                return this.val.toUpperCase(Locale.ENGLISH);
        }
    }
}
