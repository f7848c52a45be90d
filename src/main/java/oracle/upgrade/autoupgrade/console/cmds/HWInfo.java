/*
 * Prints a one-shot summary of the host: host name, operating system, processors, JVM heap
 * figures, the working folder with its usable disk space, and the Java version.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;

/**
 * Shows the host the utility runs on: its name, system, processors, the memory of the process and
 * the free space where it runs.
 */
public final class HWInfo extends Cmd {

    /**
     * Divisor for bytes to megabytes. Integer division truncates, so 1,572,864 bytes shows as 1.
     */
    private static final long MB = 1024L * 1024L;

    private final UpgLogger logger;

    public HWInfo(final UpgLogger logger) {
        this.logger = logger;
    }

    @Override
    public void execute() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            logger.warn(e.getMessage(), e);
            host = "N/A";
        }
        // totalMemory is the heap reserved now, freeMemory the unused part of it, and maxMemory
        // the ceiling the heap may grow to.
        final Runtime runtime = Runtime.getRuntime();
        // The free space reported is that of the file system holding the process's working
        // directory.
        final File dir = new File(System.getProperty("user.dir"));
        StdUtil.println(Language.getInstance().txt("HWINFO", host, System.getProperty("os.name"), System.getProperty("os.version"),
                System.getProperty("os.arch"), runtime.availableProcessors(), runtime.totalMemory() / MB,
                runtime.freeMemory() / MB, runtime.maxMemory() / MB, dir.getAbsolutePath(), dir.getUsableSpace() / MB,
                System.getProperty("java.version")));
    }
}
