/*
 * For each container already found for a prefix, asks the source database validator whether that
 * container needs non-CDB to PDB conversion. It then maps the container to options that keep its
 * own name as the target and carry that answer. A failed query is logged and recorded, and the
 * containers mapped before it are returned while the rest are skipped.
 */
package oracle.upgrade.autoupgrade.config.pdbs;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PDBOptionsBuilder;

public class Non2PDBUpg implements PDBConfigurable {

    private final Language lang = Language.getInstance();
    private final String prefix;
    private final List<Container> pdbs;
    private final UpgLogger logger;
    private final UpgradeSourceDBValidator dbValidator;
    private final List<String> errors;

    /**
     * Predefined constructor nonPDB source to PDB target.
     * @param prefix The produced prefix.
     * @param pdbs Containers found.
     * @param logger Used to log content.
     * @param errors Collects the error messages.
     * @param gear Provides the source database validator.
     */
    public Non2PDBUpg(String prefix, List<Container> pdbs, UpgLogger logger,
                      List<String> errors, UpgradeSettingsGear gear) {
        this.prefix = prefix;
        this.pdbs = pdbs;
        this.logger = logger;
        // Validator for this prefix, queried once per container in execute.
        this.dbValidator = gear.getValidator(prefix);
        this.errors = errors;
    }

    @Override
    public Map<Container, PDBOptions> execute() {
        // HashMap, so the result has no defined order.
        Map<Container, PDBOptions> pdbOptions = new HashMap<>();

        for (Container container : pdbs) {
            boolean isNonCdbToPdbRequired;
            try {
                isNonCdbToPdbRequired = dbValidator.isNonCdbToPdbRequired(container.getName(), prefix);
            } catch (SQLException e) {
                logger.error(lang.entxt("PDBUPG_NONCDBTOPDB_REQUIRED_QUERY_ERROR", container, prefix));
                logger.error(e.getMessage(), e);
                errors.add(lang.txt("PDBUPG_NONCDBTOPDB_REQUIRED_QUERY_ERROR", container, prefix));
                // Early return: later containers get no options, and earlier ones stay in the map.
                return pdbOptions;
            }
            // The target name is the container's own name; no configuration key renames it here.
            pdbOptions.put(container, PDBOptionsBuilder
                    .newBuilder()
                    .targetName(container.getName())
                    .setNonCdbToPdbRequired(isNonCdbToPdbRequired)
                    .build());
            logger.info(lang.txt("PDBUPG_NONCDBTOPDB_PDB_ADDED", container.getName(), prefix));
        }
        return pdbOptions;
    }
}
