/*
 * Runs the upgrade utility end to end in a child JVM against homes that StandinHomes builds. It
 * then checks what the run left behind: the per-database state JSON, the job logs, and the .done
 * markers of the action scripts. Each test calls homes first to lay out the homes and
 * descriptions. It may then add lines to extra.cfg or run sqlplus by hand before calling run. run
 * writes run.cfg for the named databases, starts the utility and, when console lines are given,
 * types each one once the output shows its cue. Several tests run the utility twice in one folder,
 * and the second run finds job 100 and the status files of the first.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.upgrade.autoupgrade.StandinHomes;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;

/**
 * Deploy, upgrade and postfixups runs of the upgrade utility without the console, in a child JVM
 * as a user starts it, from one home of the database stand-in to another: SALES is a 12.2 non-CDB
 * going to a 19 home, HR a 19 CDB with two PDBs going to a 23 home. The stand-in keeps the state of
 * each database beside its description.
 */
class DeployRunTest {

    /**
     * A facts entry that homes splices into each description. With it the database's upgrade
     * driver reports this error, so a deploy stops at DBUPGRADE with exit code 2; the failing and
     * restore tests rely on this.
     */
    private static final String FAILING = "\"upgrade_error\": \"ORA-01653: unable to extend table SYS.SOURCE$ in tablespace SYSTEM\"";

    /**
     * Outcome of one run. dir is the test's temp folder, from which state and log read files the
     * run left behind.
     */
    private record Run(int exitCode, String out, Path dir) {
        /**
         * Parses db/<name>.state.json afresh on every call, so a later run in the same folder
         * shows its own newest state.
         */
        JsonNode state(final String db) throws IOException {
            return new ObjectMapper().readTree(dir.resolve("db").resolve(db + ".state.json").toFile());
        }

        /**
         * Reads the logs under logs/<db>, the log_dir that run writes for that database into the
         * config.
         */
        String log(final String db) throws IOException {
            return StandinHomes.logs(dir.resolve("logs").resolve(db));
        }
    }

    /**
     * Homes h122, h19 and h23 copied from the stand-in home, each with its release, sharing one folder
     * of database descriptions.
     */
    private static void homes(final Path dir, final String facts) throws IOException {
        // Each argument is name:release. The returned path is the shared description folder, the
        // same dir/db that Run.state reads.
        final Path db = StandinHomes.homes(dir, "h122:12.2.0.1.0", "h19:19.18.0.0.0", "h23:23.5.0.24.07");
        // When facts is null the descriptions stay as they are. Otherwise facts becomes the first
        // entries of the "facts" object, followed by ", " and the original entries, so facts must
        // not end with a comma.
        for (final String name : List.of("SALES", "HR")) {
            StandinHomes.description(db, name, text -> facts == null ? text
                    : text.replace("\"facts\": {", "\"facts\": {" + facts + ", "));
        }
        // The tnsnames entry and the password file sit in the 12.2 home, and the listener entry
        // names h19, so the deploy test can check that they are carried to h19 and rewritten for
        // h23.
        Files.writeString(dir.resolve("h122/network/admin/tnsnames.ora"), "SALES = (DESCRIPTION = (ADDRESS = "
                + "(PROTOCOL = TCP)(HOST = localhost)(PORT = 1521))(CONNECT_DATA = (SERVICE_NAME = SALES)))\n");
        Files.writeString(dir.resolve("h19/network/admin/listener.ora"), "SID_LIST_LISTENER = (SID_LIST = "
                + "(SID_DESC = (SID_NAME = HR)(ORACLE_HOME = " + dir.resolve("h19") + ")))\n");
        Files.writeString(dir.resolve("h122/dbs/orapwSALES"), "password file\n");
    }

