/*
 * Starts the main class in a separate JVM for each case and captures its exit code and both output
 * streams through temporary files. It then checks what the informational options print and which
 * command lines are refused. Every test goes through runWithEnv, which builds the child's command
 * line from the current java.home and class path, so the child sees the same classes and resources
 * as the test. run is the shorthand that adds no environment variables. A case can put a folder
 * ahead of the class path to shadow a bundled resource, or add variables to the child's
 * environment.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the upgrade utility's main() in a child JVM, as a user starts it, for the information
 * options.
 */
class AutoUpgradeMainTest {

    /**
     * Holds one finished child process: its exit status and the full text it wrote to standard
     * output and standard error.
     */
    private record Run(int exitCode, String out, String err) {
    }

    private static Run run(String extraClassPath, String... args) throws IOException, InterruptedException {
        return runWithEnv(Map.of(), extraClassPath, args);
    }

    /**
     * Runs java -Duser.language=en -cp <class path> <main class> <args> to completion; entries in
     * env are added on top of the inherited environment and replace variables of the same name.
     */
    private static Run runWithEnv(Map<String, String> env, String extraClassPath, String... args) throws IOException, InterruptedException {
        String classPath = System.getProperty("java.class.path");
        // The extra entry goes first so its resources take precedence over same-named ones later
        // in the path; null leaves the test's own class path unchanged.
        if (extraClassPath != null) {
            classPath = extraClassPath + File.pathSeparator + classPath;
        }
        // Fixing the language to English keeps the matched messages in English whatever the host
        // locale is.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.language=en", "-cp", classPath, AutoUpgradeMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Output goes to files rather than pipes, so a child that prints a lot cannot block on a
        // full pipe buffer while waitFor is waiting for it.
        File err = File.createTempFile("au-err", ".txt");
        File out = File.createTempFile("au-out", ".txt");
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err);
            builder.environment().putAll(env);
            Process process = builder.start();
            int exitCode = process.waitFor();
            // Both files are read only after the child has exited, so each holds that stream's
            // complete output.
            return new Run(exitCode, Files.readString(out.toPath()), Files.readString(err.toPath()));
        } finally {
            // The temporary files are removed whether the run returned or threw.
            out.delete();
            err.delete();
        }
    }

    @Test
    void helpPrintsTheUsage() throws Exception {
        Run run = run(null, "-help");
        assertEquals(0, run.exitCode());
        // Usage text is written to standard error even for a successful -help, so the check reads
        // err, not out.
        assertTrue(run.err().contains("Usage: java -jar autoupgrade.jar"), run.err());
    }

    @Test
    void unknownOptionPrintsTheErrorAndTheUsage() throws Exception {
        Run run = run(null, "-nosuchoption");
        // Exit code 1 marks a refused command line; the error names the offending argument and is
        // followed by the usage text.
        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains("Usage: java -jar autoupgrade.jar"), run.err());
        assertTrue(run.err().contains("Upgrade Utility cannot start: Unknown or misplaced arguments"), run.err());
        assertTrue(run.err().contains("-nosuchoption"), run.err());
    }

    @Test
    void badOptionValuesAndCombinationsAreRefused() throws Exception {
        // Each run below breaks one rule: an unknown mode value, -mode without -config, -config
        // without -mode, and -restore without -jobs. All four end with exit code 1 and a message
        // naming the rule.
        Run mode = run(null, "-config", "x.cfg", "-mode", "fast_deploy");
        assertEquals(1, mode.exitCode());
        assertTrue(mode.err().contains("Invalid mode \"fast_deploy\"; the modes are: analyze, fixups, deploy"),
                mode.err());

        Run noConfig = run(null, "-mode", "analyze");
        assertEquals(1, noConfig.exitCode());
        assertTrue(noConfig.err().contains("-mode needs -config"), noConfig.err());

        Run noMode = run(null, "-config", "x.cfg");
        assertEquals(1, noMode.exitCode());
        assertTrue(noMode.err().contains("-config needs -mode"), noMode.err());

        Run noJobs = run(null, "-restore", "-config", "x.cfg");
        assertEquals(1, noJobs.exitCode());
        assertTrue(noJobs.err().contains("-restore needs -jobs"), noJobs.err());
    }

    @Test
    void aPathWithShellCharactersStopsTheBoot(@TempDir Path dir) throws Exception {
        // The config has a log folder and one database entry, so the options themselves are
        // complete and the refusal comes from the environment.
        Path config = Files.writeString(dir.resolve("x.cfg"), "global.global_log_dir=" + dir + "\nupg1.sid=X\n");
        // Appending ;/tmp puts a semicolon into PATH, and the child must stop with exit code 1 and
        // name PATH.
        Run run = runWithEnv(Map.of("PATH", System.getenv("PATH") + ";/tmp"), null, "-config", config.toString(), "-mode", "analyze");
        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains("The PATH environment variable holds a character that is not allowed"), run.err());
    }

    @Test
    void versionPrintsTheBuildInformation() throws Exception {
        Run run = run(null, "-version");
        assertEquals(0, run.exitCode());
        // Build information goes to standard output as lines of key, space, value, beginning with
        // version and then date; only the first two digits of the date are pinned.
        assertTrue(run.out().startsWith("build.version 1.0" + System.lineSeparator() + "build.date 20"), run.out());
        assertTrue(run.out().contains("build.supported_target_versions 11.2.0.4,"), run.out());
    }

    @Test
    void versionWarnsWhenTheBuildIsOld(@TempDir Path dir) throws Exception {
        // The file is written under the same resource path as the bundled one, and dir is put
        // first on the child's class path, so the child reads this copy instead.
        Path info = dir.resolve("resources/common/build_info.properties");
        Files.createDirectories(info.getParent());
        // The build date in this file is old enough that the child prints the age warning on
        // standard error, and that warning carries the NOTE1 and LINK1 values from this file.
        Files.writeString(info, "build.version=0.9\nbuild.date=2020/01/31 10:00:00 +0000\n"
                + "build.MOS_NOTE=NOTE1\nbuild.MOS_LINK=LINK1\n", StandardCharsets.UTF_8);
        Run run = run(dir.toString(), "-version");
        assertEquals(0, run.exitCode());
        assertTrue(run.out().contains("build.version 0.9"), run.out());
        assertTrue(run.err().contains("more than 180 days old") && run.err().contains("NOTE1 LINK1"), run.err());
    }

    @Test
    void errorCodeListsAllOrExplainsOne() throws Exception {
        Run all = run(null, "-error_code");
        assertEquals(0, all.exitCode());
        // Without a code, -error_code lists every message; two entries are sampled from the list.
        assertTrue(all.out().contains("ERROR1401.ERROR  = UPG-1401"), all.out());
        assertTrue(all.out().contains("ERROR1419.ERROR  = UPG-1419"), all.out());

        // Lower-case upg-1401 still matches, so the lookup ignores case; the output starts with a
        // line break, then the ERROR and CAUSE lines of that code.
        Run one = run(null, "-error_code", "upg-1401");
        assertTrue(one.out().startsWith(String.join(System.lineSeparator(), "", "ERROR1401.ERROR  = UPG-1401",
                "ERROR1401.CAUSE  = ")), one.out());
        // A split with limit -1 yields one more piece than there are matches, so subtracting one
        // counts the entries; exactly one must be printed.
        assertEquals(1, one.out().split(".ERROR ", -1).length - 1, one.out());

        // An unknown code is not treated as an error: the child exits 0 and prints a notice.
        Run unknown = run(null, "-error_code", "UPG-0000");
        assertEquals(0, unknown.exitCode());
        assertTrue(unknown.out().contains("No error has this code."), unknown.out());
    }

    @Test
    void listChecksListsAllOrOne() throws Exception {
        Run all = run(null, "-listchecks");
        assertEquals(0, all.exitCode());
        String checklist;
        // The test reads the same checklist resource the child uses, to know how many checks to
        // expect.
        try (InputStream in = AutoUpgradeMainTest.class.getClassLoader()
                .getResourceAsStream("resources/preupgrade/config/checklist.html")) {
            checklist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A table with N <tr> tags splits into N+1 pieces, so rows is N-1; 101 tags give 100 rows,
        // and the listing must print one "Check : " per row.
        int rows = checklist.split("<tr>", -1).length - 2;
        assertTrue(rows > 100, checklist);
        assertEquals(rows, all.out().split("Check : ", -1).length - 1);

        // Lower-case amd_exists is printed as AMD_EXISTS, and only that one check appears.
        Run one = run(null, "-listchecks", "amd_exists");
        assertTrue(one.out().startsWith("Check : AMD_EXISTS"), one.out());
        assertEquals(1, one.out().split("Check : ", -1).length - 1);

        // An unknown check name prints no checks and still exits 0.
        Run none = run(null, "-listchecks", "no_such_check");
        assertEquals(0, none.exitCode());
        assertFalse(none.out().contains("Check : "), none.out());
    }
}
