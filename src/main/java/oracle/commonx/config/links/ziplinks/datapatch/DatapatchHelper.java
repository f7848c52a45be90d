package oracle.commonx.config.links.ziplinks.datapatch;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commonx.config.links.ziplinks.ZipWrapper;
import oracle.commonx.helpers.ZipUtils;

/**
 * Builds the zip wrappers of the files one datapatch log names: its invocation log and its log
 * files. They go into the zip under a folder named after that datapatch log, each below the name
 * of its own parent directory, e.g. "datapatch_upgrade/sqlpatch_123_2024/sqlpatch_invocation.log".
 */
public class DatapatchHelper {

    private final String sqlInvocation;
    private final List<String> logFiles;
    private final String rootDir;

    /**
     * @param sqlInvocation the invocation log the datapatch log names, or an empty string
     * @param logFiles      the existing log files the datapatch log names
     * @param datapatchFile the datapatch log that names them
     */
    public DatapatchHelper(final String sqlInvocation, final List<String> logFiles, final String datapatchFile) {
        this.sqlInvocation = sqlInvocation;
        this.logFiles = logFiles;
        // Only a trailing ".log" is cut, so "/u01/logs/datapatch_upgrade.log" gives
        // "datapatch_upgrade" plus the separator. Any other file name is kept whole.
        this.rootDir = new File(datapatchFile).getName().replaceFirst("\\.log$", "") + Constants.FILE_SEP;
    }

    public boolean isSqlInvocationToZip() {
        // The empty check runs first. A path that is missing or that is a directory is not zipped
        // either.
        return !sqlInvocation.isEmpty() && new File(sqlInvocation).isFile();
    }

    public boolean isLogFileToZip() {
        return !logFiles.isEmpty();
    }

    /**
     * The entry of the invocation log gets its whole name from the wrapper.
     */
    public ZipWrapper getZipWrapperSqlInv() {
        final ZipWrapper wrapper = new ZipWrapper();
        final String parentDir = ZipUtils.removeLastWord(sqlInvocation);
        wrapper.addToWrapper(sqlInvocation, parentDir);
        // The name is rootDir, then the parent folder name, then the file name, e.g.
        // "datapatch_upgrade/sqlpatch_123_2024/sqlpatch_invocation.log".
        wrapper.setNameDatapatchDir(rootDir + new File(parentDir).getName() + Constants.FILE_SEP
                + new File(sqlInvocation).getName());
        return wrapper;
    }

    /**
     * One wrapper per log file; its entry keeps the parent directory of the file.
     */
    public List<ZipWrapper> getZipWrapperLogFileList() {
        final List<ZipWrapper> wrappers = new LinkedList<>();
        for (final String logFile : logFiles) {
            final ZipWrapper wrapper = new ZipWrapper();
            // Cutting two segments leaves the grandparent directory, so the entry keeps the file's
            // parent folder below rootDir.
            wrapper.addToWrapper(logFile, ZipUtils.removeLastWord(ZipUtils.removeLastWord(logFile)));
            wrapper.setNameRootDir(rootDir);
            wrappers.add(wrapper);
        }
        return wrappers;
    }
}
