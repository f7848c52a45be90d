package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commonx.lang.Language;

/**
 * What the user must do about the TDE password of a container.
 */
public enum ActionRequired {
    NO_ACTION_REQUIRED("AR_NO_ACTION_REQUIRED"),
    ADD_PASSWORD("AR_ADD_PASSWORD"),
    FIX_PASSWORD("AR_FIX_PASSWORD"),
    FATAL_ERROR("AR_FATAL_ERROR");

    private final String msgKey;

    ActionRequired(final String msgKey) {
        this.msgKey = msgKey;
    }

    public String getMessage() {
        // The text is looked up at each call, not stored with the constant.
        return Language.getInstance().txt(msgKey);
    }
}
