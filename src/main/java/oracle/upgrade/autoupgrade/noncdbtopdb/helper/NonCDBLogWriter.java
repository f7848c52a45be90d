package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class NonCDBLogWriter implements Closeable {
    private final BufferedWriter bw;
    /**
     * Matches lines that start with ORA-, .ORA-, PLS-, Warning or SP2-, ignoring case; "ora-01017:
     * x" matches, but "  ORA-01017" with leading spaces does not, because of the ^ anchor.
     */
    private final Pattern errorPattern = Pattern.compile("^(\\.?ORA-|PLS-|Warning|SP2-)", Pattern.CASE_INSENSITIVE);
    private final Pattern ignorePattern;
    private final List<String> errorsList;
    private final ScheduledExecutorService service;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    /**
     * Opens the file in UTF-8, writes a start banner, and schedules a NonCDBLogFlusher on a
     * private single-thread executor; processLine then appends and filters script output, and
     * close shuts both down.
     */
    NonCDBLogWriter(Path outputPath, Pattern ignorePattern, List<String> errorsList, UpgLogger logger) throws IOException {
        this.ignorePattern = ignorePattern;
        this.errorsList = errorsList;
        this.logger = logger;
        // CREATE with APPEND keeps earlier content of an existing file and creates a missing one.
        StandardOpenOption[] options = new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND};
        bw = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8, options);
        bw.append(lang.txt("NONCDB_SCRIPT_START_MSG")).append(Constants.NEW_LINE);
        service = Executors.newSingleThreadScheduledExecutor();
        // First flush one minute after construction, then one minute after each flush finishes.
        service.scheduleWithFixedDelay(new NonCDBLogFlusher(bw, logger), 1, 1, TimeUnit.MINUTES);
    }

    public void processLine(String line) {
        try {
            // A failed write is logged and its message added to errorsList; the line is still
            // checked for errors below.
            bw.append(line).append(Constants.NEW_LINE);
        } catch (IOException e) {
            logger.warn(lang.entxt("SR_READ_IO_ERR"), e);
            errorsList.add(e.getMessage());
        }
        boolean matchedIgnore = ignorePattern.matcher(line).find();
        boolean matchedNotIgnore = errorPattern.matcher(line).find();
        // A line counts as an error only if it matches errorPattern and ignorePattern finds
        // nothing anywhere in it; with an ignore pattern for "ORA-00001", the line "ORA-00001:
        // unique" is dropped.
        if (!matchedIgnore && matchedNotIgnore) {
            errorsList.add(line);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the writer flushes any buffered text; shutdown then ends the periodic flush
        // schedule.
        bw.close();
        service.shutdown();
    }
}
