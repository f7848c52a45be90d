/*
 * Runs AutoUpgradeMain end to end in a separate java process and checks what it leaves behind. run
 * writes a config naming two databases, HEALTHY and BROKEN, starts the process in the given mode
 * with -noconsole, waits for it, and returns the exit code, the merged output and the log root.
 * reports gathers the text of one database's files that match a name suffix. Each test checks the
 * exit code first, then reads reports, a state file or logs.
 */
package oracle.upgrade.autoupgrade.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandinHomes;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;

/**
 * Runs a mode of the upgrade utility without the console, in a child JVM as a user starts it,
 * against two CDBs of the SQL-client stand-in: BROKEN has objects in its recycle bin and old
 * dictionary statistics, HEALTHY has neither.
 */
class ModeRunTest {

    /**
     * Result of one run: the exit code, stdout and stderr merged, and the global log directory,
     * which holds one subdirectory per database.
     */
    private record Run(int exitCode, String out, Path logs) {
    }

    /**
     * broken rewrites BROKEN's description text before the run so a test can add parameters or
     * entries; UnaryOperator.identity() leaves it unchanged.
     */
    private static Run run(final Path dir, final String mode, final UnaryOperator<String> broken)
            throws IOException, InterruptedException {
        final Path home = StandinHomes.home(dir);
        StandinHomes.description(home.resolve("db"), "BROKEN", broken);
        final Path logs = dir.resolve("logs");
        final StringBuilder config = new StringBuilder("global.global_log_dir=" + logs + "\n");
        int n = 1;
        for (final String db : List.of("HEALTHY", "BROKEN")) {
            // n is read and then incremented, so HEALTHY gets the prefix upg1. and BROKEN gets
            // upg2., following the order of the List.of.
            final String prefix = "upg" + n++ + ".";
            // Source and target share one home and base; each database logs to logs/<sid>, the
            // path that reports walks.
            config.append(prefix).append("sid=").append(db).append('\n')
                    .append(prefix).append("source_home=").append(home).append('\n')
                    .append(prefix).append("target_home=").append(home).append('\n')
                    .append(prefix).append("source_base=").append(dir).append('\n')
                    .append(prefix).append("target_base=").append(dir).append('\n')
                    .append(prefix).append("target_version=23\n")
                    .append(prefix).append("log_dir=").append(logs.resolve(db)).append('\n');
        }
        final Path cfg = dir.resolve("run.cfg");
        Files.writeString(cfg, config.toString(), StandardCharsets.UTF_8);
        final File out = dir.resolve("out.txt").toFile();
        // The child uses the test's own java.home and class path, so it runs the code under test.
        // -Duser.language=en keeps messages in English for the "completed" checks, and stderr is
        // merged into out.txt.
        final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.language=en", "-cp", System.getProperty("java.class.path"), AutoUpgradeMain.class.getName(),
                "-config", cfg.toString(), "-mode", mode, "-noconsole")
                .redirectErrorStream(true).redirectOutput(out).start();
        // Blocks with no timeout; out.txt is read only after the process exits, so its content is
        // complete.
        final int exitCode = process.waitFor();
        return new Run(exitCode, Files.readString(out.toPath()), logs);
    }

    /**
     * @return the content of the reports of a database whose names end with the suffix
     */
    private static String reports(final Path logs, final String db, final String suffix) throws IOException {
        // Files.walk recurses, so reports in nested directories count, joined in walk order.
        try (Stream<Path> files = Files.walk(logs.resolve(db))) {
            final List<Path> found = files.filter(f -> f.getFileName().toString().endsWith(suffix)).collect(Collectors.toList());
            assertFalse(found.isEmpty(), db + " has no report " + suffix);
            final StringBuilder sb = new StringBuilder();
            for (final Path f : found) {
                sb.append(Files.readString(f));
            }
            return sb.toString();
        }
    }

    @Test
    void analyzeReportsTheBrokenChecks(@TempDir final Path dir) throws Exception {
        final Run run = run(dir, "analyze", UnaryOperator.identity());
        assertEquals(0, run.exitCode(), run.out());
        assertTrue(run.out().contains("Job 100 completed") && run.out().contains("Job 101 completed"), run.out());
        for (final String suffix : List.of("_preupgrade.html", "_preupgrade.log", "_checklist.cfg")) {
            // Both sides are upper-cased, so check names match in any case.
            final String broken = reports(run.logs(), "BROKEN", suffix).toUpperCase();
            final String healthy = reports(run.logs(), "HEALTHY", suffix).toUpperCase();
            // Every check name must appear in each of BROKEN's three report kinds and in none of
            // HEALTHY's.
            for (final String check : List.of("PURGE_RECYCLEBIN", "DICTIONARY_STATS", "COMPATIBLE_NOT_SET")) {
                assertTrue(broken.contains(check), suffix + " of BROKEN lacks " + check);
                assertFalse(healthy.contains(check), suffix + " of HEALTHY names " + check);
            }
        }
    }

    @Test
    void fixupsRunTheFixupsOfTheBrokenChecks(@TempDir final Path dir) throws Exception {
        final Run run = run(dir, "fixups", UnaryOperator.identity());
        assertEquals(0, run.exitCode(), run.out());
        final String fixups = reports(run.logs(), "BROKEN", "_fixups.html").toUpperCase();
        assertTrue(fixups.contains("PURGE_RECYCLEBIN"), fixups);
    }

    @Test
    void fixupsRaiseJobQueueProcessesWhileTheyRunAndPutItBackAfter(@TempDir final Path dir) throws Exception {
        // The edit inserts a parameters object with job_queue_processes set to "1". It also puts,
        // first in the entries, an answer with one row for queries matching "gv.parameter vp".
        final Run run = run(dir, "fixups", text -> text.replace("\"entries\": [", "\"parameters\": {\"job_queue_processes\": \"1\"}, "
                + "\"entries\": [{\"re\": \"gv.parameter vp\", \"rows\": [\"1:_:job_queue_processes:_:3:_:FALSE:_:TRUE\"]},"));
        assertEquals(0, run.exitCode(), run.out());
        // After the run, the state still holds job_queue_processes "1", so the value was restored.
        final String state = Files.readString(dir.resolve("home/db/BROKEN.state.json"));
        assertTrue(state.contains("\"job_queue_processes\": \"1\""), state);
        // (?s) lets .* span lines; the log must show a memory-scope set to a value from 2 to 8,
        // followed later by one back to 1.
        assertTrue(StandinHomes.logs(run.logs().resolve("BROKEN")).matches(
                "(?s).*job_queue_processes=[2-8] scope=memory.*job_queue_processes=1 scope=memory.*"), "raised, then put back");
    }
}
