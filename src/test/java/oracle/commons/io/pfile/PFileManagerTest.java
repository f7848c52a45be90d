/*
 * Tests PFileManager on a parameter file in a temporary directory. The first test covers reading
 * values that span lines or repeat, changing, adding and removing parameters, and the exact text
 * written back. The second checks that a file that is not valid UTF-8 makes a write throw
 * IOException and leaves the bytes on disk unchanged.
 */
package oracle.commons.io.pfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.commons.helpers.Utilities;

class PFileManagerTest {

    @Test
    void readsChangesAndWritesAPFile(@TempDir Path dir) throws Exception {
        final Path pfile = dir.resolve("during_upgrade_pfile_orcl.ora");
        // The fixture covers a trailing comment, a continuation line, two event entries, an
        // instance-prefixed entry and an underscore parameter.
        Files.write(pfile, Arrays.asList(
                "# it's a comment",
                "*.processes = 300 # sessions",
                "*.control_files='/u01/a.ctl',",
                "   '/u01/b.ctl'",
                "*.event='10046 trace name context forever, level 12'",
                "*.event='942 trace'",
                "orcl1.undo_tablespace='UNDOTBS1'",
                "_hidden=TRUE"));
        final PFileManager pfm = PFileManager.newSmartInstance(pfile, Utilities.getNoLoggingLogger());

        // a value over two lines, repeated entries merged, an instance entry only by its prefix
        assertEquals("'/u01/a.ctl','/u01/b.ctl'", pfm.readParamValFromPFile("control_files"));
        assertEquals(Arrays.asList("10046 trace name context forever, level 12", "942 trace"),
                pfm.getParameter("event").get().getParamValues());
        // A bare name does not find orcl1.undo_tablespace; only the full prefixed name does.
        assertNull(pfm.readParamValFromPFile("undo_tablespace"));
        assertEquals("UNDOTBS1", pfm.readParamValFromPFile("orcl1.undo_tablespace"));

        // updateParameterValues reports whether the parameter exists; compatible is absent, so it
        // returns false and is then added explicitly.
        assertTrue(pfm.updateParameterValues("processes", "500"));
        assertFalse(pfm.updateParameterValues("compatible", "19.0.0"));
        pfm.addParameterToPFile("compatible", "'19.0.0'");
        pfm.removeParameter("event");
        pfm.removeHiddenParameters();

        // The expected text shows what a write does. Spaces around = and after # are dropped, the
        // continuation is joined, and both events merge into one commented-out line. The quotes
        // around UNDOTBS1 go, the hidden parameter is commented out, and the added parameter comes
        // last.
        assertEquals(Arrays.asList(
                "# it's a comment",
                "*.processes=500 #sessions",
                "*.control_files='/u01/a.ctl','/u01/b.ctl'",
                "#*.event='10046 trace name context forever, level 12','942 trace'",
                "orcl1.undo_tablespace=UNDOTBS1",
                "#_hidden=TRUE",
                "compatible='19.0.0'"), Files.readAllLines(pfile));
    }

    @Test
    void aPFileThatCannotBeDecodedIsNotOverwritten(@TempDir Path dir) throws Exception {
        final Path pfile = dir.resolve("during_upgrade_pfile_orcl.ora");
        // 0xFF is not valid UTF-8, so the file cannot be read
        final byte[] content = "# caf\u00ff\n*.processes=300\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(pfile, content);
        final PFileManager pfm = PFileManager.newSmartInstance(pfile, Utilities.getNoLoggingLogger());

        assertThrows(IOException.class, () -> pfm.addParameterToPFile("compatible", "'19.0.0'"));
        // The failed write must leave every original byte in place.
        assertArrayEquals(content, Files.readAllBytes(pfile));
    }
}
