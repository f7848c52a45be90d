package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.Collections;
import java.util.Map;

import oracle.commonx.pojos.Container;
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
}
