/*
 * Runs deploys of HR from h19 to h23 in a child JVM with different config lines and environments.
 * It checks the JSON state files under db, the srvctl registry and the logs. homes lays out both
 * homes with HR's description, rewritten by a given function, and HUB's unchanged. start writes
 * deploy.cfg from fixed upg1 keys plus the extra lines and launches the utility, from a built jar
 * when ORACLE_BASE is set; deploy waits for it and wraps the result in Run. Each start overwrites
 * deploy.out, and the test that needs the console uses start directly and types into the process.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.upgrade.autoupgrade.StandinHomes;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;

/**
 * Deploy variants of the upgrade utility run from the jar's main entry in a child JVM on the
 * stand-ins: HR, a 19 CDB with two PDBs, goes from the stand-in home h19 to h23.
 */
class DeployVariantsRunTest {

    /**
     * Outcome of one deploy; dir is the test's temp folder, where state and log find what the run
     * wrote.
     */
    private record Run(int exitCode, String out, Path dir) {
        JsonNode state(final String db) throws IOException {
            return new ObjectMapper().readTree(dir.resolve("db").resolve(db + ".state.json").toFile());
        }

        /**
         * The config sets no per-database log_dir, so this reads the whole logs tree under
         * global_log_dir.
         */
        String log() throws IOException {
            return StandinHomes.logs(dir.resolve("logs"));
        }
    }

    /**
     * Homes h19 and h23 copied from the stand-in home, sharing one folder of descriptions that holds
     * HR's, as the given function changes it.
     */
    private static void homes(final Path dir, final UnaryOperator<String> description) throws IOException {
        final Path db = StandinHomes.homes(dir, "h19:19.18.0.0.0", "h23:23.5.0.24.07");
        // The function gets the text of HR's description, and what it returns is the description
        // used, for example one with cluster facts or broker settings.
        StandinHomes.description(db, "HR", description);
        // HUB, a 23 CDB with no PDB, reaches HR through its database link HR_LINK
        StandinHomes.description(db, "HUB", UnaryOperator.identity());
    }

    /**
     * A deploy of HR with the given lines added to its entry of the config.
     */
    private static Run deploy(final Path dir, final String... lines) throws IOException, InterruptedException {
        // Instance sid HR, with the inherited environment unchanged.
        return deploy(dir, "HR", Map.of(), lines);
    }

    /**
     * A deploy of the instance sid of HR, the run's environment changed as given, with the lines
     * added to its entry of the config.
     */
    private static Run deploy(final Path dir, final String sid, final Map<String, String> env, final String... lines)
            throws IOException, InterruptedException {
        // Waits for the child to end before reading deploy.out, so Run.out is complete.
        final int exitCode = start(dir, sid, env, false, lines).waitFor();
        return new Run(exitCode, Files.readString(dir.resolve("deploy.out")), dir);
    }

    /**
     * The run of {@link #deploy(Path, String, Map, String...)} started, with the console when asked.
     */
    private static Process start(final Path dir, final String sid, final Map<String, String> env, final boolean console,
            final String... lines) throws IOException {
        // The fixed keys come first, then each extra line with the upg1. prefix; for example
        // "pdbs=PDB1" becomes upg1.pdbs=PDB1.
        final StringBuilder config = new StringBuilder("global.global_log_dir=" + dir.resolve("logs") + "\n")
                .append("upg1.sid=").append(sid).append("\nupg1.source_home=").append(dir.resolve("h19"))
                .append("\nupg1.target_home=").append(dir.resolve("h23"))
                .append("\nupg1.source_base=").append(dir).append("\nupg1.target_base=").append(dir)
                .append("\nupg1.target_version=23\n");
        for (final String line : lines) {
            config.append("upg1.").append(line).append('\n');
        }
        final Path cfg = Files.writeString(dir.resolve("deploy.cfg"), config.toString(), StandardCharsets.UTF_8);
        final Path out = dir.resolve("deploy.out");
        // a distributed upgrade copies the running jar to the other node: the run starts from a jar
        final List<String> start = env.containsKey("ORACLE_BASE") ? List.of("-jar", StandinHomes.jar(dir.resolve("jar").resolve("autoupgrade.jar"), true).toString())
                : List.of("-cp", System.getProperty("java.class.path"), AutoUpgradeMain.class.getName());
        // Among the callers here, only clusterDeploy puts ORACLE_BASE in env, so only the cluster
        // runs start from the jar built by StandinHomes.jar.
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.language=en"));
        command.addAll(start);
        // With -console the caller types commands into the process's input, as the refreshable
        // clone test does.
        command.addAll(List.of("-config", cfg.toString(), "-mode", "deploy", console ? "-console" : "-noconsole"));
        final ProcessBuilder builder = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(out.toFile());
        // putAll goes on top of the inherited environment, so PATH from clusterDeploy replaces the
        // inherited one.
        builder.environment().putAll(env);
        // Returns without waiting; the caller must call waitFor.
        return builder.start();
    }

