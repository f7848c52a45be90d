/*
 * Checks, as a post-upgrade step, that the PDB named in the conversion properties is open and
 * accepts logins, and keeps the outcome for reporting. executeStep hands off to action, which
 * writes progress messages, runs checkPdbStatus and sets validationStatus and validationException.
 * getDetails and getENDetails later read those two fields to build localized and English
 * summaries. The status starts as PENDING, so details requested before action runs report PENDING.
 * A failed check is stored and then rethrown to the caller.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3009;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;

public class ValidateNewPDB extends AbstractNonCDBToPDB implements PostUpgradeStep {
    private final String targetPdbName;

    /**
     * Becomes SUCCESS or FAILURE only inside action; both detail methods branch on it.
     */
    private PostStatus validationStatus = PostStatus.PENDING;
    /**
     * Set only together with FAILURE, so the FAILURE branches of the detail methods can call
     * toString on it without a null check.
     */
    private Exception validationException;
    public ValidateNewPDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(getMessage(), lang.txt("VALIDATING_NEW_PDB", targetPdbName));
        upgLogger.info(lang.entxt("VALIDATING_NEW_PDB", targetPdbName));
        // An AutoUpgException from the check is recorded and rethrown, so the closing messages
        // below are written only when the check passes.
        try {
            checkPdbStatus();
            validationStatus = PostStatus.SUCCESS;
        } catch (AutoUpgException aex) {
            validationStatus = PostStatus.FAILURE;
            validationException = aex;
            throw aex;
        }
        updateDetails(lang.txt("END_VALIDATING_NEW_PDB", targetPdbName));
        upgLogger.info(lang.entxt("END_VALIDATING_NEW_PDB", targetPdbName));
    }

    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    private void checkPdbStatus() throws AutoUpgException {
        upgLogger.info(lang.entxt("START"));
        // When a skip-TDE-key-import context value exists for this PDB, the open and login checks
        // are skipped with a warning, and action still marks the step SUCCESS.
        if(getFromConName(this.targetPdbName, ContextValues.skip_tde_key_import).isPresent()) {
            if(upgcfg.getWorkOption().isUnplugRelocate()) {
                // Relocation gets an extra warning on top of the general skip warning below.
                upgLogger.warnBoth("SKIP_IMPORT_TDE_KEYS_RELOCATE", targetPdbName);
            }
            upgLogger.warnBoth("SKIP_IMPORT_TDE_KEYS", targetPdbName);
            return;
        }
        boolean isAlreadyInTarget = upgcfg.getWorkOption().isPdbUpgrade();
        //  check if the pdb is open
        DBStatus dbstatus = getDatabase(!isAlreadyInTarget).getDbStatus(targetPdbName);
        // Any status other than OPEN fails with UPG3009 built from the plug-in violation message.
        if (dbstatus != DBStatus.OPEN) {
            throw new UPG3009(getPluginViolationExceptionMessage());
        }
        // check that logins to the pdb are allowed
        DBLoginStatus dBLoginStatus = getDatabase(!isAlreadyInTarget).getLoginMode(targetPdbName);
        // Any login mode other than ALLOWED fails the same way, even when the PDB is open.
        if (dBLoginStatus != DBLoginStatus.ALLOWED) {
            throw new UPG3009(getPluginViolationExceptionMessage());
        }
        upgLogger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        return lang.txt("VALIDATING_NEW_PDB_MSG");
    }

    @Override
    public String getDetails() {
        String details;
        // On failure the localized summary also carries the stored exception's text; otherwise it
        // shows only the PDB name and the localized status name.
        if(validationStatus == PostStatus.FAILURE) {
            details = lang.txt("VALIDATING_NEW_PDB_DETAILS", targetPdbName, lang.txt(validationStatus.name()), validationException.toString());
        } else {
            details = lang.txt("VALIDATING_NEW_PDB_DETAILS_NONE", targetPdbName, lang.txt(validationStatus.name()));
        }
        return details;
    }

    @Override
    public String getENDetails() {
        String details;
        // Mirrors getDetails but builds every piece, including the status name, with the English
        // texts.
        if(validationStatus == PostStatus.FAILURE) {
            details = lang.entxt("VALIDATING_NEW_PDB_DETAILS", targetPdbName, lang.entxt(validationStatus.name()), validationException.toString());
        } else {
            details = lang.entxt("VALIDATING_NEW_PDB_DETAILS_NONE", targetPdbName, lang.entxt(validationStatus.name()));
        }
        return details;
    }


}
