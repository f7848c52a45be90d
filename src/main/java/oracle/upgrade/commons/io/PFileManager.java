/*
 * Edits a parameter file in place, where each active entry is a line "name = value", optionally
 * prefixed by "*." or an instance name and followed by a '#' comment. Every lookup goes through
 * one case-insensitive pattern built by getParamRegex, whose groups give the prefix, the name and
 * the value. The editing methods first read the whole file into an ordered line map. They then
 * mark or rewrite lines, truncate the file and write every line back, so a line is removed by
 * prefixing it with '#' rather than deleting it. Adding a parameter first comments out any
 * existing entry and then appends a fresh line, and addCustomPFileChanges drives these edits from
 * separate delete and add files.
 */
package oracle.upgrade.commons.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * This class contains a repository of methods to manipulate parameter files
 */
public class PFileManager {

    /**
     * The file every method reads; the editing methods also truncate and rewrite it in place. It
     * is never null.
     */
    private final File pFile;
    private final UpgLogger logger;
    /**
     * When null or empty, the pattern accepts only the "*." prefix; otherwise "<instanceName>." is
     * accepted as well.
     */
    private final String instanceName;

    /**
     * The file and logger fail fast with NullPointerException when null; the instance name may be
     * null.
     */
    private PFileManager(final File pFile, final UpgLogger logger, final String instanceName) {
        this.pFile = Objects.requireNonNull(pFile);
        this.logger = Objects.requireNonNull(logger);
        this.instanceName = instanceName;
    }

    public static PFileManager newInstance(final File pFile, final UpgLogger logger, String instanceName) {
        return new PFileManager(pFile, logger, instanceName);
    }

    /**
     * In this mode a line such as "ORCL.x = 1" does not match at all, since only "*." may precede
     * the name.
     */
    public static PFileManager newInstanceWithoutInstanceName(final File pFile, final UpgLogger logger) {
        return new PFileManager(pFile, logger, null);
    }

