package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.upgrade.autoupgrade.utils.ux.ProgressBar;
import oracle.commons.context.Constants;
import oracle.commonx.helpers.ZipUtils;
import oracle.commonx.io.StdUtil;

/**
 * Defines the interface of the steps performed by the zip tool. Each link
 * processes the container and hands it over to the next link.
 */
public abstract class ZipLink {

	private ZipLink nextLink = null;
	private long procdLogsSzBytes = 0;

	public final void setNextLink(ZipLink nextLink) {
		this.nextLink = nextLink;
	}

	/*
	 * Each class must provide a way to do the processing
	 */
	public abstract void process(ZipContainer zipContainer);

	protected ZipLink getNextLink() {
		return nextLink;
	}

	protected void nextLink(ZipContainer zipContainer) {
		if (this.getNextLink() != null)
			this.getNextLink().process(zipContainer);
	}

	/**
	 * Writes the collected files into the zip at the destination dir including
	 * the zip name
	 */
	protected void createZip(ZipContainer zipContainer) {
		List<ZipWrapper> zipWrapperList = zipContainer.getZipWrapperList();
		/*
		 * buffer	size 1024 bytes
		 */
		int BUF_SIZE = 1024;
		ProgressBar pb = new ProgressBar(Constants.NEW_LINE, "SPIN");
		pb.start();
		// The whole stream shares one try; an exception while opening an entry ends the zip early
		// and only the message is printed.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipContainer.getZipDirectoryPlusName()))) {
			/*
			 * Example ZipWrapper{ completePath ->
			 * /scratch/oracle/auto_upg/config_files/DBKL/logs/2020-05-20/0506_0153_523,
			 * cleanedUpPaths -> [datapatch_upg_0506_0155_183333.log], zipFlag -> 3,
			 * CLEANED_UP_PATH -> datapatch_upg_0506_0155_183333.log }
			 */
			for (ZipWrapper zipWrapper : zipWrapperList) {
				/*
				 * Avoid duplication log names
				 */
				Set<String> cleanedUpPaths = new LinkedHashSet<>(zipWrapper.getCleanedUpPaths());
				String choppedOffPath = zipWrapper.getPath2BeRemoved();
				/*
				 * Example:
				 * completePath ->
				 * /scratch/oracle/auto_upg/config_files/DBKL/logs/2020-05-20/0506_0153_523,
				 * cleanFile -> datapatch_upg_0506_0155_183333.log
				 * fileToCompress -> datapatch_upg_0506_0155_183333.log
				 */
				for (String cleanFile : cleanedUpPaths) {
					String completePath = String.join(Constants.FILE_SEP, choppedOffPath, cleanFile);
					StringBuilder fileToCompress = new StringBuilder().append(cleanFile);
					/*
					 * For instance, new root directory should be added
					 * Note fileToCompress = nameRootDir + cleanFile
					 */
					if (zipWrapper.isNewRootDir()) {
						// A new root dir replaces the plain name with root dir plus file name,
						// with no separator added between them.
						fileToCompress.setLength(0);
						fileToCompress.append(zipWrapper.getNameRootDir()).append(cleanFile);
					}
					/*
					 * Since datapatch files partake of a single directory, name the datapatch dir
					 * change the value of filetoCompress to nameDatapatchDir
					 * Note fileToCompress = nameDatapatchDir
					 */
					if (zipWrapper.isNewDatapatchDir()) {
						// Checked after the root dir, so the datapatch dir name overrides it when
						// both flags are set.
						fileToCompress.setLength(0);
						fileToCompress.append(zipWrapper.getNameDatapatchDir());
					}
					File byteFile = new File(completePath);
					if (byteFile.isFile())
						procdLogsSzBytes += byteFile.length();
					// Progress is a floored percentage of bytes read so far over the total in
					// ZipUtils.logsSzBytes; a zero total gives infinity or NaN.
					double p = Math.floor((((double) procdLogsSzBytes / ZipUtils.logsSzBytes) * 100));
					pb.setProgress(p);					

					// Zip entry names use forward slashes, so Windows separators are converted
					// before the duplicate check.
					if (Constants.IS_WINDOWS) {
						String replaceBackslashes = fileToCompress.toString().replaceAll("\\\\",
								"/");
						fileToCompress.setLength(0);
						fileToCompress.append(replaceBackslashes);
					}

					/*
					 * Sometimes there are multiple normal datapatch, that populates log files with a
					 * same nomenclature. Therefore, not that discarding duplicates can affect
					 * the root directory names.
					 */
					if (zipContainer.avoidDuplicateEntry(fileToCompress.toString())) {
						if (zipContainer.isVerbosity())
							StdUtil.println("Adding : " + fileToCompress.toString());
						ZipEntry ze = new ZipEntry(fileToCompress.toString());
						zos.putNextEntry(ze);
						/*
						 * Open a buffer with fileToCompress as stream
						 */
						try (FileInputStream in = new FileInputStream(new File(completePath).getAbsoluteFile())) {
							int len;
							byte[] buffer = new byte[BUF_SIZE];
							while ((len = in.read(buffer)) > 0) {
								zos.write(buffer, 0, len);
							}
						} catch (Exception e) {
							StdUtil.errPrintln(ZipUtils.lang.txt("ZIP_ERROR", completePath));
						}
					}
				}
			}
		} catch (Exception e) {
			StdUtil.errPrintln(ZipUtils.lang.txt("ZIP_ERROR", e.getMessage()));
		}

		// Printed even when writing failed, after the error message.
		StdUtil.println(ZipUtils.lang.txt("ZIP_DONE", zipContainer.getZipDirectoryPlusName()));
	}
}
