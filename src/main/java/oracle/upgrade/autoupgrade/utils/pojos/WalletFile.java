/*
 * Names the two wallet files, ewallet.p12 and cwallet.sso, and builds their paths under a given
 * directory, either as a Path or wrapped as an AnyFile for an execution environment.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.context.Constants;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;

public enum WalletFile {

    EWALLET("ewallet.p12"),

    CWALLET("cwallet.sso");

    private final String fileName;

    WalletFile(final String fileName) {
        this.fileName = fileName;
    }

    public Path getFileName(final String baseDir) {
        return this.getFileName(baseDir, Constants.FILE_SEP);
    }

    public AnyFile getAnyFile(final String baseDir, final ExecutionEnv env, final UpgLogger logger) {
        return AnyFile.newFile(this.getFileName(baseDir), env, logger);
    }

    /**
     * Joins with the given separator, e.g. base /w with / gives /w/cwallet.sso for CWALLET; the
     * one-argument form uses Constants.FILE_SEP.
     */
    public Path getFileName(final String baseDir, final String fileSep) {
        return Paths.get(String.join(fileSep, baseDir, this.fileName));
    }
}
