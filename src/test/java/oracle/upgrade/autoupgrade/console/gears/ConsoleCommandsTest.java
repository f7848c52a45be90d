/*
 * Boots one console-mode analyze run in-process before all tests, starts its job through an
 * UpgradeCommandController, then feeds typed command lines to that controller and captures what
 * they print. The single ORCL job has start_time=+1h, so it stays in SETUP while the tests run.
 * The settings, the controller and the job are static and shared by all tests. The stop-and-resume
 * case changes the job's state, so @Order(Integer.MAX_VALUE) puts it after the tests that carry no
 * order. After all tests the run is ended with exit, and the static tables of the main class are
 * emptied.
 */
package oracle.upgrade.autoupgrade.console.gears;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeOptions;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the console commands through the command controller of the upgrade utility, in a console
 * run of analyze mode whose one job (ORCL of the SQL-client stand-in) waits an hour for its start.
 * The job is stopped and resumed last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsoleCommandsTest {

    @TempDir
    static Path dir;

    /**
     * The settings singleton of the one boot, the controller that started the job, and that job
     * are all set once and read by every test.
     */
    private static UpgradeSettings settings;
    private static UpgradeCommandController controller;
    private static UpgradeJob job;

    @BeforeAll
    static void startTheJobs() throws Exception {
        // Builds a home the same way BootChainTest does, but with only the ORCL description.
        final Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("db"));
        for (final String program : new String[] {"sqlplus", "oracle"}) {
            Files.copy(Paths.get("stubs/dbhome/bin", program), home.resolve("bin").resolve(program));
        }
        Files.writeString(home.resolve("bin/orabase"), "#!/bin/sh\necho " + dir.resolve("base") + "\n");
        home.resolve("bin/orabase").toFile().setExecutable(true);
        try (InputStream in = ConsoleCommandsTest.class.getResourceAsStream("/chain/ORCL.json")) {
            Files.copy(in, home.resolve("db/ORCL.json"));
        }
        // start_time=+1h keeps the job waiting for the whole class, so the listing and fixup tests
        // find it before it runs anything.
        final Path cfg = Files.write(dir.resolve("test.cfg"), List.of("global.global_log_dir=" + dir.resolve("logs"),
                "upg1.sid=ORCL", "upg1.source_home=" + home, "upg1.target_version=21", "upg1.start_time=+1h"));
        // The same preparation as a boot in BootChainTest: options installed once, singletons
        // reset, and the non-public constructor invoked with the arguments.
        if (BootSettings.getOptions().getUtility().isEmpty()) {
            BootSettings.setOptions(AutoUpgradeOptions::new);
        }
        Language.reset();
        JobDefinitions.reset();
        KeyStore.reset();
        final Constructor<AutoUpgradeMain> main = AutoUpgradeMain.class.getDeclaredConstructor(String[].class);
        main.setAccessible(true);
        try {
            main.newInstance((Object) new String[] {"-config", cfg.toString(), "-mode", "analyze", "-console"});
        }
        catch (final InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        settings = UpgradeSettings.getInstance();
        // The controller gets a new AtomicBoolean, and processCmd("start", false) starts
        // dispatching the configured job.
        controller = new UpgradeCommandController(new AtomicBoolean(), settings.getLogger(), settings);
        controller.processCmd("start", false);
        // The dispatcher table is polled until it is non-empty, because start does not wait for a
        // dispatcher to appear.
        waitFor(() -> !controller.dispatchersTable.isEmpty());
        // With one config entry, the jobs table holds one job, which becomes the shared job.
        job = AutoUpgradeMain.jobsTable.values().iterator().next();
    }

    /**
     * Ends the run, so that what it leaves in the shared tables does not pass for an earlier run.
     */
    @AfterAll
    static void endTheRun() {
        // exit ends the run on the controller; the three static collections on the main class are
        // then cleared because they outlive the controller.
        controller.processCmd("exit", false);
        AutoUpgradeMain.jobsTable.clear();
        AutoUpgradeMain.abortQueue.clear();
        AutoUpgradeMain.restoreQueue.clear();
    }

    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times at 100 ms, about ten seconds in all, then asserts, so a
        // condition that is never met fails the test instead of hanging it.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs a line typed at the console, answering a question with the answer given, and returns
     * what it printed.
     */
    private static String run(final CommandController<?> on, final String line, final String answer) {
        // The three standard streams are saved and restored in finally, so a command that throws
        // does not leave the JVM writing into the buffer.
        final PrintStream out = System.out;
        final PrintStream err = System.err;
        final InputStream in = System.in;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // out and err share one autoflushing buffer, so the returned text keeps the order in which
        // they were written.
        final PrintStream to = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(to);
        System.setErr(to);
        // The answer and a newline are the only input a command can read when it asks a question.
        System.setIn(new ByteArrayInputStream((answer + "\n").getBytes(StandardCharsets.UTF_8)));
        try {
            on.processCmd(line, true);
        }
        finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static String run(final String line) {
        // The default answer, no, declines any confirmation a command asks for.
        return run(controller, line, "no");
    }

    @Test
    void listingsShowTheJobInTheFormatThePatchUtilityReads() {
        final List<Matcher> rows = new ArrayList<>();
        // Each printed line is matched against the shared listing pattern, and only matching lines
        // count as job rows.
        for (final String line : run("lsj").split("\\R")) {
            final Matcher matcher = Constants.LSJ_PATTERN.matcher(line);
            if (matcher.find()) {
                rows.add(matcher);
            }
        }
        assertEquals(1, rows.size());
        // Group 1 holds the job id, 2 the database, 3 the stage and 11 the status text; the
        // waiting job shows SETUP and Preparing.
        assertEquals(String.valueOf(job.getJobId()), rows.get(0).group(1));
        assertEquals("ORCL", rows.get(0).group(2));
        assertEquals("SETUP", rows.get(0).group(3));
        assertEquals("Preparing", rows.get(0).group(11));
        assertTrue(run("lsj -p -n 1").contains("ORCL"));
        // With -f the single waiting job is not listed.
        assertTrue(run("lsj -f").contains("No jobs to list"));
        assertTrue(run("lsr").contains("No restores"));
        assertTrue(run("tasks").contains("NAME"));
        final String meta = run("meta");
        assertTrue(meta.contains("ORCL") && meta.contains("Databases: "), meta);
        assertTrue(run("hwinfo").contains("Processors: "));
        assertTrue(run("logs").contains("Job " + job.getJobId() + " (ORCL): "));
        run("clear");
    }

    @Test
    void historyHelpAndWhatIsNoCommand() {
        // A second controller over the same settings, with its own history; only recognised
        // commands enter that history, so after the refused lines help takes slot 0 and lsr slot
        // 1.
        final UpgradeCommandController fresh = new UpgradeCommandController(new AtomicBoolean(), settings.getLogger(), settings);
        assertTrue(run(fresh, "/", "").contains("The history is empty"));
        assertTrue(run(fresh, "lsj -x", "").contains("Unknown command \"lsj -x\""));
        assertTrue(run(fresh, "start", "").contains("The command \"start\" is not available here"));
        assertTrue(run(fresh, "help", "").contains("exit"));
        run(fresh, "lsr", "");
        // A bare / repeats lsr, /1 recalls slot 1, and /5 names an empty slot.
        assertTrue(run(fresh, "/", "").contains("No restores"));
        assertTrue(run(fresh, "/1", "").contains("No restores"));
        assertTrue(run(fresh, "/5", "").contains("No command stands in that slot"));
        final String hist = run(fresh, "hist", "");
        assertTrue(hist.contains(" 0 help") && hist.contains("*1 lsr"), hist);
        // Answering no declines the restart question, so the controller keeps running until exit.
        assertTrue(run(fresh, "restart", "no").contains("End the run and start the utility again?"));
        fresh.processCmd("exit", false);
        // exit shuts down both the command pool and the scheduler of this controller.
        assertTrue(fresh.commandPool.isShutdown() && fresh.scheduler.isShutdown());
    }

    @Test
    void statusReportsTheRunTheConfigurationTheJobAndItsContainer() {
        final int id = job.getJobId();
        assertTrue(run("status").contains("Jobs: 1 in total"));
        assertTrue(run("status -config").contains("Database ORCL (CDB: true)"));
        final String status = run("status -job " + id);
        assertTrue(status.contains("Job " + id + " (ORCL)") && status.contains("Stages:"), status);
        final String container = run("status -job " + id + " -c PDB1");
        assertTrue(container.contains("container: PDB1"), container);
        assertTrue(run("status -job " + id + " -c NOPE").contains("Job " + id + " has no container NOPE"));
        assertTrue(run("status -job 999").contains("Job 999 does not exist"));
    }

    @Test
    void fixupsAreListedAndTurnedOff() {
        final int id = job.getJobId();
        assertTrue(run("fxlist -job " + id).contains("Job " + id + " has no fixups"));
        final List<FxEntry<Stage>> entries = new ArrayList<>(List.of(
                new FxEntry<>("PURGE_RECYCLEBIN", Stage.PRECHECKS, Severity.WARNING, FxRun.YES),
                new FxEntry<>("INVALID_OBJECTS", Stage.PRECHECKS, Severity.ERROR, FxRun.NOT_AVAILABLE)));
        // Saving the list under fix_ups_list for PDB1 gives the job fixups to list; the later
        // alter is checked directly on the entries list.
        job.saveToDB("PDB1", ContextValues.fix_ups_list, entries);
        final String fixups = run("fxlist -job " + id);
        assertTrue(fixups.contains("PURGE_RECYCLEBIN"), fixups);
        // Names match regardless of case: purge_recyclebin switches PURGE_RECYCLEBIN from YES to
        // NO.
        run("fxlist -job " + id + " -c PDB1 alter purge_recyclebin run no");
        assertEquals(FxRun.NO, entries.get(0).getRunFix());
        // INVALID_OBJECTS is NOT_AVAILABLE, so a request to run it is refused.
        assertTrue(run("fxlist -job " + id + " -c PDB1 alter INVALID_OBJECTS run yes").contains("has no fixup"));
        assertTrue(run("fxlist -job 999").contains("Job 999 does not exist"));
        // The key is set back to null once the checks are done.
        job.saveToDB("PDB1", ContextValues.fix_ups_list, null);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aWaitingJobProceedsStopsAndResumes() throws Exception {
        final int id = job.getJobId();
        // A relative +2h moves the start beyond 110 minutes from now; checking 110 instead of 120
        // leaves room for the time the command takes.
        run("proceed -job " + id + " -newStartTime +2h");
        assertTrue(job.getStartTime().isAfter(LocalDateTime.now().plusMinutes(110)));
        // Day 32 does not exist, so the value is refused as neither of the accepted start-time
        // forms.
        assertTrue(run("proceed -job " + id + " -newStartTime 32/01/2030 10:00:00").contains("is neither"));
        assertTrue(run("stop -job 999").contains("Job 999 does not exist"));
        // abort asks for confirmation and is answered yes; the job's abort queue entry then
        // reaches FINISHED, and the job shows STOPPED for both operation and status.
        run(controller, "abort -job " + id, "yes");
        waitFor(() -> AutoUpgradeMain.abortQueue.get(id) == TaskState.FINISHED);
        assertEquals(Operation.STOPPED, job.getOperation());
        assertEquals(Status.STOPPED, job.getStatus());
        assertTrue(run("lsa").contains("FINISHED"));
        assertTrue(run("stop -job " + id).contains("already stopped"));
        assertTrue(run("proceed -job " + id).contains("Only a job waiting"));
        // The test waits until either the operation or the status leaves STOPPED, then checks that
        // the job's abort queue entry is gone.
        run("resume -job " + id);
        waitFor(() -> job.getOperation() != Operation.STOPPED || job.getStatus() != Status.STOPPED);
        assertFalse(AutoUpgradeMain.abortQueue.containsKey(id));
    }
}
