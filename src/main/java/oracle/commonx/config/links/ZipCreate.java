/*
 * Writes the zip archive as the last step of the zip chain and then stops the run. It walks every
 * wrapper in the shared container and joins each relative path back onto its removed prefix. It
 * skips paths that match an exclusion pattern or repeat an entry name already written, then copies
 * the file's bytes into a new entry. Meanwhile a progress bar moves by the share of bytes
 * processed.
 */
package oracle.commonx.config.links;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commonx.config.links.ziplinks.ZipContainer;
import oracle.commonx.config.links.ziplinks.ZipLink;
import oracle.commonx.config.links.ziplinks.ZipWrapper;
import oracle.commonx.helpers.ZipUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.ux.ProgressBar;

public class ZipCreate<GEAR extends CommonGear<?, ?, ?, ?>, SETTINGS extends CommonSettings<?, ?, ?>>
        extends ZipLink<GEAR, SETTINGS> {

    /**
     * Running total of the sizes of regular files met so far, across all wrappers; it only grows
     * and only feeds the progress percentage.
     */
    private long procdLogsSzBytes = 0;

    private final Language lang = Language.getInstance();

    /**
     * Throws BootStopRequest once createZip returns, so no later link runs and this method never
     * returns normally.
     */
    @Override
    public void process(final ZipContainer<GEAR, SETTINGS> zipContainer) {
        createZip(zipContainer);
        throw new BootStopRequest();
    }

    private void createZip(final ZipContainer<GEAR, SETTINGS> zipContainer) {

        final List<ZipWrapper> zipWrapperList = zipContainer.getZipWrapperList();
        final int BUF_SIZE = 1024;

        final ProgressBar pb = new ProgressBar(Constants.NEW_LINE, "SPIN");
        pb.start();

        // Closing the stream at the end of this block finishes the archive; any exception in here,
        // including failing to open the output file, skips every remaining file and lands in the
        // outer catch.
        try (ZipOutputStream zos =  new ZipOutputStream(new FileOutputStream(zipContainer.getZipDirectoryPlusName()))) {

            for (ZipWrapper zipWrapper : zipWrapperList) {

                // Copying into a linked set drops repeated paths while keeping their order.
                final Set<String> cleanedUpPaths = new LinkedHashSet<>(zipWrapper.getCleanedUpPaths());
                final String choppedOffPath = zipWrapper.getPath2BeRemoved();

                for (String cleanFile : cleanedUpPaths) {

                    // Exclusion patterns are matched against this full path, while the entry name
                    // starts from the relative path alone.
                    final String completePath = String.join(Constants.FILE_SEP, choppedOffPath, cleanFile);
                    StringBuilder fileToCompress = new StringBuilder().append(cleanFile);

                    if (ZipContainer.isExcluded(completePath, zipContainer.getExclusionList())) {
                        continue;
                    }

                    if (zipWrapper.isNewRootDir()) {
                        //
                        // create a new root zip entry
                        //
                        fileToCompress.setLength(0);
                        fileToCompress.append(zipWrapper.getNameRootDir()).append(cleanFile);
                    }

                    if (zipWrapper.isNewDatapatchDir()) {
                        //
                        // create a new root zip entry and datapatch file name
                        //
                        fileToCompress.setLength(0);
                        // Replaces the whole name, so this wins when both flags are set; every
                        // path of such a wrapper maps to one name, so the duplicate check below
                        // lets only the first through.
                        fileToCompress.append(zipWrapper.getNameDatapatchDir());
                    }

                    final File byteFile = new File(completePath);
                    if (byteFile.isFile()) {
                        procdLogsSzBytes += byteFile.length();
                    }

                    // With procdLogsSzBytes at 512 and ZipUtils.logsSzBytes at 2048, 512 / 2048 *
                    // 100 floors to 25; directories and missing paths add nothing.
                    final double p = Math.floor((double) procdLogsSzBytes / ZipUtils.logsSzBytes * 100.0);
                    pb.setProgress(p);

                    // Zip entries always use forward slashes.
                    // On UNIX-like systems the paths already have them.
                    if (Constants.IS_WINDOWS) {
                        final String replaceBackslashes = fileToCompress.toString().replaceAll("\\\\", "/");
                        fileToCompress.setLength(0);
                        fileToCompress.append(replaceBackslashes);
                    }

                    // Checked before putNextEntry because ZipOutputStream throws on a second entry
                    // with the same name, which would abort the whole archive.
                    if (!zipContainer.avoidDuplicateEntry(fileToCompress.toString())) {
                        continue;
                    }

                    if (zipContainer.isVerbosity()) {
                        StdUtil.println("Adding : "+fileToCompress);
                    }

                    final ZipEntry ze = new ZipEntry(fileToCompress.toString());
                    zos.putNextEntry(ze);

                    // A read failure only reports this path; the entry is already open, so it
                    // stays in the archive with whatever bytes were copied.
                    try (FileInputStream in =  new FileInputStream(new File(completePath).getAbsoluteFile())) {

                        byte[] buffer = new byte[BUF_SIZE];
                        int len;

                        while ((len = in.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }

                    } catch(Exception e) {
                        StdUtil.errPrintln(lang.txt("ZIP_ERROR", completePath));
                    }
                }
            }
        } catch(Exception e) {
            StdUtil.errPrintln(lang.txt("ZIP_ERROR", e.getMessage()));
        }

        // Runs even after a failure, so the bar always ends at full.
        pb.setProgress(100);

        StdUtil.println(lang.txt("ZIP_DONE", zipContainer.getZipDirectoryPlusName()));
    }
}
