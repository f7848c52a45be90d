/*
 * Maps open-mode text, such as a value read from a database column, to a constant and back. Each
 * constant keeps its exact column text, with a space where the constant name has an underscore.
 */
package oracle.upgrade.commons.pojos;

public enum PdbOpenMode {
    MOUNTED("MOUNTED"),
    READ_WRITE("READ WRITE"),
    READ_ONLY("READ ONLY"),
    MIGRATE("MIGRATE");

    private final String columnVal;
    PdbOpenMode(String columnVal){
        this.columnVal = columnVal;
    }

    public String getColumnVal(){
        return this.columnVal;
    }

    public boolean isReadOnly(){
        return this == READ_ONLY;
    }

    /**
     * Matching is exact and case-sensitive, so "read only", "READ_ONLY", any unknown text and null
     * all give MOUNTED.
     */
    public static PdbOpenMode getOpenMode(String openMode){
        if(openMode != null){
            if(openMode.equals(MOUNTED.columnVal))
                return MOUNTED;
            else if(openMode.equals(READ_WRITE.columnVal))
                return READ_WRITE;
            else if(openMode.equals(READ_ONLY.columnVal))
                return READ_ONLY;
            else if(openMode.equals(MIGRATE.columnVal))
                return MIGRATE;
            return MOUNTED;
        }else{
            return MOUNTED;
        }
    }
}
