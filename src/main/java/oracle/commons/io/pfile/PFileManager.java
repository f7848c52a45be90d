package oracle.commons.io.pfile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.pfile.PFileEntry;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Reads and changes a parameter file (PFILE). The file is read into PFileEntry objects, one per
 * parameter (repeated parameters merged into the first, values spread over several lines
 * joined) and one per comment or blank line; a change is made on the entries and the whole file
 * written again. A removed parameter stays in the file, commented out.
 */
public class PFileManager {

    /**
     * When a hidden parameter is kept in the PFILEs of the upgrade.
     */
    public enum ExceptionType {
        /** always kept */
        ALWAYS,
        /** kept only during a rolling upgrade */
        ROLLING_UPGRADE
    }

    /**
     * Hidden (underscore) parameters that are not taken out of the PFILEs, by lower-case name.
     */
    public static final Map<String, ExceptionType> underscoreExceptions = Collections.emptyMap();

    protected final Path pFile;
    protected final UpgLogger logger;
    protected final Language lang = Language.getInstance();
    private final List<PFileEntry> entries = new ArrayList<>();
    /**
     * Set when the last read failed. While it is set writePFileToDisk throws, so a file that could
     * not be read is never overwritten with an empty or partial entry list.
     */
    private boolean unreadable;

    protected PFileManager(Path pFile, UpgLogger logger) {
        this.pFile = Objects.requireNonNull(pFile);
        this.logger = Objects.requireNonNull(logger);
        // The file is read at construction, so entries reflect the disk from the start. A missing
        // file gives an empty manager rather than an error.
        scanFile();
    }

    public static PFileManager newSmartInstance(Path pFile, UpgLogger logger) {
        return new PFileManager(pFile, logger);
    }

    public static PFileManager newSmartInstance(File pFile, UpgLogger logger) {
        return newSmartInstance(pFile.toPath(), logger);
    }

