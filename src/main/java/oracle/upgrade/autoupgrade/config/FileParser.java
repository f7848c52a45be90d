/*
 * Loads a key=value configuration file into a Properties object after normalizing it. The
 * constructor reads the raw bytes into cleaned, de-duplicated record lines, which records the
 * configured log directory on the way. It then rewrites values that reference that directory's
 * key, optionally lower-cases every key, joins the lines and feeds them to Properties.load. The
 * resulting Properties object can then be read and changed through the accessors, while toString
 * keeps the joined text from construction.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;

public final class FileParser {

    /**
     * Group 1 is the key (word characters and dots) and group 2 the value, limited to the listed
     * path-like characters. So a value stops at the first other character, such as '#', '"' or
     * ';', and group 3 takes the rest of the line up to any '#'; no caller uses group 3.
     */
    private static final Pattern looksLikeARecord = Pattern.compile("^\\s*([\\w.]+)\\s*=([/\\w\\s\\\\.$:()'=+\\-,\\d]+)\\s*([^#]*)");

    private final String rawText;
    private final Properties properties;

    /**
     * Keyed by a global key; the value starts as the marker "N/A" and becomes the cleaned value
     * once readLines meets a record with that exact key.
     */
    private final Map<String, String> replaceTags = new HashMap<>();

    private FileParser(byte[] content, boolean normalizeKeys) throws IOException {
        // The tag must be seeded before readLines runs, because readLines only stores values for
        // keys already present here.
        replaceTags.put(ConfigParameters.autoUpgLogDir.getGlobalKey(), "N/A");
        List<String> precookedLines = readLines(content);//clean line
        // Substitution runs only after every line has been read, so a record may refer to the log
        // directory even if the log directory record comes later in the file.
        List<String> cookedLines = replacingRules(precookedLines, normalizeKeys);
        String rawText = String.join(System.lineSeparator(), cookedLines);
        properties = new Properties();
        try(final InputStream targetStream
                    = new ByteArrayInputStream(rawText.getBytes())){
            // The cooked text goes through Properties.load, so the doubled backslashes written by
            // cleanLine are read back as single ones.
            properties.load(new InputStreamReader(targetStream));
        }
        this.rawText = rawText;
    }

    /**
     * Each cleaned record is matched again to split key from value; lines that no longer match are
     * dropped. With normalizeKeys every key is lower-cased here, whereas readLines lower-cases
     * only keys that contain a dot.
     */
    private List<String> replacingRules(List<String> myLines, boolean normalizeKeys) {
        List<String> newLines = new ArrayList<>();
        for (String record : myLines) {
            Matcher matcher = looksLikeARecord.matcher(record);
            if (!matcher.find()) {
                continue;
            }
            final String key = matcher.group(1);
            final String recordValue = matcher.group(2);
            String newValue = recordValue;
//compare {autoup_logdir} with the value then replace tag name with {autoup_logdir} replaceParameterizedValues
            for (Map.Entry<String, String> e : replaceTags.entrySet()) {
                String globalKey = e.getKey();
                String globalValue;
                if (Constants.IS_WINDOWS) {
                    globalValue = e.getValue() + Constants.FILE_SEP + Constants.FILE_SEP + "cfgtoollogs";
                } else {
                    globalValue = e.getValue() + Constants.FILE_SEP + "cfgtoollogs";
                }

                // Substitution is skipped while the tag still holds "N/A", that is, when the file
                // never set the log directory. Only the first matching tag is applied.
                if (recordValue.contains(globalKey) && !e.getValue().equals("N/A")) {
                    newValue = replaceParameterizedValues(globalKey, recordValue, globalValue);
                    break;
                }
            }
            String xRecord;
            if (normalizeKeys) {
                xRecord = key.toLowerCase(Locale.ENGLISH) + "=" + newValue;
            } else {
                xRecord = key + "=" + newValue;
            }
            newLines.add(xRecord);
        }
        return newLines;
    }

    /**
     * The global key is compiled as a regular expression and only tested for a match. The
     * replacement keeps what follows the first colon. For example, "<key>:upg1" becomes
     * globalValue, the separator, then "upg1". A value with no colon yields globalValue plus a
     * trailing separator, and a value with no match is returned unchanged.
     */
    public static String replaceParameterizedValues(String globalKey, String localValue, String globalValue) {

        final Pattern patternGlobalDir = Pattern.compile(globalKey);
        final Matcher matcherGlobalDir = patternGlobalDir.matcher(localValue);
        if(matcherGlobalDir.find()){
            final String [] value = localValue.split(":",2);
            final String finalValue = value.length == 1 ? "" : value[1];
            if(Constants.IS_WINDOWS){
                return globalValue + Constants.FILE_SEP + Constants.FILE_SEP + finalValue.trim();
            }else{
                return globalValue + Constants.FILE_SEP + finalValue.trim();
            }
        }
        return localValue;
    }

    private String cleanLine(String rawString) {
        String text = rawString;
        // Non-ASCII and control characters are removed and runs of slashes are collapsed. Each run
        // of backslashes becomes exactly two, which Properties.load later reads as one.
        text = text.replaceAll("\\p{C}", " ");
        text = text.replaceAll("[^\\x00-\\x7F]", "");
        text = text.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");
        text = text.trim();
        text = text.replaceAll("/+", "/");
        text = text.replaceAll("\\\\+", "\\\\\\\\");
        return text;
    }

    public static FileParser newInstance(String fileName) throws IOException {
        return new FileParser(Files.readAllBytes(Paths.get(fileName)),false);
    }

    public static FileParser newInstanceWithNormalizedKeys(String fileName) throws IOException {
        return new FileParser(Files.readAllBytes(Paths.get(fileName)),true);
    }
    //clean line
    private List<String> readLines(byte[] fileContent) throws IOException {
        List<String> precookedLines = new ArrayList<>();
        // Only lines that match the record pattern are kept. The key and value are each cleaned,
        // and keys that contain a dot are lower-cased.
        try (StringReader reader = new StringReader(new String(fileContent))) {
            try (BufferedReader br = new BufferedReader(reader)) {
                String line;
                while ((line = br.readLine()) != null) {
                    Matcher matcher = looksLikeARecord.matcher(line);
                    if (matcher.find()) {
                        String key;
                        String tmpKey = cleanLine(matcher.group(1));
                        if(tmpKey.contains(".")){
                            key = tmpKey.toLowerCase();
                        }else{
                            key = tmpKey;
                        }
                        String value = cleanLine(matcher.group(2));
                        if(replaceTags.containsKey(key)){
                            replaceTags.put(key,value);
                         }
                        String record = key + "=" + value;
                        // A repeated identical record fails with FP_M1, and a key reused with a
                        // different value fails with FP_M2. Each new record is checked against all
                        // earlier ones, so the first line of the file wins and nothing is loaded
                        // once a duplicate is found.
                        precookedLines.forEach(entry -> {
                            if (entry.equals(record)) {
                                throw new ConfigurationError(
                                        Language.getInstance().txt("FP_M1",record));
                            }
                            if (entry.startsWith(key + "=")) {
                                throw new ConfigurationError(
                                        Language.getInstance().txt("FP_M2",key));
                            }
                        });
                        precookedLines.add(record);
                    }
                }
            }
        }
        return precookedLines;
    }

    public String getPropertyValue(String prefix, String propertyName) {
        return getOrDefault(prefix+"."+propertyName, null);
    }

    public String getPropertyValue(String fullPropertyName) {
        return getOrDefault(fullPropertyName, null);
    }

    public void overwriteProperty(String key, String newValue){
        properties.setProperty(key, newValue);
    }

    public void deleteProperty(String key){
        properties.remove(key);
    }

    public String getOrDefault(String fullPropertyName, String defaultValue) {
        return ((String)properties.getOrDefault(fullPropertyName, defaultValue));
    }

    public boolean containsKey(String fullPropertyKey){
        return properties.containsKey(fullPropertyKey);
    }

    /**
     * Returns the live Properties object, so changes made through it, overwriteProperty or
     * deleteProperty show up here but never in toString.
     */
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString(){
        return rawText;
    }

}
