package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.List;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;

/**
 * The TDE keystore passwords of the source databases and target CDBs of the config, under the
 * aliases the jobs look up (see KeyStoreAliasHelper): TDE.SID, with the SID written as in the
 * config. Saving adds a generated secret SECRET.CDB for each target CDB.
 */
public class TDEGroupProcessor extends DatabaseGroupProcessor {

    public TDEGroupProcessor(KeyStoreManager keyStoreManager, List<? extends CommonConfig> configList, UpgLogger logger) {
        super(PasswordGroup.TDE, keyStoreManager, configList, logger);
    }

    @Override
    String findAlias(String sid) throws CommonException {
        // The comparison ignores case, so an alias stored as "TDE.db1" is found for the SID "DB1".
        // The stored spelling is returned.
        return KeyStore.getInstance().getAllAliases().stream()
                .filter(alias -> alias.equalsIgnoreCase(getAlias(PasswordGroup.TDE, sid)))
                .findFirst().orElse(null);
    }

    @Override
    String getAlias(CommonConfig config, KeyStorePasswordInfo info) {
        // An entry whose SID matches the config (ignoring case) is the source database and takes
        // the config's spelling. Any other entry takes the target CDB's spelling.
        final String sid = config.getSid().equalsIgnoreCase(info.getSid()) ? config.getSid() : config.getTargetCdb();
        return getAlias(PasswordGroup.TDE, sid);
    }

    @Override
    boolean isUserRequired() {
        return false;
    }

    @Override
    boolean isTargetCdbAllowed() {
        return true;
    }

    /**
     * GROUP.SID, the alias the jobs look up for a TDE password or a secret.
     */
    static String getAlias(PasswordGroup group, String sid) {
        // For example, the group TDE and the SID "CDB1" give "TDE.CDB1".
        return String.format("%s.%s", group, sid);
    }

    /**
     * Each target CDB gets a generated secret (group SECRET), which protects the keys a PDB
     * carries on its way into it.
     */
    @Override
    void save() throws CommonException {
        for (final CommonConfig config : configList) {
            // Configs without a target CDB get no secret.
            if (config.getOptionalTargetCdb().isPresent()) {
                final String cdb = config.getTargetCdb();
                final String alias = getAlias(PasswordGroup.SECRET, cdb);
                // An existing secret is kept, so saving again never changes it. Configs sharing a
                // CDB get one secret.
                if (!keyStoreManager.hasAlias(alias)) {
                    keyStoreManager.addAlias(alias, () -> utils.systemGeneratedPassword(cdb));
                }
            }
        }
    }
}
