/*
 * Builds a one-row table under the eight lsj headers and checks that Constants.LSJ_PATTERN parses
 * its data row.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

import oracle.commons.context.Constants;

class TableBuilderTest {

    /**
     * The patch utility reads the job rows of the lsj table of a child run with LSJ_PATTERN.
     */
    @Test
    void lsjRowsMatchTheLsjPattern() {
        final TableBuilder<List<String>> builder = new TableBuilder<>();
        final String[] headers = {"Job#", "DB_NAME", "STAGE", "OPERATION", "STATUS", "START_TIME", "UPDATED", "MESSAGE"};
        // i is copied to a final local because a lambda cannot capture the changing loop variable.
        for (int i = 0; i < headers.length; i++) {
            final int col = i;
            builder.addColumn(headers[i], row -> row.get(col));
        }
        final String table = builder.createString(Arrays.asList(
                Arrays.asList("100", "ORCL", "DBUPGRADE", "EXECUTING", "RUNNING", "Mar-11 10:00", "10:05:00", "35%Upgraded")));
        final String[] lines = table.split(Constants.NEW_LINE);
        // The assertions fix the table at five lines, with the data row on the fourth.
        assertEquals(5, lines.length);
        final Matcher m = Constants.LSJ_PATTERN.matcher(lines[3]);
        assertTrue(m.find());
        // Group numbers follow the pattern's own groups, not the columns. So the message, the
        // eighth column, is group 11.
        assertEquals("ORCL", m.group(2));
        assertEquals("DBUPGRADE", m.group(3));
        assertEquals("35%Upgraded", m.group(11));
    }
}
