/*
 * Checks that the configured target CDB can receive this database's PDBs. It builds one
 * UpgradeSourceDBValidator against the target home and the named CDB, then checks in order that
 * the instance is up, that it reports itself as a CDB, and, for each PDB option, that the target
 * PDB name is not already there and that the conversion option accepts the CDB. The first failing
 * step stores its localized and English messages and returns false, so later steps do not run.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class provides the validation for configuration parameter TARGET_CDB
 */
public class TargetCDBAvailability implements Validable<UpgradeConfig>
{
    /**
     * The gear provides the logger and is also passed to the validator that connects to the target
     * CDB.
     */
    private final UpgradeSettingsGear gear;
    private final UpgLogger logger;
    private String message = null;
    private String messageEN = null;

    private final Language lang = Language.getInstance();

    private TargetCDBAvailability(UpgradeSettingsGear gear) {
        this.gear = gear;
        this.logger = gear.getLogger();
    }

    public static TargetCDBAvailability newInstance(UpgradeSettingsGear gear)
    {
        return new TargetCDBAvailability(gear);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode)
    {
        // The literal "N/A" is the value for which the rule is skipped, and otherwise the rule
        // applies only in deploy modes or UPGRADE.
        return !uc.getTargetCdb().equals("N/A") && (depMode.isDeploy() || depMode == DeployMode.UPGRADE);
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        String sid = uc.getSID();
        String targetCdb = uc.getTargetCdb();
        String targetVersion = uc.getTargetVersion();
        UpgradeSourceDBValidator dbValidatorTargetCDB = new UpgradeSourceDBValidator(uc.getTargetHome(),
                targetCdb, uc.getTargetBase(), uc.getTargetTnsAdminDir(), uc.getTargetLdapAdminDir(), gear,
                true, null);

        //  validate target CDB database is available
        logger.debug("validating target CDB database is available for DB [" + sid + "]");
        // If the target CDB is not running, none of the later queries can be made, so this step
        // comes first.
        if (!dbValidatorTargetCDB.getDBUp()) {
            message = lang.txt("TCA_M1", targetCdb, sid);
            messageEN = lang.entxt("TCA_M1", targetCdb, sid);
            return false;
        }
        //  validate target CDB database is CDB
        logger.debug("validating target CDB database is a CDB for DB [" + sid + "]");
        String targetDBIsCDB = dbValidatorTargetCDB.findCDBValue(targetVersion);
        // A null answer is treated the same as "NO", so a CDB whose type cannot be determined
        // fails this step.
        if (targetDBIsCDB == null || targetDBIsCDB.equals("NO")) {
            message = lang.txt("TCA_M2", targetCdb, sid);
            messageEN = lang.entxt("TCA_M2", targetCdb, sid);
            return false;
        }
        // Each PDB goes through both checks before the next PDB is looked at. An empty option map
        // passes once the two CDB-level checks have succeeded.
        for (PDBOptions pdbOptions : uc.getPdbOptionMap().values()) {
            String targetPdbName = pdbOptions.getTargetName();
            PdbConversionOption targetPdbCopyOption = pdbOptions.getConversionOption();
            // validate that target_pdb_name does not exist in target_cdb
            logger.debug("validating that target_pdb_name does not exist in target_cdb for DB [" + sid + "]");
            if (dbValidatorTargetCDB.hasPdb(targetPdbName, targetVersion)) {
                message = lang.txt("TCA_M3", targetCdb, targetPdbName, sid);
                messageEN = lang.entxt("TCA_M3", targetCdb, targetPdbName, sid);
                return false;
            }
            // validate that the target DB's system parameters are usable with the specified options
            logger.debug("validating that the target DB's system parameters are usable with the specified options for DB [" + sid + "]");
            // Each PDB's conversion option decides for itself whether the target CDB's parameters
            // suit it, using the same validator connection.
            if (!targetPdbCopyOption.validateTargetCDB(dbValidatorTargetCDB, logger)) {
                message = lang.txt("TCA_M4", targetCdb, sid);
                messageEN = lang.entxt("TCA_M4", targetCdb, sid);
                return false;
            }
        }
        return true;
    }

    @Override
    public Optional<String> getBrokenRuleDetails()
    {
        return Optional.ofNullable(message);
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN()
    {
        return Optional.ofNullable(messageEN);
    }

    @Override
    public String validationSummary()
    {
        return lang.txt("TCA_M6");
    }
}
