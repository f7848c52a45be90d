/*
 * Walks each given root directory, gathers files whose names match a pattern, and writes them into
 * one zip archive while a progress bar advances by bytes. analyzePath fills the shared targets
 * list, the per-file size map and the byte total, and createZip then reads all three. generateZip
 * drives both phases in that order, so the collected state must be complete before createZip runs.
 */
package oracle.upgrade.autoupgrade.utils.collector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.commonx.utils.ux.ProgressBar;

public class TracesPredator {

    private boolean verbosity;
    private List<String> targetsPath;
    /**
     * Absolute paths of matched files in discovery order; zip entries are written in this same
     * order.
     */
    private List<String> targets = new ArrayList<>();
    private String outputFile;
    private int level;
    /**
     * Sum of matched file sizes, used as the denominator of the progress percentage.
     */
    private long logsSzBytes = 0;
    private long procdLogsSzBytes = 0;
    /**
     * Size per absolute path, recorded during the walk so createZip can advance progress without
     * reading the file system again.
     */
    private Map<String, Long> filesSz = new HashMap<>();
    private Pattern allowedExtensions;

    public TracesPredator(List<String> targetsPath, String outputFile, boolean verbosity) {
        this.targetsPath = targetsPath;
        this.outputFile = outputFile;
        this.verbosity = verbosity;
        //manage logs & traces extensions
        allowedExtensions = Pattern.compile(".*\\.(log|trc|rpt|lst|sql|err|html)$");
    }

    public TracesPredator(List<String> targetsPath, String outputFile, boolean verbosity, String allowedFiles) {
        this.targetsPath = targetsPath;
        this.outputFile = outputFile;
        this.verbosity = verbosity;
        //manage logs & traces extensions
        allowedExtensions = Pattern.compile(allowedFiles);
    }

    public void generateZip() {
        for (String target_path : targetsPath) {
            System.out.println(target_path);
            File base = new File(target_path);
            // Reset for every root; it only sets the number of spaces used to indent verbose
            // output.
            level = 1;
            analyzePath(base);
        }
        createZip();
    }

    private void analyzePath(File parentNode) {
        // listFiles returns null for a path that is not a readable directory; the loop then throws
        // a NullPointerException, which the catch below prints, and that path adds no files.
        File[] listOfFiles = parentNode.listFiles();
        // Builds a string of level spaces; level 3 gives three spaces.
        String repeated = new String(new char[level]).replace("\0", " ");
        try {
            for (File file : listOfFiles) {
                if (file.isFile() && isFileAllowed(file.getName())) {
                    if (verbosity) { System.out.println(repeated + file.getName()); }
                    logsSzBytes = logsSzBytes + file.length();
                    filesSz.put(file.getAbsolutePath(), file.length());
                    targets.add(file.getAbsolutePath());
                } else if (file.isDirectory()) {
                    // Raised on each directory entered and not lowered on return, so it counts the
                    // directories visited since the root was set.
                    level++;
                    if (verbosity) { System.out.println(repeated + "+" + file.getName()); }
                    analyzePath(new File(file.getParent(), file.getName()));
                }
            }
        } catch (NullPointerException e) {
            System.err.println("NullPointerException in " + TracesPredator.class.getName());
            System.err.println("details: " + e.getMessage());
        }
    }


    private void createZip() {

        System.out.println("Processing: " + logsSzBytes + " [bytes] in " + targets.size() + " Files ");

        ProgressBar pb = new ProgressBar("Folder successfully compressed\nFile created: " + outputFile, "CLASSIC");
        pb.start();
        byte[] buffer = new byte[1024];
        ZipOutputStream zos = null;

        try {
            FileOutputStream fos = new FileOutputStream(outputFile);
            zos = new ZipOutputStream(fos);
            FileInputStream in = null;

            for (String file : targets) {
                // Example: files of 100, 200 and 700 bytes (1000 total) give 10, 30 and 100
                // percent after each one.
                procdLogsSzBytes = procdLogsSzBytes + filesSz.get(file);
                double p = Math.floor(((double) procdLogsSzBytes / (double) logsSzBytes) * 100);
                pb.setProgress(p);
                if (verbosity) { System.out.println("Adding : " + file); }
                //Clean the filename: use '/' as separator and drop ':', '|', '$', '+' and whitespace
                String cleanFn = file.replaceAll("\\\\", "/")
                        .replaceAll("[\\:|\\$|\\s+]", "");
                // The entry name is the cleaned absolute path, so C:\logs\a b.log becomes
                // C/logs/ab.log and the archive keeps the full folder tree.
                ZipEntry ze = new ZipEntry(cleanFn);
                // putNextEntry closes any entry still open, so each file does not need its own
                // closeEntry.
                zos.putNextEntry(ze);
                try {
                    in = new FileInputStream(file);
                    int len;
                    // Copies the file in 1024-byte chunks until read reports end of stream.
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // A file that cannot be read is reported and the remaining files are still zipped.
                    System.err.println(e.getMessage());
                } finally {
                    try {
                        in.close();
                    } catch (NullPointerException e) {
                        System.err.println(e.getMessage());
                    }
                }
            }
            zos.closeEntry();

        } catch (IOException e) {
            System.err.println(e.getMessage());
        } finally {
            try {
                // zos is still null when the output file could not be opened; that
                // NullPointerException is caught and printed here.
                zos.close();
            } catch (NullPointerException | IOException e) {
                System.err.println(e.getMessage());
            }
        }
    }


    private boolean isFileAllowed(String fileName) {
        Matcher m = allowedExtensions.matcher(fileName);
        return m.find();
    }


}
