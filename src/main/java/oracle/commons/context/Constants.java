package oracle.commons.context;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import oracle.commons.helpers.Utilities;
import oracle.commonx.pojos.Container;

/**
 * Used for default type definition, used in most cases wherever a new size value is defined.
 */
public final class Constants { //should be a final class
    //The name of the new format of getting dates should be date_format_<your format name>
    public static final String DATE_FORMAT_DAY_LSJ = "MMM-dd HH:mm";
    public static final String DATE_FORMAT_TIME_LSJ = "HH:mm:ss";
    public static final String DATE_FORMAT_SECONDS_LSJ = "MMM-dd HH:mm:ss";
    public static final String DATE_FORMAT_SECONDS="yy/MM/dd HH:mm:ss";

    //constructor should be private for any final classes, even with no behaviour.
    private Constants() {
    }

    /**
     * c_ - stands for constants
     * _kb - displays the size, k for kilo, b for bytes
     * whenever you need to display a number that is sized 1024, please use variable-naming convention based on c_name
     */
    public static long c_kb = 1024;
    /**
     * Not final, and derived once at class load from the current c_kb, so reassigning c_kb later
     * leaves c_mb and the rest unchanged. Multiplying by a long keeps the arithmetic in long: c_tb
     * = 1099511627776, beyond int range.
     */
    public static long c_mb = 1024 * c_kb;
    public static long c_gb = 1024 * c_mb;
    public static long c_tb = 1024 * c_gb;
    /**
     * Possible standard minimum sizes of the tablespaces, in KBs.
     */
    public static long c_sysaux_minsz_kb = 500 * c_kb;
    /**
     * As with sysaux, counts are in KB: undo is 400 * 1024 = 409600 KB (400 MB) and temp is 204800
     * KB (200 MB).
     */
    public static long c_undo_minsz_kb = 400 * c_kb;
    public static long c_temp_minsz_kb = 200 * c_kb;

    /**
     * Read once at class load, so later changes to the processors available to the JVM are not
     * reflected.
     */
    public static final int CPU_CORES = Runtime.getRuntime().availableProcessors();
    //Attribute Constants
    public static final String NOT_DEFINED = "N/A";
    public static final String SEMI_COLON = ";";
    public static final String COLON = ":";
    public static final String SPACE = " ";
    public static final String SINGLE_QUOTE = "'";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String COMMA = ",";
    /**
     * Platform line separator, whereas the SQL statement constants below always end in a literal
     * newline character.
     */
    public static final String NEW_LINE = System.lineSeparator();
    public static final String FILE_SEP = File.separator;
    public static final String DIR_SEP = File.pathSeparator;
    public static final String TAB = "\t";
    public static final String QUERY_DELIMITER = ":_:";

    /**
     * System Information
     */
    public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    /**
     * A null placeholder of type Version; calling any method on it throws NullPointerException, so
     * compare it only by reference.
     */
    public static final Version NONE = null;
    public static final String TMP_DIR = System.getProperty("java.io.tmpdir");
    public static final String USER_DIR = System.getProperty("user.dir");
    public static final String USERNAME = System.getProperty("user.name");

    /**
     * Environment of the user who started the tool; null where a variable is not set.
     */
    public static final String ORACLE_HOME_ENV = System.getenv("ORACLE_HOME");
    public static final String ORACLE_SID_ENV = System.getenv("ORACLE_SID");
    public static final String TNS_ADMIN_ENV = System.getenv("TNS_ADMIN");
    public static final String ORACLE_TARGET_HOME_ENV = System.getenv("ORACLE_TARGET_HOME");
    public static final String ORACLE_TARGET_VERSION_ENV = System.getenv("ORACLE_TARGET_VERSION");

    /**
     * Patterns and the operating systems Meta Command definitions.
     * &#42;NIX - single command
     * Windows - the command processor "cmd" was added with a specified PATH.
     */
    public static final String SERVICES_ALL = "services=all";
    public static final String ARCHIVELOG = "ARCHIVELOG";

    /**
     * Substring tests on the lowercased os.name, computed once at class load; IS_LINUX matches any
     * name containing "nux".
     */
    public static final boolean IS_WINDOWS = OS_NAME.contains("windows");
    public static final boolean IS_SOLARIS = OS_NAME.contains("sunos");
    public static final boolean IS_AIX = OS_NAME.contains("aix");
    public static final boolean IS_HPUX = OS_NAME.contains("hpux") || OS_NAME.contains("hp-ux");
    public static final boolean IS_ZOS = OS_NAME.contains("s390x");
    public static final boolean IS_LINUX = OS_NAME.contains("nux");

    public enum WindowsUsers {
        Administrator,
        SYSTEM;
    }

    public enum WindowsGroups {
        Administrators,
        ORA_DBA
    }

    public static final String WINDOWS_CMD_PTH = Utilities.getWindowsCmd();
    // WINDIR is set on Windows only; elsewhere the default keeps the class loadable.
    public static final Path WINDOWS_SYSTEM_DIR = Paths.get(System.getenv().getOrDefault("WINDIR", "C:\\Windows"), "System32");
    public static final String WINDOWS_CMD_PAR = "/C";
    /**
     * Relative directories, should not be combined but should be used as part of the java.nio Files directories
     * <li/>File.separator could be combined as the following : File.separator + DBS_WINDOWS
     */
    public static final String DBS_POSIX = FILE_SEP + "dbs";
    public static final String DBS_WINDOWS = FILE_SEP + "database";
    public static final String JOBMGR_DIR = "cfgtoollogs" + FILE_SEP + "upgrade" + FILE_SEP + "auto";
    /**
     * Both choices start with the file separator, so this can be appended directly to a home
     * directory string, e.g. home + "/dbs".
     */
    public static final String pfileForTZUpgPath = IS_WINDOWS ? DBS_WINDOWS : DBS_POSIX;

