/*
 * Decides whether a job's Windows credential file may be removed by answering the inherited
 * deleter's validateDeletion check with the upgrade configuration. An empty Optional is returned
 * if no credential is defined, the credential file is global rather than local, or the
 * configuration disables deletion; otherwise the configuration itself is returned.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.Optional;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.windows.credentials.WindowsCredentialsDeleter;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class WindowsLocalCredentialsDeleter
        extends WindowsCredentialsDeleter<UpgradeConfig> {
    final private UpgradeConfig config;
    /**
     * Used only in the log message shown when a global credential file is kept.
     */
    final private int jobID;
    
    public WindowsLocalCredentialsDeleter(UpgradeConfig uc, int jobID, UpgLogger logger) {
        super(logger);
        this.config = uc;
        this.jobID = jobID;
    }
    
    @Override
    protected Optional<UpgradeConfig> validateDeletion()  {
        logger.info(lang.entxt("START"));
        // "N/A" marks that no credential was defined; getWinCredential() must not return null,
        // since equals is called on its result.
        if ( config.getWinCredential().equals("N/A") ) {
            logger.info(lang.entxt("LWC_NOT_DEFINED"));
            return Optional.empty();
        }
        if ( !Utilities.isWinCredLocal(config) ) {
            // this is a global win credential file. do not delete it
            logger.info(lang.entxt("RLWC_KEEP_GLOBAL_FILE", 
                    BootSettingConstants.UTILITY_NAME, jobID));
            return Optional.empty();
        }
        if ( !config.isDeleteWinCredentialFile() ) {
            // removal of the file is disabled in the configuration
            logger.info(lang.entxt("RLWC_NOT_REMOVE_FILE",
                    BootSettingConstants.UTILITY_NAME));
            return Optional.empty();
        }
        logger.info(lang.entxt("END"));
        // Reached only when all three checks passed.
        return Optional.of(config);
    }
}
