/*
 * A KeyStore that holds nothing: alias and credential checks answer false, the alias list is
 * empty, and it reports itself as already loaded. Lookups still call the supplied consumer, but
 * with null values. Only the directory given at construction is kept, and getKeyStoreDir returns
 * it wrapped, or empty when it is null.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CommonException;

/**
 * A key store without any aliases or credentials, used as a placeholder.
 */
public class EmptyKeyStore extends KeyStore {
    private final Path keyStore;

    public EmptyKeyStore(Path keyStore) {
        this.keyStore = keyStore;
    }

    @Override
    public boolean hasAlias(String keystoreAlias) {
        return false;
    }

    @Override
    public void usePassword(PasswordConsumer passwordConsumer, String keystoreAlias) throws CommonException {
        // The consumer still runs, so callers of usePassword must cope with a null password;
        // useCredentials likewise passes nulls.
        passwordConsumer.usePassword(null);
    }

    @Override
    public boolean hasCredentials(String cMap, String cKey) {
        return false;
    }

    @Override
    public void useCredentials(CredentialConsumer credentialConsumer, String cMap, String cKey) throws CommonException {
        credentialConsumer.useCredentials(null, null);
    }

    @Override
    public Optional<Path> getKeyStoreDir() {
        return Optional.ofNullable(keyStore);
    }

    @Override
    boolean hasBeenLoaded() {
        return true;
    }

    @Override
    public List<String> getAllAliases() {
        return Collections.emptyList();
    }
}
