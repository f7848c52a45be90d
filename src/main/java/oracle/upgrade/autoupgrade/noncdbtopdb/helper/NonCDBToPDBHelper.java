/*
 * Static helpers for the conversion's files. getLogWriter backs up the existing log, makes sure
 * the parent directory exists and returns a NonCDBLogWriter. createFileWithContent replaces a
 * regular file with new text and reports success as a boolean. The private constructor keeps the
 * class from being instantiated.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class NonCDBToPDBHelper {

    private static final Language lang = Language.getInstance();

    private NonCDBToPDBHelper() {

    }

    public static NonCDBLogWriter getLogWriter(Path outputPath, List<String> errorsList, Pattern ignorePattern, UpgLogger logger) throws IOException {
        // The backup runs before the writer opens the path in append mode, so it sees the file as
        // it was before any new output.
        backupFile(outputPath, logger);
        // A failure to create the directory is only logged; the NonCDBLogWriter constructor would
        // then fail with its own IOException when it opens the file.
        if (!Files.exists(outputPath.getParent())) {
            try {
                Files.createDirectories(outputPath.getParent());
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return new NonCDBLogWriter(outputPath, ignorePattern, errorsList, logger);
    }

    private static void backupFile(Path outputPath, UpgLogger logger) {
        Utilities.backupFile(outputPath, logger);
    }

    public static boolean createFileWithContent(Path file, String content, UpgLogger logger) {
        // An existing path that is not a regular file, such as a directory, is left in place, and
        // false is returned without logging.
        if (Files.exists(file)) {
            if (Files.isRegularFile(file)) {
                try {
                    // A failed delete is logged in English and the local language, and returns
                    // false before any write is tried.
                    Files.delete(file);
                } catch (IOException e) {
                    String msgeng = lang.entxt("ERROR_DELETING_FILE", file, lang.entxt("CONTINUE"));
                    String msgloc = lang.txt("ERROR_DELETING_FILE", file, lang.txt("CONTINUE"));
                    logger.error(msgeng, e, msgloc);
                    return false;
                }
            } else {
                return false;
            }
        }

        // Create file
        try (FileWriter writer = new FileWriter(file.toString());
             PrintWriter output = new PrintWriter(writer)) {
            output.println(content);
            return true;
        } catch (IOException e) {
            String msgeng = lang.entxt("ERROR_WRITING_FILE", file, lang.entxt("CONTINUE"));
            String msgloc = lang.txt("ERROR_WRITING_FILE", file, lang.txt("CONTINUE"));
            // Open or write failures are logged and fall through to return false.
            logger.error(msgeng, e, msgloc);
        }
        return false;
    }
}
