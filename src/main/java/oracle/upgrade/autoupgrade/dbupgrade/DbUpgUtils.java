package oracle.upgrade.autoupgrade.dbupgrade;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1400;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The catalog upgrade driver of the target home ({@code rdbms/admin/catctl.pl}, run by the perl
 * of the home): its command line, the names of its logs and its abort file.
 */
public class DbUpgUtils {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public DbUpgUtils(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    private Path adminDir() {
        return Paths.get(uc.getTargetHome(), "rdbms", "admin");
    }

    /**
     * The identifier given to the driver for the names of its logs ({@code catupgrd<id><n>.log}):
     * the database, the container, "pdbs" for a run over the PDBs, and the start of the upgrade.
     *
     * @param conName the container, null for the whole database
     */
    public String getCatctlLogFile(String conName, String dbName, boolean pdbs, String formattedDate) {
        // Example: dbName "orcl", conName "CDB$ROOT", pdbs false gives "orcl_cdbroot" followed by
        // the date digits with no separator.
        StringBuilder id = new StringBuilder(dbName);
        if (conName != null) {
            // "$" is removed and the name is lowercased, so "CDB$ROOT" becomes "cdbroot".
            id.append('_').append(conName.replace("$", "").toLowerCase());
        }
        if (pdbs) {
            id.append("_pdbs");
        }
        return id.append(formattedDate).toString();
    }

    /**
     * Checks that the target home has the driver.
     *
     * @param fail whether a missing driver is an error rather than a status
     * @return 0 when the driver is there, 1 otherwise
     * @throws AutoUpgException when the driver is missing and fail is set
     */
    public int checkCatctlVersion(boolean fail) throws AutoUpgException {
        // Readability of the file is the only test made.
        Path catctl = adminDir().resolve("catctl.pl");
        if (Files.isReadable(catctl)) {
            return 0;
        }
        // The warning is logged in both modes, also before the exception.
        logger.warn(lang.entxt("FILE_NOT_READABLE", catctl));
        if (fail) {
            throw new UPG1400(lang.txt("FILE_NOT_READABLE", catctl));
        }
        return 1;
    }

    /**
     * @return the file whose creation makes the running drivers stop
     */
    public String getCatctlAbortFile() {
        // The file is named after the SID and sits in the job's dbupgrade folder.
        return Paths.get(uc.path(UpgradeDirectory.DBUPGRADE_DIR.name()), "catctl_abort_" + uc.getSID()).toString();
    }

    /**
     * The command that upgrades the database, or the containers given.
     *
     * @param logId      identifier of the logs (see getCatctlLogFile)
     * @param include    containers to upgrade (-c), null for all
     * @param exclude    containers to leave out (-C), null for none
     * @param options    the options of the driver that a resume gives (-p N), after those of the
     *                   config (catctl_options); null for none
     */
    public List<String> getCatctlCommand(String logId, String include, String exclude, String options) {
        List<String> command = new ArrayList<>();
        // The perl of the target home is used, not one found on the PATH.
        command.add(String.join(Constants.FILE_SEP, uc.getTargetHome(), "perl", "bin", "perl"));
        command.add(adminDir().resolve("catctl.pl").toString());
        command.add("-d");
        command.add(adminDir().toString());
        command.add("-l");
        command.add(uc.path(UpgradeDirectory.DBUPGRADE_DIR.name()));
        command.add("-i");
        command.add(logId);
        if (include != null) {
            command.add("-c");
            command.add(include);
        }
        if (exclude != null) {
            command.add("-C");
            command.add(exclude);
        }
        // Config options are split on whitespace, so a value with spaces becomes several
        // arguments. They come after -c/-C and before the resume options.
        uc.getCatctlOptions().ifPresent(o -> command.addAll(Arrays.asList(o.trim().split("\\s+"))));
        if (options != null) {
            command.addAll(Arrays.asList(options.trim().split("\\s+")));
        }
        // The script name comes after all options.
        command.add("catupgrd.sql");
        return command;
    }
}
