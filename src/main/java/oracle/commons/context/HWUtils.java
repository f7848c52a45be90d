/*
 * Static helpers that find the local host's name, either through the Java networking API
 * (canonical or plain name) or by running the operating system's hostname command. Each method
 * logs the name it found through the given logger and falls back to "localhost" when lookup fails,
 * so callers always get a non-null string.
 */
package oracle.commons.context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Hardware specific methods used
 */
public class HWUtils {
    private HWUtils() {
    }


    /**
     * Determine the canonical hostname with java API
     */
    public static String findCanonicalHostname(UpgLogger logger) {
        Language lang = Language.getInstance();
        String host;

        try {
            // getCanonicalHostName may do a reverse lookup and can return a fully qualified name
            // or a bare IP address text.
            host = InetAddress.getLocalHost().getCanonicalHostName();
            logger.info(lang.entxt("PCX_M1", host));
        } catch (UnknownHostException e) {
            // The fallback is returned after logging the exception as a warning, so a failed
            // lookup never propagates to the caller.
            host = "localhost";
            logger.warnBoth("CONFIG_LOAD_PREFIX_ERR", host, e);
        }

        return host;
    }


    /**
     * Determine the hostname with java API
     */
    public static String findHostname(UpgLogger logger) {
        Language lang = Language.getInstance();
        String host;

        try {
            host = InetAddress.getLocalHost().getHostName();
            logger.info(lang.entxt("PCX_M2", host));
        } catch (UnknownHostException e) {
            host = "localhost";
            logger.warnBoth("CONFIG_LOAD_PREFIX_ERR", host, e);
        }

        return host;
    }

    /**
     * Determine the hostname with the OS "hostname" command
     */
    public static String osHostname(UpgLogger logger) {
        Language lang = Language.getInstance();
        String host = "localhost";

        try {
            // The command is run without a shell, so it must be found on the process PATH; an
            // IOException from start() falls to the catch below.
            ProcessBuilder builder = new ProcessBuilder(Collections.singletonList("hostname"));
            // Merging stderr into stdout means an error message from the command could be read as
            // the first line and returned as the hostname.
            builder.redirectErrorStream(true);
            Process process = builder.start();

            try (InputStream is = process.getInputStream();
                 BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String cLine = line.trim(); //hostname
                    logger.info(lang.entxt("PCX_M2", cLine));
                    //only the first line of the output is used
                    return line.trim();
                }
                // Reached only when the command printed nothing.
                return host;
            }
        } catch (IOException e) {
            // Covers both failure to start the command and read errors.
            logger.warnBoth("CONFIG_LOAD_PREFIX_ERR", host, e);
            return host;
        }

    }



}
