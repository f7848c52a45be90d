package oracle.upgrade.autoupgrade.utils.ux;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.OhUtility;
import oracle.commonx.config.OracleHomeValidator;

/**
 * What this host tells about a database, for a config file written without the user: its SID
 * (given, or ORACLE_SID), its home (from the oratab, or ORACLE_HOME), the other homes of the host
 * (the central inventory and the oratab) as possible targets, and a log folder under its
 * ORACLE_BASE.
 */
public final class AutoConfigFile {
    /**
     * Captures the LOC attribute of each HOME element, in any case. The whitespace after HOME
     * keeps out elements like HOME_LIST. For example, <HOME NAME="h" LOC="/u01/db"/> gives
     * "/u01/db".
     */
    private static final Pattern inventoryHome = Pattern.compile("<HOME\\s[^>]*LOC=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    private final String sid;
    private final String sourceHome;
    private final String[] possibleTargetHome;
    private final String autoupgLogDir;

    /**
     * @param sid the database, null for ORACLE_SID
     * @param dir the folder the config file goes to, whose autoupgrade folder takes the logs
     *            when the database has no ORACLE_BASE
     */
    public AutoConfigFile(final String sid, final String dir) {
        // ORACLE_SID may itself be null, in which case findHome falls back to ORACLE_HOME.
        this.sid = sid != null ? sid : Constants.ORACLE_SID_ENV;
        this.sourceHome = findHome(this.sid).orElse(null);
        final List<String> homes = new ArrayList<>(getHostHomes());
        // The source home is not offered as a target. Nothing happens when it is not listed.
        homes.remove(sourceHome);
        // Null, not an empty array, when the host has no other home.
        this.possibleTargetHome = homes.isEmpty() ? null : homes.toArray(new String[0]);
        final String oracleBase = findOracleBase(sourceHome);
        // For example, the ORACLE_BASE "/u01/app/oracle" gives
        // "/u01/app/oracle/cfgtoollogs/autoupgrade".
        this.autoupgLogDir = oracleBase == null ? Paths.get(dir, "autoupgrade").toString()
                : Paths.get(oracleBase, "cfgtoollogs", "autoupgrade").toString();
    }

    /**
     * @return whether the path lies in a home of the central inventory
     */
    public static boolean isHomeInOraInst(final String path) {
        // Path.startsWith compares whole name elements, so "/u01/db19" does not lie in "/u01/db1".
        return getInventoryHomes().stream().anyMatch(home -> Paths.get(path).startsWith(Paths.get(home)));
    }

    /**
     * @return the ORACLE_BASE of the database's home, or else the temporary folder
     */
    public static String getOracleBaseOrTemp(final String sid) {
        final String oracleBase = findOracleBase(findHome(sid != null ? sid : Constants.ORACLE_SID_ENV).orElse(null));
        // Falls back to TMP_DIR when neither the home nor the environment gives an ORACLE_BASE.
        return oracleBase != null ? oracleBase : Constants.TMP_DIR;
    }

    public String getSID() {
        return sid;
    }

    public String getSourceHome() {
        return sourceHome;
    }

    /**
     * @return the target home when the host has exactly one other home, else null
     */
    public String getTargetHome() {
        // Null when there are several candidates, since no single one can be picked.
        return possibleTargetHome != null && possibleTargetHome.length == 1 ? possibleTargetHome[0] : null;
    }

    public String[] getPossibleTargetHome() {
        return possibleTargetHome;
    }

    public String getAutoupgLogDir() {
        return autoupgLogDir;
    }

    private static String findOracleBase(final String oracleHome) {
        if (oracleHome != null) {
            final String oracleBase = OracleHomeValidator.runUtility(oracleHome, OhUtility.orabase, Utilities.getNoLoggingLogger());
            // orabase reports NOT_DEFINED when the home has no base, and the environment is asked
            // instead.
            if (!oracleBase.equals(Constants.NOT_DEFINED)) {
                return oracleBase;
            }
        }
        // May be null when ORACLE_BASE is not set.
        return System.getenv("ORACLE_BASE");
    }

    /**
     * The home of the SID in the oratab, or else ORACLE_HOME.
     */
    private static Optional<String> findHome(final String sid) {
        if (sid != null) {
            for (final String[] entry : readOratab()) {
                // The SID is matched exactly, including case. The first entry wins.
                if (entry[0].equals(sid)) {
                    return Optional.of(entry[1]);
                }
            }
        }
        // Empty when ORACLE_HOME is not set either.
        return Optional.ofNullable(Constants.ORACLE_HOME_ENV);
    }

    private static List<String> getHostHomes() {
        final List<String> homes = new ArrayList<>(getInventoryHomes());
        // Inventory homes come first. Oratab homes are appended unless already listed, compared as
        // plain strings.
        readOratab().stream().map(entry -> entry[1]).filter(home -> !homes.contains(home)).forEach(homes::add);
        return homes;
    }

    /**
     * The "sid:home:flag" lines of the oratab, comments left out.
     */
    private static List<String[]> readOratab() {
        // The oratab lives in a different place on Solaris.
        final Path oratab = Paths.get(Constants.IS_SOLARIS ? "/var/opt/oracle/oratab" : "/etc/oratab");
        try {
            return Files.readAllLines(oratab).stream()
                    .map(String::trim)
                    .filter(line -> !line.startsWith("#"))
                    .map(line -> line.split(":"))
                    .filter(entry -> entry.length >= 2 && !entry[0].isEmpty())
                    .collect(Collectors.toList());
        } catch (final IOException e) {
            // An unreadable or missing oratab gives no entries.
            return Collections.emptyList();
        }
    }

    /**
     * The homes listed in the inventory.xml of the central inventory that oraInst.loc points to.
     */
    private static List<String> getInventoryHomes() {
        // Linux keeps oraInst.loc in /etc, other platforms in /var/opt/oracle.
        final Path oraInstLoc = Paths.get(Constants.IS_LINUX ? "/etc/oraInst.loc" : "/var/opt/oracle/oraInst.loc");
        final List<String> homes = new ArrayList<>();
        final Properties loc = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(oraInstLoc)) {
            // oraInst.loc is read as properties, e.g. "inventory_loc=/u01/app/oraInventory".
            loc.load(reader);
            final String inventory = loc.getProperty("inventory_loc");
            // Without inventory_loc there is no inventory to read.
            if (inventory == null) {
                return homes;
            }
            final Matcher matcher = inventoryHome.matcher(
                    new String(Files.readAllBytes(Paths.get(inventory, "ContentsXML", "inventory.xml"))));
            while (matcher.find()) {
                homes.add(matcher.group(1));
            }
        } catch (final IOException e) {
            // no central inventory on this host
        }
        return homes;
    }
}
