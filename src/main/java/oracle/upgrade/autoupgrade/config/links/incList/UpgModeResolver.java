package oracle.upgrade.autoupgrade.config.links.incList;

import java.util.List;

import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Resolves an entry in upgrade mode, where the database runs from the target home in upgrade mode.
 */
public class UpgModeResolver extends Resolvable {
    public UpgModeResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
        super(prefix, gear, builder, false);
    }

    @Override
    public void resolve() {
        logger.info(lang.entxt("START"));
        validateSidAndHome();
        validateAdminDirs();
        validateDBAvailability();

        // In upgrade mode the version is the one the catalog still records, the source release.
        String dbVersion = dbValidator.findDBVersion();
        // Whether the database is a CDB is found from its version, so the version is read first.
        boolean isCDB = findCDBValue(dbVersion);
        invalidArgumentPDBs(isCDB);

        // The containers are listed with the version the catalog reports; only the builder gets
        // the root's pre-upgrade release on a follower, so this call must stay before that
        // override.
        List<Container> pdbs = generateList(isCDB, dbVersion, false);
        // A follower of a distributed upgrade starts once the leader has upgraded CDB$ROOT: the
        // PDBs of its node are still at the release the root comes from.
        if (gear.isFollower()) {
            dbVersion = dbValidator.findDBVersionBeforeUpgrade("CDB$ROOT");
        }
        updateBuilder(dbVersion, isCDB, pdbs);
        logger.info(lang.entxt("END"));
    }
}