    @Test
    void proactiveFixupsUpgradeTheRootFirstThenEachPdbWithItsPostFixups(@TempDir final Path dir) throws Exception {
        homes(dir, UnaryOperator.identity());
        final Run run = deploy(dir, "tune_setting=proactive_fixups=true");
        assertEquals(0, run.exitCode(), run.out());
        final String log = run.log();
        // Both indexOf values come from the same log, so the root's POSTUPGRADE must finish before
        // PDBSUPG starts.
        assertTrue(log.indexOf("Stage POSTUPGRADE finished") < log.indexOf("Running stage PDBSUPG"), "PDBs after the root");
        for (final String pdb : new String[] {"PDB1", "PDB2"}) {
            assertTrue(log.contains("Running the fixups in container " + pdb), pdb);
        }
        final JsonNode hr = run.state("HR");
        assertEquals("OPEN", hr.get("status").asText());
        assertEquals("23.5.0.24.07", hr.get("versions").get("PDB2").asText());
        assertEquals("READ WRITE", hr.get("pdbs").get("PDB1").asText());
        // After the deploy the seed is back in read-only mode while PDB1 is open read-write.
        assertEquals("READ ONLY", hr.get("pdbs").get("PDB$SEED").asText());
    }

    /**
     * HR as a cluster database of two instances, HR1 on node1 (this run) and HR2 on node2, a folder
     * of the run that the stand-ins of ssh and scp reach.
     */
    private static Run clusterDeploy(final Path dir, final String... lines) throws IOException, InterruptedException {
        // replaceFirst adds a "cluster" object as the first key of HR's description. "\\$" in the
        // replacement keeps ${home} literal instead of being read as a group reference, and
        // cluster_database is switched to TRUE.
        homes(dir, hr -> hr.replaceFirst("\\{", "{\"cluster\": {\"instances\": {\"HR1\": \"node1\", \"HR2\": \"node2\"}, "
                + "\"spfile\": \"\\${home}/dbs/spfileHR.ora\"}, ").replace("\"cluster_database\": \"FALSE\"", "\"cluster_database\": \"TRUE\""));
        // node2's folder stands for the remote node, under the nodes folder that STANDIN_NODES
        // names.
        Files.createDirectories(dir.resolve("nodes/node2"));
        // HR1 is this node's instance. PATH puts stubs/nodes first, so the ssh and scp the run
        // calls are the ones found there.
        return deploy(dir, "HR1", Map.of("STANDIN_NODES", dir.resolve("nodes").toString(), "ORACLE_BASE", dir.toString(),
                "PATH", Path.of("stubs/nodes").toAbsolutePath() + ":" + System.getenv("PATH")), lines);
    }

