/*
 * Allows one run per log base at a time by taking an exclusive OS file lock on the gear's lock
 * file. The lock is stored on the gear, and the chain continues only once it is acquired.
 */
package oracle.commonx.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;

public final class CommonLocker<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {
    private final Language lang = Language.getInstance();
    private final String utilityName = BootSettings.utilityName.get();

    @Override
    public void process(GEAR gear) {
        File file = new File(gear.getLockFile());
        FileChannel fc;
        try {
            // CREATE makes the file if it is absent; WRITE is needed for the exclusive lock that
            // tryLock takes.
            fc = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        } catch (IOException ioe) {
            throw new ConfigurationError(lang.txt("AUL_LOCK_FILE_ERR", utilityName, gear.getLogsBase()));
        }
        FileLock fileLock;
        try {
            fileLock = fc.tryLock();
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("AUL_NO_LOCK_ACQUIRED", utilityName));
        }
        // tryLock returns null when another program holds the lock, so this is reported as an
        // already-running utility, naming the global log-dir parameter.
        if (fileLock == null) {
            String globalParamName = CommonConfigParameters.globalLogDir.getGlobalKey();
            throw new ConfigurationError(lang.txt("AUL_ALREADY_RUNNING", utilityName, globalParamName, gear.getLogsBase()));
        }
        gear.setFileLock(fileLock);
        nextLink(gear);
    }
}
