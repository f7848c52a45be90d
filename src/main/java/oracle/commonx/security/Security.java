package oracle.commonx.security;

import java.util.Arrays;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Holds the credentials the SQL client logs in with. They are kept as bytes and only ever written
 * to the client's standard input, never to a command line. With nothing stored, the login is
 * "connect / as sysdba" (operating system authentication).
 */
public final class Security {

    /**
     * There is one holder per process. It is only created or dropped under the class lock, in
     * newInstance and reset.
     */
    private static Security instance = null;

    private byte[] user = new byte[0];
    private byte[] pass = new byte[0];

    private Security() {
    }

    /**
     * @return the one holder of the process, created on first use
     */
    public static synchronized Security newInstance() {
        if (instance == null) {
            instance = new Security();
        }
        return instance;
    }

    /**
     * Wipes the stored credentials and drops the holder, so the next newInstance starts empty.
     */
    public static synchronized void reset() {
        if (instance != null) {
            // This zeroes only the arrays held here. Copies already handed out by getUser and
            // getPass keep their contents.
            Arrays.fill(instance.user, (byte) 0);
            Arrays.fill(instance.pass, (byte) 0);
            instance = null;
        }
    }

    /**
     * Stores the user; a user can be stored once until {@link #reset()}.
     */
    public synchronized void putUser(byte[] user) throws CommonException {
        // Only a non-empty stored value blocks a second put, so storing an empty array leaves the
        // slot open.
        if (this.user.length > 0) {
            throw new AutoUpgException(Language.getInstance().txt("SECURITY_CREDENTIAL_SET"));
        }
        // The array is cloned, so the caller can wipe its own array without touching the stored
        // one.
        this.user = user.clone();
    }

    /**
     * Stores the password; a password can be stored once until {@link #reset()}.
     */
    public synchronized void putPass(byte[] pass) throws CommonException {
        if (this.pass.length > 0) {
            throw new AutoUpgException(Language.getInstance().txt("SECURITY_CREDENTIAL_SET"));
        }
        this.pass = pass.clone();
    }

    public synchronized byte[] getUser() {
        // Each call returns a fresh copy, which the caller may wipe after use.
        return user.clone();
    }

    public synchronized byte[] getPass() {
        return pass.clone();
    }
}
