package oracle.commonx.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;

/**
 * Asks a database home about itself through the programs of its bin directory.
 */
public final class OracleHomeValidator {

    private OracleHomeValidator() {
    }

    /**
     * Runs the utility of the home with ORACLE_HOME set to the home.
     *
     * @return the utility's output, trimmed, or "N/A" when it cannot run, fails or prints nothing
     */
    public static String runUtility(final String oracleHome, final OhUtility utility, final UpgLogger logger) {
        // On Windows the program file carries .exe; elsewhere it has no extension.
        final Path program = Paths.get(oracleHome, "bin", utility.name() + (Constants.IS_WINDOWS ? ".exe" : ""));
        // Error output joins standard output, so one read drains both and the child cannot block
        // on a full error pipe.
        final ProcessBuilder builder = new ProcessBuilder(program.toString()).redirectErrorStream(true);
        // The utility takes the home from ORACLE_HOME, which is set here whatever the inherited
        // environment holds.
        builder.environment().put("ORACLE_HOME", oracleHome);
        try {
            final Process process = builder.start();
            final String output;
            try (InputStream in = process.getInputStream()) {
                // All output is read before waitFor; waiting first could hang once the child fills
                // the pipe.
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            final int exitCode = process.waitFor();
            logger.debug(program + " returned " + exitCode + ": " + output);
            // Output is used only on a zero exit. Text printed by a failed run is logged but not
            // returned.
            return exitCode == 0 && !output.isEmpty() ? output : "N/A";
        } catch (final IOException e) {
            logger.warn(program.toString(), e);
            return "N/A";
        } catch (final InterruptedException e) {
            // The interrupt flag is set again so that callers up the stack still see the
            // interrupt.
            Thread.currentThread().interrupt();
            logger.warn(program.toString(), e);
            return "N/A";
        }
    }
}
