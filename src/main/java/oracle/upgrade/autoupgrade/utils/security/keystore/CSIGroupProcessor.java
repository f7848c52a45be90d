/*
 * Carries out the ARU-CSI console commands on a KeyStoreManager. ADD stores a numeric CSI under
 * the alias "CSI", DELETE removes it, LIST checks that it is loaded and tries to register it, and
 * SAVE calls addKeyPair and then raises the "KS.SEQUENCE" counter. Removing an existing CSI alias
 * resets an updater class, and LIST registers with one; both classes are found by name at run
 * time, and any lookup or invocation failure becomes COM116. Messages for the user go through
 * PasswordConsoleUtils, which prints them and logs them.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM116;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE100;
import oracle.commons.utils.errors.TDE105;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Handling the ARU-CSI group of commands (add, delete, list, save)
 */
public class CSIGroupProcessor {
    private final KeyStoreManager keyStoreManager;
    private final PasswordConsoleUtils utils;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    public CSIGroupProcessor(KeyStoreManager keyStoreManager, UpgLogger logger) {
        this(keyStoreManager, new PasswordConsoleUtils(logger), logger);
    }

    /**
     * Package-private so the console helper can be supplied instead of built from the logger.
     */
    CSIGroupProcessor(KeyStoreManager keyStoreManager, PasswordConsoleUtils utils, UpgLogger logger) {
        this.keyStoreManager = keyStoreManager;
        this.utils = utils;
        this.logger = logger;
    }

    public void process(PasswordConsoleOption option, String optionParams) throws CommonException {
        logger.info(lang.entxt("LOG_TWO_VALUES", option, optionParams));

        switch (option) {
            case ADD:
                // Accepts "-csi" followed by digits only, in any case and with leading spaces. For
                // example, " -CSI 12345" matches, while "-csi 12a" or "csi 12" is rejected with
                // ARU_INVALID_ID.
                Pattern optionPattern = Pattern.compile("^\\s*-csi\\s+(\\d+)$", Pattern.CASE_INSENSITIVE);
                Matcher optionMatcher = optionPattern.matcher(optionParams);
                if (!optionMatcher.matches()) {
                    utils.printToScreenAndLog("ARU_INVALID_ID");
                    return;
                }
                int csi;
                try {
                    // Digits can still overflow an int: "-csi 99999999999" passes the pattern but
                    // fails here and is reported as CSI_INVALID_CSI.
                    csi = Integer.parseInt(optionMatcher.group(1));
                }
                catch (NumberFormatException e) {
                    utils.printToScreenAndLog("CSI_INVALID_CSI");
                    return;
                }
                // The CSI alias is stored before the key pair is added, so a failure in addCSI
                // leaves the key pair untouched.
                addCSI(csi);
                PasswordConsoleUtils.addKeyPair(keyStoreManager);
                break;
            case DELETE:
                deleteCSI();
                break;
            case LIST:
                listCSI();
                break;
            case SAVE:
                // The key pair is added first, and the sequence is raised only if that did not
                // throw.
                PasswordConsoleUtils.addKeyPair(keyStoreManager);
                incrementSequence();
                break;
            default:
                logger.info(lang.entxt("PC_OPTION_NOT_IMPLEMENTED", option, "ARU-CSI"));
        }
    }

    private void addCSI(int csiNumber) throws CommonException {
        // Replacing deletes the old alias first, and with it resets the updater connection, before
        // the new number is written.
        boolean removeExisting = removeExisting();
        if (removeExisting) {
            utils.printToScreenAndLog("CSI_REPLACE");
        }
        // The supplier builds a fresh char array from the number's digits each time it is called.
        keyStoreManager.addAlias("CSI", () -> String.valueOf(csiNumber).toCharArray());
    }

