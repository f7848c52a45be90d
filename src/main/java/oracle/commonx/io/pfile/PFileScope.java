package oracle.commonx.io.pfile;

import java.nio.file.Path;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.Directory;

/**
 * Scopes to help in the methods for replacing PFile content
 */
public enum PFileScope {

    BEFORE_UPGRADE ("before_upgrade_pfile_"),
    DURING_UPGRADE ("during_upgrade_pfile_"),
    AFTER_UPGRADE  ("after_upgrade_pfile_");

    private final String fileNamePrefix;

    PFileScope(String fileNamePrefix) {
        this.fileNamePrefix = fileNamePrefix;
    }

    /**
     * Getter for scope for file name
     * @return String containing the scope for file name
     */
    public String getFileNamePrefix() {
        return fileNamePrefix;
    }

    /**
     * Get the name for the PFile of this scope
     * @param sid String containing the SID
     * @return String containing PFile name
     */
    public String getFileName(String sid) {
        // For example, DURING_UPGRADE with sid "ORCL" gives "during_upgrade_pfile_orcl.ora".
        return getFileNamePrefix() + sid.toLowerCase() + ".ora";
    }

    /**
     * Returns a string with the full pfile name and location for the given scope
     * @param upgcfg CommonConfig for the context
     * @return String containing PFile name
     */
    public String getFullPFileLocation(CommonConfig upgcfg) {
        final Path path;
        // In a classic preupgrade run the files go into a "preupgrade" subdirectory of TEMP_DIR.
        // Otherwise they go directly into TEMP_DIR.
        if(upgcfg.isClassicPreupgrade()) {
            path = upgcfg.getPath(Directory.TEMP_DIR).resolve("preupgrade");
        } else {
            path = upgcfg.getPath(Directory.TEMP_DIR);
        }

        return path.resolve(getFileName(upgcfg.getSid())).toString();
    }
}
