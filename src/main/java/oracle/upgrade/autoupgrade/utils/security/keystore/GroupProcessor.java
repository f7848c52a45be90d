package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commons.utils.errors.CommonException;

/**
 * A common interface used by the various command groups
 */
public interface GroupProcessor {

    void process(PasswordConsoleOption option, String optionParams) throws CommonException;

    /**
     * Identifies the command group this processor serves.
     */
    String getGroupId();
}
