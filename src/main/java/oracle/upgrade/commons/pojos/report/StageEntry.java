/*
 * One report item, either free text or a table with headers and rows, depending on which factory
 * built it. Either kind can be marked as an error entry.
 */
package oracle.upgrade.commons.pojos.report;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

public class StageEntry implements  Serializable {

    private static final long serialVersionUID = -5456923987352465923L;

    private boolean errorEntry = false;
    private String textDetails = null;
    private TableInfo tableInfo = null;

    private StageEntry(String textDetails){
        this.textDetails = textDetails;
    }

    private StageEntry(List<String> headers){
        this.tableInfo = new TableInfo(headers);
    }

    public static StageEntry newTextEntry(String textDetails){
        return new StageEntry(textDetails);
    }

    public static StageEntry newTableEntry(List<String> headers){
        return new StageEntry(headers);
    }

    /**
     * Only table entries accept rows; on a text entry tableInfo is null and this throws
     * IllegalArgumentException.
     */
    public void addEntry(final List<String> entry){
        if(this.tableInfo == null)
            throw new IllegalArgumentException();
        this.tableInfo.addRow(entry);
    }

    /**
     * Empty for table entries, which never set any text.
     */
    public Optional<String> getTextDetails(){
        return Optional.ofNullable(this.textDetails);
    }

    public Optional<TableInfo> getTableInfo(){
        return Optional.ofNullable(this.tableInfo);
    }

    /**
     * The flag is one-way; nothing clears it once set.
     */
    public void setErrorEntry(){
        this.errorEntry = true;
    }

    public boolean isErrorEntry(){
        return this.errorEntry;
    }
}
