/*
 * Turns a job's configuration into the paths of its three PFILEs (before, during and after the
 * upgrade) by delegating to the matching PFileScope constant; each location comes in a String form
 * and a Path form built from it.
 */
package oracle.upgrade.commons.io.pfile;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.io.pfile.PFileScope;

/**
 * Where the PFILEs of a database's job are: before_upgrade_pfile_&lt;sid&gt;.ora and the
 * during/after ones, in the job's temp directory (see PFileScope).
 */
public final class PFileLocation {

    private PFileLocation() {
    }

    public static String getBeforePFileLocation(CommonConfig config) {
        return PFileScope.BEFORE_UPGRADE.getFullPFileLocation(config);
    }

    public static String getDuringPFileLocation(CommonConfig config) {
        return PFileScope.DURING_UPGRADE.getFullPFileLocation(config);
    }

    public static String getAfterPFileLocation(CommonConfig config) {
        return PFileScope.AFTER_UPGRADE.getFullPFileLocation(config);
    }

    /**
     * Each Path getter only wraps its String getter, so both forms of a scope always agree;
     * nothing here checks that the file exists.
     */
    public static Path getBeForePFile(CommonConfig config) {
        return Paths.get(getBeforePFileLocation(config));
    }

    public static Path getDuringPFile(CommonConfig config) {
        return Paths.get(getDuringPFileLocation(config));
    }

    public static Path getAfterPFile(CommonConfig config) {
        return Paths.get(getAfterPFileLocation(config));
    }
}