    public static final String POSTUPG_CLEANUP_FILE = "catpostdbcdriver.sql";

    public static final int START_VERSION_FOR_2_DIGIT_COMPARISON = 18;

    public static final String PREUPGRADE = "preupgrade";
    public static final String WINDOWS_EXE = ".exe";
    public static final String WINDOWS_BAT = ".bat";
    public static final String WINDOWS_CMD = ".cmd";
    //the optional windows extension for the executables
    public static final String OPTIONAL_WINDOWS_EXE_EXTENSION = IS_WINDOWS ? WINDOWS_EXE : "";

    public static final String fullDateFormat = "yyyy-MM-dd HH:mm:ss";
    public static final String PDBSEED = "PDB$SEED";

    public static final String CDBROOT = "CDB$ROOT";
    public static final Container CDBROOT_CONTAINER = Container.newContainer("1", "0", "0", "CDB$ROOT"
            , false, false, false, "N/A", false, false, "1");
    //pay attention, that you can use this below only if you know that this only will be possible to execute on 12.1.0.1+ version
    public static final String SET_CONTAINER_TO_PDB_SEED = "alter session set container=PDB$SEED;\n";
    /**
     * Statements end with ";" and a newline so several can be concatenated into one script.
     */
    public static final String ORACLE_SCRIPT_ON = "alter session set \"_oracle_script\"=true;\n";
    public static final String ORACLE_SCRIPT_OFF = "alter session set \"_oracle_script\"=false;\n";
    public static final String CLOSE_PDB = "alter pluggable database close immediate force instances=all;\n";
    public static final String CLOSE_PDB_12101 = "alter pluggable database PDB$SEED close immediate instances=all;\n";
    public static final String OPEN_PDB_RW = "alter pluggable database open read write instances=all;\n";
    public static final String OPEN_PDBSEED_RO = "alter pluggable database PDB$SEED open read only instances=all;\n";

    /**
     * Counts rows with a non-null NAME, so 0 means no recovery destination is configured.
     */
    public static final String RECOVERY_FILE_DEST = "select count(*) FROM SYS.V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;";
    /**
     * upper(name) makes the match independent of the case in which the parameter name is stored.
     */
    public static final String RECOVERY_FILE_DEST_SIZE = "select VALUE bytes from sys.v$parameter where upper(name)='DB_RECOVERY_FILE_DEST_SIZE';";

    public static final String CATCTL_ORA = "catctl.ora";

    //ignore errors regular expression
    public static final String IGNORE_ERRORS_REGEXP = "([a-zA-Z0-9$-:> ]+\\s*(,?\\s*[a-zA-Z0-9$-:> ])+)$";
    public static final String IGNORE_ERRTAG = "ignore_errors";

    //Tablespaces
    public static final String SYSTEM_TBS = "SYSTEM";
    public static final String SYSAUX_TBS = "SYSAUX";
    public static final String YES = "YES";
    public static final String NO = "NO";
    public static final String RESTORE = "RESTORE";

    public static final String ACTION_START = "STARTED";
    public static final String ACTION_END = "FINISHED";
    /**
     * Suffixes appended to a message key, e.g. key "X" + err gives "X.ERROR".
     */
    public static final String err = ".ERROR";
    public static final String cse = ".CAUSE";
    public static final String actn = ".ACTION";

    public static final String HASHTAG = "#";

    /**
     * Legacy error codes, raised as "CODE#detail" messages.
     */
    public static final String ERROR1511 = "ERROR1511";
    public static final String ERROR1603 = "ERROR1603";

    //language constants
    public static final String AUTOPREUPGRADE_LANG_TEXT = "/resources/autoupgrade/lang/text";
    public static final String ERROR_MANAGEMENT_LANG_TEXT = "/resources/common/error_mgtm/errors";


    //Defaults
    public static final long C_UNKNOWN_NUMBER = -1L;
    public static final String C_UNKNOWN_STRING = "UNKNOWN";

    /**
     * Components
     * <li/>Desupported component list : AMD, APEX, EXF, RUL
     */
    public static final ArrayList<String> DESUPPORTED_SERVER_COMPONENTS = new ArrayList<>(Arrays.asList("AMD", "APEX", "EXF", "RUL"));

    /**
     * Case-insensitive; allows whitespace between IFILE and '=' and takes the rest of the line as
     * the value. With matches() the line must start with IFILE.
     */
    public static final Pattern IFILES_PATTERN = Pattern.compile("IFILE(\\s)*=.*", Pattern.CASE_INSENSITIVE);

    /**
     * A job row of the lsj table (see TableBuilder), e.g.
     * "|  100|ORCL|DBUPGRADE|EXECUTING|RUNNING|Mar-11 10:00|10:05:00|35%Upgraded|". Groups: 1 job,
     * 2 database, 3 stage, 4 operation, 5 status, 6 and 7 start day and time, 8 to 10 the
     * update time, 11 the message (may be empty).
     */
    public static final Pattern LSJ_PATTERN = Pattern.compile(
            "\\|\\s*(\\d+)\\s*\\|\\s*(\\S+)\\s*\\|\\s*(\\S+)\\s*\\|\\s*(\\S+)\\s*\\|\\s*(\\S+)\\s*\\|"
            + "\\s*(\\S+)\\s+(\\S+)\\s*\\|\\s*(\\d+):(\\d+):(\\d+)\\s*\\|\\s*(.*?)\\s*\\|");
    public static final int IFILE_MAX_LIMIT = 10;

}
