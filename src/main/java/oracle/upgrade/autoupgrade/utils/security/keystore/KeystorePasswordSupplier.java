/*
 * Produces a value of type T, allowing get to throw MaxRetryException.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.security.pki.exception.MaxRetryException;

interface KeystorePasswordSupplier<T> {
    public T get() throws MaxRetryException;
}
