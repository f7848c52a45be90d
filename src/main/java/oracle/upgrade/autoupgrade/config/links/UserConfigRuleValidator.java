/*
 * Enforces cross-entry rules over all user configurations, on the first execution only. Containers
 * may not repeat within a CDB's list, target PDB names must be unique per target CDB, a CDB
 * targeted by a non-normal entry may not itself be upgraded normally, and an entry may not plug
 * back into its own SID. The checks run in a fixed order, and the first broken rule logs an error
 * and throws ConfigurationError, so later checks don't run. The config list is kept in a field
 * shared by the check methods.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UserConfigRuleValidator extends CLILink<UpgradeSettingsGear> {
    private UpgLogger logger;
    private final Language lang = Language.getInstance();

    /**
     * Assigned in process and read by all four checks, so they may only run after it is set.
     */
    private List<UpgradeConfig> ucList;

    @Override
    public void process(UpgradeSettingsGear gear) {

        logger = gear.getLogger();
        if (!gear.isFirstExecution()){
            logger.info(lang.entxt("SKIPPING_LINK",this.getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(this.getClass().getName());

        ucList = gear.getUserConfigs();

        containersNotDuplicateWithExclusionList();

        uniqueTargetPdbNamesPerTargetCDB();

        verifyNoCdbTargetsAreBeingUpgraded();

        verifyNoReplug();

        nextLink(gear);
    }

    /**
     * Only CDB entries are checked, keyed on SID followed by container name; for example, SID CDB1
     * whose list holds PDB1 twice fails on the second PDB1.
     */
    private void containersNotDuplicateWithExclusionList() {
        Set<String> set = new HashSet<>();
        for (UpgradeConfig uc: ucList){
            if (!uc.isCdb())
                continue;
            for (Container container: uc.getPdbList()){
                String key = uc.getSID() + container.getName();
                if (set.contains(key)){
                    logger.error(lang.entxt("UCRV_M1",container.getName(), uc.getSID()));
                    throw new ConfigurationError(lang.txt("UCRV_M1",container.getName(), uc.getSID()));
                }
                set.add(key);
            }
        }
    }

    /**
     * Only entries whose work option is not normal add keys, so two such entries that give a PDB
     * the same target name in the same target CDB fail, even when they come from different SIDs.
     */
    private void uniqueTargetPdbNamesPerTargetCDB(){
        Set<String> set = new HashSet<>();
        for (UpgradeConfig uc: ucList){

            if (uc.getWorkOption() == WorkOption.normal)
                continue;

            for (PDBOptions pdbOptions: uc.getPdbOptionMap().values())
                processEntry(set, uc.getTargetCdb(), pdbOptions.getTargetName(), uc.getSID());
        }
    }

    private void processEntry(Set<String> set, String targetCDB, String targetPDBName, String oracleSID){
        String keyPdb = targetCDB + targetPDBName;
        if (set.contains(keyPdb)){
            logger.error(lang.entxt("UCRV_M2",targetPDBName, targetCDB, oracleSID));
            throw new ConfigurationError(lang.txt("UCRV_M2",targetPDBName, targetCDB, oracleSID));
        }
        set.add(keyPdb);
    }

    /**
     * Example: an entry with a non-normal work option targets CDB X, and a normal entry has SID X,
     * so the list becomes [X] and configuration fails.
     */
    private void verifyNoCdbTargetsAreBeingUpgraded(){
        List<String> targetCdbs = ucList.stream()
                .filter(uc -> uc.getWorkOption()!=WorkOption.normal)
                .map(UpgradeConfig::getTargetCdb)
                .collect(Collectors.toList());
        List<String> targetCdbsBeingUpgraded = ucList.stream()
                .filter(uc -> uc.getWorkOption() == WorkOption.normal)
                .map(UpgradeConfig::getSID)
                .filter(targetCdbs::contains)
                .collect(Collectors.toList());
        if (targetCdbsBeingUpgraded.size() > 0) {
            logger.error(lang.entxt("UCRV_M3", targetCdbsBeingUpgraded.toString()), lang.txt("UCRV_M3", targetCdbsBeingUpgraded.toString()));
            throw new ConfigurationError(lang.txt("UCRV_M3", targetCdbsBeingUpgraded.toString()));
        }
    }

    /**
     * Flags non-normal entries whose target CDB equals their own SID. An unplugRelocate entry is
     * flagged only when one of its cloned DBs is on the same system. Only the first offending SID
     * is reported.
     */
    private void verifyNoReplug() {
        List<String> plugBackInList = ucList.stream()
                .filter(uc -> uc.getWorkOption()!=WorkOption.normal)
                .filter(uc -> uc.getSID().equals(uc.getTargetCdb()))
                .filter(uc -> uc.getWorkOption() != WorkOption.unplugRelocate || uc.getClonedDBs().stream().anyMatch(ClonedDB::isSameSystem))
                .map(UpgradeConfig::getSID)
                .collect(Collectors.toList());

        if (plugBackInList.size()>0){
            String sid = plugBackInList.get(0);
            logger.error(lang.entxt("UCRV_M4", sid),lang.txt("UCRV_M4", sid));
            throw new ConfigurationError(lang.txt("UCRV_M4",sid));
        }
    }
}
