/*
 * Holds a grid of string rows under a header list, kept in the order they were added.
 */
package oracle.upgrade.commons.pojos.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableInfo implements Serializable {
    private static final long serialVersionUID = -6079789266257874914L;

    private final List<List<String>> matrix = new ArrayList<>();
    private final List<String> headers;

    public TableInfo(List<String> headers){
        this.headers = headers;
    }

    public void addRow(final List<String> row){
        this.matrix.add(row);
    }

    /**
     * Returns the live list, so changes made through it alter the table.
     */
    public List<List<String>> getAllContent(){
        return this.matrix;
    }

    public List<String> getHeaders(){
        return this.headers;
    }

    /**
     * Counted from the headers only; rows are stored as given, whatever their length.
     */
    public int getColumns(){
        return this.headers.size();
    }
    public int getRows(){
        return this.matrix.size();
    }
}
