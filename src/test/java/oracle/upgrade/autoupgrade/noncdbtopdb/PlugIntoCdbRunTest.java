package oracle.upgrade.autoupgrade.noncdbtopdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.upgrade.autoupgrade.StandinHomes;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;

/**
 * Deploy runs of the work options that put a database into a CDB, one database per run, in a child
 * JVM as a user starts the utility, on homes of the database stand-in: STOCK is a 19 non-CDB, SALES
 * a 12.2 one, HR a 19 CDB with PDB1 and PDB2, HUB a 23 CDB without PDBs. The stand-in keeps each
 * database's state beside its description; a PDB created in a CDB carries the dictionary of the
 * manifest its source wrote.
 */
class PlugIntoCdbRunTest {

    /**
     * Homes h122, h19 and h23 copied from the stand-in home, each with its release, sharing one
     * folder of database descriptions; runs the jar's main class on a config of one database.
     */
    private static int run(final Path dir, final String mode, final String... settings) throws Exception {
        // Each home is created with its own release; the returned folder holds the descriptions
        // that all homes share.
        final Path db = StandinHomes.homes(dir, "h122:12.2.0.1.0", "h19:19.18.0.0.0", "h23:23.5.0.24.07");
        for (final String name : List.of("SALES", "STOCK", "HR", "HUB")) {
            // identity() writes each description unchanged.
            StandinHomes.description(db, name, UnaryOperator.identity());
        }
        // With the global log dir under the temp dir, each job logs to logs/<SID>/100/... as the
        // later paths expect.
        final StringBuilder config = new StringBuilder("global.global_log_dir=" + dir.resolve("logs") + "\n");
        for (final String setting : settings) {
            // Every setting belongs to the single database upg1; "$D" becomes the temp dir, so
            // "source_home=$D/h19" points at a created home.
            config.append("upg1.").append(setting.replace("$D", dir.toString())).append('\n');
        }
        final Path cfg = Files.writeString(dir.resolve("run.cfg"), config);
        final File out = dir.resolve("run.out").toFile();
        // The child JVM gets the test's own class path. -Duser.language=en keeps messages such as
        // "Job 100 completed" in English, and -noconsole lets the run end by itself. Stderr goes
        // into run.out, and the exit code is returned.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.language=en", "-cp", System.getProperty("java.class.path"), AutoUpgradeMain.class.getName(),
                "-config", cfg.toString(), "-mode", mode, "-noconsole")
                .redirectErrorStream(true).redirectOutput(out).start().waitFor();
    }

    private static JsonNode state(final Path dir, final String db) throws IOException {
        return new ObjectMapper().readTree(dir.resolve("db").resolve(db + ".state.json").toFile());
    }

    /**
     * The PDB is in the CDB's state, open read write, unrestricted, with its dictionary at the
     * given release.
     */
    private static void assertOpenPdb(final JsonNode cdb, final String pdb, final String version) {
        // The name is matched with its quotes, so a longer name that contains it does not count.
        assertTrue(cdb.get("containers").toString().contains("\"" + pdb + "\""), cdb.toString());
        assertEquals("READ WRITE", cdb.get("pdbs").get(pdb).asText());
        assertEquals(version, cdb.get("versions").get(pdb).asText());
        // String.valueOf turns a missing "restricted" field into "null" instead of failing.
        assertFalse(String.valueOf(cdb.get("restricted")).contains(pdb));
    }

    private static String out(final Path dir) throws IOException {
        return Files.readString(dir.resolve("run.out"));
    }

    @Test
    void analyzeOfANonCdbForARelease20OrLaterWithoutTargetCdbReportsCdbOnlySupport(@TempDir final Path dir) throws Exception {
        // Analyze exits 0 even with a failed precheck; the error shows only in the report.
        assertEquals(0, run(dir, "analyze", "sid=STOCK", "source_home=$D/h19", "target_home=$D/h23",
                "source_base=$D", "target_version=23"));
        assertTrue(Files.readString(dir.resolve("logs/STOCK/100/prechecks/stock.txt")).contains("[CDB_ONLY_SUPPORT] ERROR"));
    }

    @Test
    void noncdb20PlugsTheNonCdbIntoTheTargetCdbThenUpgradesAndConvertsIt(@TempDir final Path dir) throws Exception {
        // Passing the child output as the message shows what the run printed when it failed.
        assertEquals(0, run(dir, "deploy", "sid=STOCK", "source_home=$D/h19", "target_home=$D/h23",
                "source_base=$D", "target_base=$D", "target_version=23", "target_cdb=HUB"), out(dir));
        assertOpenPdb(state(dir, "HUB"), "STOCK", "23.5.0.24.07");
        // The source state has a null status once it is shut down.
        assertTrue(state(dir, "STOCK").get("status").isNull(), "the source is shut down");
    }

    @Test
    void noncdb2pdbUpgradesTheNonCdbThenPlugsItIntoTheTargetCdb(@TempDir final Path dir) throws Exception {
        assertEquals(0, run(dir, "deploy", "sid=SALES", "source_home=$D/h122", "target_home=$D/h19",
                "source_base=$D", "target_base=$D", "target_version=19", "target_cdb=HR"), out(dir));
        assertOpenPdb(state(dir, "HR"), "SALES", "19.18.0.0.0");
        assertTrue(Files.exists(dir.resolve("logs/SALES/100/noncdbtopdb/SALES-SALES.xml")), "the manifest");
    }

    @Test
    void sameverpdbPlugsTheNonCdbIntoACdbOfItsRelease(@TempDir final Path dir) throws Exception {
        assertEquals(0, run(dir, "deploy", "sid=STOCK", "source_home=$D/h19", "target_home=$D/h19",
                "source_base=$D", "target_base=$D", "target_cdb=HR"), out(dir));
        assertTrue(out(dir).contains("Job 100 completed"));
        assertOpenPdb(state(dir, "HR"), "STOCK", "19.18.0.0.0");
    }

    @Test
    void unplugPlugMovesTheChosenPdbIntoTheTargetCdbUnderItsNewNameAndUpgradesIt(@TempDir final Path dir) throws Exception {
        final Path after = Files.writeString(dir.resolve("after.sh"), "#!/bin/sh\necho done > " + dir.resolve("after.done") + "\n");
        after.toFile().setExecutable(true);
        // Only PDB1 moves, renamed to PAYROLL; PDB2 stays in HR.
        assertEquals(0, run(dir, "deploy", "sid=HR", "source_home=$D/h19", "target_home=$D/h23", "source_base=$D",
                "target_base=$D", "target_version=23", "target_cdb=HUB", "pdbs=PDB1", "target_pdb_name.PDB1=PAYROLL",
                "after_action=" + after, "parallel_pdb_creation_clause=4"), out(dir));
        assertOpenPdb(state(dir, "HUB"), "PAYROLL", "23.5.0.24.07");
        // The exact list also checks the order of the remaining containers.
        assertEquals("[\"CDB$ROOT\",\"PDB$SEED\",\"PDB2\"]", state(dir, "HR").get("containers").toString(), "PDB1 left HR");
        final Path job = dir.resolve("logs/HR/100");
        assertTrue(Files.exists(dir.resolve("after.done")), "the after action");
        assertTrue(Files.exists(job.resolve("dbupgrade/upg_summary_report.log")), "the upgrade summary");
        assertTrue(Files.readString(job.resolve("drain/createpdb_hr_PAYROLL.log")).contains("\"parallel 4\""), "the parallel clause");
    }
}
