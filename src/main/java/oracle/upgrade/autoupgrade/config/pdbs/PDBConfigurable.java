package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.pojos.PDBOptions;

/**
 *
 * Interface to provide implementations to make it possible to upgrade/plug PDBS
 * into a CDB.
 *
 */
public interface PDBConfigurable {


    /**
     * Builds the PDB options per container.
     * @return PDB options.
     */
    Map<Container, PDBOptions> execute();

    /**
     * Implementation of clones. Overridden where needed.
     * @return The cloned data bases.
     */
    default Map<Container, ClonedDB> executeClones() {
        // Default for processors that do no cloning: an immutable empty map.
        return Collections.emptyMap();
    }

    /**
     * The degree of parallel_pdb_creation_clause for the PDB made of a container: its nested key
     * (prefix.parallel_pdb_creation_clause.name), else the entry's; 0, no parallel clause, by default.
     * A value that is not a number is recorded in errors.
     */
    default int parallelClause(final String prefix, final String name, final List<String> errors) {
        final ConfigParameter param = UpgradeConfigParameters.parallelPdbCreationClause;
        final String nestedKey = prefix + "." + param.getName(name).toLowerCase();
        final String value = param.getValue(param.isDefinedLocally(nestedKey) ? nestedKey : prefix).trim();
        if (!value.matches("\\d+")) {
            errors.add(Language.getInstance().txt("UCM_38", param.getName(), value, prefix));
            return 0;
        }
        return Integer.parseInt(value);
    }
}
