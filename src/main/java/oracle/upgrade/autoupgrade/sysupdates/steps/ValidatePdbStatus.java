/*
 * Checks, after the PDB upgrades, the container status the job holds for each PDB of the PDBSUPG
 * stage. If any PDB's status is ERROR, the stage fails with UPG1400, which names every such PDB.
 * Otherwise it logs how many PDBs were checked.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.UPG1400;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * After the PDB upgrades: a PDB whose upgrade ended in error fails the stage, naming every such
 * PDB.
 */
public class ValidatePdbStatus {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final UpgradeJob job;

    /**
     * The config supplies the list of PDBs, and the job supplies each container's status.
     */
    public ValidatePdbStatus(final UpgradeConfig uc, final UpgLogger logger, final UpgradeJob job) {
        this.uc = uc;
        this.logger = logger;
        this.job = job;
    }

    /**
     * @throws UPG1400 when the upgrade of a PDB failed
     */
    public void executeStep() throws UPG1400 {
        // A PDB with no recorded status counts as passed, because of orElse(false). For example,
        // with PDB1 at ERROR and PDB2 not recorded, only PDB1 is listed.
        final List<String> failed = uc.getPdbNamesList(Stage.PDBSUPG).stream()
                .filter(conName -> job.<Status>getFromDB(conName, ContextValues.container_status)
                        .map(status -> status == Status.ERROR).orElse(false))
                .collect(Collectors.toList());
        if (!failed.isEmpty()) {
            logger.error(lang.entxt("VPS_PDBS_FAILED", failed));
            throw new UPG1400(lang.txt("VPS_PDBS_FAILED", failed));
        }
        // The count covers every PDB of the stage, read again from the config, including PDBs that
        // have no recorded status.
        logger.info(lang.entxt("VPS_PDBS_OK", uc.getPdbNamesList(Stage.PDBSUPG).size()));
    }
}
