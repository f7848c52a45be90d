package oracle.upgrade.commons.pojos;

import java.util.Objects;

/**
 * Builds {@link PDBOptions}. Without a conversion option the PDB is plugged without copying its
 * files; the saved state is kept unless told otherwise.
 */
public final class PDBOptionsBuilder {

    /**
     * Null until set; build refuses it.
     */
    String targetName = null;
    PdbConversionOption conversionOption = PdbConversionOption.createNoCopyInstanceForEmptyConfigFile();
    boolean keepSourcePdb = false;
    boolean keepPdbSaveState = true;
    boolean nonCdbToPdbRequired = false;
    /**
     * 0 means no parallel degree was given.
     */
    int pdbParallelClause = 0;

    /**
     * Private, so building always starts at newBuilder.
     */
    private PDBOptionsBuilder() {
    }

    public static PDBOptionsBuilder newBuilder() {
        return new PDBOptionsBuilder();
    }

    /**
     * Setters return the builder for chaining; a repeated call overwrites the earlier value.
     */
    public PDBOptionsBuilder targetName(final String val) {
        targetName = val;
        return this;
    }

    public PDBOptionsBuilder pdbConversionOption(final PdbConversionOption val) {
        conversionOption = val;
        return this;
    }

    public PDBOptionsBuilder setKeepSourcePdb(final boolean val) {
        keepSourcePdb = val;
        return this;
    }

    public PDBOptionsBuilder setKeepPdbSaveState(final boolean val) {
        keepPdbSaveState = val;
        return this;
    }

    public PDBOptionsBuilder setNonCdbToPdbRequired(final boolean val) {
        nonCdbToPdbRequired = val;
        return this;
    }

    public PDBOptionsBuilder setPdbParallelClause(final int val) {
        pdbParallelClause = val;
        return this;
    }

    /**
     * @throws NullPointerException when no target name was given
     */
    public PDBOptions build() {
        // Checked here rather than in targetName, so targetName(null) only fails once build is
        // called.
        Objects.requireNonNull(targetName, "targetName");
        return new PDBOptions(this);
    }
}
