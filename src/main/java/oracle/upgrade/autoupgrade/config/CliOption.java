/*
 * Lists the command-line options; val() gives the exact token CLIParamsVerifier registers with
 * Commons CLI.
 */
package oracle.upgrade.autoupgrade.config;

public enum CliOption {
    SETTINGS("settings"),
    CONFIG("config"),
    CONFIG_VALUES("config_values"),
    REGEN_HASH("regen_hash"),
    FOLLOWER("follower"),
    PREUPGRADE("preupgrade"),
    HELP("help"),
    MODE("mode"),
    VERSION("version"),
    LISTCHECKS("listchecks"),
    DEBUG("debug"),
    RESTORE_ON_FAIL("restore_on_fail"),
    NO_CONSOLE("noconsole"),
    SILENT("silent"),
    CONSOLE("console"),
    CREATE_SAMPLE("create_sample_file"),
    CLEAR_RECOVERY_DATA("clear_recovery_data"),
    ZIP("zip"),
    SID("sid"),
    /**
     * The token is the single letter "d", so this option is typed as -d.
     */
    ZIP_DESTINATION("d"),
    SYSTEM_RESTORE("restore"),
    JOBS("jobs"),
    ERROR_CODE("error_code"),
    LOAD_PASSWORD("load_password");

    private final String val;

    public String val() {
        return val;
    }

    CliOption(String val) {
        this.val = val;
    }
}
