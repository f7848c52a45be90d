package oracle.security.pki.textui;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.util.Arrays;

import oracle.security.pki.OracleWallet;
import oracle.security.pki.exception.MaxRetryException;

/**
 * Stand-in replacement for the maker's wallet library, written from the program's calls.
 *
 * Console prompts for wallet passwords and secrets. Input is read without echo from the console,
 * or, when there is none, one line from standard input.
 */
public class OraclePKIGenFunc {

    private static final int MAX_TRIES = 3;

    private OraclePKIGenFunc() {
    }

    /**
     * Asks twice for a new wallet password, which must match and pass
     * OracleWallet.isValidPassword; after three failures MaxRetryException is raised.
     */
    public static char[] getCreatePassword() throws MaxRetryException {
        return readTwice("Enter password: ", "Enter password again: ", true);
    }

    /**
     * Asks once for the password of an existing wallet; the only prompt key in use is
     * WALLET_PASSWORD_PROMPT, any other key is shown as it is.
     */
    public static char[] getPassword(String promptKey) throws MaxRetryException {
        return read("WALLET_PASSWORD_PROMPT".equals(promptKey) ? "Enter wallet password: " : promptKey);
    }

    /**
     * Asks twice for a secret to store; after three mismatches MaxRetryException is raised.
     */
    public static char[] getSecret() throws MaxRetryException {
        return readTwice("Enter your secret/Password: ", "Re-enter your secret/Password: ", false);
    }

    private static char[] readTwice(String prompt, String again, boolean walletPassword) throws MaxRetryException {
        for (int i = 0; i < MAX_TRIES; i++) {
            final char[] first = read(prompt);
            final char[] second = read(again);
            final boolean same = Arrays.equals(first, second);
            Arrays.fill(second, '\0');
            if (!same) {
                System.out.println("The entries do not match.");
            }
            else if (walletPassword && !OracleWallet.isValidPassword(first)) {
                System.out.println("The password needs at least 8 characters, with letters and digits or special characters.");
            }
            else {
                return first;
            }
            Arrays.fill(first, '\0');
        }
        throw new MaxRetryException("Too many failed attempts");
    }

    /**
     * Reads one line; end of input gives an empty value.
     */
    private static char[] read(String prompt) {
        final Console console = System.console();
        if (console != null) {
            final char[] line = console.readPassword("%s", prompt);
            return line == null ? new char[0] : line;
        }
        System.out.print(prompt);
        System.out.flush();
        // byte by byte, so no input beyond this line is taken from other readers of System.in
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = System.in.read()) != -1 && b != '\n') {
                if (b != '\r') {
                    line.write(b);
                }
            }
        } catch (IOException e) {
            // treated as end of input
        }
        return line.toString().toCharArray();
    }
}
