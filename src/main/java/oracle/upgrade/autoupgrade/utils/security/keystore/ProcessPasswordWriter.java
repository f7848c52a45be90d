package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.PrintWriter;

/**
 * Writes a password from the keystore as one line to the standard input of a process, so it never
 * appears on a command line or in a log.
 */
public class ProcessPasswordWriter implements PasswordConsumer {

    private final PrintWriter writer;

    public ProcessPasswordWriter(final PrintWriter writer) {
        this.writer = writer;
    }

    @Override
    public void usePassword(final char[] password) {
        // println ends the line, so the process reads the whole password as one input line.
        // Flushing is left to whoever owns the writer.
        writer.println(password);
    }
}
