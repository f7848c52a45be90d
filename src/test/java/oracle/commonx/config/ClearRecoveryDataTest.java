/*
 * Runs the upgrade utility's main class in child JVMs to check that a deploy run repeated with the
 * same config recovers its two unfinished jobs instead of making new ones, and that
 * -clear_recovery_data resets one job or removes the whole state file. run starts each child and
 * stores its exit code in a field that every later step reads. state reads the serialized job map
 * that the children write under the log dir. The steps must stay in this order, because each run
 * works on the state that the run before it left.
 */
package oracle.commonx.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.commons.helpers.Utilities;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * A deploy run whose jobs stop part-way is run again with the same configuration, then its
 * recovery data is cleared, as a user does, in child JVMs against the SQL-client stand-in.
 */
class ClearRecoveryDataTest {

    /**
     * JUnit creates a fresh folder for each test. It holds the home, the config, the logs and
     * out.txt.
     */
    @TempDir
    Path dir;

    /**
     * Exit code of the last child started by run. Each call overwrites it, so it must be checked
     * before the next run.
     */
    private int exitCode;

    private String run(final String... args) throws Exception {
        // Uses the java binary of the JVM running the tests and the same class path, so the child
        // loads the same classes. -Duser.language=en keeps the messages in English so the text
        // checks match.
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.language=en", "-cp", System.getProperty("java.class.path"), AutoUpgradeMain.class.getName()));
        command.addAll(List.of(args));
        final Path out = dir.resolve("out.txt");
        // Stderr is merged into stdout and both go to one file that each call overwrites. waitFor
        // blocks until the child exits, so the file is complete before it is read.
        exitCode = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start().waitFor();
        return Files.readString(out);
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, UpgradeJob> state() throws Exception {
        // The cast assumes the file holds a map from job number to job. Each call reads the file
        // again, so every check sees the latest child's writes.
        return (Map<Integer, UpgradeJob>) ObjectSerializer.deserialize(
                dir.resolve("logs/cfgtoollogs/upgrade/auto/config_files/upgradeJobs.bin").toString(), Utilities.getNoLoggingLogger());
    }

    @Test
    void aRunAgainResumesItsJobsAndClearingRemovesTheirState() throws Exception {
        final Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("db"));
        for (final String program : List.of("sqlplus", "oracle")) {
            // Links bin/sqlplus and bin/oracle to the stub scripts, resolved from the working
            // directory, so the home runs them.
            Files.createSymbolicLink(home.resolve("bin").resolve(program), Path.of("stubs/dbhome/bin", program).toAbsolutePath());
        }
        final List<String> config = new ArrayList<>(List.of("global.global_log_dir=" + dir.resolve("logs")));
        for (final String db : List.of("HEALTHY", "BROKEN")) {
            try (InputStream in = getClass().getResourceAsStream("/standin/" + db + ".json")) {
                Files.copy(in, home.resolve("db").resolve(db + ".json"));
            }
            // Keys are the lowercase database name plus a dot, for example healthy.sid=HEALTHY.
            final String prefix = db.toLowerCase() + ".";
            config.addAll(List.of(prefix + "sid=" + db, prefix + "source_home=" + home, prefix + "target_home=" + home,
                    prefix + "source_base=" + dir, prefix + "target_base=" + dir, prefix + "target_version=23",
                    // Both start at once instead of a deploy's minute apart.
                    prefix + "start_time=+0m"));
        }
        final String cfg = Files.write(dir.resolve("run.cfg"), config).toString();

        // The jobs stop at a stage this build lacks; a second run goes on with them.
        run("-config", cfg, "-mode", "deploy", "-noconsole");
        // The first run leaves two jobs, numbered 100 and 101.
        assertEquals(Set.of(100, 101), state().keySet());
        String out = run("-config", cfg, "-mode", "deploy", "-noconsole");
        assertTrue(out.contains("Jobs recovered: 2"), out);
        // No job 102 means the second run reused the saved jobs rather than numbering new ones.
        assertFalse(out.contains("Job 102"), out);
        assertEquals(Set.of(100, 101), state().keySet());
        assertEquals(Stage.GRP, state().get(100).getStage());

        // -jobs 100 limits the clear to job 100, which goes back to SETUP while job 101 stays at
        // GRP.
        out = run("-config", cfg, "-clear_recovery_data", "-jobs", "100");
        assertEquals(0, exitCode, out);
        assertEquals(Stage.SETUP, state().get(100).getStage());
        assertEquals(Stage.GRP, state().get(101).getStage());

        out = run("-config", cfg, "-clear_recovery_data");
        assertTrue(out.contains("The recovery data was cleared."), out);
        // Without -jobs, the clear deletes the state file itself.
        assertFalse(Files.exists(dir.resolve("logs/cfgtoollogs/upgrade/auto/config_files/upgradeJobs.bin")));
        out = run("-config", cfg, "-clear_recovery_data");
        // A further clear with no state file left still exits with 0.
        assertEquals(0, exitCode, out);
        // The *Both messages go to the logs only; the log holds every run, this one last.
        final String log = Files.readString(dir.resolve("logs/cfgtoollogs/upgrade/auto/autoupgrade.log"));
        // lastIndexOf cuts the log at the last run's "Command line:" line, so messages from
        // earlier runs cannot satisfy the check.
        assertTrue(log.substring(log.lastIndexOf("Command line:")).contains("No state file of an earlier run was found."), out);
    }
}