    /**
     * Runs statements in the stand-in client of a home, as a DBA would by hand.
     */
    private static String sqlplus(final Path dir, final String home, final String sid, final String statements)
            throws IOException, InterruptedException {
        // "-s / as sysdba" connects silently with OS authentication; the statements reach the
        // client on its standard input.
        final ProcessBuilder builder = new ProcessBuilder(dir.resolve(home).resolve("bin/sqlplus").toString(),
                "-s", "/", "as", "sysdba").redirectErrorStream(true);
        // These two variables pick which home's client runs and which instance it addresses. For
        // example, h19 with SALES starts SALES from the target home.
        builder.environment().put("ORACLE_HOME", dir.resolve(home).toString());
        builder.environment().put("ORACLE_SID", sid);
        final Process process = builder.start();
        process.getOutputStream().write(statements.getBytes(StandardCharsets.UTF_8));
        // Closing the input ends the session's statements, so the client exits after the last one
        // instead of waiting for more.
        process.getOutputStream().close();
        // All output, with stderr merged in, is read before waitFor, so the child never blocks on
        // a full pipe. The exit code is not checked.
        final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    /**
     * Shorthand for a run with only a mode, no console lines and -noconsole.
     */
    private static Run run(final Path dir, final String mode, final String... databases)
            throws IOException, InterruptedException {
        return run(dir, List.of("-mode", mode, "-noconsole"), List.of(), databases);
    }

    /**
     * A line typed on the console once the output so far (or a file) says it is time.
     */
    private record Say(When when, String line) {
    }

    /**
     * Unlike Predicate, it may throw IOException, because conditions list folders and read files.
     * A condition may also act before answering true, as the failing test does when it rewrites
     * the description.
     */
    private interface When {
        boolean test(String out) throws IOException;
    }

    /**
     * Runs the utility with the options given on a config of the databases; the lines of the
     * console, if any, go to its input one at a time, each when it is time.
     */
    private static Run run(final Path dir, final List<String> options, final List<Say> console,
                           final String... databases) throws IOException, InterruptedException {
        // Every before and after action is a script that writes a <name>.done marker. Their
        // modification times later show the order in which the actions ran.
        final StringBuilder config = new StringBuilder("global.global_log_dir=" + dir.resolve("logs") + "\n"
                + "global.before_action=" + script(dir, "global_before") + "\nglobal.after_action=" + script(dir, "global_after") + "\n");
        // Entries are numbered upg1, upg2, ... in the order the databases are given. With "SALES",
        // "HR", SALES is upg1, which is why extra.cfg uses upg1 for SALES.
        int n = 1;
        for (final String db : databases) {
            final String prefix = "upg" + n++ + ".";
            // Any name other than SALES gets HR's route: h19 to h23, release 23, restore point
            // kept. SALES goes h122 to h19, release 19, and its restore point is dropped. The
            // before action is one shared script, so its marker does not show which database ran
            // it.
            final boolean sales = db.equals("SALES");
            config.append(prefix).append("sid=").append(db).append('\n')
                    .append(prefix).append("source_home=").append(dir.resolve(sales ? "h122" : "h19")).append('\n')
                    .append(prefix).append("target_home=").append(dir.resolve(sales ? "h19" : "h23")).append('\n')
                    .append(prefix).append("source_base=").append(dir).append('\n')
                    .append(prefix).append("target_base=").append(dir).append('\n')
                    .append(prefix).append("target_version=").append(sales ? "19" : "23").append('\n')
                    .append(prefix).append("drop_grp_after_upgrade=").append(sales ? "yes" : "no").append('\n')
                    .append(prefix).append("before_action=").append(script(dir, "before")).append('\n')
                    .append(prefix).append("revert_before_action=").append(script(dir, "revert_before")).append('\n')
                    .append(prefix).append("after_action=").append(script(dir, db + "_after")).append('\n')
                    .append(prefix).append("catctl_options=-n 4").append('\n')
                    .append(prefix).append("log_dir=").append(dir.resolve("logs").resolve(db)).append('\n');
        }
        // The lines are appended after every entry, so they can set global keys or keys of any
        // upgN. The file stays in the folder, so later runs in the same test read it too.
        if (Files.exists(dir.resolve("extra.cfg"))) { // lines a test adds to the config
            config.append(Files.readString(dir.resolve("extra.cfg")));
        }
        final Path cfg = dir.resolve("run.cfg");
        Files.writeString(cfg, config.toString(), StandardCharsets.UTF_8);
        // Each run gets a fresh output file, so two runs in one test do not overwrite each other.
        final Path out = Files.createTempFile(dir, "run", ".out");
        // The child starts from the test's class path and main class, as a user would start it.
        // -Duser.language=en keeps the messages in the English the assertions match.
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.language=en", "-cp", System.getProperty("java.class.path"), AutoUpgradeMain.class.getName(),
                "-config", cfg.toString()));
        command.addAll(options);
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // try-with-resources closes the input after the last line, or at once when there are no
        // lines.
        try (OutputStream in = process.getOutputStream()) {
            for (final Say say : console) {
                // Rereads the whole output every 500 ms until the condition holds or the process
                // ends, so a condition always sees everything written so far.
                while (!say.when().test(Files.readString(out)) && process.isAlive()) {
                    Thread.sleep(500);
                }
                // If the utility exits before a cue appears, the remaining lines are dropped
                // instead of being written to a dead pipe.
                if (!process.isAlive()) {
                    break;
                }
                in.write((say.line() + "\n").getBytes(StandardCharsets.UTF_8));
                in.flush();
                // Gives the utility time to act on the line before the next condition is tested.
                Thread.sleep(1000);
            }
        }
        // out is read only after exit, so Run.out holds the run's full output.
        final int exitCode = process.waitFor();
        return new Run(exitCode, Files.readString(out), dir);
    }

    /**
     * A script of the user that leaves the file <name>.done in the folder.
     */
    private static Path script(final Path dir, final String name) throws IOException {
        // The marker path is absolute, so the script works whatever working directory it gets.
        // setExecutable lets the utility start it directly through its #! line.
        final Path script = dir.resolve(name + ".sh");
        Files.writeString(script, "#!/bin/sh\necho done > " + dir.resolve(name + ".done") + "\n");
        script.toFile().setExecutable(true);
        return script;
    }

    /**
     * "versions" is an object keyed by container; forEach yields its values in document order. A
     * non-CDB gives one value, HR four.
     */
    private static List<String> versions(final JsonNode state) {
        final List<String> versions = new ArrayList<>();
        state.get("versions").forEach(v -> versions.add(v.asText()));
        return versions;
    }

    @Test
    void deployMovesEachDatabaseToItsTargetHomeAndRelease(@TempDir final Path dir) throws Exception {
        homes(dir, null);
        // SALES gets a listener, its recovery catalog upgraded and its monitoring target moved to h19
        StandinHomes.recoveryCatalog(dir.resolve("keystore"), dir.resolve("h122"), "SALES", Map.of());
        // The filter accepts every file, so the whole emcli folder is copied; the test later reads
        // its emcli.state.json.
        StandinHomes.copy(Path.of("stubs", "emcli"), dir.resolve("emcli"), f -> true);
        // The keystore, listener, catalog and monitoring keys go only to upg1, which is SALES
        // here.
        Files.writeString(dir.resolve("extra.cfg"), "global.keystore=" + dir.resolve("keystore") + "\nupg1.create_listener=DEFAULT\n"
                + "upg1.rman_catalog_connect_string=catdb\nupg1.emcli_path=" + dir.resolve("emcli") + "\nupg1.em_target_name=SALES_db\n");
        final Run run = run(dir, "deploy", "SALES", "HR");
        assertEquals(0, run.exitCode(), run.out());
        final String hrLog = run.log("HR");
        // PDBSUPG is among the expected stages because HR is a CDB with two PDBs.
        for (final String stage : List.of("GRP", "PRECHECKS", "PREFIXUPS", "DRAIN", "DBUPGRADE", "PDBSUPG",
                "POSTCHECKS", "POSTFIXUPS", "POSTUPGRADE")) {
            assertTrue(hrLog.contains("Stage " + stage + " finished"), stage);
        }
        // The log prints the driver's command as a list, so "-n 4" from catctl_options shows up as
        // "-n, 4" just before catupgrd.sql.
        assertTrue(hrLog.contains("-n, 4, catupgrd.sql]"), "catctl_options on the driver's command");
        final JsonNode sales = run.state("SALES");
        // toRealPath resolves any links in the temp path, to match the home the state records.
        assertEquals(dir.resolve("h19").toRealPath().toString(), sales.get("home").asText());
        assertEquals(List.of("19.18.0.0.0"), versions(sales));
        assertEquals("OPEN", sales.get("status").asText());
        assertEquals(0, sales.get("restore_points").size(), "drop_grp_after_upgrade=yes drops it");
        final JsonNode hr = run.state("HR");
        assertEquals(dir.resolve("h23").toRealPath().toString(), hr.get("home").asText());
        assertEquals(List.of("23.5.0.24.07", "23.5.0.24.07", "23.5.0.24.07", "23.5.0.24.07"), versions(hr));
        assertEquals(1, hr.get("restore_points").size(), "drop_grp_after_upgrade=no keeps it");
        assertTrue(Files.readString(dir.resolve("h19/network/admin/tnsnames.ora")).contains("SALES"));
        assertTrue(Files.readString(dir.resolve("h23/network/admin/listener.ora")).contains(dir.resolve("h23").toString()));
        assertTrue(Files.exists(dir.resolve("h19/dbs/orapwSALES")) && Files.exists(dir.resolve("h19/dbs/spfileSALES.ora")));
        assertTrue(Files.readString(dir.resolve("h19/network/admin/listener.ora")).contains("\nLISTENER =\n"), "listener of netca");
        final ObjectMapper json = new ObjectMapper();
        // at takes a JSON Pointer: the version of the catalog entry rcat@catdb in the RMAN state.
        assertEquals("19.18.0.0.0", json.readTree(dir.resolve("db/rman.state.json").toFile()).at("/rcat@catdb/version").asText());
        assertEquals(dir.resolve("h19").toString(), json.readTree(dir.resolve("emcli/emcli.state.json").toFile())
                .at("/targets/SALES_db/properties/OracleHome").asText());
        for (final String db : List.of("SALES", "HR")) {
            try (Stream<Path> files = Files.walk(dir.resolve("logs").resolve(db))) {
                assertTrue(files.anyMatch(f -> f.endsWith("dbupgrade/upg_summary_report.log")), "upgrade summary of " + db);
            }
            assertTrue(Files.exists(dir.resolve(db + "_after.done")), "after action of " + db);
            // compareTo >= 0 also accepts equal modification times, since two scripts can finish
            // within the file system's time resolution.
            assertTrue(Files.getLastModifiedTime(dir.resolve("global_after.done"))
                    .compareTo(Files.getLastModifiedTime(dir.resolve(db + "_after.done"))) >= 0, "global after action after " + db);
        }
        assertTrue(Files.getLastModifiedTime(dir.resolve("global_before.done"))
                .compareTo(Files.getLastModifiedTime(dir.resolve("before.done"))) <= 0, "global before action first");
    }

    @Test
    void upgradeUpgradesADatabaseStartedInUpgradeModeInTheTargetHome(@TempDir final Path dir) throws Exception {
        homes(dir, null);
        // Mode upgrade needs SALES already started in upgrade mode from the target home, so the
        // test shuts it down in h122 and starts it from h19 by hand.
        sqlplus(dir, "h122", "SALES", "shutdown immediate\n");
        sqlplus(dir, "h19", "SALES", "startup upgrade\n");
        final Run run = run(dir, "upgrade", "SALES");
        assertEquals(0, run.exitCode(), run.out());
        assertTrue(Files.exists(dir.resolve("SALES_after.done")), "after action");
        final JsonNode sales = run.state("SALES");
        assertEquals(List.of("19.18.0.0.0"), versions(sales));
        assertEquals("OPEN", sales.get("status").asText());
    }

    @Test
    void postfixupsRunsThePostFixupsOfADatabaseUpgradedByHand(@TempDir final Path dir) throws Exception {
        homes(dir, null);
        // a time zone file older than the 19 home's, which the fixup upgrades with the home's scripts
        StandinHomes.description(dir.resolve("db"), "SALES", text -> text.replace("\"rows\": [\"32\"]", "\"rows\": [\"26\"]"));
        sqlplus(dir, "h122", "SALES", "shutdown immediate\n");
        // A manual upgrade ending with a normal restart, leaving only the post-upgrade fixups to
        // the postfixups run.
        sqlplus(dir, "h19", "SALES", "startup upgrade\n@?/rdbms/admin/catupgrd.sql\nshutdown immediate\nstartup\n");
        final Run run = run(dir, "postfixups", "SALES");
        assertEquals(0, run.exitCode(), run.out());
        // The fixups report sits under log_dir logs/SALES, then the sid, then job 100.
        assertTrue(Files.exists(dir.resolve("logs/SALES/SALES/100/postfixups/sales_fixups.html")), run.out());
        assertEquals(32, run.state("SALES").path("timezones").path("").asInt(), "time zone file of the 19 home");
    }

    @Test
    void aFailingUpgradeDriverFailsTheJobAtDbupgrade(@TempDir final Path dir) throws Exception {
        homes(dir, FAILING);
        final Run run = run(dir, "deploy", "SALES");
        // Exit code 2 marks a run in which a job failed; the output's stage column names
        // DBUPGRADE.
        assertEquals(2, run.exitCode(), run.out());
        assertTrue(run.out().contains("stage     DBUPGRADE"), run.out());
        assertTrue(run.log("SALES").contains("ORA-01653"));
        assertEquals(List.of("12.2.0.1.0"), versions(run.state("SALES")));
        assertFalse(run.out().contains("Job 100 completed"));

        // the same config and mode again: job 100 goes on at DBUPGRADE and fails as before; once the
        // cause is mended, a resume that ignores the error left in the driver's log completes it
        final Run again = run(dir, List.of("-mode", "deploy"), List.of(
                new Say(out -> {
                    if (!out.contains("The job of SALES failed")) {
                        return false;
                    }
                    StandinHomes.description(dir.resolve("db"), "SALES", text -> text);
                    return true;
                }, "resume -job 100 -ignore_errors=ORA-01653 -catctl_options=-p 3"),
                new Say(out -> out.split("The job of SALES failed").length > 2, "exit")), "SALES");
        assertTrue(again.out().contains("Job 100 completed"), again.out());
        assertEquals(List.of("19.18.0.0.0"), versions(again.state("SALES")));
        // The resume's "-p 3" is added after the config's "-n 4" on the driver's command.
        assertTrue(again.log("SALES").contains("-n, 4, -p, 3, catupgrd.sql]"), "the resume's catctl_options");
        // the status goes on from the first run, whose GRP the resumed run did not repeat
        assertTrue(Files.readString(dir.resolve("logs/cfgtoollogs/upgrade/auto/status/status.json"))
                .contains("\"moduleName\":\"GRP\""), "status of the stages of the first run");
    }

    /**
     * The database is back at its release, in its home, with the parameters it had; the user's
     * before action ran and was reverted.
     */
    private static void assertRestored(final Run run) throws IOException {
        final JsonNode sales = run.state("SALES");
        // The home is compared as a real path, as in the deploy test; compatible must still be the
        // 12.2 value after the revert.
        assertEquals(run.dir().resolve("h122").toRealPath().toString(), sales.get("home").asText(), run.out());
        assertEquals(List.of("12.2.0.1.0"), versions(sales));
        assertEquals("OPEN", sales.get("status").asText());
        assertEquals("12.2.0", sales.get("parameters").get("compatible").asText());
        assertTrue(Files.exists(run.dir().resolve("before.done")) && Files.exists(run.dir().resolve("revert_before.done")));
        assertTrue(run.out().contains("Job 100: database SALES is restored"), run.out());
    }

    @Test
    void aJobStoppedDuringTheUpgradeIsRestoredFromTheConsole(@TempDir final Path dir) throws Exception {
        // upgrade_seconds keeps the driver busy long enough for the abort to land during
        // DBUPGRADE.
        homes(dir, "\"upgrade_seconds\": \"120\"");
        final Path driverLog = dir.resolve("logs/SALES/SALES/100/dbupgrade");
        // Waits for a driver log whose name ends in 0.log, aborts job 100 and confirms, then
        // restores the stopped job, confirms and exits once it is restored.
        final Run run = run(dir, List.of("-mode", "deploy"), List.of(
                new Say(out -> Files.isDirectory(driverLog) && Files.list(driverLog).anyMatch(f -> f.toString().endsWith("0.log")),
                        "abort -job 100"),
                new Say(out -> out.contains("[yes|no]"), "yes"),
                new Say(out -> out.contains("stopped"), "restore -job 100"),
                new Say(out -> out.contains("restore it?"), "yes"),
                new Say(out -> out.contains("is restored"), "exit")), "SALES");
        assertRestored(run);
        assertTrue(Files.exists(dir.resolve("logs/SALES/SALES/100/dbupgrade/catctl_abort_SALES")), "the driver was told to stop");
    }

    @Test
    void aNoConsoleRunTakesTheAbortOfConsoleCmd(@TempDir final Path dir) throws Exception {
        homes(dir, "\"upgrade_seconds\": \"120\"");
        final Path driverLog = dir.resolve("logs/SALES/SALES/100/dbupgrade");
        // With -noconsole the abort comes through console.cmd under global_log_dir. The condition
        // writes the file and answers true, and the empty line only sends a newline to the input.
        final Run run = run(dir, List.of("-mode", "deploy", "-noconsole"), List.of(new Say(out -> {
            if (!Files.isDirectory(driverLog) || Files.list(driverLog).noneMatch(f -> f.toString().endsWith("0.log"))) {
                return false;
            }
            Files.writeString(dir.resolve("logs/cfgtoollogs/upgrade/auto/console.cmd"), "abort -job 100\n");
            return true;
        }, "")), "SALES");
        assertEquals(2, run.exitCode(), run.out());
        assertTrue(run.out().contains("Job 100 (SALES) stopped"), run.out());
        assertFalse(run.out().contains("Job 100 completed"));
        assertTrue(Files.exists(driverLog.resolve("catctl_abort_SALES")), "the driver was told to stop");
    }

    @Test
    void restoreJobsRestoresAFailedJobOfAnEarlierRun(@TempDir final Path dir) throws Exception {
        homes(dir, FAILING);
        // The first run fails at DBUPGRADE and leaves job 100 for the restore run in the same
        // folder.
        assertEquals(2, run(dir, "deploy", "SALES").exitCode());
        final Run run = run(dir, List.of("-restore", "-jobs", "100"), List.of(), "SALES");
        assertEquals(0, run.exitCode(), run.out());
        assertRestored(run);
        // An unknown job number yields a message; its exit code is not checked.
        final Run none = run(dir, List.of("-restore", "-jobs", "999"), List.of(), "SALES");
        assertTrue(none.out().contains("Job 999 does not exist; nothing to restore"), none.out());
    }

    @Test
    void restoreOnFailRestoresTheFailedJob(@TempDir final Path dir) throws Exception {
        homes(dir, FAILING);
        // With -restore_on_fail, the failed job is restored within the same run, with no second
        // command.
        final Run run = run(dir, List.of("-mode", "deploy", "-noconsole", "-restore_on_fail"), List.of(), "SALES");
        assertTrue(run.out().contains("Job 100 of SALES failed in stage DBUPGRADE; it is restored, as the run asks"), run.out());
        assertRestored(run);
    }
}