    void deleteCSI() throws COM116, TDE100, TDE105 {
        // deleteCSI prints a message only when there was no alias to delete; a successful delete
        // stays silent.
        if (!removeExisting()) {
            utils.printToScreenAndLog("CSI_NO_DELETE_ALIAS", BootSettingConstants.UTILITY_NAME);
        }
    }

    private boolean removeExisting() throws COM116, TDE100, TDE105 {
        // The updater reset runs only when an alias was actually removed.
        boolean deleteAlias = keyStoreManager.deleteAlias("CSI");
        if (deleteAlias) {
            runResetUsingReflection(logger);
        }
        return deleteAlias;
    }

    void listCSI() throws CommonException {
        boolean csiLoaded = keyStoreManager.hasAlias("CSI");
        if (csiLoaded) {
            // Registration also needs the ARU_MAP/ARU_SECRET credentials, so a CSI alone only
            // yields CSI_REQUIRE_ARU.
            if (!KeyStore.getInstance().hasCredentials("ARU_MAP", "ARU_SECRET")) {
                utils.printToScreenAndLog("CSI_REQUIRE_ARU", BootSettingConstants.UTILITY_NAME);
            }
            else {
                try {
                    // Any failure, including COM116 from reflection, is reported as
                    // CSI_ALIAS_LOADED_FAIL with its root message rather than thrown.
                    runRegisterUsingReflection(logger);
                    utils.printToScreenAndLog("CSI_ALIAS_LOADED_OK");
                }
                catch (Exception e) {
                    utils.printToScreenAndLog("CSI_ALIAS_LOADED_FAIL", Utilities.getRootMessage(e, false));
                }
            }
        }
        else {
            utils.printToScreenAndLog("CSI_NO_ALIAS_LOADED");
        }
    }

    private void incrementSequence() throws CommonException {
        // The counter starts at "1" when absent; otherwise the stored value is read through
        // usePassword and stored again plus one, so 4 becomes 5.
        if (!keyStoreManager.hasAlias("KS.SEQUENCE")) {
            keyStoreManager.addAlias("KS.SEQUENCE", () -> "1".toCharArray());
        }
        else {
            KeyStore.getInstance().usePassword(seqNumber -> {
                int addOne = Utilities.charArrayToInt(seqNumber) + 1;
                keyStoreManager.addAlias("KS.SEQUENCE", () -> Utilities.intToCharArray(addOne));
            },"KS.SEQUENCE" );
        }
    }

    /**
     Contact and run bootstrapped-updater
     */
    void runRegisterUsingReflection( UpgLogger logger )
        throws COM116
    {
        try {
            // Gets the singleton through its static getInstance and calls register(true) on it.
            Class<?> clazz = Class.forName( "oracle.patch.updater.OracleUpdater" );
            Method getInstanceMethod = clazz.getDeclaredMethod( "getInstance" );
            Object instance = getInstanceMethod.invoke( null );
            Method registerMethod = clazz.getMethod( "register", boolean.class );
            registerMethod.invoke( instance, true );
        }
        catch ( ClassNotFoundException | InvocationTargetException
                | NoSuchMethodException | IllegalAccessException e ) {
            logger.warn( lang.entxt( "", e ) );
            // Every reflective failure is wrapped as COM116, so callers handle a single checked
            // error type.
            throw new COM116( e );
        }
    }

    /**
     Reset the bootstrapped-updater connection
     */
    void runResetUsingReflection( UpgLogger logger )
        throws COM116
    {
        try {
            Class<?> clazz = Class.forName( "oracle.patch.updater.UpdaterConnection" );
            // resetAndDelete is invoked statically, hence the null receiver.
            Method resetMethod = clazz.getDeclaredMethod( "resetAndDelete" );
            resetMethod.invoke( null );
        }
        catch ( ClassNotFoundException | InvocationTargetException
                | NoSuchMethodException | IllegalAccessException e ) {
            logger.warn( lang.entxt( "", e ) );
            throw new COM116( e );
        }
    }
}
