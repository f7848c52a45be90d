package oracle.upgrade.autoupgrade.dbupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandinHomes;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;

/**
 * An analyze run of the upgrade utility without the console, in a child JVM as a user starts it,
 * for a target release of the build other than the README's: SALES, a 12.2 non-CDB of the database
 * stand-in, to release 18.
 */
class AnalyzeTargetReleaseRunTest {

    @Test
    void analyzeChecksForRelease18(@TempDir final Path dir) throws Exception {
        final Path db = StandinHomes.homes(dir, "h122:12.2.0.1.0", "h18:18.14.0.0.0");
        StandinHomes.description(db, "SALES", text -> text);
        final Path cfg = dir.resolve("run.cfg");
        Files.writeString(cfg, "global.global_log_dir=" + dir.resolve("logs") + "\nupg1.sid=SALES\nupg1.source_home="
                + dir.resolve("h122") + "\nupg1.target_home=" + dir.resolve("h18") + "\nupg1.source_base=" + dir
                + "\nupg1.target_version=18\n", StandardCharsets.UTF_8);
        final File out = dir.resolve("out.txt").toFile();
        final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.language=en", "-cp", System.getProperty("java.class.path"), AutoUpgradeMain.class.getName(),
                "-config", cfg.toString(), "-mode", "analyze", "-noconsole")
                .redirectErrorStream(true).redirectOutput(out).start();
        assertEquals(0, process.waitFor(), Files.readString(out.toPath()));
        final String report = Files.readString(dir.resolve("logs/SALES/100/prechecks/sales_preupgrade.log"));
        assertTrue(report.startsWith("Report generated for the upgrade to release 18."), report);
    }
}
