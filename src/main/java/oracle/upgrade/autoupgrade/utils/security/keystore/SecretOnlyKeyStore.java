package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;

import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;

/**
 * A keystore that lives in memory only, for a run whose keystore directory holds no wallet: it has
 * a generated secret (group SECRET) for each target CDB of the config, which protects the keys a
 * PDB carries on its way into that CDB. It has no passwords or credentials, and nothing is written
 * to disk.
 */
public class SecretOnlyKeyStore extends KeyStore {

    private final Path keyStore;

    /**
     * A TreeMap keeps the aliases sorted, so getAllAliases returns them in order.
     */
    private final TreeMap<String, char[]> secrets = new TreeMap<>();

    SecretOnlyKeyStore(final Path keyStore, final UpgLogger logger) {
        this.keyStore = keyStore;
        final PasswordConsoleUtils utils = new PasswordConsoleUtils(logger, false);
        for (final CommonConfig config : Settings.getInstance().getConfigEntries()) {
            // computeIfAbsent gives configs that share a target CDB one secret. It is generated
            // only for the first config.
            config.getOptionalTargetCdb().ifPresent(cdb -> secrets.computeIfAbsent(
                    TDEGroupProcessor.getAlias(PasswordGroup.SECRET, cdb), alias -> utils.systemGeneratedPassword(cdb)));
        }
    }

    @Override
    public boolean hasAlias(final String alias) {
        // The null check is needed because a TreeMap with natural ordering throws
        // NullPointerException on containsKey(null).
        return alias != null && secrets.containsKey(alias);
    }

    /**
     * The consumer receives a copy of the secret, or null when the alias is null or absent.
     */
    @Override
    public void usePassword(final PasswordConsumer consumer, final String alias) throws CommonException {
        // A clone is handed out, so clearing it after use leaves the stored secret for later
        // calls.
        final char[] secret = hasAlias(alias) ? secrets.get(alias).clone() : null;
        try {
            consumer.usePassword(secret);
        } finally {
            CommonTDEUtils.clearCharArray(secret);
        }
    }

    @Override
    public boolean hasCredentials(final String cMap, final String cKey) {
        return false;
    }

    @Override
    public void useCredentials(final CredentialConsumer consumer, final String cMap, final String cKey)
            throws CommonException {
        // The consumer always gets nulls, the same as an absent credential in a populated
        // keystore.
        consumer.useCredentials(null, null);
    }

    @Override
    public Optional<Path> getKeyStoreDir() {
        return Optional.of(keyStore);
    }

    @Override
    boolean hasBeenLoaded() {
        // A keystore of this kind is complete once constructed.
        return true;
    }

    @Override
    public List<String> getAllAliases() {
        // A copy, so callers cannot change the aliases held here.
        return new ArrayList<>(secrets.keySet());
    }
}
