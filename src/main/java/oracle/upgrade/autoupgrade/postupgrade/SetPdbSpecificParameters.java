/*
 * Reads name=value entries from the local add-after-upgrade pfile. For each PDB listed at the
 * post-upgrade stage, it runs ALTER SYSTEM SET with SCOPE=BOTH for each entry, using SQL run from
 * the target. Failures are logged and collected rather than thrown, so one bad parameter does not
 * stop the rest. The details report how many statements succeeded and which ones failed.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Post-upgrade step that sets, in every PDB of the database, the parameters of the local
 * add_after_upgrade_pfile (one {@code name=value} a line; '#' starts a comment).
 */
public class SetPdbSpecificParameters extends BackBone implements PostUpgradeStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final List<String> failures = new ArrayList<>();
    private int parametersSet = 0;

    public SetPdbSpecificParameters(UpgradeConfig uc, UpgLogger logger, UpgradeJob job) {
        super(job, logger);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        String pfile = uc.getLocalAddAfterUpgradePFile();
        logger.info(lang.entxt("SPSP_START", pfile));
        List<String> parameters = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(pfile))) {
                // Text from the first '#' on is cut before trimming, so "open_cursors=300 # note"
                // becomes "open_cursors=300". Lines with no '=' left, such as blank lines and
                // whole-line comments, are skipped.
                String entry = line.contains("#") ? line.substring(0, line.indexOf('#')).trim() : line.trim();
                if (entry.contains("=")) {
                    parameters.add(entry);
                }
            }
        } catch (IOException e) {
            // An unreadable file ends the step before any SQL runs; the message names only the
            // file, not the IOException.
            throw new AutoUpgException(lang.txt("FILE_NOT_READABLE", pfile));
        }
        ExecuteSql sql = ExecuteSql.execFromTarget(logger, uc);
        // Each entry is applied in each PDB, so 3 PDBs and 2 entries give 6 statements; the
        // counter rises only for those that succeed.
        for (String pdb : uc.getPdbNamesList(Stage.POSTUPGRADE)) {
            for (String parameter : parameters) {
                String statement = "ALTER SYSTEM SET " + parameter + " SCOPE=BOTH;";
                try {
                    logger.info(lang.entxt("LOG_TWO_VALUES", pdb, statement));
                    sql.quickSQL(pdb, statement);
                    parametersSet++;
                } catch (SQLException e) {
                    logger.warn(e.getMessage(), e);
                    // Each failure is kept as "pdb: parameter: message" for the details.
                    failures.add(pdb + ": " + parameter + ": " + e.getMessage());
                }
            }
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("SPSP_MSG");
    }

    @Override
    public String getDetails() {
        // With no failures, the localized NONE text is shown in place of an empty list.
        return lang.txt("SPSP_DETAILS", parametersSet, failures.isEmpty() ? lang.txt("NONE") : failures.toString());
    }

    @Override
    public String getENDetails() {
        return lang.entxt("SPSP_DETAILS", parametersSet, failures.isEmpty() ? lang.entxt("NONE") : failures.toString());
    }
}
