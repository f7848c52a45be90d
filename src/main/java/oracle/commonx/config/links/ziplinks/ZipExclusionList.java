/*
 * Keeps regular-expression exclusion patterns, one per line, in a file named zip_exclusion_list
 * under a global logs location. One shared instance is created lazily by whichever getInstance
 * call runs first, and later calls ignore their argument. Reads return every line in file order,
 * and writes append lines, after truncating the file if asked. addToZipExclusionList reads the
 * list, adds one pattern, drops duplicates and rewrites the whole file.
 */
package oracle.commonx.config.links.ziplinks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commonx.utils.errors.ConfigurationError;

public class ZipExclusionList {

    private final File zipExclusionListFile;
    private static ZipExclusionList zipExclusionList;

    private ZipExclusionList(final String globalLogsLocation) {
        zipExclusionListFile = new File(String.join(Constants.FILE_SEP, globalLogsLocation, "zip_exclusion_list"));
    }

    /**
     * The location argument is used only when no instance exists yet; otherwise the instance built
     * with the earlier location is returned.
     */
    public static ZipExclusionList getInstance(final String globalLogsLocation) {
        if (zipExclusionList == null) {
            zipExclusionList = new ZipExclusionList(globalLogsLocation);
        }
        return zipExclusionList;
    }

    public static ZipExclusionList getInstance() {
        if (zipExclusionList == null) {
            zipExclusionList = new ZipExclusionList(Settings.getInstance().getGlobalLogsBase());
        }
        return zipExclusionList;
    }

    public boolean exists() {
        return zipExclusionListFile.exists();
    }

    /**
     * Returns an empty list when the file is absent, and keeps blank lines as they are; any read
     * failure is rethrown as a ConfigurationError.
     */
    public ArrayList<String> getZipExclusionList() {
        final ArrayList<String> zip_exclusion_list = new ArrayList<>();
        if(exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(zipExclusionListFile))) {
                String line = reader.readLine();
                while (line != null) {
                    zip_exclusion_list.add(line);
                    line = reader.readLine();
                }
            } catch (IOException e) {
                throw new ConfigurationError(e.getMessage(), e);
            }
        }
        return zip_exclusion_list;
    }

    /**
     * Reset truncates only an existing file and runs before the empty check, so a reset with a
     * null or empty list leaves an empty file. Without reset, lines are appended and the file is
     * created if needed.
     */
    public synchronized void addZipExclusionList(final List<String> exclusionList, boolean reset) {
        try {
            if(exists()) {
                if(reset) {
                    zipExclusionListFile.delete();
                    zipExclusionListFile.createNewFile();
                }
            }
            if (exclusionList == null || exclusionList.isEmpty()) {
                return;
            }
            if (!exists()) {
                zipExclusionListFile.createNewFile();
            }
            try(BufferedWriter writer = new BufferedWriter(new FileWriter(zipExclusionListFile, true))) {
                for (String fileStr : exclusionList) {
                    writer.write(fileStr);
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            throw new ConfigurationError(e.getMessage(), e);
        }
    }

    /**
     * This method adds the given file directory to the vaild entry of zip exclusion list
     * So that the given path will be skipped from zip file.
     * @param pathToExclude file or directory to exclude from zipping, must exist in FS.
     */
    static public synchronized void addToZipExclusionList(final Path pathToExclude) {
        // With '/' as FILE_SEP, directory /logs/a gives ^\Q/logs/a/\E.*$, matching everything
        // beneath it; a file gives ^\Q...\E$, matching that exact path. A path that does not exist
        // is not a directory, so it gets the exact-match form.
        final String patternString =
            Files.isDirectory(pathToExclude) ?
                String.format("^%s.*$", Pattern.quote(String.format("%s%s",pathToExclude,Constants.FILE_SEP))) :
                String.format("^%s$", Pattern.quote(pathToExclude.toString()));

        final ZipExclusionList exclusionList = ZipExclusionList.getInstance(Settings.getInstance().getGlobalLogsBase());
        List<String> excludeList = exclusionList.getZipExclusionList();
        excludeList.add(patternString);

        // distinct keeps the first occurrence of each pattern, and reset true makes the file hold
        // exactly this list.
        exclusionList.addZipExclusionList(
            excludeList.stream().distinct().collect(Collectors.toList()), true
        );
    }
}
