/*
 * Gives DatabaseGroupProcessor the RMAN-group rules: lookups go through KeyStoreUtils with the
 * inherited group, a user is required, and target CDBs are refused.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.List;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;

/**
 * The recovery catalog user of each source database of the config, under the alias RMAN.sid.user.
 */
public class RMANGroupProcessor extends DatabaseGroupProcessor {

    public RMANGroupProcessor(KeyStoreManager keyStoreManager, List<? extends CommonConfig> configList, UpgLogger logger) {
        super(PasswordGroup.RMAN, keyStoreManager, configList, logger);
    }

    @Override
    String findAlias(String sid) throws CommonException {
        // Null when no user is recorded for this group and SID; otherwise the alias is built from
        // group, SID and user.
        final String user = KeyStoreUtils.lookUpPasswordInfo(group, sid);
        return user == null ? null : KeyStoreUtils.getAlias(group, sid, user);
    }

    @Override
    String getAlias(CommonConfig config, KeyStorePasswordInfo info) {
        // Takes the alias already carried by the info instead of rebuilding it; the config is
        // ignored.
        return info.getAlias();
    }

    @Override
    boolean isUserRequired() {
        return true;
    }

    @Override
    boolean isTargetCdbAllowed() {
        return false;
    }
}
