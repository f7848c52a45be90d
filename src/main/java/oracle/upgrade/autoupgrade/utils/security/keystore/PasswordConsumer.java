package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commons.utils.errors.CommonException;

/**
 * This interface is similar to the "Consumer" interface in java.util, but it is
 * allowed to throw the CommonException, which it should if there incurs a
 * problem with the keystore.
 */
public interface PasswordConsumer {
    /**
     * Callers should throw CommonException when the keystore fails.
     */
    void usePassword(char[] password) throws CommonException;
}
