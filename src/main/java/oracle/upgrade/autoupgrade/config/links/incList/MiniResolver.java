/*
 * Resolves a prefix's database version, CDB flag and container list, then writes them into the
 * builder. It validates the SID, home, admin dirs and database availability before reading the
 * version. A CDB gets an inclusion list, while a non-CDB keeps an empty list. isPreUpgrade is the
 * hook a subclass overrides to change how that list is generated.
 */
package oracle.upgrade.autoupgrade.config.links.incList;

import java.util.ArrayList;
import java.util.List;

import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

public class MiniResolver extends Resolvable {
    public MiniResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
        super(prefix, gear, builder, true);
    }

    /**
     * Returns false here, and the value is passed to generateInclusionList in resolve.
     */
    public boolean isPreUpgrade(){
        return false;
    }

    @Override
    public void resolve(){
        logger.info(lang.entxt("START"));
        validateSidAndHome();
        validateAdminDirs();
        validateDBAvailability();

        String dbVersion = dbValidator.findDBVersion();
        boolean isCDB = findCDBValue(dbVersion);

        // Runs with the CDB flag before any container list is built.
        invalidArgumentPDBs(isCDB);

        // Stays empty for a non-CDB, so the builder always receives a list, never null.
        List<Container> pdbs = new ArrayList<>();
        if (isCDB) {
            pdbs.addAll(generateInclusionList(dbVersion, isPreUpgrade()));
        }
        updateBuilder(dbVersion, isCDB, pdbs);

        logger.info(lang.entxt("END"));
    }
}
