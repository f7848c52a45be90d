/*
 * Maps a database open-mode text to a constant and back through the stored column text, which uses
 * spaces where the constant names use underscores.
 */
package oracle.upgrade.commons.pojos;

public enum DBOpenMode {

    MOUNTED("MOUNTED"),
    MIGRATE("MIGRATE"),
    READ_WRITE("READ WRITE"),
    READ_ONLY("READ ONLY"),
    READ_ONLY_WITH_APPLY("READ ONLY WITH APPLY"),
    CLOSED("CLOSED");

    private final String columnVal;

    DBOpenMode(String columnVal) {
        this.columnVal = columnVal;
    }

    public String getColumnVal() {
        return columnVal;
    }

    /**
     * Counts both read-only variants, so READ_ONLY_WITH_APPLY answers true here as well as in
     * isReadOnlyWithApply.
     */
    public boolean isReadOnly(){
        return this == READ_ONLY || this == READ_ONLY_WITH_APPLY;
    }

    public boolean isReadOnlyWithApply(){
        return this == READ_ONLY_WITH_APPLY;
    }

    /**
     * Matches the exact, case-sensitive column text. "READ WRITE" gives READ_WRITE, while "read
     * write", "READ_WRITE" and null all give CLOSED.
     */
    public static DBOpenMode getOpenMode(String openMode) {
        if (openMode == null) {
            return CLOSED;
        }else if (openMode.equals(MIGRATE.columnVal)) {
            return MIGRATE;
        } else if (openMode.equals(MOUNTED.columnVal)){
            return MOUNTED;
        } else if (openMode.equals(READ_WRITE.columnVal)){
            return READ_WRITE;
        } else if (openMode.equals(READ_ONLY.columnVal)){
            return READ_ONLY;
        } else if (openMode.equals(READ_ONLY_WITH_APPLY.columnVal)){
            return READ_ONLY_WITH_APPLY;
        } else {
            return CLOSED;
        }
    }
}
