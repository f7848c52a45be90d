/*
 * Launches AutoUpgMain in a child JVM on the test's own class path, with ORACLE_HOME and
 * ORACLE_SID set, and asserts on everything the child prints. A valid home must get through
 * process creation with no FATAL line. A home without the server binary must stop with FATAL
 * before any process creation.
 */
package oracle.upgrade.boot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Runs the SQL-client start check as its own process, from the folder that holds its messages.
 */
class AutoUpgMainTest {

    private static String run(String oracleHome) throws Exception {
        // Uses the running JVM's executable so the child gets the same runtime and classes; falls
        // back to "java" on the PATH when the process info has no command.
        ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), AutoUpgMain.class.getName());
        pb.directory(new File("src/main/resources"));
        pb.environment().put("ORACLE_HOME", oracleHome);
        pb.environment().put("ORACLE_SID", "ORCL");
        // Merging stderr into stdout lets the single readAllBytes below capture FATAL lines as
        // well, and reading to the end before waitFor keeps the child from blocking on a full
        // pipe.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void startsTheClientOfAValidHome() throws Exception {
        String out = run(new File("stubs/dbhome").getAbsolutePath());
        assertTrue(out.contains("INFO - Process Creation: end"), out);
        assertTrue(out.contains("INFO - Done: AutoUpgExec.StartProcess"), out);
        assertFalse(out.contains("FATAL"), out);
    }

    @Test
    void refusesAHomeWithoutTheServerBinary() throws Exception {
        // Passes the parent folder of stubs/dbhome, which lacks the server binary, so the check
        // must refuse it.
        String out = run(new File("stubs").getAbsolutePath());
        assertTrue(out.contains("FATAL - Invalid Oracle Home: "), out);
        assertFalse(out.contains("Process Creation"), out);
    }
}
