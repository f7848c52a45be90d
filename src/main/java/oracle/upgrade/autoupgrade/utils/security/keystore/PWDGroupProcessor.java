/*
 * Gives DatabaseGroupProcessor the PWD-group rules: aliases are built by PWDUtils, a user name is
 * required, and target CDBs are accepted as well as source databases.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.List;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;

/**
 * The passwords of database users, one user per source database or target CDB of the config,
 * under the alias PWD.sid.user.
 */
public class PWDGroupProcessor extends DatabaseGroupProcessor {

    public PWDGroupProcessor(KeyStoreManager keyStoreManager, List<? extends CommonConfig> configList, UpgLogger logger) {
        super(PasswordGroup.PWD, keyStoreManager, configList, logger);
    }

    @Override
    String findAlias(String sid) throws CommonException {
        // Returns null when no user is recorded for the SID; otherwise the alias is built from the
        // SID and that user.
        final String user = PWDUtils.lookUpPasswordInfo(sid);
        return user == null ? null : PWDUtils.getAlias(sid, user);
    }

    @Override
    String getAlias(CommonConfig config, KeyStorePasswordInfo info) {
        // The config is not consulted; the alias comes from the SID and user carried by the info.
        return PWDUtils.getAlias(info.getSid(), info.getUser());
    }

    @Override
    boolean isUserRequired() {
        return true;
    }

    @Override
    boolean isTargetCdbAllowed() {
        return true;
    }
}
