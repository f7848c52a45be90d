/*
 * Console helpers for the password tools. They read lines with an optional prompt, loop until a
 * yes/no answer is given, and generate random passwords that OracleWallet.isValidPassword accepts.
 * They also print localized messages to both screen and log, and recognise wrong-password
 * IOExceptions by their message text. includePrompting is fixed at construction and decides
 * whether getInput prints its prompt. getYesNo reads through getInput, so its prompt follows that
 * setting, but its invalid-answer message always prints.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.security.pki.OracleWallet;

/**
 * Some utility methods for console input and output
 */
public class CommonPasswordConsoleUtils {
    final UpgLogger logger;
    final Language lang = Language.getInstance();
    final boolean includePrompting;

    public CommonPasswordConsoleUtils(UpgLogger logger) {
        this(logger, true);
    }

    public CommonPasswordConsoleUtils(UpgLogger logger, boolean includePrompting) {
        this.logger = logger;
        this.includePrompting = includePrompting;
    }

    String getInput(String prompt, BufferedReader br) throws IOException {
        if (includePrompting) {
            StdUtil.print(prompt);
        }

        // At end of input readLine gives null, which is returned to the caller as is.
        String line = br.readLine();
        logger.info(lang.entxt("PCU_READ", line));

        return line;
    }

    boolean getYesNo(String prompt, BufferedReader br) throws IOException {
        // Accepts Y, YES, N or NO in any case with surrounding spaces, so " yes " gives true.
        // Other lines are re-prompted, and end of input gives false.
        Pattern yesNoPattern = Pattern.compile("^\\s*(YES|Y|NO|N)\\s*$", Pattern.CASE_INSENSITIVE);
        String line;
        while ((line = getInput(prompt, br)) != null) {
            Matcher yesNoMatcher = yesNoPattern.matcher(line);
            if (yesNoMatcher.matches()) {
                return yesNoMatcher.group(1).toUpperCase().startsWith("Y");
            }
            StdUtil.print(lang.txt("PCU_INVALID_YES_NO") + ' ');
        }
        return false;
    }

    char[] systemGeneratedPassword(short size) {
        // printable ASCII without double quote, ampersand and single quote
        List<Character> choices = IntStream.range(33, 127)
                .filter(code -> code != '"')
                .filter(code -> code != '&')
                .filter(code -> code != '\'')
                .mapToObj(asciiCode -> (char) asciiCode)
                .collect(Collectors.toList());

        // The pool holds the 94 codes from 33 to 126 minus the 3 excluded ones, 91 characters. The
        // loop refills every position until isValidPassword accepts the result.
        char[] password = new char[size];

        while(!OracleWallet.isValidPassword(password)) {
            Random random = new SecureRandom();
            for (int i = 0; i < size; i++) {
                password[i] = choices.get(random.nextInt(choices.size()));
            }
        }
        return password;
    }

    public void printToScreenAndLog(String stringKey, Object... values) {
        logger.info(lang.entxt(stringKey, values));
        StdUtil.println(lang.txt(stringKey, values));
    }

    boolean isInvalidPasswordException(IOException e) {
        // A null message is treated as empty, so it never counts as a wrong-password error.
        String msg = (e.getMessage() != null) ? e.getMessage() : "";
        return msg.contains("CipherException") || msg.contains("incorrect password");
    }
}
