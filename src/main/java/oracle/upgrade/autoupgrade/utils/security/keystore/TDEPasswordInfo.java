/*
 * Classifies one analyzed container in a fixed order: a failed analysis comes first, then a
 * container without TDE, and then the checks of a TDE container. Those checks build the alias, try
 * the password, look for an external store and test whether the alias is present. All three
 * verdicts are set once in the constructor and only read afterwards. toString and the getters
 * expose them together with the underlying analysis, and the class holds no password.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.commonx.utils.wallet.KeystoreMode;
import oracle.commonx.utils.wallet.WalletStatus;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;

/**
 * The TDE password a container needs, weighed against the keystore of the utility: the password is
 * looked up under TDE.SID, or TDE.SID.PDB for a PDB with an isolated keystore, and tried against
 * the keystore of the database.
 */
public class TDEPasswordInfo {

    private final BasicTdeInfo info;
    private final boolean targetCdb;
    private final PasswordRequired passwordRequired;
    private final PasswordValidation passwordValidation;
    private final ActionRequired actionRequired;

    /**
     * targetCdb marks an analysis of the target CDB rather than of a source container.
     */
    TDEPasswordInfo(final BasicTdeInfo info, final boolean targetCdb, final KeyStore keyStore, final UpgLogger logger) {
        this.info = info;
        this.targetCdb = targetCdb;
        // The three verdicts are fixed here, and the keystore is not consulted.
        if (info.isFailed()) {
            passwordRequired = PasswordRequired.UNKNOWN;
            passwordValidation = PasswordValidation.FAILURE;
            actionRequired = ActionRequired.FATAL_ERROR;
            return;
        }
        // Without TDE, no password is tried, and validation is reported as NO_PASSWORD_LOADED.
        if (!info.isTdeUsed()) {
            passwordRequired = PasswordRequired.NO_TDE;
            passwordValidation = PasswordValidation.NO_PASSWORD_LOADED;
            actionRequired = ActionRequired.NO_ACTION_REQUIRED;
            return;
        }
        final KeyStoreDetails details = info.getDetails();
        final String pdbName = TDEUtils.getPdbNameFromContainerOrNull(info.getContainer());
        // The PDB name is added only in ISOLATED mode; for a root the name is null, so the alias
        // is the SID alone even in that mode.
        final String alias = KeyStoreAliasHelper.getAlias(PasswordGroup.TDE, info.getSid(),
                details.getKeystoreMode() == KeystoreMode.ISOLATED ? pdbName : null);
        // The password under the alias is tried against the database keystore; this result ranks
        // above the presence check in the switch below.
        passwordValidation = new PasswordConsoleUtils(logger, false)
                .validateDbKeyStore(keyStore, details, getOracleSidDisplay(), alias, info.getWalletRootDir());

        final AnyFile extKsDir = info.getExtKsDir();
        // A null external directory, or one without cwallet.sso, leaves the password required
        // (YES).
        final boolean externalStore = extKsDir != null
                && AnyFile.exists(WalletFile.CWALLET.getAnyFile(extKsDir.getPath().toString(), details.getEnv(), logger));
        passwordRequired = externalStore ? PasswordRequired.NO : PasswordRequired.YES;

        boolean loaded;
        try {
            // A keystore read error counts as not loaded, which can lead to ADD_PASSWORD rather
            // than an error.
            loaded = keyStore.hasAlias(alias);
        } catch (final CommonException e) {
            loaded = false;
        }
        // Examples: INVALID gives FIX_PASSWORD even with an external store; NO_PASSWORD_LOADED
        // with YES and no alias gives ADD_PASSWORD; with NO the result is NO_ACTION_REQUIRED
        // whether or not the alias is loaded.
        switch (passwordValidation) {
            case INVALID:
                actionRequired = ActionRequired.FIX_PASSWORD;
                break;
            case FAILURE:
                actionRequired = ActionRequired.FATAL_ERROR;
                break;
            default:
                actionRequired = passwordRequired == PasswordRequired.YES && !loaded ? ActionRequired.ADD_PASSWORD
                        : ActionRequired.NO_ACTION_REQUIRED;
        }
    }

    public String getSid() {
        return info.getSid();
    }

    /**
     * The SID, followed by ".PDB" for a PDB.
     */
    public String getOracleSidDisplay() {
        // Recomputed from the container on each call; for SID "ORCL" and PDB "PDB1" the result is
        // "ORCL.PDB1".
        final String pdbName = TDEUtils.getPdbNameFromContainerOrNull(info.getContainer());
        return pdbName == null ? info.getSid() : info.getSid() + "." + pdbName;
    }

    String getPdbName() {
        return TDEUtils.getPdbNameFromContainerOrNull(info.getContainer());
    }

    boolean isTargetCdb() {
        return targetCdb;
    }

    public PasswordRequired getPasswordRequired() {
        return passwordRequired;
    }

    public PasswordValidation getPasswordValidation() {
        return passwordValidation;
    }

    public ActionRequired getActionRequired() {
        return actionRequired;
    }

    /**
     * True when the keystore of the container is not open, or could not be read.
     */
    public boolean isClosed() {
        // Missing details, as after a failed analysis, count as closed.
        return info.getDetails() == null || info.getDetails().getWalletStatus() != WalletStatus.OPEN;
    }

    public KeyStoreDetails getKeyStoreDetails() {
        return info.getDetails();
    }

    public String getExtKeystoreDir() {
        // Null when no external keystore directory was found.
        return info.getExtKsDir() == null ? null : info.getExtKsDir().getPath().toString();
    }

    public TdeContext getTdeJobContext(final Container container) {
        return TdeContext.newInstance(this, container);
    }

    @Override
    public String toString() {
        return "TDEPasswordInfo{" + getOracleSidDisplay() + ", targetCdb=" + targetCdb + ", passwordRequired=" + passwordRequired
                + ", passwordValidation=" + passwordValidation + ", actionRequired=" + actionRequired + ", " + info + '}';
    }
}
