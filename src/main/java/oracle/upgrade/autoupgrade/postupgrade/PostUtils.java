package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.helpers.UpgradeUtilities;

public class PostUtils {

    private PostUtils() {

    }
    /**
     * Get start mark in delta files
     * 
     * @param oracleSID - Oracle SID.
     * @return start mark for delta files.
     */
    public static String getStartMark(final String oracleSID) {
        // For SID "ORCL" this gives "# start-delta ORCL" followed by a newline.
        return "# start-delta " + oracleSID + Constants.NEW_LINE;
    }

    /**
     * Get end mark in delta files
     * 
     * @param oracleSID - Oracle SID.
     * @return end mark for delta files.
     */
    public static String getEndMark(final String oracleSID) {
        return "# end-delta " + oracleSID + Constants.NEW_LINE;
    }

    /**
     * Get drain start mark in delta files
     * 
     * @param oracleSID - Oracle SID.
     * @return drain start mark for delta files.
     */
    public static String getDrainStartMark(final String oracleSID) {
        return "# drain-start-delta " + oracleSID + Constants.NEW_LINE;
    }

    /**
     * Get drain end mark in delta files
     * 
     * @param oracleSID - Oracle SID.
     * @return drain end mark for delta files.
     */
    public static String getDrainEndMark(final String oracleSID) {
        return "# drain-end-delta " + oracleSID + Constants.NEW_LINE;
    }

    /**
     * Replace and copy file content and attributes with fallback to simple replace
     * 
     * @param source        Source path
     * @param target        Target path
     * @param instanceName  Instance name                                
     * @param exceptionMap  a map that can be used to return exceptions to the caller
     * @param logger        Upglogger
     * @return true for success
     */    
    public static boolean copyReplaceFileAttributes(final Path source, final Path target, final String instanceName, 
        Map<String, Exception> exceptionMap, UpgLogger logger) {
        
        final Language lang = Language.getInstance();
        IOException e1 = null;

        // Try to replace and copy file attributes, basically a cp -p
        try {
            logger.info(lang.entxt("LCR_M1",target,source));
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, 
                StandardCopyOption.COPY_ATTRIBUTES);
            logger.info(lang.entxt("LCR_M2"));
            
        } catch (IOException ioe) {
            logger.warn(ioe.getMessage(), ioe);
            e1 = ioe;
        } 

        if(e1!=null) {
            try {
                // Retry replacing without attributes 
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                logger.warnBoth("LCR_M3",source, target);
            }  catch (IOException e2) {
                
                logger.warnBoth(e2.getMessage(), e2);
                exceptionMap.put(instanceName, e2);
                return false;
            }
        }
        return true;
    }

    /**
     * Generate Map of Network file
     * 
     * @param file - file to load
     * @return map of network file
     */
    public static Map<String, String> generateMap(final Path file, final UpgLogger logger, final boolean ignoreIFile) {

        final Map<String, String> map = new TreeMap<>();

        try {
            String entryName = "";
            final StringBuilder entryValue = new StringBuilder();

            for (final String lineRaw : UpgradeUtilities.readFileToAry(file.toString())) {
               
                // Leading whitespace is stripped only for the tests below. The unstripped line is
                // what goes into the value.
                final String line = lineRaw.replaceFirst("^[\\s\\t]+", "");

                // eliminate empty lines, comments and ifile lines
                if (line.length() == 0 || line.startsWith("#") || (ignoreIFile && Constants.IFILES_PATTERN.matcher(line).find())) {
                    continue;
                }

                // Lines starting with a parenthesis never start a new entry; they always continue
                // the current one.
                if (!line.startsWith("(") && !line.startsWith(")")) {
                    if (entryName.length() == 0) {

                        if (line.contains("=")) {
                            entryName = line.substring(0, line.indexOf("=")).trim().toUpperCase(Locale.ENGLISH);
                        }
                        else {
                            entryName = line.trim().toUpperCase(Locale.ENGLISH);
                        }

                    }
                    else {
                        // Parentheses are counted by length difference. For "(A=(B=1)" left is 2
                        // and right is 1, so the next name-like line still belongs to this entry.
                        final int leftCount = entryValue.length() - entryValue.toString().replace("(", "").length();
                        final int rightCount = entryValue.length() - entryValue.toString().replace(")", "").length();

                        if (leftCount == rightCount) {
                            map.put(entryName, entryValue.toString());
                            entryValue.setLength(0);

                            if (line.contains("=")) {
                                entryName = line.substring(0, line.indexOf("=")).trim().toUpperCase(Locale.ENGLISH);
                            }
                            else {
                                entryName = line.trim().toUpperCase(Locale.ENGLISH);
                            }

                        }
                    }
                }
                entryValue.append(lineRaw);
                entryValue.append(Constants.NEW_LINE);
            }

            // Flushes the last entry, which no following name line closed.
            if (entryValue.length() != 0) {
                map.put(entryName, entryValue.toString());
            }

        }
        catch (final COM103 ignore) {
            final Language lang = Language.getInstance();
            logger.warn(lang.entxt("UNEXPECTED_ERR"), ignore);
        }

        return map;
    }

    /**
     * Update references in lines
     * 
     * @param lines - lines to update
     * @param oldText - old text
     * @param newText - new text
     * @return true if update occurred
     */
    public static boolean updateReferences(final List<String> lines, final String oldText, final String newText) {

        boolean updated = false;

        for (int i = 0; i < lines.size(); i++) {

            final String line = lines.get(i);

            if (line.contains(oldText) && !(newText.contains(oldText) && line.contains(newText))) {

                updated = true;

                final String delta = line.replace(oldText, newText);
                lines.set(i, delta);
            }
        }

        return updated;
    }

}
