package oracle.upgrade.autoupgrade.utils.ux;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import oracle.commons.context.Constants;

/**
 * Builds a text table for the console, one column per added header, e.g.
 * <pre>
 * +----+-------+
 * |Job#|DB_NAME|
 * +----+-------+
 * | 100|   ORCL|
 * +----+-------+
 * </pre>
 * Each column is as wide as its longest text; the cells are aligned right.
 *
 * @param <T> the type of the rows
 */
public class TableBuilder<T> {

    /**
     * Each addColumn call adds to both lists, so a row always has exactly one cell per header.
     */
    private final List<String> headers = new ArrayList<>();
    private final List<Function<T, ?>> getters = new ArrayList<>();

    /**
     * @param getter gives the cell of a row; a null cell is shown empty
     */
    public TableBuilder<T> addColumn(String header, Function<T, ?> getter) {
        headers.add(header);
        getters.add(getter);
        return this;
    }

    /**
     * @return the table of the rows, lines ended by the platform line separator
     */
    public String createString(List<T> rows) {
        // The header row goes in first, so it counts toward the column widths and is always row 0.
        final List<List<String>> cells = new ArrayList<>();
        cells.add(headers);
        for (T row : rows) {
            final List<String> line = new ArrayList<>();
            for (Function<T, ?> getter : getters) {
                final Object value = getter.apply(row);
                line.add(value == null ? "" : value.toString());
            }
            cells.add(line);
        }
        final int[] widths = new int[headers.size()];
        for (List<String> line : cells) {
            for (int i = 0; i < widths.length; i++) {
                // The rows built above have exactly one cell per header, so get(i) is in range.
                widths[i] = Math.max(widths[i], line.get(i).length());
            }
        }
        final StringBuilder border = new StringBuilder("+");
        for (int width : widths) {
            border.append("-".repeat(width)).append('+');
        }
        final StringBuilder sb = new StringBuilder(border).append(Constants.NEW_LINE);
        for (int l = 0; l < cells.size(); l++) {
            sb.append('|');
            for (int i = 0; i < widths.length; i++) {
                // A width of 0 gives "%s", because "%0s" would throw. For example, width 4 turns
                // "100" into " 100".
                sb.append(String.format("%" + (widths[i] == 0 ? "" : widths[i]) + "s", cells.get(l).get(i))).append('|');
            }
            sb.append(Constants.NEW_LINE);
            // The header row is the only row with a border right after it.
            if (l == 0) {
                sb.append(border).append(Constants.NEW_LINE);
            }
        }
        return sb.append(border).append(Constants.NEW_LINE).toString();
    }
}
