package oracle.security.pki.internal;

/**
 * Stand-in replacement for the maker's wallet library, written from the program's calls.
 */
public class OracleSecretStoreHelper {

    private OracleSecretStoreHelper() {
    }

    /**
     * The alias under which a user credential is stored: the map name, '@', then the key, so
     * every alias of one map starts with the map name.
     */
    public static String createAliasforUserCredential(String map, String key) {
        return map + "@" + key;
    }
}
