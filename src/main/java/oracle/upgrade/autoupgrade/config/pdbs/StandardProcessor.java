/*
 * Fallback PDB processor whose execute always returns a new empty map, so no container gets PDB
 * options.
 */
package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.HashMap;
import java.util.Map;

import oracle.commonx.pojos.Container;
import oracle.upgrade.commons.pojos.PDBOptions;

/**
 *
 * Default processor to return nothing from execute.
 *
 */
public class StandardProcessor implements PDBConfigurable {

    @Override
    public Map<Container, PDBOptions> execute() {
        return new HashMap<>();
    }
}