    @Test
    void aClusterDatabaseIsTakenFromTheClusterAndHandedBackToItInTheTargetHome(@TempDir final Path dir) throws Exception {
        final Run run = clusterDeploy(dir);
        assertEquals(0, run.exitCode(), run.out());
        final String log = run.log();
        // The log shows srvctl commands as lists, so these prove HR was stopped and disabled in
        // the cluster before the upgrade.
        assertTrue(log.contains("srvctl, stop, database, -db, HR]") && log.contains("srvctl, disable, database, -db, HR]"));
        assertTrue(log.contains("Processing sqlnet.ora on the remote node node2"), "the remote file steps");
        // HR's entry in the srvctl state points at h23 and is enabled again: the database is
        // handed back to the cluster.
        final JsonNode registry = new ObjectMapper().readTree(dir.resolve("db/srvctl.state.json").toFile()).get("HR");
        assertEquals(dir.resolve("h23").toString(), registry.get("home").asText());
        assertTrue(registry.get("enabled").asBoolean());
        final JsonNode hr = run.state("HR");
        assertEquals(dir.resolve("h23").toRealPath().toString(), hr.get("home").asText());
        assertEquals("OPEN", hr.get("status").asText());
        assertEquals("TRUE", hr.get("parameters").get("cluster_database").asText(), "started by the cluster");
    }

    @Test
    void theRedoApplyOfTheStandbysOfAPrimaryStopsThroughTheBroker(@TempDir final Path dir) throws Exception {
        // Turns the broker on and adds a redo destination naming HRSTBY, so HR looks like a
        // primary with one standby.
        homes(dir, hr -> hr.replace("\"dg_broker_start\": \"FALSE\"", "\"dg_broker_start\": \"TRUE\", "
                + "\"log_archive_dest_2\": \"SERVICE=HRSTBY ASYNC DB_UNIQUE_NAME=HRSTBY\""));
        // HRSTBY's description is a physical standby with redo apply on, the state the run must
        // switch off.
        Files.writeString(dir.resolve("db/HRSTBY.json"), "{\"facts\": {\"sid\": \"HRSTBY\", \"db_name\": \"HR\", "
                + "\"role\": \"PHYSICAL STANDBY\", \"redo_apply\": \"ON\", \"version\": \"19.18.0.0.0\"}}");
        final Run run = deploy(dir, "stop_redo_apply=yes");
        assertEquals(0, run.exitCode(), run.out());
        assertTrue(run.log().contains("command=EDIT DATABASE HRSTBY SET STATE='APPLY-OFF';"), "through the broker");
        // mrp false in HRSTBY's state shows the standby's managed recovery stopped.
        assertEquals(false, run.state("HRSTBY").get("mrp").asBoolean(), "the standby's managed recovery is cancelled");
        assertEquals("23.5.0.24.07", run.state("HR").get("versions").get("CDB$ROOT").asText());
    }

    @Test
    void aDistributedUpgradeStartsTheFollowerOnTheOtherNodeAndFetchesItsLogs(@TempDir final Path dir) throws Exception {
        final Run run = clusterDeploy(dir, "tune_setting=distributed_upgrade=true");
        assertEquals(0, run.exitCode(), run.out());
        // The follower is started with mode upgrade, -noconsole, -follower and -regen_hash, while
        // the leader's own driver takes only PDB$SEED and PDB2.
        assertTrue(run.log().contains("-mode upgrade -noconsole -follower -regen_hash"), "the follower's start");
        assertTrue(run.log().contains("-c, PDB$SEED PDB2, catupgrd.sql"), "the leader upgrades its share alone");
        // the follower's process, as ps reported it to the leader, runs on: wait for its end
        final Path work = dir.resolve("cfgtoollogs/autoupgrade/HR");
        // The first whitespace-separated field of process.pid is the pid; trim removes leading
        // whitespace so that field is not empty.
        final long pid = Long.parseLong(Files.readString(work.resolve("process.pid")).trim().split("\\s+")[0]);
        // If the process still exists, waits up to 120 seconds for it to end; on timeout join
        // throws and the test fails.
        ProcessHandle.of(pid).ifPresent(p -> p.onExit().orTimeout(120, TimeUnit.SECONDS).join());
        final String follower = StandinHomes.logs(work.resolve("au_logs/HR2/100"));
        assertTrue(follower.contains("The job of HR2 completed"), "the follower's job");
        assertTrue(follower.contains("-c, PDB1, catupgrd.sql"), "the follower upgrades the PDB of its node from 19");
        // The follower's logs are fetched under the leader's log folder, below node2/HR2/100.
        try (Stream<Path> files = Files.walk(dir.resolve("logs/HR1"))) {
            assertTrue(files.anyMatch(f -> f.toString().contains("/node2/HR2/100/autoupgrade_")), "its log under the leader's job");
        }
        assertEquals("23.5.0.24.07", run.state("HR").get("versions").get("PDB1").asText());
    }

