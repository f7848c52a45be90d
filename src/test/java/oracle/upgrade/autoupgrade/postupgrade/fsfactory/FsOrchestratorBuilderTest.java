/*
 * Runs the two file pipelines that FsOrchestratorBuilder assembles, end to end on files in a
 * temporary folder. The merge pipeline chains validation, terraforming, merging, a home-path
 * update and a flush over tnsnames.ora. The file-edit pipeline chains validation, terraforming, an
 * oratab content update and a flush. Each test expects stage failures to be recorded in the
 * exceptions map, so an empty map is asserted before the file contents.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.Directory;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable.OratabReplace;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.IFileLinearMerger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.IFileLocalFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.IFileLocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.IFileOHUpdater;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.IFilesLocalValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalFileEditValidator;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

class FsOrchestratorBuilderTest {

    /**
     * tnsnames.ora of the source is merged into the one of the target; the file it includes from
     * the source directory is brought along, the include pointed at it, and the source home
     * replaced by the target home, but not inside the target home whose name starts with it.
     */
    @Test
    void mergesTnsnamesWithItsIncludedFile(@TempDir Path dir) throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        Path tgt = Files.createDirectories(dir.resolve("tgt"));
        // Entry A clashes with the target's A, B mentions the source home, and the IFILE line
        // points at extra.ora in the source folder.
        Files.write(src.resolve("tnsnames.ora"), Arrays.asList(
                "A = (DESCRIPTION = (ADDRESS = (HOST = old)))",
                "B = (DESCRIPTION = (SDU = 8192) (SRC = /u01/db19))",
                "IFILE=" + src.resolve("extra.ora")));
        Files.write(src.resolve("extra.ora"), Arrays.asList("C = (DESCRIPTION = (HOST = c))"));
        // The target's A holds /u01/db19_2, which begins with the source home /u01/db19. A plain
        // prefix replacement would turn it into /u01/db19_2_2, and the expected output below keeps
        // it as it is.
        Files.write(tgt.resolve("tnsnames.ora"), Arrays.asList("A = (DESCRIPTION = (ADDRESS = (HOST = new)) (SRC = /u01/db19_2))"));

        // The homes are plain strings that never exist on disk. They serve only as the text to be
        // found and replaced.
        UpgradeConfig uc = new UpgradeConfigBuilder().sid("db1").dbName("DB1").logDir(dir.toString())
                .sourceHome("/u01/db19").targetHome("/u01/db19_2").build();
        // TEMP_DIR is placed inside the JUnit folder, so anything the stages write there is
        // removed with the test.
        uc.addPath(Directory.TEMP_DIR, Files.createDirectories(dir.resolve("temp")));
        UpgLogger logger = Utilities.getNoLoggingLogger();
        Instance instance = new Instance("db1", "host1", "N/A");
        // The one tree handed to the validator, terraformer, merger, updater and flusher, which
        // all read and add to the same nodes.
        List<IFileNode> tree = new ArrayList<>();
        Map<String, Exception> exceptions = new HashMap<>();

        FsOrchestratorBuilder.newMergeBuilder()
                .exceptionsMap(exceptions)
                .validator(new IFilesLocalValidator(uc, logger, src, tgt, NetworkFile.TNSNAMES, tree))
                .terraformer(new IFileLocalTerraformer(uc, logger, tree))
                .merger(new IFileLinearMerger(logger, instance, "host1", null, "tnsnames.ora", tree))
                .contentUpdater(new IFileOHUpdater(logger, uc, instance, tree))
                .fsReplacer(new IFileLocalFlusher(logger, "db1", tree))
                .build()
                .processFile();

        assertTrue(exceptions.isEmpty(), exceptions.toString());
        // The target's A wins over the source's. B is added after a blank line with its home
        // rewritten. The include is pointed at the copy in the target folder.
        assertEquals(Arrays.asList(
                "A = (DESCRIPTION = (ADDRESS = (HOST = new)) (SRC = /u01/db19_2))",
                "",
                "B = (DESCRIPTION = (SDU = 8192) (SRC = /u01/db19_2))",
                "",
                "IFILE=" + tgt.resolve("extra.ora")), Files.readAllLines(tgt.resolve("tnsnames.ora")));
        // The included file is copied into the target folder with its content unchanged.
        assertEquals(Arrays.asList("C = (DESCRIPTION = (HOST = c))"), Files.readAllLines(tgt.resolve("extra.ora")));
    }

    /**
     * The oratab line of the database is pointed at the target home also with blanks and a
     * comment after its flag; the line of another database in the same home is left alone.
     */
    @Test
    void pointsTheOratabLineWithACommentAtTheTarget(@TempDir Path dir) throws Exception {
        // db1 carries three blanks and a comment after its flag. db2 uses the same home but
        // belongs to a different SID.
        Path oratab = Files.write(dir.resolve("oratab"), Arrays.asList(
                "db1:/u01/db19:N   # line added by Agent",
                "db2:/u01/db19:N"));
        UpgradeConfig uc = new UpgradeConfigBuilder().sid("db1").dbName("DB1").logDir(dir.toString())
                .sourceHome("/u01/db19").targetHome("/u01/db19_2").build();
        uc.addPath(Directory.TEMP_DIR, Files.createDirectories(dir.resolve("temp")));
        UpgLogger logger = Utilities.getNoLoggingLogger();
        Map<String, Exception> exceptions = new HashMap<>();

        // The file-edit pipeline has no merger stage, since a single file is edited in place.
        FsOrchestratorBuilder.newFileEditBuilder()
                .exceptionsMap(exceptions)
                .validator(new LocalFileEditValidator(oratab.toString(), logger, "db1"))
                .terraformer(new LocalTerraformer(uc, logger, "oratab"))
                .contentUpdater(new OratabReplace(logger, uc, new Instance("db1", "host1", "N/A"), null))
                .fsReplacer(new LocalFlusher(logger, "db1"))
                .build()
                .processFile();

        assertTrue(exceptions.isEmpty(), exceptions.toString());
        // Only the home field of the db1 line changes. The blanks and comment after N are kept,
        // and db2 stays on the source home.
        assertEquals(Arrays.asList("db1:/u01/db19_2:N   # line added by Agent", "db2:/u01/db19:N"),
                Files.readAllLines(oratab));
    }
}
