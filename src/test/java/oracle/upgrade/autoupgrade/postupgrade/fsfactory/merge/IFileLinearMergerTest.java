/*
 * Tests the static mergeEntries, which keeps every target line and appends after them the source
 * entries and includes that the target lacks and that a name filter accepts.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class IFileLinearMergerTest {

    private static final List<String> TARGET = Arrays.asList(
            "# target",
            "ORCL =",
            "  (DESCRIPTION = (ADDRESS = (HOST = new)))",
            "IFILE=/a/common.ora");

    /**
     * The lower-case orcl clashes with the target's ORCL. SALES spans three lines. common.ora is
     * already included by the target, while other.ora is not.
     */
    private static final List<String> SOURCE = Arrays.asList(
            "orcl = (DESCRIPTION = (ADDRESS = (HOST = old)))",
            "",
            "SALES=",
            "  (DESCRIPTION =",
            "    (ADDRESS = (HOST = s1)))",
            "",
            "IFILE=/a/common.ora",
            "IFILE=/a/other.ora");

    /**
     * Entries of the target win whatever the case of their name; entries the target lacks are
     * added whole, and an IFILE line is added only when the target lacks that very include.
     */
    @Test
    void addsOnlyEntriesTheTargetLacks() {
        List<String> merged = IFileLinearMerger.mergeEntries(SOURCE, TARGET, name -> true);
        List<String> expected = Arrays.asList(
                "# target",
                "ORCL =",
                "  (DESCRIPTION = (ADDRESS = (HOST = new)))",
                "IFILE=/a/common.ora",
                "",
                "SALES=",
                "  (DESCRIPTION =",
                "    (ADDRESS = (HOST = s1)))",
                "",
                "IFILE=/a/other.ora");
        assertEquals(expected, merged);
    }

    @Test
    void keepsOutEntriesNotAccepted() {
        // With only SALES accepted, four lines are added: a blank separator, SALES= and its two
        // continuation lines. The other.ora include is left out as well.
        List<String> merged = IFileLinearMerger.mergeEntries(SOURCE, TARGET, "SALES"::equals);
        assertEquals(TARGET.size() + 4, merged.size());
        // The index is TARGET.size() + 1 because the blank separator takes TARGET.size().
        assertEquals("SALES=", merged.get(TARGET.size() + 1));
    }
}
