package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * How one PDB of a database entry goes into its target CDB: the name it gets there, how its files
 * are copied and what is kept. Made by {@link PDBOptionsBuilder}.
 */
public final class PDBOptions implements Serializable {

    /**
     * Java serialization rejects streams written with a different serialVersionUID, so changing it
     * breaks reading saved instances.
     */
    private static final long serialVersionUID = 1L;

    private final String targetName;
    private final PdbConversionOption conversionOption;
    private final boolean keepSourcePdb;
    private final boolean keepPdbSaveState;
    private final boolean nonCdbToPdbRequired;
    private final int pdbParallelClause;

    /**
     * Package-private: outside the package instances come only through PDBOptionsBuilder.build,
     * which insists on a target name.
     */
    PDBOptions(final PDBOptionsBuilder builder) {
        this.targetName = builder.targetName;
        this.conversionOption = builder.conversionOption;
        this.keepSourcePdb = builder.keepSourcePdb;
        this.keepPdbSaveState = builder.keepPdbSaveState;
        this.nonCdbToPdbRequired = builder.nonCdbToPdbRequired;
        this.pdbParallelClause = builder.pdbParallelClause;
    }

    /**
     * @return the name of the PDB in its target CDB
     */
    public String getTargetName() {
        return targetName;
    }

    public PdbConversionOption getConversionOption() {
        // The builder's default is the no-copy option; null only if the builder was given null.
        return conversionOption;
    }

    /**
     * @return whether the source PDB stays when it is copied into the target CDB
     */
    public boolean isKeepSourcePdb() {
        return keepSourcePdb;
    }

    /**
     * @return whether the saved open state of the PDB is kept in the target CDB
     */
    public boolean isKeepPdbSaveState() {
        return keepPdbSaveState;
    }

    /**
     * @return whether the PDB still has to be converted from a non-CDB
     */
    public boolean isNonCdbToPdbRequired() {
        return nonCdbToPdbRequired;
    }

    /**
     * @return the parallel degree for creating the PDB, 0 when not set
     */
    public int getPdbParallelClause() {
        return pdbParallelClause;
    }

    @Override
    public String toString() {
        // Every field appears in the output, each in brackets; keep it in step when adding fields.
        return "targetName [" + targetName + "] conversionOption [" + conversionOption + "] keepSourcePdb ["
                + keepSourcePdb + "] keepPdbSaveState [" + keepPdbSaveState + "] nonCdbToPdbRequired ["
                + nonCdbToPdbRequired + "] pdbParallelClause [" + pdbParallelClause + "]";
    }
}
