/*
 * Resolves one prefix's database details for deploy-style runs. resolve validates the SID, home
 * and admin dirs, and in deploy mode also the target TNS and LDAP admin dirs, then calls
 * saveResolvedInfo. That method checks the database is available, reads its version, decides
 * whether it is a CDB, builds its container list and writes all three into the builder.
 */
package oracle.upgrade.autoupgrade.config.links.incList;

import java.util.List;

import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

public class DeployResolver extends Resolvable{
    public DeployResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear, String sidKey, boolean useSource) {
        super(prefix, gear, builder, sidKey, useSource);
    }

    public DeployResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
        // The short form uses the prefix's local sid key and passes true for useSource.
        this(prefix, builder, gear, UpgradeConfigParameters.sid.getLocalKey(prefix), true);
    }

    @Override
    public void resolve(){
        logger.info(lang.entxt("START"));
        validateSidAndHome();
        validateAdminDirs();

        if (isDeploy){
            // When a target dir is unset, "N/A" is passed in its place.
            validateAdminDir(parser.getOrDefault(UpgradeConfigParameters.targetTnsAdminDir.getLocalKey(prefix), "N/A"), UpgradeConfigParameters.targetTnsAdminDir.getName(), true);
            validateAdminDir(parser.getOrDefault(UpgradeConfigParameters.targetLdapAdminDir.getLocalKey(prefix), "N/A"), UpgradeConfigParameters.targetLdapAdminDir.getName(), true);
        }

        saveResolvedInfo();
        logger.info(lang.entxt("END"));
    }

    /**
     * Creates the inclusion list and saves it into the builder
     */
    public void saveResolvedInfo(){
        // Logs its own START and END, so a call through resolve logs a nested START/END pair.
        logger.info(lang.entxt("START"));
        validateDBAvailability();

        String dbVersion = dbValidator.findDBVersion();
        boolean isCDB = findCDBValue(dbVersion);
        // Passes false as the last argument, whereas PostFixUpsResolver passes true.
        List<Container> pdbs = generateList(isCDB, dbVersion, false);
        updateBuilder(dbVersion, isCDB, pdbs);

        logger.info(lang.entxt("END"));
    }
}
