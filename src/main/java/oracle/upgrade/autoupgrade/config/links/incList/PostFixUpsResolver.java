package oracle.upgrade.autoupgrade.config.links.incList;

import java.util.List;

import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Resolves after an upgrade, so the builder gets the version from before the upgrade, not the
 * current one.
 */
public class PostFixUpsResolver extends Resolvable {
    public PostFixUpsResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
        super(prefix, gear, builder, false);
    }

    @Override
    public void resolve() {
        logger.info(lang.entxt("START"));
        validateSidAndHome();
        validateAdminDirs();
        validateDBAvailability();

        String iDbVersion = dbValidator.findDBVersion();
        boolean isCDB = findCDBValue(iDbVersion);

        List<Container> pdbs = generateList(isCDB, iDbVersion, true);
        // The current version is kept only as a fallback when no container gives an earlier one.
        String dbVersion = getVersionBeforeUpgrade(isCDB, pdbs, iDbVersion);

        updateBuilder(dbVersion, isCDB, pdbs);
        logger.info(lang.entxt("END"));
    }

    private String getVersionBeforeUpgrade(boolean isCDB, List<Container> pdbs, String originalVersion){
        String dbVersion;

        // A non-CDB is looked up with no container name.
        if (!isCDB) {
            return dbValidator.findDBVersionBeforeUpgrade(null);

        } else {

            //purpose of this block is to define which containers is being upgraded

            boolean excludePDBSeed = gear.getPreupgrade() != null;  //with a preupgrade file, CDB$ROOT is only upgraded when it is listed

            // "N/A" marks an unset value for both the inclusion and exclusion lists.
            String pdbList = parser.getOrDefault(UpgradeConfigParameters.pdbs.getLocalKey(prefix), "N/A");
            String pdbExc = parser.getOrDefault(UpgradeConfigParameters.exclusion_list.getLocalKey(prefix),"N/A");

            if (!pdbList.equals("N/A")) {

                //case statement is including containers, then logic is to find if CDB$ROOT needs to be upgraded

                if (pdbList.toUpperCase().contains("CDB$ROOT")||(!excludePDBSeed)){

                    //case statement either the PWOs are upgrading CDB$ROOT or the user specify that there is no preupgg, then CDB$ROOT is being upg.

                    dbVersion = dbValidator.findDBVersionBeforeUpgrade("CDB$ROOT");

                }else{  //SEED should be the first element on the list

                    // Uses the first resolved container; an empty list falls back to the current
                    // version.
                    if (pdbs.size()>0) {
                        dbVersion = dbValidator.findDBVersionBeforeUpgrade(pdbs.get(0).getName());
                    }else{  //inclusion list is empty
                        dbVersion = originalVersion;
                    }
                }

            }else if (!pdbExc.equals("N/A")) {

                //case statement exclusion list is set

                if (pdbExc.toUpperCase().contains("CDB$ROOT")) {

                    if (pdbs.size()>0){     //resolved list is NOT empty
                        dbVersion = dbValidator.findDBVersionBeforeUpgrade(pdbs.get(0).getName());
                    }else{
                        dbVersion = originalVersion;
                    }

                }else{

                    //case statement exclusion list doesn't contain CDB$ROOT

                    dbVersion = dbValidator.findDBVersionBeforeUpgrade("CDB$ROOT");

                }

            }else{

                //case statement there is no value in the exc list or in the included list

                dbVersion = dbValidator.findDBVersionBeforeUpgrade("CDB$ROOT");

            }
        }
        String shortVersion = UpgradeUtilities.convert_version_to_n_dots(dbVersion, 0);
        validatePDBSVersion(shortVersion, pdbs);

        return dbVersion;
    }
}
