package oracle.security.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.HexFormat;

import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in replacement for the maker's wallet library, written from the program's calls.
 *
 * A wallet is a directory with ewallet.p12, a PKCS12 key store (JDK java.security.KeyStore)
 * protected by the wallet password, and optionally cwallet.sso, the auto-login copy: the same
 * entries in a PKCS12 key store protected by the fixed, public AUTO_LOGIN_PASSWORD, so it opens
 * without the user's password and is guarded only by its file permissions (owner only). Each
 * secret is one secret-key entry whose key bytes are the UTF-8 text "alias NUL user NUL secret"
 * (user empty except for credentials). The JDK lower-cases PKCS12 entry names, so the exact alias
 * travels in the value and the entries are simply numbered. The JDK takes only ASCII passwords
 * for PKCS12, so it is given the UTF-8 bytes of the password in hex.
 */
public class OracleWallet {

    private static final String EWALLET = "ewallet.p12";
    private static final String CWALLET = "cwallet.sso";

    /** Not a secret: it only gives the auto-login copy the PKCS12 form. */
    private static final char[] AUTO_LOGIN_PASSWORD = "auto-login".toCharArray();

    private OracleSecretStore store;

    /** copy of the wallet password; null when the wallet was opened through auto-login */
    private char[] password;

    /** directory the wallet was opened from or last saved to */
    private Path dir;

    /**
     * Starts a new, empty wallet in memory; saveAs writes it. The password is copied.
     */
    public void create(char[] pwd) throws IOException {
        if (!isValidPassword(pwd)) {
            throw new IOException("The wallet password does not meet the password rules");
        }
        store = new OracleSecretStore();
        password = pwd.clone();
        dir = null;
    }

    /**
     * Opens the wallet in dir: ewallet.p12 with the password, or cwallet.sso when pwd is null. A
     * wrong password raises an IOException whose message says "incorrect password".
     */
    public void open(String dir, char[] pwd) throws IOException {
        final Path walletDir = Paths.get(dir);
        final KeyStore ks = load(walletDir.resolve(pwd == null ? CWALLET : EWALLET), pwd == null ? AUTO_LOGIN_PASSWORD : pwd);
        final OracleSecretStore loaded = new OracleSecretStore();
        try {
            final KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(jdkPassword(pwd == null ? AUTO_LOGIN_PASSWORD : pwd));
            for (String name : Collections.list(ks.aliases())) {
                final KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(name, protection);
                final String[] parts = new String(entry.getSecretKey().getEncoded(), StandardCharsets.UTF_8).split("\0", 3);
                loaded.secrets.put(parts[0], parts[2].toCharArray());
                if (!parts[1].isEmpty()) {
                    loaded.users.put(parts[0], parts[1]);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        this.store = loaded;
        this.password = pwd == null ? null : pwd.clone();
        this.dir = walletDir;
    }

    private static KeyStore load(Path file, char[] pwd) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            final KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, jdkPassword(pwd));
            return ks;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new IOException("incorrect password", e);
            }
            throw e;
        }
    }

    /**
     * Writes ewallet.p12 into dir, and refreshes cwallet.sso there if it exists, so the
     * auto-login copy keeps the same secrets. Needs the wallet to have been opened with its
     * password or created.
     */
    public void saveAs(String dir) throws IOException {
        if (password == null) {
            throw new IOException("The wallet was opened without its password");
        }
        this.dir = Paths.get(dir);
        write(this.dir.resolve(EWALLET), password);
        if (Files.exists(this.dir.resolve(CWALLET))) {
            saveLSSO();
        }
    }

    /**
     * Writes the auto-login copy cwallet.sso next to the saved wallet.
     */
    public void saveLSSO() throws IOException {
        if (dir == null) {
            throw new IOException("The wallet has not been saved");
        }
        write(dir.resolve(CWALLET), AUTO_LOGIN_PASSWORD);
    }

    /**
     * Deletes the auto-login copy cwallet.sso next to the saved wallet, if there is one.
     */
    public void deleteSSOWallet() throws IOException {
        if (dir == null) {
            throw new IOException("The wallet has not been saved");
        }
        Files.deleteIfExists(dir.resolve(CWALLET));
    }

    private void write(Path file, char[] pwd) throws IOException {
        try {
            final KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            final KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(jdkPassword(pwd));
            int i = 0;
            for (String alias : store.secrets.keySet()) {
                final String value = alias + '\0' + store.users.getOrDefault(alias, "") + '\0' + new String(store.secrets.get(alias));
                // "AES" is only the algorithm name the JDK needs to keep raw bytes as a secret key
                final SecretKeySpec key = new SecretKeySpec(value.getBytes(StandardCharsets.UTF_8), "AES");
                ks.setEntry(String.valueOf(i++), new KeyStore.SecretKeyEntry(key), protection);
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                ks.store(out, jdkPassword(pwd));
            }
            if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static char[] jdkPassword(char[] pwd) {
        return HexFormat.of().formatHex(new String(pwd).getBytes(StandardCharsets.UTF_8)).toCharArray();
    }

    /**
     * Returns a copy of the secrets; changes to it take effect through setSecretStore.
     */
    public OracleSecretStore getSecretStore() throws IOException {
        return new OracleSecretStore(store);
    }

    public void setSecretStore(OracleSecretStore secretStore) throws IOException {
        this.store = new OracleSecretStore(secretStore);
    }

    /**
     * A wallet password has at least 8 characters, among them a letter and a digit or special
     * character.
     */
    public static boolean isValidPassword(char[] pwd) {
        boolean letter = false;
        boolean other = false;
        for (char c : pwd) {
            if (Character.isLetter(c)) {
                letter = true;
            }
            else {
                other = true;
            }
        }
        return pwd.length >= 8 && letter && other;
    }
}