    @Test
    void aPdbClonedOverADatabaseLinkIsUpgradedInTheTargetCdb(@TempDir final Path dir) throws Exception {
        homes(dir, UnaryOperator.identity());
        // PDB1 is cloned from HR over HR_LINK into HUB as PAYROLL, and the link is dropped
        // afterwards.
        final Run run = deploy(dir, "target_cdb=HUB", "pdbs=PDB1", "source_dblink.PDB1=HR_LINK",
                "target_pdb_name.PDB1=PAYROLL", "drop_dblink=yes");
        assertEquals(0, run.exitCode(), run.out());
        final JsonNode hub = run.state("HUB");
        assertEquals("23.5.0.24.07", hub.get("versions").get("PAYROLL").asText());
        assertEquals("READ WRITE", hub.get("pdbs").get("PAYROLL").asText());
        // Refresh mode NONE shows the clone was turned into an ordinary PDB before its upgrade.
        assertEquals("NONE", hub.get("refresh").get("PAYROLL").get("mode").asText(), "no longer refreshable");
        assertEquals("MOUNTED", run.state("HR").get("pdbs").get("PDB1").asText(), "the source is closed");
        // HUB keeps its other link STOCK_LINK, so only the named link was dropped.
        assertTrue(hub.get("links").has("STOCK_LINK") && !hub.get("links").has("HR_LINK"), "the link is dropped");
        assertTrue(Files.exists(dir.resolve("logs/HR/100/dbupgrade/upg_summary_report.log")), "the upgrade summary");
    }

    @Test
    void aRefreshableCloneIsRefreshedUntilProceedThenUpgraded(@TempDir final Path dir) throws Exception {
        homes(dir, UnaryOperator.identity());
        // "HR_LINK 2" and start_time=+30m make PDB1 a refreshable clone that waits. -console lets
        // the test type proceed to let the job go on.
        final Process process = start(dir, "HR", Map.of(), true, "target_cdb=HUB", "pdbs=PDB1",
                "source_dblink.PDB1=HR_LINK 2", "start_time=+30m");
        final Path state = dir.resolve("db/HUB.state.json");
        // Polls once a second, for at most 120 seconds, until HUB's state shows two refreshes.
        // proceed is typed either way.
        for (int i = 0; i < 120 && refreshes(state) < 2; i++) {
            TimeUnit.SECONDS.sleep(1);
        }
        process.getOutputStream().write("proceed -job 100\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
        // waitFor with a timeout returns false if the job is still running after 600 seconds.
        assertTrue(process.waitFor(600, TimeUnit.SECONDS), "the job goes on");
        final String out = Files.readString(dir.resolve("deploy.out"));
        assertEquals(0, process.exitValue(), out);
        assertTrue(out.contains("Job 100 completed"), out);
        final JsonNode clone = new ObjectMapper().readTree(state.toFile());
        // At least three refreshes: the two waited for, plus one more at the end.
        assertTrue(clone.get("refresh").get("PDB1").get("refreshes").asInt() >= 3, "refreshed, then once more at the end");
        assertEquals("23.5.0.24.07", clone.get("versions").get("PDB1").asText());
    }

    /**
     * path returns missing nodes instead of null, so asInt gives 0 until the refresh entry exists.
     */
    private static int refreshes(final Path state) {
        try {
            return new ObjectMapper().readTree(state.toFile()).path("refresh").path("PDB1").path("refreshes").asInt();
        } catch (final IOException e) {
            return 0; // not there yet, or being written
        }
    }
}
