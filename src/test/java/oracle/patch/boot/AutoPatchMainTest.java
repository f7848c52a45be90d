/*
 * Runs the patch utility's modes, and the upgrade utility's create_home, through AutoUpgradeMain
 * in child JVMs. Most tests first call setUp, which copies the stub home, adds a manifest-only jar
 * and a version file, zips the home into the patches folder as its image, installs the source home
 * with its own runInstaller, and writes two patch folders. config and runHr write the job config,
 * run starts the child with a chosen environment, and lspatches asks the new home's opatch what it
 * holds. Every test writes under one temp folder, and the config files there are overwritten per
 * test.
 */
package oracle.patch.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandinHomes;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;

/**
 * Runs the modes of the patch utility, and the upgrade utility's create_home, through the jar's
 * main class in a child JVM, as a user starts them. The folder of patches holds the image of the
 * stand-in home and two patches, RU 11111111 and OJVM 22222222; the source home is installed from
 * the image and runs the stand-in database HEALTHY (19.18, NOARCHIVELOG).
 */
class AutoPatchMainTest {

    /**
     * Exit code and merged output of one child run.
     */
    private record Run(int exitCode, String out) {
    }

    @TempDir
    Path dir;

    private Path home() {
        return dir.resolve("home");
    }

    /**
     * The image (the stand-in home with the utilities' jar in rdbms/admin, here one that runs the
     * classes under test), the source home installed from it with the installer stand-in, the
     * patches, and the description of HR.
     */
    private void setUp() throws Exception {
        StandinHomes.copy(Path.of("stubs", "dbhome"), home(), f -> true);
        // With withClasses false, the jar holds only a manifest whose class path points at the
        // test's own classes.
        StandinHomes.jar(home().resolve("rdbms/admin/autoupgrade.jar"), false);
        Files.writeString(home().resolve("version"), "19.18.0.0.0");
        // "create" makes a new zip. enablePosixFileAttributes lets copy set each file's mode
        // inside it, so the image keeps executable scripts.
        try (FileSystem zip = FileSystems.newFileSystem(Files.createDirectories(dir.resolve("patches")).resolve("db_home.zip"),
                Map.of("create", "true", "enablePosixFileAttributes", "true"))) {
            StandinHomes.copy(home(), zip.getPath("/"), f -> true);
        }
        // The group that owns the temp folder is passed to the installer as both its group names.
        final String group = Files.readAttributes(dir, PosixFileAttributes.class).group().getName();
        // Installs the home silently, with its inventory under dir. waitFor makes the install
        // finish before the patches are written.
        new ProcessBuilder(home().resolve("runInstaller").toString(), "-silent", "ORACLE_HOME=" + home(),
                "INVENTORY_LOCATION=" + dir.resolve("oraInventory"), "UNIX_GROUP_NAME=" + group, "OSDBA_GROUP=" + group)
                .inheritIO().start().waitFor();
        try (InputStream in = getClass().getResourceAsStream("/standin/HEALTHY.json")) {
            Files.copy(in, home().resolve("db").resolve("HEALTHY.json"));
        }
        patch("11111111", "RU 19.22.0.0.0");
        patch("22222222", "OJVM 19.22.0.0.0");
        try (InputStream in = getClass().getResourceAsStream("/standin/HR.json")) {
            Files.copy(in, dir.resolve("HR.json"));
        }
    }

    private void patch(final String number, final String description) throws IOException {
        final Path config = Files.createDirectories(dir.resolve("patches").resolve(number).resolve("etc").resolve("config"));
        // A minimal inventory.xml holding only the patch number and its description, which later
        // shows up in lspatches output.
        Files.writeString(config.resolve("inventory.xml"), "<inventory><patch_id number=\"" + number
                + "\"/><patch_description>" + description + "</patch_description></inventory>\n");
    }

    /**
     * A config of the patch utility for HEALTHY, with the extra lines given.
     */
    private Path config(final String... lines) throws IOException {
        // Every job uses the prefix patch1, and download=NO keeps the run to the given folder.
        final List<String> content = new ArrayList<>(List.of("global.global_log_dir=" + dir.resolve("logs"),
                "patch1.sid=HEALTHY", "patch1.source_home=" + home(), "patch1.target_home=" + dir.resolve("newhome"),
                "patch1.folder=" + dir.resolve("patches"), "patch1.download=NO"));
        // Extra lines follow the base ones. A repeated key is left to the utility's parser.
        content.addAll(List.of(lines));
        return Files.write(dir.resolve("p.cfg"), content);
    }

