/*
 * Runs the upgrade utility's -zip mode in child JVMs over log files written by hand, and checks
 * which files land in the zip, under which names, and that an unusable destination fails. run
 * captures the merged output and the exit code, and entries lists a zip's entry names. The single
 * test builds a home whose orabase script prints a base folder, writes placeholder logs for ORCL
 * and DB2, and then zips three times: all jobs, DB2 alone with an exclusion pattern, and a
 * destination under a regular file.
 */
package oracle.commonx.config.links;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;

/**
 * Zips the logs an earlier run left, as a user starts it, in a child JVM.
 */
class ZipMakerTest {

    @TempDir
    Path dir;

    /**
     * Exit code of the last child. Each call to run overwrites it.
     */
    private int exitCode;

    private String run(final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.language=en", "-cp", System.getProperty("java.class.path"), AutoUpgradeMain.class.getName()));
        command.addAll(List.of(args));
        final Path out = dir.resolve("out.txt");
        // Output and errors share one file, overwritten per call. waitFor ensures the child has
        // finished writing before the file is read.
        exitCode = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start().waitFor();
        return Files.readString(out);
    }

    private static Set<String> entries(final Path zip) throws Exception {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            // The try closes the zip before the set is returned. A set ignores entry order.
            return file.stream().map(ZipEntry::getName).collect(Collectors.toSet());
        }
    }

    @Test
    void zipHoldsTheLogsOfTheRunAndLeavesOutWhatIsAsked() throws Exception {
        // The home's orabase names the base that holds the alert log of ORCL.
        final Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("bin"));
        // The script prints dir/base. It is made executable on the next line so it can be run, and
        // the alert log sits under base/diag.
        Files.writeString(home.resolve("bin/orabase"), "#!/bin/sh\necho " + dir.resolve("base") + "\n");
        home.resolve("bin/orabase").toFile().setExecutable(true);
        // Each placeholder file holds its own relative path as content, so no file is empty.
        for (final String file : List.of("logs/cfgtoollogs/upgrade/auto/autoupgrade.log",
                "logs/ORCL/100/prechecks/orcl_preupgrade.html", "logs/ORCL/temp/before_upgrade_pfile_orcl.ora",
                "logs/DB2/101/prechecks/db2_preupgrade.html", "logs/DB2/101/prechecks/db2_preupgrade.log",
                "base/diag/rdbms/orcl/ORCL/trace/alert_ORCL.log", "after.ora")) {
            Files.createDirectories(dir.resolve(file).getParent());
            Files.writeString(dir.resolve(file), file);
        }
        final String cfg = Files.write(dir.resolve("run.cfg"), List.of("global.global_log_dir=" + dir.resolve("logs"),
                "upg1.sid=ORCL", "upg1.source_home=" + home, "upg1.add_after_upgrade_pfile=" + dir.resolve("after.ora"),
                "upg2.sid=DB2", "upg2.source_home=" + home)).toString();

        String out = run("-config", cfg, "-zip", "-d", dir.resolve("all.zip").toString());
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Zip file created: " + dir.resolve("all.zip")), out);
        // Log files appear relative to the log dir. The alert log is stored as
        // trace/alert_ORCL.log, and the extra pfile is stored under custom_pfiles/ORCL.
        // containsAll allows further entries.
        assertTrue(entries(dir.resolve("all.zip")).containsAll(List.of("run.cfg", "autoupgrade.log",
                "ORCL/100/prechecks/orcl_preupgrade.html", "ORCL/temp/before_upgrade_pfile_orcl.ora",
                "DB2/101/prechecks/db2_preupgrade.log", "trace/alert_ORCL.log", "custom_pfiles/ORCL/after.ora")));

        // The lowercase sid still selects DB2. The Java string becomes the regex .*\.html, which
        // drops the html report and leaves exactly three entries.
        out = run("-config", cfg, "-zip", "-sid", "db2", "-zip_exclusion_list", ".*\\.html", "-d", dir.resolve("db2.zip").toString());
        assertEquals(0, exitCode, out);
        assertEquals(Set.of("run.cfg", "autoupgrade.log", "DB2/101/prechecks/db2_preupgrade.log"), entries(dir.resolve("db2.zip")));

        // run.cfg is a regular file, so no folder can be made under it. The run must exit nonzero
        // and name the path.
        out = run("-config", cfg, "-zip", "-d", dir.resolve("run.cfg/zips").toString());
        assertNotEquals(0, exitCode, out);
        assertTrue(out.contains("The zip folder " + dir.resolve("run.cfg/zips") + " cannot be created."), out);
    }
}
