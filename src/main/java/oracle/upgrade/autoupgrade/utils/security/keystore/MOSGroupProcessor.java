/*
 * Handles the keystore console commands for the MOS group. The user credential is stored in the
 * KeyStoreManager under the ARU_MAP/ARU_SECRET pair. Any parameters starting with "-csi" go to the
 * CSIGroupProcessor built in the constructor, which shares the same manager and console helper.
 * LIST prints the stored user and then lets the CSI processor list its part. SAVE is handed to the
 * CSI processor alone.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * The credentials for the support site, which patches are downloaded from: the user and its
 * password ("add -user USER"), and the customer support identifier ("add -csi NUMBER"), which
 * CSIGroupProcessor handles.
 */
public class MOSGroupProcessor implements GroupProcessor {

    /**
     * Map and key of the single MOS credential pair; the same pair is used for add, delete and
     * list.
     */
    static final String ARU_MAP = "ARU_MAP";
    static final String ARU_SECRET = "ARU_SECRET";

    private static final String USAGE = "add -user USER | add -csi NUMBER | delete [-csi] | list";

    private final KeyStoreManager keyStoreManager;
    private final CSIGroupProcessor csiGroupProcessor;
    private final PasswordConsoleUtils utils;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    public MOSGroupProcessor(KeyStoreManager keyStoreManager, UpgLogger logger) {
        this.keyStoreManager = keyStoreManager;
        // Built before the CSI processor because that processor is given this same instance.
        this.utils = new PasswordConsoleUtils(logger);
        this.csiGroupProcessor = new CSIGroupProcessor(keyStoreManager, utils, logger);
        this.logger = logger;
    }

    @Override
    public String getGroupId() {
        return PasswordGroup.MOS.name();
    }

    @Override
    public void process(PasswordConsoleOption option, String optionParams) throws CommonException {
        logger.info(lang.entxt("LOG_TWO_VALUES", option, optionParams));
        // Case-insensitive test of the first four characters: "-CSI 1234" matches, while "-us"
        // fails because it is shorter than four characters.
        final boolean csi = optionParams.regionMatches(true, 0, "-csi", 0, 4);

        switch (option) {
            case ADD:
                if (csi) {
                    csiGroupProcessor.process(option, optionParams);
                } else if (optionParams.matches("-user\\s+\\S+")) {
                    // For "-user   scott" the split on runs of whitespace yields ["-user",
                    // "scott"], so index 1 is the user name.
                    final String user = optionParams.split("\\s+")[1];
                    keyStoreManager.addCredentials(ARU_MAP, ARU_SECRET, user);
                    utils.printToScreenAndLog("PCG_ADDED", getGroupId(), user);
                } else {
                    utils.printToScreenAndLog("PCG_USAGE", getGroupId(), USAGE);
                }
                break;
            case DELETE:
                if (csi) {
                    csiGroupProcessor.process(option, optionParams);
                } else if (!optionParams.isEmpty()) {
                    utils.printToScreenAndLog("PCG_USAGE", getGroupId(), USAGE);
                } else if (keyStoreManager.deleteCredentials(ARU_MAP, ARU_SECRET)) {
                    utils.printToScreenAndLog("PCG_DELETED", getGroupId(), ARU_MAP);
                } else {
                    utils.printToScreenAndLog("PCG_NOT_FOUND", getGroupId(), ARU_MAP);
                }
                break;
            case LIST:
                // Reads through the KeyStore singleton rather than the manager; a null user means
                // no credential is stored, and the password is not used.
                KeyStore.getInstance().useCredentials((user, password) -> {
                    if (user == null) {
                        utils.printToScreenAndLog("PCG_EMPTY", getGroupId());
                    } else {
                        utils.printToScreenAndLog("MOS_USER", user);
                    }
                }, ARU_MAP, ARU_SECRET);
                // The CSI listing follows whether or not a user was found.
                csiGroupProcessor.process(option, optionParams);
                break;
            case SAVE:
                csiGroupProcessor.process(option, optionParams);
                break;
            // Any other option is only logged, so nothing appears on screen.
            default:
                logger.info(lang.entxt("PC_OPTION_NOT_IMPLEMENTED", option, getGroupId()));
        }
    }
}
