package oracle.upgrade.commons.io.pfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import oracle.commonx.io.pfile.PFileEntry;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.checks.hidden_params;

/**
 * Implementation of the PFile manager for AutoUpgrade. This code removes the parameters
 * starting with underscore automatically. We do keep some exceptions, which are left
 * in the file.
 *
 */
public class PFileManager extends oracle.commons.io.pfile.PFileManager {

	/**
	 * Private, so instances come only from newSmartInstance.
	 */
	private PFileManager(Path pFile, UpgLogger logger) {
		super(pFile, logger);
	}

	/**
	 * Creates a new instance of the PFileManager on a given Path, but it will integrate it with the inspector
	 * to remove the hidden parameters (starting with underscore). There are some exceptions, those are kept.
	 * @param pFile the path of the file
	 * @param logger a logger instance
	 * @return a new instance of the class
	 */
	public static PFileManager newSmartInstance(Path pFile, UpgLogger logger) {
		return new PFileManager(pFile, logger);
	}

	/**
	 * Creates a new instance of the PFileManager on a given File, but it will integrate it with the inspector
	 * to remove the hidden parameters (starting with underscore). There are some exceptions, those are kept.
	 * @param pFile the path of the file
	 * @param logger a logger instance
	 * @return a new instance of the class
	 */
	public static PFileManager newSmartInstance(File pFile, UpgLogger logger) {
		return newSmartInstance(pFile.toPath(), logger);
	}

	/**
	 * Scan the PFile and check for elements that should no longer be there, but we have
	 * to challenge it against the Inspector.
	 */
	@Override
	public synchronized void removeHiddenParameters() {
		// Rescanned first, so the filtering below sees the file's current contents.
		scanFile();
		Set<String> exception = hidden_params.getExceptions();
		for (PFileEntry entry : getParamEntriesInPFile()) {
			if (!entry.isHidden()) {
				continue;
			}
			// A hidden entry matching any exception is logged and kept unchanged.
			if (exception.stream().anyMatch(entry::is)) {
				logger.info(lang.entxt("PFM_KEEP_PARAM", entry.getParamNameWithPrefix()));
				continue;
			}
			// The entry is only marked, not dropped from the list. The full entry list goes to
			// writePFileToDisk below.
			entry.markAsRemoved();
		}
		try {
			// A failed write is logged and not rethrown, so the caller returns normally.
			writePFileToDisk(getAllEntriesInPFile());
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

}