    private Run run(final Map<String, String> env, final String... args) throws Exception {
        // java.io.tmpdir set to dir keeps the child's temporary output under the test folder. The
        // analyze test expects its reports under dir/autopatch.
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.language=en", "-Djava.io.tmpdir=" + dir, "-cp", System.getProperty("java.class.path"),
                AutoUpgradeMain.class.getName()));
        command.addAll(List.of(args));
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile());
        // Drops the Oracle variables inherited from the test JVM, so the child sees only those
        // that env supplies.
        builder.environment().keySet().removeAll(List.of("ORACLE_HOME", "ORACLE_SID", "ORACLE_BASE", "TNS_ADMIN"));
        builder.environment().putAll(env);
        final int exitCode = builder.start().waitFor();
        return new Run(exitCode, Files.readString(dir.resolve("out.txt")));
    }

    private String lspatches(final Path newHome) throws Exception {
        final Process process = new ProcessBuilder(newHome.resolve("OPatch").resolve("opatch").toString(), "lspatches")
                .redirectErrorStream(true).start();
        // readAllBytes reads until opatch closes its output, so the full listing is returned.
        return new String(process.getInputStream().readAllBytes());
    }

    @Test
    void analyzeWithoutConfigChecksTheDatabaseOfTheEnvironment() throws Exception {
        setUp();
        // No -config: the database comes from ORACLE_HOME and ORACLE_SID alone.
        final Run run = run(Map.of("ORACLE_HOME", home().toString(), "ORACLE_SID", "HEALTHY"), "-patch", "-mode", "analyze",
                "-noconsole");
        assertEquals(0, run.exitCode(), run.out());
        assertTrue(run.out().contains("one is written under " + dir.resolve("autopatch")), run.out());
        final Path reports = dir.resolve("autopatch").resolve("jobs").resolve("HEALTHY").resolve("100").resolve("prechecks");
        for (final String report : List.of("healthy_preupgrade.html", "healthy_preupgrade.log", "healthy_checklist.cfg")) {
            // HEALTHY runs in NOARCHIVELOG, so each of the three reports must mention
            // ARCHIVE_MODE_ON. toUpperCase makes the match ignore case.
            assertTrue(Files.readString(reports.resolve(report)).toUpperCase().contains("ARCHIVE_MODE_ON"), report);
        }
    }

    @Test
    void createHomeInstallsThePatchesThePatchParameterSelects() throws Exception {
        setUp();
        // patch1.patch=RU:19.22 selects the release update only.
        final Run run = run(Map.of(), "-patch", "-config", config("patch1.patch=RU:19.22").toString(), "-mode",
                "create_home", "-noconsole");
        assertEquals(0, run.exitCode(), run.out());
        final String patches = lspatches(dir.resolve("newhome"));
        // lspatches prints number;description, so 11111111 appears with its RU text and 22222222
        // is absent.
        assertTrue(patches.contains("11111111;RU 19.22.0.0.0") && !patches.contains("22222222"), patches);
        assertTrue(Files.isRegularFile(dir.resolve("logs/HEALTHY/100/opatch/install_patch_11111111.log")));
        // The new home's oraInst.loc points at the inventory that setUp's install used.
        assertTrue(Files.readString(dir.resolve("newhome/oraInst.loc")).contains("inventory_loc=" + dir.resolve("oraInventory")));
    }

    @Test
    void aFailingPatchEndsTheJob() throws Exception {
        setUp();
        // A FAIL file in the OJVM patch folder makes installing that patch fail.
        Files.createFile(dir.resolve("patches/22222222/FAIL"));
        final Run run = run(Map.of(), "-patch", "-config", config().toString(), "-mode", "create_home", "-noconsole");
        // Exit code 2 here, while the refused release below exits with 1.
        assertEquals(2, run.exitCode(), run.out());
        assertTrue(run.out().contains("PATCH-111: Installing the patch " + dir.resolve("patches/22222222") + " failed"), run.out());
        assertFalse(lspatches(dir.resolve("newhome")).contains("22222222"));
    }

    @Test
    void aReleaseUpdateOfAnotherReleaseIsRefused() throws Exception {
        setUp();
        // RU:21.3 names release 21 for a release 19 database.
        final Run run = run(Map.of(), "-patch", "-config", config("patch1.patch=RU:21.3").toString(), "-mode", "deploy",
                "-noconsole");
        assertEquals(1, run.exitCode(), run.out());
        assertTrue(run.out().contains("patch1: the release update is for release 21, but the database is release 19."), run.out());
    }

    /**
     * A run of the patch utility in the mode on HR, a 19.18 CDB in ARCHIVELOG mode, whose description
     * the clients of every home read.
     */
    private Run runHr(final String mode, final String... lines) throws Exception {
        final Path cfg = Files.write(dir.resolve("hr.cfg"), List.of("global.global_log_dir=" + dir.resolve("logs"),
                "patch1.sid=HR", "patch1.source_home=" + home(), "patch1.target_home=" + dir.resolve("newhome"),
                "patch1.target_base=" + dir, "patch1.folder=" + dir.resolve("patches"), "patch1.download=NO"));
        // APPEND adds the caller's lines after the base config in the same file.
        Files.write(cfg, List.of(lines), StandardOpenOption.APPEND);
        // SQLPLUS_STANDIN_DB makes the clients of every home, old and new, read HR.json.
        return run(Map.of("SQLPLUS_STANDIN_DB", dir.resolve("HR.json").toString()), "-patch", "-config", cfg.toString(),
                "-mode", mode, "-noconsole");
    }

    /**
     * The analyze of a database in ARCHIVELOG mode reads its archive destinations beside the
     * patches of each container, and reports every container.
     */
    @Test
    void analyzeOfADatabaseInArchivelogModeReportsEachContainer() throws Exception {
        setUp();
        final Run run = runHr("analyze");
        assertEquals(0, run.exitCode(), run.out());
        final String checklist = Files.readString(dir.resolve("logs/HR/100/prechecks/hr_checklist.cfg"));
        // HR is in ARCHIVELOG mode, so the check is absent, while the [PDB2] section shows the
        // containers were reported.
        assertTrue(checklist.contains("[PDB2]") && !checklist.toUpperCase().contains("ARCHIVE_MODE_ON"), checklist);
    }

    /**
     * The database moves with the upgrade utility run in the new home, which gets the SQL patches
     * applied and upgrades the recovery catalog whose owner the patch utility's keystore console
     * stored.
     */
    @Test
    void deployMovesTheDatabaseToTheNewHomeWithTheUpgradeUtility() throws Exception {
        setUp();
        // The leading -patch makes the patch utility's keystore console store the RMAN password.
        // The home's rman then creates the catalog at catdb.
        StandinHomes.recoveryCatalog(dir.resolve("keystore"), home(), "HR",
                Map.of("SQLPLUS_STANDIN_DB", dir.resolve("HR.json").toString()), "-patch");
        // The keystore and the catalog connect string let deploy upgrade the recovery catalog.
        final Run run = runHr("deploy", "global.keystore=" + dir.resolve("keystore"), "patch1.rman_catalog_connect_string=catdb");
        assertEquals(0, run.exitCode(), run.out());
        final String state = Files.readString(dir.resolve("HR.state.json"));
        // toRealPath gives the resolved path that the state file records as the database's home.
        // The OJVM patch id shows that both patches were applied.
        assertTrue(state.contains("\"home\": \"" + dir.resolve("newhome").toRealPath() + "\"")
                && state.contains("\"patch_id\": 22222222"), state);
        // The catalog version matches the RU that the new home carries.
        assertTrue(Files.readString(dir.resolve("rman.state.json")).contains("\"version\": \"19.22.0.0.0\""),
                "recovery catalog upgraded by the new home's rman");
    }

    @Test
    void zipHoldsTheConfigAndTheLogsOfTheJobs() throws Exception {
        setUp();
        // The zip needs job logs, so an analyze run comes first and leaves hr.cfg behind.
        assertEquals(0, runHr("analyze").exitCode());
        final Path zip = dir.resolve("support.zip");
        final Run run = run(Map.of(), "-patch", "-config", dir.resolve("hr.cfg").toString(), "-zip", "-d", zip.toString());
        assertEquals(0, run.exitCode(), run.out());
        // Opens the zip as a file system to look entries up by path.
        try (FileSystem files = FileSystems.newFileSystem(zip)) {
            assertTrue(Files.exists(files.getPath("hr.cfg")) && Files.exists(files.getPath("HR/100/prechecks/hr_checklist.cfg")));
        }
    }

    /**
     * The patch utility keeps no recovery data and restores no jobs.
     */
    @Test
    void theOptionsOfRecoveryDataAndRestoreAreRefused() throws Exception {
        // setUp is not called, so the configured home does not exist, and each option must still
        // be refused.
        for (final String option : List.of("-clear_recovery_data", "-restore")) {
            final Run run = run(Map.of(), "-patch", "-config", config().toString(), option, "-jobs", "100");
            assertEquals(1, run.exitCode(), run.out());
            // The output must show the patch usage line and name the refused option after a quote
            // and colon.
            assertTrue(run.out().contains("-patch <options>") && run.out().contains("\": " + option), run.out());
        }
    }

    @Test
    void createHomeOfTheUpgradeUtilityRunsThePatchUtility() throws Exception {
        setUp();
        // An upgrade config, with no -patch flag and no patch line, pointing at the same patches
        // folder.
        final Path cfg = Files.write(dir.resolve("u.cfg"), List.of("global.global_log_dir=" + dir.resolve("logs"),
                "upg1.sid=HEALTHY", "upg1.source_home=" + home(), "upg1.target_home=" + dir.resolve("newhome"),
                "upg1.source_base=" + dir, "upg1.target_version=23", "upg1.folder=" + dir.resolve("patches"),
                "upg1.download=NO"));
        final Run run = run(Map.of(), "-config", cfg.toString(), "-mode", "create_home", "-noconsole");
        assertEquals(0, run.exitCode(), run.out());
        final String patches = lspatches(dir.resolve("newhome"));
        // With no patch line selecting, both patches are installed.
        assertTrue(patches.contains("11111111") && patches.contains("22222222"), patches);
    }
}
