/*
 * Turns one non-CDB database into a single PDB entry for conversion. execute resolves the target
 * PDB name and copy option from keys built from the prefix and SID, and if either is invalid it
 * records an error and returns an empty map. Otherwise it builds a container from the upper-cased
 * SID and the database identifiers from the source validator, adds it to the caller's pdbs list
 * and maps it to its options.
 */
package oracle.upgrade.autoupgrade.config.pdbs;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PDBOptionsBuilder;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * Processor for creating non CDB to PDB databases.
 *
 */
public class Non2PDB implements PDBConfigurable {
    private final String oracleSid;
    private final Language lang = Language.getInstance();
    private final String prefix;
    private final List<Container> pdbs;
    private final UpgLogger logger;
    private final UpgradeConfigValidator ucv;
    private final UpgradeSourceDBValidator dbValidator;
    private final List<String> errors;
    /**
     * Together with instanceNumber, decides whether the default PDB name drops the instance number
     * from the SID.
     */
    private final boolean isClusterwareResource;
    private final String instanceNumber;


    public Non2PDB(String prefix, List<Container> pdbs, UpgLogger logger,
                   UpgradeConfigValidator ucv, String oracleSid,
                   List<String> errors, UpgradeSettingsGear gear,
                   boolean isClusterwareResource, String instanceNumber) {
        this.oracleSid = oracleSid;
        this.prefix = prefix;
        this.pdbs = pdbs;
        this.logger = logger;
        this.ucv = ucv;
        // The validator is looked up once for this prefix and is later used to query the database
        // ids.
        this.dbValidator = gear.getValidator(prefix);
        this.errors = errors;
        this.isClusterwareResource = isClusterwareResource;
        this.instanceNumber = instanceNumber;
    }

    @Override
    public Map<Container, PDBOptions> execute() {
        Map<Container, PDBOptions> pdbOptions = new HashMap<>();

        String pdbKey = prefix + "." + UpgradeConfigParameters
                .targetPdbName
                .getName(oracleSid)
                .toLowerCase();
        String copyKey = prefix + "." + UpgradeConfigParameters.targetPdbCopyOption
                .getName(oracleSid)
                .toLowerCase();

        String rawTargetPdbName = UpgradeConfigParameters.targetPdbName.getValue(pdbKey);
        String targetPdbName = getTargetPdbName(rawTargetPdbName);
        logger.debug("validating target_pdb_name [" + prefix + "]");
        // On failure the log shows the raw value while the errors list shows the resolved name;
        // pdbs is left unchanged.
        if (!ucv.validateTargetPdbName(targetPdbName)) {
            // Invalid will fail.
            logger.error(lang.entxt("UCM_38", UpgradeConfigParameters.targetPdbName.getName(),
                    rawTargetPdbName, prefix));
            errors.add(lang.txt("UCM_38", UpgradeConfigParameters.targetPdbName.getName(),
                    targetPdbName, prefix));
            return pdbOptions;
        }

        String rawTargetPdbCopyOption = UpgradeConfigParameters.targetPdbCopyOption
                .getValue(copyKey);
        final PdbConversionOption targetPdbCopyOption;
        // "N/A" marks an unset option, which is read as the no-copy conversion.
        if (rawTargetPdbCopyOption.equals("N/A")) {
            targetPdbCopyOption = PdbConversionOption.createNoCopyInstanceForEmptyConfigFile();
        } else {
            targetPdbCopyOption = PdbConversionOption.createCopyInstanceForConfigFile(
                    rawTargetPdbCopyOption);
        }
        logger.debug("validating target_pdb_copy_option");
        if (!targetPdbCopyOption.validate(logger, true)) {
            // Invalid will fail.
            logger.error(lang.entxt("UCM_38",
                    UpgradeConfigParameters.targetPdbCopyOption.getName(),
                    rawTargetPdbCopyOption,
                    prefix));
            errors.add(lang.txt("UCM_38",
                    UpgradeConfigParameters.targetPdbCopyOption.getName(),
                    rawTargetPdbCopyOption,
                    prefix));
            return pdbOptions;
        }
        Container container = getNonCdbContainer();

        // The container goes into the shared pdbs list the caller passed in, so the caller sees it
        // too.
        pdbs.add(container);
        pdbOptions.put(container, PDBOptionsBuilder
                .newBuilder()
                .targetName(targetPdbName)
                .pdbConversionOption(targetPdbCopyOption)
                .setPdbParallelClause(parallelClause(prefix, oracleSid, errors))
                .build());
        return pdbOptions;
    }


    /**
     * An explicit name is used as is. With "N/A", a clusterware resource whose SID contains the
     * instance number is cut at its last occurrence, e.g. SID orcl1 with instance number 1 gives
     * orcl. In every other case the SID itself is the name.
     */
    String getTargetPdbName(final String rawTargetPdbName) {
        if (!rawTargetPdbName.equals("N/A")) {
            return rawTargetPdbName;
        }
        int instanceNumberPosition = (instanceNumber != null ? oracleSid.lastIndexOf(instanceNumber) : -1);
        if (isClusterwareResource && instanceNumberPosition != -1) {
            return oracleSid.substring(0, instanceNumberPosition);
        }
        return oracleSid;
    }

    private Container getNonCdbContainer() {
            String[] ids;
        try {
            ids = dbValidator.getDatabaseIds();
            // ids[0] and ids[1] are passed in that order as the second and third arguments of
            // newNonCDBInstance.
            return Container.newNonCDBInstance(oracleSid.toUpperCase(), ids[0], ids[1]);
        } catch (SQLException e) {
            // A failed id query is logged and also recorded in the shared errors list.
            logger.error(lang.entxt("UCM_66", oracleSid));
            errors.add(lang.txt("UCM_66", oracleSid));
            return null;
        }
    }
}
