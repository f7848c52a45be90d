/*
 * An immutable, serializable pair of a tablespace file name and whether that file auto-extends.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

public class TablespaceFile implements Serializable{

    private static final long serialVersionUID = -963446833865081069L;

    private final String name;
    private final boolean autoExtend;
    public TablespaceFile(String name,boolean autoExtend){
        this.name = name;
        this.autoExtend = autoExtend;
    }

    public String getName(){
        return name;
    }

    public boolean isAutoExtend(){
        return autoExtend;
    }

    /**
     * Prints both fields in brackets, so a file "users01.dbf" that auto-extends gives
     * "[users01.dbf][true]".
     */
    public String toString(){
        return  "[" + name + "][" + autoExtend+"]";
    }
}
