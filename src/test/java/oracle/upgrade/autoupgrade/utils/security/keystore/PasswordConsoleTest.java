/*
 * Drives PasswordConsole.runKeyStoreConsole by replacing System.in with scripted lines and
 * capturing System.out. The printed text is checked against the default Language messages, and the
 * wallet files in the temp folder are checked too. The password suppliers of KeyStoreManager and
 * the BootSettings options are static. So setUp sets them before each test, and tearDown restores
 * the streams and resets KeyStore and the options. Before each console run, the keystore in use is
 * chosen with KeyStore.replaceKeyStore.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.boot.BootSettings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeOptions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the keystore console of -load_password on scripted standard input, for a config with the
 * database ORCL; the wallet password and the secrets are given through the prompts of
 * KeyStoreManager.
 */
class PasswordConsoleTest {

    private static final String WALLET_PASSWORD = "Welcome_1";

    @TempDir
    Path dir;

    private final UpgLogger logger = Utilities.getNoLoggingLogger();
    private final Language lang = Language.getInstanceWithDefaultResources();
    /**
     * A proxy config that answers only getSid and getOptionalTargetCdb. Any other call throws an
     * exception naming the method, so an unexpected getter shows up as a failure.
     */
    private final List<CommonConfig> configs = Collections.singletonList((CommonConfig) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {CommonConfig.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getSid":
                        return "ORCL";
                    case "getOptionalTargetCdb":
                        return Optional.empty();
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }));

    /**
     * The original streams are captured at construction so that console and tearDown can put them
     * back.
     */
    private final InputStream in = System.in;
    private final PrintStream out = System.out;

    @BeforeEach
    void setUp() {
        BootSettings.resetOptions();
        BootSettings.setOptions(AutoUpgradeOptions::new);
        // Method references on String::toCharArray return a fresh array on every call, so clearing
        // one array does not affect the next.
        KeyStoreManager.newWalletPassword = WALLET_PASSWORD::toCharArray;
        KeyStoreManager.existingWalletPassword = WALLET_PASSWORD::toCharArray;
        KeyStoreManager.newSecretPassword = "tde secret"::toCharArray;
    }

    @AfterEach
    void tearDown() {
        System.setIn(in);
        System.setOut(out);
        KeyStore.reset();
        BootSettings.resetOptions();
    }

    private String console(String... lines) throws Exception {
        // A newline is added after the last command so that it too is read as a complete line.
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            new PasswordConsole(configs, false, logger).runKeyStoreConsole();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void entriesAreAddedListedSavedAndFoundAgain() throws Exception {
        KeyStore.replaceKeyStore(new EmptyKeyStore(dir), logger);
        // Traced through the script: ORCL is added to TDE, which is the group in use before any
        // group command. DB9 is an unknown SID. orcl with user system goes into PWD and shows in
        // the list. SECRET is refused with the valid groups listed. frobnicate is unsupported.
        // group tde is accepted in lower case. The save is confirmed, and the ORCL delete that
        // follows makes exit ask to save, answered no.
        String text = console("add ORCL", "add DB9", "group PWD", "add orcl -user system", "list", "group SECRET",
                "frobnicate", "group tde", "save", "yes", "delete ORCL", "exit", "no");

        assertTrue(text.contains(lang.txt("PCG_ADDED", "TDE", "ORCL")), text);
        assertTrue(text.contains(lang.txt("PCG_UNKNOWN_SID", "DB9")), text);
        assertTrue(text.contains("|orcl|system|"), text);
        assertTrue(text.contains(lang.txt("PC_NO_GROUP", "SECRET", "[MOS, PWD, RMAN, TDE]")), text);
        assertTrue(text.contains(lang.txt("PC_UNSUPPORTED_OPTION")), text);
        assertTrue(text.contains(lang.txt("PCG_DELETED", "TDE", "ORCL")), text);
        assertTrue(text.contains(lang.txt("PC_SAVE_BEFORE_EXIT", BootSettings.utilityName.get())), text);
        assertTrue(Files.exists(dir.resolve("ewallet.p12")) && Files.exists(dir.resolve("cwallet.sso")));

        // a later console finds the saved entries, the unsaved delete included back
        KeyStore.reset();
        // KeyStore is reset first, so the saved wallet is opened afresh instead of reusing the
        // instance of the first run.
        KeyStore.replaceKeyStore(ModifiableKeyStore.newInstanceForExistingKeystore(dir, logger), logger);
        text = console("list", "group PWD", "list", "exit");
        // ORCL is listed again because its delete was never saved.
        assertTrue(text.contains("|ORCL|"), text);
        assertTrue(text.contains("|system|"), text);
        // Nothing was changed in this run, so exit does not ask to save.
        assertFalse(text.contains(lang.txt("PC_SAVE_BEFORE_EXIT", BootSettings.utilityName.get())), text);

        // a later run reads the password from the saved keystore
        final StringBuilder secret = new StringBuilder();
        // usePassword hands the secret stored under the group.sid key TDE.ORCL to the given
        // consumer.
        new PopulatedKeyStore(dir, logger, false).usePassword(secret::append, "TDE.ORCL");
        assertEquals("tde secret", secret.toString());
    }

    @Test
    void aWrongKeystorePasswordIsRefused() throws Exception {
        KeyStore.replaceKeyStore(new EmptyKeyStore(dir), logger);
        console("group pwd", "add ORCL -user system", "exit", "yes", "no");
        assertFalse(Files.exists(dir.resolve("cwallet.sso")));

        // Only the existing-wallet supplier changes, so the next open uses a password other than
        // the one the console ran with.
        KeyStoreManager.existingWalletPassword = "Wrong_pwd1"::toCharArray;
        assertThrows(ConfigurationError.class, () -> new PopulatedKeyStore(dir, logger, true));
    }
}