    /**
     * Collapses repeated assignments of a parameter into its first line, comments out the later
     * ones, and comments out every entry whose name (with any prefix) starts with "__". For
     * example, lines "a=1" and "a = 2" become "a=1,2" and "#a = 2". Keys are the prefixed name as
     * written, so "*.a" and "a" stay apart, as do "A" and "a", even though the pattern matches
     * case-insensitively. Failures are logged as warnings and not rethrown.
     */
    public void normalizePFile() {
        // The line below will be the final list of param=value entries
        Map<String, StringBuilder> seenParam = new HashMap<String, StringBuilder>();
        // These are the lines the needs to be commented (do not contain final
        // list of param=value entries)
        List<Integer> linesToBeCommented = new ArrayList<Integer>();
        // Insertion order follows the first occurrence of each parameter, and the value is the
        // line number that receives the merged entry.
        Map<String, Integer> parameterIndex = new LinkedHashMap<String, Integer>();
        // File content stored as line_number -> line_content pairs
        Map<Integer, StringBuilder> fileContent = new LinkedHashMap<Integer, StringBuilder>();
        String line;
        int lineNumber = 0;
        Pattern parameter = getParamRegex();
        try {
            FileReader fr = new FileReader(pFile);
            BufferedReader br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) {
                lineNumber++;
                fileContent.put(lineNumber, new StringBuilder(line));
                Matcher matcher = parameter.matcher(line);
                if (matcher.find()) {

                    // Group 2 is the bare name and group 1 the optional prefix, so the prefix is
                    // glued back on to form the key.
                    String paramName = matcher.group(2);
                    if (matcher.group(1) != null) {
                        paramName = matcher.group(1) + paramName;
                    }
                    // An unquoted value ends at the first blank or '#'; a quoted value keeps its
                    // quotes.
                    String paramValue = matcher.group(3);
                    // Double-underscore names are commented out and never merged. Because the key
                    // includes the prefix, "*.__x" is not caught by this check.
                    if ((paramName.length() > 2) && paramName.startsWith("__")) {
                        linesToBeCommented.add(lineNumber);
                    } else {
                        if (seenParam.containsKey(paramName)) {
                            // Later values are appended to the first occurrence in file order, and
                            // the duplicate line itself is commented.
                            seenParam.put(paramName, seenParam.get(paramName).append(",").append(paramValue));
                            linesToBeCommented.add(lineNumber);
                        } else {
                            seenParam.put(paramName, new StringBuilder(paramValue));
                            parameterIndex.put(paramName, lineNumber);
                        }
                    }
                }
            }
            br.close();
            fr.close();
            logger.info(AppContext.lang.entxt("PFM_COMMENT_LINES", linesToBeCommented.toString(),
                    pFile.getAbsolutePath()), AppContext.lang.txt("PFM_COMMENT_LINES", linesToBeCommented.toString(),
                    pFile.getAbsolutePath()));

            // Comment out the lines listed in linesToBeCommented
            for (int idx : linesToBeCommented) {
                // Only later occurrences are in this list and only first occurrences are in
                // parameterIndex, so no line is both commented and rewritten.
                fileContent.put(idx, new StringBuilder("#").append(fileContent.get(idx)));
            }
            // Move all parameters (final value assignment) to fileContent
            for (String param : parameterIndex.keySet()) {
                int index = parameterIndex.get(param);
                // The first line is replaced by a compact name=value form, which drops its
                // original spacing and any trailing '#' comment.
                fileContent.put(index, new StringBuilder(param).append("=").append(seenParam.get(param)));
            }

            // Now write it back to the file
            PrintWriter pw = new PrintWriter(pFile);
            // Creating the PrintWriter truncated the file, which is why the content was buffered
            // first; each line gets Constants.NEW_LINE, so the file ends with a line break.
            for (int li : fileContent.keySet()) {
                pw.write(fileContent.get(li).append(Constants.NEW_LINE).toString());
            }
            pw.flush();
            pw.close();
        } catch (FileNotFoundException e) {
            logger.warn(AppContext.lang.entxt("PFM_FILENOTFOUNDEXCEPTION", pFile.getAbsoluteFile()), e,
                    AppContext.lang.txt("PFM_FILENOTFOUNDEXCEPTION", pFile.getAbsoluteFile()));
        } catch (IOException e) {
            logger.warn(AppContext.lang.entxt("PFM_IOEXCEPTION", pFile.getAbsoluteFile()), e,
                    AppContext.lang.txt("PFM_IOEXCEPTION", pFile.getAbsoluteFile()));
        }
    }

    /**
     * Comments out every active line assigning paramName, with any prefix, plus the continuation
     * lines of a quoted value that spans lines. If a matched line has an odd count of single
     * quotes, the following lines are commented until the running count turns even. For example,
     * "x='a," (one quote) and then "b'" (two in total) are both commented. Double quotes are not
     * counted, and the file is rewritten even when nothing matched.
     */
    public synchronized void removeParameter(String paramName) throws Exception {
        String line;
        int lineNumber = 0;
        List<Integer> linesToBeCommented = new ArrayList<Integer>();
        Map<Integer, StringBuilder> fileContent = new LinkedHashMap<Integer, StringBuilder>();
        // The name is quoted into the pattern, so it is matched literally, though
        // case-insensitively.
        Pattern parameter = getParamRegex(paramName);
        FileReader fr = new FileReader(pFile);
        BufferedReader br = new BufferedReader(fr);
        boolean isQuotesMatched = true;
        int noOfQuotes = 0;
        int misMatchedQuotes = 0;
        while ((line = br.readLine()) != null) {
            lineNumber++;
            fileContent.put(lineNumber, new StringBuilder(line));
            // Inside an open quoted value the line is commented without being matched against the
            // pattern.
            if (!isQuotesMatched) {
                linesToBeCommented.add(lineNumber);
                String tmpStr = line;
                noOfQuotes += Utilities.countMatches("'", tmpStr);
                misMatchedQuotes = noOfQuotes % 2;
                if (misMatchedQuotes == 0) {
                    isQuotesMatched = true;
                }
                continue;
            }
            Matcher matcher = parameter.matcher(line);
            if (matcher.find()) {
                linesToBeCommented.add(lineNumber);
                String tmpStr = line;
                // The count restarts on each matched line but accumulates over continuation lines.
                noOfQuotes = Utilities.countMatches("'", tmpStr);
                misMatchedQuotes = noOfQuotes % 2;
                if (misMatchedQuotes > 0) {
                    isQuotesMatched = false;
                }
            }
        }
        br.close();
        fr.close();
        PrintWriter pw = new PrintWriter(pFile);
        // Each line is checked against the commented list by a linear scan, and each commented
        // line is logged with its text before the '#' is added.
        for (int li : fileContent.keySet()) {
            boolean isLineCommented = false;
            for (int idx : linesToBeCommented) {
                if (li == idx) {
                    isLineCommented = true;
                    String tmp = fileContent.get(li).toString();
                    String tmpw = fileContent.get(li).append(Constants.NEW_LINE).toString();
                    pw.write("#" + tmpw);
                    logger.info(AppContext.lang.entxt("PFM_DELETE_PARAM", tmp, pFile.getAbsoluteFile()),
                            AppContext.lang.txt("PFM_DELETE_PARAM", tmp, pFile.getAbsoluteFile()));
                    break;
                }
            }
            if (!isLineCommented) {
                pw.write(fileContent.get(li).append(Constants.NEW_LINE).toString());
            }
        }
        pw.flush();
        pw.close();
    }

    /**
     * Works like removeParameter, but only for "event" entries whose value contains eventID as a
     * substring, so an ID inside a longer one also matches. An unquoted value is searched only up
     * to its first blank, while a quoted value is searched whole. The same single-quote counting
     * comments the rest of a multi-line quoted event value.
     */
    public synchronized void removeEvent(String eventID) throws Exception {
        String line;
        int lineNumber = 0;
        List<Integer> linesToBeCommented = new ArrayList<Integer>();
        HashMap<Integer, StringBuilder> fileContent = new LinkedHashMap<Integer, StringBuilder>();
        Pattern parameter = getParamRegex("event");
        BufferedReader br = new BufferedReader(new FileReader(pFile));
        boolean isQuotesMatched = true;
        int noOfQuotes = 0;
        int misMatchedQuotes = 0;
        String tmpStr = null;
        while ((line = br.readLine()) != null) {
            lineNumber++;
            fileContent.put(lineNumber, new StringBuilder(line));
            if (!isQuotesMatched) {
                linesToBeCommented.add(lineNumber);
                tmpStr = line;
                noOfQuotes += Utilities.countMatches("'", tmpStr);
                misMatchedQuotes = noOfQuotes % 2;
                if (misMatchedQuotes == 0) {
                    isQuotesMatched = true;
                }
                continue;
            }
            Matcher matcher = parameter.matcher(line);
            if (matcher.find()) {
                if (matcher.group(3).contains(eventID)) {
                    linesToBeCommented.add(lineNumber);
                    tmpStr = line;
                    noOfQuotes = Utilities.countMatches("'", tmpStr);
                    misMatchedQuotes = noOfQuotes % 2;
                    if (misMatchedQuotes > 0) {
                        isQuotesMatched = false;
                    }
                }
            }
        }
        br.close();
        PrintWriter pw = new PrintWriter(pFile);
        boolean isLineCommented = false;
        for (int li : fileContent.keySet()) {
            isLineCommented = false;
            for (int idx : linesToBeCommented) {
                if (li == idx) {
                    isLineCommented = true;
                    String tmp = fileContent.get(li).toString();
                    String tmpw = fileContent.get(li).append(Constants.NEW_LINE).toString();
                    pw.write("#" + tmpw);
                    logger.info(AppContext.lang.entxt("PFM_DELETE_PARAM", tmp, pFile.getAbsoluteFile()),
                            AppContext.lang.txt("PFM_DELETE_PARAM", tmp, pFile.getAbsoluteFile()));
                    break;
                }
            }
            if (!isLineCommented) {
                pw.write(fileContent.get(li).append(Constants.NEW_LINE).toString());
            }
        }
        pw.flush();
        pw.close();
    }

    /**
     * Calls removeParameter for each name starting with "_", which covers "__" names too, and each
     * call rereads and rewrites the whole file. Names come without their prefix, and
     * removeParameter accepts any prefix, so both "x" and "*.x" lines go. A failure is logged and
     * the loop moves on. A name listed twice finds nothing the second time, because its lines now
     * start with '#'.
     */
    public void removeHiddenParameters() {
        List<String> params = getAllParameters();
        for (String param : params) {
            if (!param.startsWith("_")) {
                continue;
            }
            try {
                removeParameter(param);
            } catch (Exception e) {
                logger.error("Unexpected error removing parameter " + param, e);
            }
        }
    }

    /**
     * Returns the trimmed value of the first active "event" entry whose value contains eventID, or
     * null when none does; the file is only read.
     */
    public synchronized String lookForEvent(String eventID) throws Exception {
        String line;
        StringBuilder result = new StringBuilder();
        Pattern parameter = getParamRegex("event");
        BufferedReader br = new BufferedReader(new FileReader(pFile));
        while ((line = br.readLine()) != null) {
            Matcher matcher = parameter.matcher(line);
            if (matcher.find() && (matcher.group(3).contains(eventID))) {
                result.append(matcher.group(3).trim());
                break;
            }
        }
        br.close();
        if (result.length() == 0) {
            return (null);
        }
        return (result.toString());
    }

    private Pattern getParamRegex() {
        return getParamRegex(null);
    }

    /**
     * Builds the entry pattern. Lines starting with '#' are skipped, and because ^ allows no
     * leading whitespace, an indented entry is not matched either. Group 3 takes either a quoted
     * run, greedy up to the last quote on the line, or a run of characters that are neither blank
     * nor '#'. A null argument matches any name made of letters, digits and underscores.
     */
    private Pattern getParamRegex(String paramNameIn) {
        String paramName;
        if (paramNameIn == null) {
            paramName = "[a-zA-Z0-9_]+";
        } else {
            // Quoting keeps characters such as '.' or '$' in a caller's name from acting as regex
            // syntax.
            paramName = Pattern.quote(paramNameIn);
        }
        String pFileEntry;
        // Instance-specific form: the optional group 1 accepts "*." or "<instanceName>." in front
        // of the name. The instance name is pasted into the pattern unescaped, so regex
        // metacharacters in it act as regex syntax; a caller-supplied name is matched literally. Matching is
        // case-insensitive, so "pct_free" also finds "PCT_FREE".
        if ((instanceName != null) && !instanceName.equals("")) {
            /*-
             * Takes care of cases like
             * PCT_FREE = 12 # Comment
             * *.PCT_FREE = 12 # Comment
             * ORCL.PCT_FREE = 12 # Comment
             */ 
            pFileEntry = "^(?!#)(\\*\\.|INSTANCENAME\\.)?(PARAMNAME)\\s*=\\s*(['|\"].*['|\"]|[^#\\s]*)#*";
            pFileEntry = pFileEntry.replace("INSTANCENAME", instanceName).replace("PARAMNAME", paramName);
        } else {
           /*-
            * Takes care of cases like
            * ORACLE_BASE = u01/oracle              # A Comment
            * *.PCT_FREE = 12                       # Comment
            */
            pFileEntry = "^(?!#)(\\*\\.)?(PARAMNAME)\\s*=\\s*(['|\"].*['|\"]|[^#\\s]*)#*";
            pFileEntry = pFileEntry.replace("PARAMNAME", paramName);
        }
        // Case-insensitivity covers the prefix and instance name as well as the parameter name.
        Pattern parameter = Pattern.compile(pFileEntry, Pattern.CASE_INSENSITIVE);
        return (parameter);
    }

    /**
     * Rewrites every active entry of oldParamName, replacing the name, the value or both; a null
     * argument keeps that part from the file. For example, "*.processes = 300 # note" with
     * newValue "600" becomes "*.processes=600", losing the spacing and the comment. Returns true
     * when at least one line matched, and the file is rewritten either way.
     */
    public synchronized boolean updateParameterNameAndValue(String oldParamName, String newParamName, String newValue)
            throws Exception {
        boolean done = false;
        String line;

        HashMap<Integer, StringBuilder> fileContent = new LinkedHashMap<Integer, StringBuilder>();
        int lineNumber = 0;
        Pattern parameter = getParamRegex(oldParamName);
        FileReader fr = new FileReader(pFile);
        BufferedReader br = new BufferedReader(fr);

        while ((line = br.readLine()) != null) {
            lineNumber++;
            fileContent.put(lineNumber, new StringBuilder(line));
            Matcher matcher = parameter.matcher(line);
            if (matcher.find()) {
                String resolvedParamName = matcher.group(2);
                if (newParamName != null) {
                    resolvedParamName = newParamName;
                }
                String resolvedValue = matcher.group(3);
                if (newValue != null) {
                    resolvedValue = newValue;
                }
                // The prefix is reapplied after the new name is chosen, so a rename keeps a "*."
                // or instance qualifier.
                String prefix = matcher.group(1);
                if (prefix != null) {
                    resolvedParamName = prefix + resolvedParamName;
                }
                if (!fileContent.containsValue(new StringBuilder(resolvedParamName).append("=").append(resolvedValue))) {
                    fileContent.put(lineNumber, new StringBuilder(resolvedParamName).append("=").append(resolvedValue));
                }
                logger.info(AppContext.lang.entxt("PFM_UPDATE_PARAM", matcher.group(1) + matcher.group(2),
                        matcher.group(3), resolvedParamName, resolvedValue, pFile.getAbsolutePath()), AppContext.lang
                        .txt("PFM_UPDATE_PARAM", matcher.group(1) + matcher.group(2), matcher.group(3),
                                resolvedParamName, resolvedValue, pFile.getAbsolutePath()));
                done = true;
            }
        }
        br.close();
        fr.close();

        // Now write it back to the file
        PrintWriter pw = new PrintWriter(pFile);
        for (int li : fileContent.keySet()) {
            pw.write(fileContent.get(li).append(Constants.NEW_LINE).toString());
        }
        pw.flush();
        pw.close();
        return (done);
    }

    /**
     * Keeps each entry's name as written, prefix included, and replaces only the value.
     */
    public synchronized boolean updateParameterValue(String paramName, String newValue) throws Exception {
        return (updateParameterNameAndValue(paramName, null, newValue));
    }

    /**
     * Keeps each entry's current value and replaces only the name.
     */
    public synchronized boolean updateParameterName(String oldParamName, String newParamName) throws Exception {
        return (updateParameterNameAndValue(oldParamName, newParamName, null));
    }

    /**
     * Collects the trimmed values of all active entries for paramName, in file order and whatever
     * their prefix, joined with commas. For example, "x=1" and "*.x=2" give "1,2". Returns null
     * when no line matched.
     */
    public synchronized String readParamValFromPFile(String paramName) throws Exception {
        // It is possible that the same parameter appears more than once
        // Just to be sure we return in one string
        StringBuilder result = new StringBuilder();
        Pattern parameter = getParamRegex(paramName);
        FileReader fr = new FileReader(pFile);
        BufferedReader br = new BufferedReader(fr);
        String line;
        while ((line = br.readLine()) != null) {
            Matcher matcher = parameter.matcher(line);
            if (matcher.find()) {
                result.append(matcher.group(3).trim()).append(",");
            }
        }
        br.close();
        fr.close();
        if (result.length() == 0) {
            return (null);
        }
        // Every value was followed by a comma, so only the last one is stripped here.
        if (result.toString().endsWith(",")) {
            result.deleteCharAt(result.length() - 1);
        }
        return (result.toString());
    }

    /**
     * Comments out any existing entries for paramName, then appends "name=value" with an optional
     * " # comments" tail and no prefix. removeParameter has just rewritten the file ending in a
     * line break, so the appended entry lands on its own last line. Returns true whenever no
     * exception is thrown.
     */
    public synchronized boolean addParameterToPFile(String paramName, String paramValue, String comments)
            throws Exception {
        removeParameter(paramName);
        String newParam = paramName + "=" + paramValue;
        if (comments != null) {
            newParam += " # " + comments;
        }
        newParam += Constants.NEW_LINE;
        Writer output = new BufferedWriter(new FileWriter(pFile, true));
        output.append(newParam);
        output.close();
        logger.info(AppContext.lang.entxt("PFM_ADD_PARAM", paramName, paramValue, pFile.getAbsoluteFile()),
                AppContext.lang.txt("PFM_ADD_PARAM", paramName, paramValue, pFile.getAbsoluteFile()));
        return (true);
    }

    /**
     * Applies four edit files in a fixed order: global deletions, global additions, local
     * deletions, then local additions, so local changes come last. Processing stops at the first
     * file that fails and returns false before STOP is logged. Exceptions from the edits reach the
     * caller.
     */
    public boolean addCustomPFileChanges(String globalDelUpgradePFile, String globalAddUpgradePFile,
            String localDelUpgradePFile, String localAddUpgradePFile) throws Exception {
        logger.info(AppContext.lang.entxt("START"));
        if (!processCustomPfileChanges(globalDelUpgradePFile, false)) {
            return false;
        }
        if (!processCustomPfileChanges(globalAddUpgradePFile, true)) {
            return false;
        }
        if (!processCustomPfileChanges(localDelUpgradePFile, false)) {
            return false;
        }
        if (!processCustomPfileChanges(localAddUpgradePFile, true)) {
            return false;
        }
        logger.info(AppContext.lang.entxt("STOP"));
        return (true);
    }

    /**
     * Lists the bare names (group 2, without prefix) of active entries in file order, keeping
     * duplicates. A read failure is logged and whatever was collected so far is returned, which is
     * an empty list if the file could not be opened.
     */
    public List<String> getAllParameters() {
        List<String> parameters = new ArrayList<>();
        Pattern pattern = getParamRegex();
        try (BufferedReader br = new BufferedReader(new FileReader(pFile))) {
            
            String line;
            while ((line = br.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    String paramName = matcher.group(2);
                    parameters.add(paramName);
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        
        return parameters;
    }

    private boolean processCustomPfileChanges(String upgradePFile, boolean isAdd) throws Exception {
        // The literal "N/A" means no edit file was given and counts as success.
        if (upgradePFile.equals("N/A")) {
            return true;
        }
        // A null result from reading the edit file is reported and returned as failure in the else
        // branch below.
        List<String> pfileLines = Utilities.readFileToAry(upgradePFile);
        Pattern pattern = getParamRegex();
         if (pfileLines != null) {
             for (String line : pfileLines) {
                 // Trimming first lets indented entries and indented comments through, though the
                 // entry pattern itself needs the name at the start of a line.
                 line = line.trim();
                 if (line.length() == 0) {
                     continue;
                 }
                 if (line.startsWith("#")) {
                     continue;
                 }
                 if (!isAdd) { // This is for delPFile
                     // Each non-blank, non-'#' line of a deletion file is taken whole as a
                     // parameter name, matched literally.
                     removeParameter(line);
                 } else { // This is for addPFile
                     // Lines that do not parse as an entry are skipped silently. Group 2 drops any
                     // prefix, so "*.x=1" in the add file is written as "x=1", and a quoted value
                     // is added with its quotes.
                     Matcher matcher = pattern.matcher(line);
                     if (matcher.find()) {
                         String paramName = matcher.group(2);
                         String paramValue = matcher.group(3);
                         if (!addParameterToPFile(paramName, paramValue)) {
                             logger.info(AppContext.lang.entxt("PFR_CUSTOM_PFILE_ERROR", paramValue, upgradePFile,
                                     pFile.getAbsolutePath()), AppContext.lang.txt("PFR_CUSTOM_PFILE_ERROR", paramValue,
                                     upgradePFile, pFile.getAbsolutePath()));
                             return (false);
                         }
                     }
                 }
             }
        } else {
            logger.info(AppContext.lang.entxt("PFR_CUSTOM_PFILE_ERROR", "null", upgradePFile, pFile.getAbsolutePath()),
                    AppContext.lang.txt("PFR_CUSTOM_PFILE_ERROR", "null", upgradePFile, pFile.getAbsolutePath()));
            return (false);
        }
        return (true);
    }

    public synchronized boolean addParameterToPFile(String paramName, String paramValue) throws Exception {
        return (addParameterToPFile(paramName, paramValue, null));
    }

    @Override
    public String toString() {
        // The instance part prints as "null" when no instance name was set.
        return "target[" + pFile.getAbsolutePath() + "] instance[" + instanceName + "]";
    }
}