    /**
     * Reads the file again into the entries; a file that does not exist or cannot be read gives
     * no entries (the failure is logged).
     */
    public synchronized void scanFile() {
        entries.clear();
        unreadable = false;
        // A missing file is not marked unreadable, so a later write creates it holding only the
        // entries added since.
        if (!Files.exists(pFile)) {
            return;
        }
        final List<String> lines;
        try {
            lines = Files.readAllLines(pFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            unreadable = true;
            return;
        }
        final Map<String, PFileEntry> params = new LinkedHashMap<>();
        // The outer index is also advanced by the join loop below, so joined lines are not parsed
        // again.
        for (int i = 0; i < lines.size(); i++) {
            final StringBuilder line = new StringBuilder(lines.get(i));
            // A value goes on over the next lines while a quote is open or the line ends in a comma.
            while (i + 1 < lines.size() && !line.toString().trim().startsWith("#")
                    && (Utilities.countMatches("'", stripComment(line.toString())) % 2 == 1
                        || stripComment(line.toString()).trim().endsWith(","))) {
                line.append(Constants.NEW_LINE).append(lines.get(++i));
            }
            final PFileEntry entry = parseLine(line.toString());
            // Duplicates are keyed by the name with its prefix, so "*.x" and "orcl1.x" stay
            // separate entries. A later "*.x" is merged into the first one and left out of
            // entries, so it disappears from the file on the next write.
            if (entry.isACommentLine()) {
                entries.add(entry);
            } else if (params.containsKey(entry.getParamNameWithPrefix())) {
                params.get(entry.getParamNameWithPrefix()).merge(entry);
            } else {
                params.put(entry.getParamNameWithPrefix(), entry);
                entries.add(entry);
            }
        }
    }

    /**
     * @return every entry, comment lines included, in file order
     */
    public synchronized List<PFileEntry> getAllEntriesInPFile() {
        // Returns a copy, so the caller cannot change the manager's list.
        return new ArrayList<>(entries);
    }

    /**
     * @return the parameters, without the comment lines
     */
    public synchronized List<PFileEntry> getParamEntriesInPFile() {
        return entries.stream().filter(e -> !e.isACommentLine()).collect(Collectors.toList());
    }

    /**
     * @param paramName a name, "*.name" or "instance.name" (see PFileEntry.is)
     */
    public synchronized Optional<PFileEntry> getParameter(String paramName) {
        // Entries that are commented out are skipped, and only the first match is returned.
        return activeParams().filter(e -> e.is(paramName)).findFirst();
    }

    /**
     * @param paramName "*.name" or "instance.name", matched with its prefix (see
     *                  PFileEntry.isWithPrefix)
     */
    public synchronized Optional<PFileEntry> getParameterPrefix(String paramName) {
        return activeParams().filter(e -> e.isWithPrefix(paramName)).findFirst();
    }

    /**
     * @return the value of the parameter as written in a PFILE (quoted where needed, several
     *         values separated by commas), or null when it is not set
     */
    public synchronized String readParamValFromPFile(String paramName) {
        return getParameter(paramName).map(PFileEntry::getValueAsPFileFormat).orElse(null);
    }

    /**
     * Sets the value of every entry of the parameter.
     *
     * @param value one or more values as in a PFILE, quoted or not
     * @return whether the parameter was set in the file
     */
    public synchronized boolean updateParameterValues(String paramName, String value) throws IOException {
        return updateParameterNameAndValue(paramName, null, value);
    }

    public synchronized boolean updateParameterValue(String paramName, String value) throws IOException {
        return updateParameterNameAndValue(paramName, null, value);
    }

    public synchronized boolean updateParameterName(String paramName, String newParamName) throws IOException {
        return updateParameterNameAndValue(paramName, newParamName, null);
    }

    /**
     * Renames the parameter and/or sets its value; null keeps the name or value.
     *
     * @return whether the parameter was set in the file
     */
    public synchronized boolean updateParameterNameAndValue(String paramName, String newParamName, String newValue)
            throws IOException {
        // Reads the disk again first, so changes made to the file since the last read are kept in
        // the rewrite.
        scanFile();
        boolean done = false;
        for (int i = 0; i < entries.size(); i++) {
            final PFileEntry entry = entries.get(i);
            if (entry.isACommentLine() || entry.isRemoved() || !entry.is(paramName)) {
                continue;
            }
            final String name = newParamName != null ? newParamName : entry.getParamName();
            // With no new value, the old values are kept as they were: the whole list for a
            // multi-value entry, or the single value.
            final List<String> values = newValue != null ? parseValues(newValue)
                    : entry.hasMultipleValues() ? entry.getParamValues() : Collections.singletonList(entry.getParamValue());
            // The instance prefix and the trailing comment of the old entry carry over to the
            // updated one.
            final PFileEntry updated = newEntry(entry.getInstance().orElse(null), name, values,
                    entry.getParamComment().orElse(null));
            entries.set(i, updated);
            logger.info(lang.entxt("PFM_UPDATE_PARAM", entry, updated, pFile));
            done = true;
        }
        // Nothing is written when no entry matched.
        if (done) {
            writePFileToDisk(entries);
        }
        return done;
    }

    /**
     * Comments out the parameter and adds it again at the end of the file with the value.
     *
     * @param paramName a name or "instance.name"
     * @param value     one or more values as in a PFILE, quoted or not
     */
    public synchronized void addParameterToPFile(String paramName, String value) throws IOException {
        scanFile();
        // Every current entry is commented out before the new line is appended. Without that, the
        // file would hold the parameter twice. When nothing matched, the line is simply appended.
        markRemoved(paramName);
        // An empty name puts '=' first on the line, so parseLine makes it a comment line rather
        // than a parameter.
        final PFileEntry entry = parseLine(paramName + "=" + value);
        entries.add(entry);
        writePFileToDisk(entries);
        logger.info(lang.entxt("PFM_ADD_PARAM", entry, pFile));
    }

    /**
     * Comments out every entry of the parameter.
     */
    public synchronized void removeParameter(String paramName) throws IOException {
        scanFile();
        if (markRemoved(paramName)) {
            writePFileToDisk(entries);
        }
    }

    /**
     * Comments out the hidden (underscore) parameters, except those always kept.
     */
    public synchronized void removeHiddenParameters() {
        scanFile();
        activeParams().filter(PFileEntry::isHidden)
                      .filter(e -> underscoreExceptions.get(e.getParamName().toLowerCase()) != ExceptionType.ALWAYS)
                      .forEach(e -> {
                          e.markAsRemoved();
                          logger.info(lang.entxt("PFM_DELETE_PARAM", e, pFile));
                      });
        // The file is rewritten even when nothing was removed. A write failure is only logged,
        // never thrown.
        try {
            writePFileToDisk(entries);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Applies the user's PFILE changes in this order: global deletions, global additions, local
     * deletions, local additions, so a local file can undo a global one. A deletion file lists
     * parameter names, an addition file name=value lines; "N/A" stands for no file.
     *
     * @return true
     * @throws CommonException when a file cannot be read
     */
    public synchronized boolean addCustomPFileChanges(String globalDelPFile, String globalAddPFile,
                                                      String localDelPFile, String localAddPFile)
            throws CommonException, IOException {
        // Each call rereads and rewrites the file, so every step sees what the previous one wrote.
        processCustomPFileChanges(globalDelPFile, false);
        processCustomPFileChanges(globalAddPFile, true);
        processCustomPFileChanges(localDelPFile, false);
        processCustomPFileChanges(localAddPFile, true);
        return true;
    }

    private void processCustomPFileChanges(String changesFile, boolean isAdd) throws CommonException, IOException {
        // Null or "N/A" means there is no file to apply.
        if (changesFile == null || changesFile.equals(Constants.NOT_DEFINED)) {
            return;
        }
        for (String raw : Utilities.readFileToAry(changesFile)) {
            final String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (!isAdd) {
                // A trailing "# comment" on a deletion line is dropped, so only the name is
                // matched.
                removeParameter(stripComment(line).trim());
                continue;
            }
            final PFileEntry entry = parseLine(line);
            // An addition line without '=' parses as a comment line and is skipped. The prefix and
            // the re-quoted value are passed on.
            if (!entry.isACommentLine()) {
                addParameterToPFile(entry.getParamNameWithPrefix(), entry.getValueAsPFileFormat());
            }
        }
    }

    /**
     * Writes the entries as the whole content of the file.
     */
    protected synchronized void writePFileToDisk(List<PFileEntry> content) throws IOException {
        if (unreadable) {
            throw new IOException("Cannot read " + pFile);
        }
        // Truncates and rewrites the whole file, creating it when it is missing.
        try (BufferedWriter writer = Files.newBufferedWriter(pFile, StandardCharsets.UTF_8)) {
            for (PFileEntry entry : content) {
                writer.write(entry.toString());
                writer.write(Constants.NEW_LINE);
            }
        }
    }

    private java.util.stream.Stream<PFileEntry> activeParams() {
        return entries.stream().filter(e -> !e.isACommentLine() && !e.isRemoved());
    }

    private boolean markRemoved(String paramName) {
        final List<PFileEntry> found = activeParams().filter(e -> e.is(paramName)).collect(Collectors.toList());
        for (PFileEntry entry : found) {
            entry.markAsRemoved();
            logger.info(lang.entxt("PFM_DELETE_PARAM", entry, pFile));
        }
        // True when at least one entry was commented out; callers use this to decide whether to
        // write.
        return !found.isEmpty();
    }

    /**
     * Parses "[instance.]name = value[, value...] [# comment]"; anything else (blank lines,
     * comments, lines without '=') is kept as a comment line.
     */
    static PFileEntry parseLine(String line) {
        final String trimmed = line.trim();
        final int eq = indexOutsideQuotes(trimmed, '=');
        // eq <= 0 covers both no '=' outside quotes and a line that starts with '='.
        if (trimmed.isEmpty() || trimmed.startsWith("#") || eq <= 0) {
            return PFileEntry.newCommentEntry(line);
        }
        final String fullName = trimmed.substring(0, eq).trim();
        // Splits at the first dot only. For example, "orcl1.sga_target" gives instance orcl1, and
        // "*.processes=300 # x" gives instance "*", name processes, values [300] and comment "x".
        final int dot = fullName.indexOf('.');
        final String instance = dot > 0 ? fullName.substring(0, dot) : null;
        final String name = dot > 0 ? fullName.substring(dot + 1) : fullName;
        final String rest = trimmed.substring(eq + 1);
        // A '#' inside quotes is part of the value, not the start of a comment.
        final int hash = indexOutsideQuotes(rest, '#');
        final String comment = hash >= 0 ? rest.substring(hash + 1).trim() : null;
        return newEntry(instance, name, parseValues(hash >= 0 ? rest.substring(0, hash) : rest), comment);
    }

    /**
     * Splits a PFILE value on the commas outside quotes and takes the quotes off, e.g.
     * "'a', 'b,c'" gives [a, b,c].
     */
    static List<String> parseValues(String text) {
        final List<String> values = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                quoted = true;
            } else if (c == ',') {
                // Only unquoted values are trimmed; quoted text is kept exactly as written.
                values.add(quoted ? current.toString() : current.toString().trim());
                current.setLength(0);
                quoted = false;
            } else if (!quoted && (current.length() > 0 || !Character.isWhitespace(c))) {
                current.append(c);
            }
        }
        // The last value is always added, so "" gives [""] and "a," gives [a, ""]. The result is
        // never empty.
        values.add(quoted ? current.toString() : current.toString().trim());
        return values;
    }

    private static PFileEntry newEntry(String instance, String name, List<String> values, String comment) {
        if (values.size() == 1) {
            return PFileEntry.newFullEntryWithComments(instance, name, values.get(0), comment);
        }
        // Copied into an ArrayList so the entry does not hold the caller's list.
        final List<String> list = new ArrayList<>(values);
        if (instance == null) {
            return comment == null ? PFileEntry.newEntryNValues(name, list) : PFileEntry.newEntryWithCommentsNValues(name, list, comment);
        }
        return comment == null ? PFileEntry.newFullEntryNValues(instance, name, list)
                : PFileEntry.newFullEntryWithCommentsNValues(instance, name, list, comment);
    }

    private static String stripComment(String line) {
        final int hash = indexOutsideQuotes(line, '#');
        return hash >= 0 ? line.substring(0, hash) : line;
    }

    /**
     * A quote closes only on the same quote character. Returns -1 when the character is absent or
     * appears only inside quotes; an unclosed quote hides the rest of the text.
     */
    private static int indexOutsideQuotes(String text, char c) {
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == c) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return pFile.toString();
    }
}
