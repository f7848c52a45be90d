/*
 * Builds per-PDB plug options for every container in the given list except PDB$SEED. For each one
 * it reads the target name, copy option, keep-source and save-state settings from keys made of the
 * prefix and the container name. A container whose target name or copy option fails validation
 * gets an error recorded and is skipped, and the remaining containers are still processed. The
 * result keeps the order of the pdbs list, and the list itself is not changed.
 */
package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PDBOptionsBuilder;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * Unplug plug where data sources are given in the config
 *
 */
public class UnplugPlugger implements PDBConfigurable {
    private final Language lang = Language.getInstance();
    private final String prefix;
    private final List<Container> pdbs;
    private final UpgLogger logger;
    private final UpgradeConfigValidator ucv;
    private final List<String> errors;

    public UnplugPlugger(String prefix, List<Container> pdbs, UpgLogger logger,
                         UpgradeConfigValidator ucv, List<String> errors) {
        this.prefix = prefix;
        this.pdbs = pdbs;
        this.logger = logger;
        this.ucv = ucv;
        this.errors = errors;
    }

    @Override
    public Map<Container, PDBOptions> execute() {
        // LinkedHashMap keeps the entries in the order of pdbs.
        Map<Container, PDBOptions> pdbOptions = new LinkedHashMap<>();
        for (Container container : pdbs) {
            // Ignore seed, since we do not manipulate that.
            if (container.getName().equals("PDB$SEED")) {
                continue;
            }
            String pdbKey = prefix + "." + UpgradeConfigParameters
                    .targetPdbName
                    .getName(container.getName())
                    .toLowerCase();
            String copyKey = prefix + "." + UpgradeConfigParameters.
                    targetPdbCopyOption
                    .getName(container.getName())
                    .toLowerCase();
            String keepPdbKey = prefix + "." + UpgradeConfigParameters.
                    keepSourcePdb
                    .getName(container.getName())
                    .toLowerCase();
            String keepPdbSaveStateKey = prefix + "." + UpgradeConfigParameters.
                    keepPdbSaveState
                    .getName(container.getName())
                    .toLowerCase();
            String rawTargetPdbName = UpgradeConfigParameters.targetPdbName.getValue(pdbKey);
            String rawTargetPdbCopyOption = UpgradeConfigParameters.targetPdbCopyOption
                    .getValue(copyKey);

            String rawKeepPdbSaveState = UpgradeConfigParameters.keepPdbSaveState.getValue(keepPdbSaveStateKey);
            // The yes/no check receives the lower-cased nested key and the raw value, and its
            // result decides the save-state flag below.
            String keepPdbSaveState = this.ucv.validateYesNoValue
                    (
                            UpgradeConfigParameters.keepPdbSaveState.getLocalNestedKey(prefix, container.getName()).toLowerCase(), rawKeepPdbSaveState
                    );

            // The validated value is compared ignoring surrounding whitespace and case; anything
            // other than YES leaves save-state off.
            boolean isSaveState = keepPdbSaveState.trim().equalsIgnoreCase("YES");
            // "N/A" means no target name is set, so the PDB keeps its current name.
            String targetPdbName = getTargetPdbName(rawTargetPdbName, container.getName());
            logger.debug("validating target_pdb_name [" + prefix + "]");
            if (!ucv.validateTargetPdbName(targetPdbName)) {
                // Invalid will fail. So capture the message in question.
                logger.error(lang.entxt("UCM_38", UpgradeConfigParameters.targetPdbName.getName(),
                        rawTargetPdbName, prefix));
                errors.add(lang.txt("UCM_38", UpgradeConfigParameters.targetPdbName.getName(),
                        targetPdbName, prefix));
                // Only this container is dropped; the loop moves on to the next one.
                continue;
            }
            final PdbConversionOption targetPdbCopyOption;
            // An unset copy option becomes the no-copy conversion.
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
                continue;
            }
            boolean copyOptionUsed = targetPdbCopyOption.getBaseOption() ==
                    PdbConversionOption.BaseOption.COPY;
            // keep_source_pdb counts only when the base option is COPY, e.g. keep_source_pdb=yes
            // with an option whose base is not COPY still yields false.
            boolean keepSourcePdb = copyOptionUsed && UpgradeConfigParameters
                    .keepSourcePdb
                    .getValue(keepPdbKey).equalsIgnoreCase("YES");

            pdbOptions.put(container, PDBOptionsBuilder
                    .newBuilder()
                    .targetName(targetPdbName)
                    .pdbConversionOption(targetPdbCopyOption)
                    .setKeepSourcePdb(keepSourcePdb)
                    .setKeepPdbSaveState(isSaveState)
                    .setPdbParallelClause(parallelClause(prefix, container.getName(), errors))
                    .build());
        }
        return pdbOptions;
    }

    private String getTargetPdbName(final String rawTargetPdbName, final String defaultName) {
        if (rawTargetPdbName.equals("N/A")) {
            return defaultName;
        }
        return rawTargetPdbName;
    }
}
