package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A text of a check result (its rule, broken rule or action), with an optional table whose first
 * row holds the headers.
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final List<List<String>> table;

    /**
     * An empty result.
     */
    public Result() {
        this("");
    }

    public Result(final String text) {
        // An empty table, so hasTable is false and getTable does not return null.
        this(text, Collections.emptyList());
    }

    public Result(final String text, final List<List<String>> table) {
        this.text = text;
        this.table = table;
    }

    public String getText() {
        return text;
    }

    public boolean hasTable() {
        // Needs a non-null table; a table with only its header row still counts as a table.
        return !table.isEmpty();
    }

    public List<List<String>> getTable() {
        return table;
    }
}
