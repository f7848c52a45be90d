package oracle.commons.netca;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

/**
 * The network configuration tool of a home ({@code bin/netca}), run silently with a response file
 * to create a listener. The value of create_listener is DEFAULT, for the response file that the
 * home ships ({@code assistants/netca/netca.rsp}), or the path of a response file.
 */
public class NetCA {

    private static final String DEFAULT = "DEFAULT";

    private final Language lang = Language.getInstance();
    private final String oracleHome;
    private final UpgLogger logger;
    private final String tempDir;

    /**
     * @param tempDir where the output of the tool is kept
     */
    public NetCA(String oracleHome, UpgLogger logger, String tempDir) {
        this.oracleHome = oracleHome;
        this.logger = logger;
        this.tempDir = tempDir;
    }

    /**
     * @return whether the value is DEFAULT or names a response file that can be read
     */
    public boolean isValidConfigParameter(String value) {
        // Throws on a null value. DEFAULT is matched without case, and any other value is read as
        // a path relative to the working directory.
        String v = value.trim();
        return v.equalsIgnoreCase(DEFAULT) || Files.isReadable(Paths.get(v));
    }

    /**
     * @throws IOException when the value is not valid or the tool fails
     */
    public void createListener(String value) throws IOException {
        if (!isValidConfigParameter(value)) {
            throw new IOException(lang.txt("NETCA_INVALID", value));
        }
        // The shipped response file is not checked for readability; a missing one makes the tool
        // itself fail.
        String responseFile = value.trim().equalsIgnoreCase(DEFAULT)
                ? Paths.get(oracleHome, "assistants", "netca", "netca.rsp").toString() : value.trim();
        String netca = String.join(Constants.FILE_SEP, oracleHome, "bin", "netca");
        // The millisecond timestamp keeps each run's output in its own file under tempDir.
        String output = Paths.get(tempDir, "netca_" + System.currentTimeMillis() + ".log").toString();
        logger.info(lang.entxt("NETCA_RUN", netca, responseFile));
        ExecuteProcess.ProcessResult result = new ExecuteProcess(ExecutionEnv.getOracleHomeOnlyEnv(oracleHome), logger)
                .doCmds(Arrays.asList(netca, "-silent", "-responsefile", responseFile), null, output);
        if (!result.wasSuccessful()) {
            // The message names the output file, so the full tool log can be found after a
            // failure.
            throw new IOException(lang.txt("NETCA_FAILED", output, result.getLoggedOutput()));
        }
    }
}
