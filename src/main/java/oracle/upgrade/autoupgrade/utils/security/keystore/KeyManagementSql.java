/*
 * String templates for administering TDE keystores and wallets. Most are complete statements
 * ending in a semicolon, with %s slots filled in order by positional formatting.
 * CREATE_AUTO_LOGIN_WALLET is an orapki command line rather than SQL. EXTERNAL_STORE and
 * FORCE_KEYSTORE are bare clause fragments. quote wraps a value in double quotes for slots the
 * template leaves unquoted.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

/**
 * Provides string helpers to TDE SQL queries
 */
public class KeyManagementSql {
    // ADMINISTER KEY MANAGEMENT SQL commands
    public static final String CREATE_KEYSTORE = "ADMINISTER KEY MANAGEMENT CREATE KEYSTORE %s identified by %s;";

    /**
     * Its only slot is the keystore password; the container variant below adds one more slot after
     * "with backup".
     */
    public static final String SET_KEY = "ADMINISTER KEY MANAGEMENT SET KEY IDENTIFIED BY %s with backup;";

    public static final String SET_KEY_WITH_CONTAINER = "ADMINISTER KEY MANAGEMENT SET KEY IDENTIFIED BY %s with backup %s;";

    /**
     * Slots in order are the source keystore path, its password, the target keystore path and its
     * password. The template single-quotes the paths but not the passwords.
     */
    public static final String MERGE_KEYSTORE = "ADMINISTER KEY MANAGEMENT merge keystore '%s' identified by %s into existing keystore '%s' identified by %s with backup;";

    /**
     * Slots in order are the export secret, the quoted file path, a free clause slot and the
     * keystore password.
     */
    public static final String EXPORT_KEYS = "ADMINISTER KEY MANAGEMENT export keys with secret %s to '%s' %s identified by %s;";

    public static final String IMPORT_KEYS = "ADMINISTER KEY MANAGEMENT import keys with secret %s from '%s' %s identified by %s with backup;";

    /**
     * The key identifier is single-quoted by the template, and the free slot sits between it and
     * the password.
     */
    public static final String USE_KEY = "ADMINISTER KEY MANAGEMENT use key '%s' %s identified by %s with backup;";

    /**
     * The password is inserted verbatim, so any quoting it needs must already be applied.
     */
    public static final String OPEN_PASSWORD_KEYSTORE = "ADMINISTER KEY MANAGEMENT SET KEYSTORE OPEN IDENTIFIED BY %s;";

    public static final String CLOSE_PASSWORD_KEYSTORE = "ADMINISTER KEY MANAGEMENT SET KEYSTORE CLOSE IDENTIFIED BY %s;";

    /**
     * The second slot follows the password, in the same position as in the matching CLOSE
     * template.
     */
    public static final String OPEN_PASSWORD_KEYSTORE_WITH_CONTAINER = "ADMINISTER KEY MANAGEMENT SET KEYSTORE OPEN IDENTIFIED BY %s %s;";

    public static final String CLOSE_PASSWORD_KEYSTORE_WITH_CONTAINER = "ADMINISTER KEY MANAGEMENT SET KEYSTORE CLOSE IDENTIFIED BY %s %s;";

    /**
     * This template has no slot and can be run without formatting.
     */
    public static final String CLOSE_AUTO_LOGIN_KEYSTORE = "ADMINISTER KEY MANAGEMENT SET KEYSTORE CLOSE;";

    public static final String CLOSE_AUTO_LOGIN_KEYSTORE_WITH_CONTAINER = "ADMINISTER KEY MANAGEMENT SET KEYSTORE CLOSE %s;";

    /**
     * Slots are the keystore location, then its password.
     */
    public static final String CREATE_AUTO_LOGIN_KEYSTORE = "ADMINISTER KEY MANAGEMENT CREATE AUTO_LOGIN KEYSTORE FROM KEYSTORE %s IDENTIFIED BY %s;";

    public static final String CREATE_LOCAL_AUTO_LOGIN_KEYSTORE = "ADMINISTER KEY MANAGEMENT CREATE LOCAL AUTO_LOGIN KEYSTORE FROM KEYSTORE %s IDENTIFIED BY %s;";

    /**
     * The template supplies the double quotes, so the container name goes in bare.
     */
    public static final String SET_CONTAINER = "alter session set container = \"%s\";";

    /**
     * The older ALTER SYSTEM wallet syntax takes only the password.
     */
    public static final String CREATE_WALLET = "alter system set encryption key identified by %s;";

    public static final String OPEN_PASSWORD_WALLET = "alter system set encryption wallet open identified by %s;";

    public static final String CLOSE_PASSWORD_WALLET = "alter system set encryption wallet close identified by %s;";

    // orapki command
    public static final String CREATE_AUTO_LOGIN_WALLET = "orapki wallet create -wallet %s -pwd %s -auto_login_local";

    public static final String CLOSE_AUTO_LOGIN_WALLET = "alter system set encryption wallet close;";

    public static final String EXTERNAL_STORE = "external store";

    /**
     * SCOPE=SPFILE writes the parameter to the server parameter file only.
     */
    public static final String SET_EXTERNAL_KEYSTORE = "ALTER SYSTEM SET EXTERNAL_KEYSTORE_CREDENTIAL_LOCATION = '%s' SCOPE=SPFILE;";

    /**
     * Slots are the secret value, then the auto-login keystore location; the client and tag are
     * fixed.
     */
    public static final String ADD_SECRET = "ADMINISTER KEY MANAGEMENT ADD SECRET '%s' FOR CLIENT 'TDE_WALLET' USING TAG 'TDE keystore password' TO LOCAL AUTO_LOGIN KEYSTORE '%s';";

    /**
     * This statement has no slots.
     */
    public static final String SET_TDE_CONFIGURATION = "ALTER SYSTEM SET TDE_CONFIGURATION=\"KEYSTORE_CONFIGURATION=FILE\" scope=both;";

    /**
     * The first slot is the PDB keystore password and the second is the root keystore password;
     * UNITE_PDB uses the same order.
     */
    public static final String ISOLATE_PDB = "ADMINISTER KEY MANAGEMENT isolate keystore identified by %s from root keystore identified by %s with backup;";

    public static final String UNITE_PDB = "ADMINISTER KEY MANAGEMENT unite keystore identified by %s with root keystore identified by %s with backup;";

    /**
     * This is a clause fragment rather than a full statement, so it has no semicolon.
     */
    public static final String FORCE_KEYSTORE = "FORCE KEYSTORE";

    public static final String SKIP_OPTION = "";

    /**
     * The private constructor prevents instantiation.
     */
    private KeyManagementSql() {
        // Static access
    }

    /**
     * Adds one double quote on each side and escapes nothing, e.g. quote("pw") returns "pw" with
     * the quotes included.
     */
    public static String quote(String str) {
        return "\"" + str + "\"";
    }
}
