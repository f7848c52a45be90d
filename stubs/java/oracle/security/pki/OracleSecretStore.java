package oracle.security.pki;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import oracle.security.pki.internal.OracleSecretStoreHelper;

/**
 * Stand-in replacement for the maker's wallet library, written from the program's calls.
 *
 * The secrets of a wallet, by alias. A user credential is a secret (the password) under the alias
 * made by OracleSecretStoreHelper.createAliasforUserCredential, plus the user name. The wallet
 * hands out copies: changes reach it through OracleWallet.setSecretStore.
 */
public class OracleSecretStore {

    final TreeMap<String, char[]> secrets = new TreeMap<>();

    /** user names of the credential aliases */
    final TreeMap<String, String> users = new TreeMap<>();

    OracleSecretStore() {
    }

    OracleSecretStore(OracleSecretStore other) {
        secrets.putAll(other.secrets);
        users.putAll(other.users);
    }

    public boolean containsAlias(String alias) throws OracleSecretStoreException {
        return secrets.containsKey(alias);
    }

    /**
     * Adds or replaces a secret. The array is copied, so the caller may clear it.
     */
    public void setSecret(String alias, char[] secret) throws OracleSecretStoreException {
        secrets.put(alias, secret.clone());
    }

    /**
     * Returns a copy of the secret, which the caller may clear, or null if the alias is absent.
     */
    public char[] getSecret(String alias) {
        final char[] secret = secrets.get(alias);
        return secret == null ? null : secret.clone();
    }

    /**
     * All aliases in alphabetical order, credential aliases included.
     */
    public List<String> getAliases() {
        return new ArrayList<>(secrets.keySet());
    }

    public void deleteSecret(String alias) throws OracleSecretStoreException {
        if (secrets.remove(alias) == null) {
            throw new OracleSecretStoreException("No secret for alias " + alias);
        }
        users.remove(alias);
    }

    public void createUserCredential(String map, String key, String user, char[] password) throws OracleSecretStoreException {
        final String alias = OracleSecretStoreHelper.createAliasforUserCredential(map, key);
        setSecret(alias, password);
        users.put(alias, user);
    }

    /**
     * The user name of a credential, or null if there is none; its password is
     * getSecret(OracleSecretStoreHelper.createAliasforUserCredential(map, key)).
     */
    public String getUserName(String map, String key) {
        return users.get(OracleSecretStoreHelper.createAliasforUserCredential(map, key));
    }

    public void deleteUserCredential(String map, String key) throws OracleSecretStoreException {
        deleteSecret(OracleSecretStoreHelper.createAliasforUserCredential(map, key));
    }
}
