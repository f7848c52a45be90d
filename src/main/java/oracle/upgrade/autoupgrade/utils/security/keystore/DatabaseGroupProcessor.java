package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

/**
 * Handles a group that keeps one password per database of the config: add, delete and list. An
 * entry added for a database replaces the one it had.
 */
public abstract class DatabaseGroupProcessor implements GroupProcessor {

    protected final PasswordGroup group;
    protected final KeyStoreManager keyStoreManager;
    protected final List<? extends CommonConfig> configList;
    protected final PasswordConsoleUtils utils;
    protected final UpgLogger logger;
    protected final Language lang = Language.getInstance();

    DatabaseGroupProcessor(PasswordGroup group, KeyStoreManager keyStoreManager, List<? extends CommonConfig> configList,
            UpgLogger logger) {
        this.group = group;
        this.keyStoreManager = keyStoreManager;
        this.configList = configList;
        this.utils = new PasswordConsoleUtils(logger);
        this.logger = logger;
    }

    @Override
    public String getGroupId() {
        return group.name();
    }

    @Override
    public void process(PasswordConsoleOption option, String optionParams) throws CommonException {
        logger.info(lang.entxt("LOG_TWO_VALUES", option, optionParams));

        switch (option) {
            case ADD:
                add(optionParams);
                break;
            case DELETE:
                delete(optionParams);
                break;
            case LIST:
                list();
                break;
            case SAVE:
                save();
                break;
            default:
                // Any other option is only logged; it throws no error.
                logger.info(lang.entxt("PC_OPTION_NOT_IMPLEMENTED", option, getGroupId()));
        }
    }

    /**
     * "SID" when the group keeps no user, "SID -user USER" when it needs one; the SID must be a
     * database of the config.
     */
    private void add(String optionParams) throws CommonException {
        final KeyStorePasswordInfo info = KeyStoreUtils.parseOptions(group, optionParams);
        // A user must be given exactly when the group needs one. A user for a group without users,
        // or none for a group with users, shows the usage.
        if (info == null || (info.getUser() != null) != isUserRequired()) {
            utils.printToScreenAndLog("PCG_USAGE", getGroupId(), getUsage());
            return;
        }
        // Only a SID of the config is accepted; the subclass decides whether the target CDB may
        // also be named.
        final CommonConfig config = KeyStoreUtils.verifySid(configList, info.getSid(), isTargetCdbAllowed());
        if (config == null) {
            utils.printToScreenAndLog("PCG_UNKNOWN_SID", info.getSid());
            return;
        }
        // The old alias is looked up before the add, because the new alias may differ, for example
        // with another user, and the old entry must then be removed.
        final String existingAlias = findAlias(info.getSid());
        final String alias = getAlias(config, info);
        // The new alias is added before the old one is deleted, so a failing add leaves the old
        // entry in place.
        keyStoreManager.addAlias(alias);
        // When the alias is the same, the add replaced the entry, and deleting it would remove the
        // entry just added.
        if (existingAlias != null && !existingAlias.equals(alias)) {
            keyStoreManager.deleteAlias(existingAlias);
        }
        utils.printToScreenAndLog("PCG_ADDED", getGroupId(), info.getSid());
    }

    /**
     * "SID": removes the entry of the database, whichever user it has.
     */
    private void delete(String optionParams) throws CommonException {
        final KeyStorePasswordInfo info = KeyStoreUtils.parseOptions(group, optionParams);
        if (info == null) {
            utils.printToScreenAndLog("PCG_USAGE", getGroupId(), getUsage());
            return;
        }
        final String alias = findAlias(info.getSid());
        if (alias == null) {
            utils.printToScreenAndLog("PCG_NOT_FOUND", getGroupId(), info.getSid());
            return;
        }
        keyStoreManager.deleteAlias(alias);
        utils.printToScreenAndLog("PCG_DELETED", getGroupId(), info.getSid());
    }

    /**
     * A table of the entries of the group, from the parts of their aliases GROUP.sid[.user].
     */
    private void list() throws CommonException {
        // An alias is kept when its first dot-separated part is the group id and it has a second
        // part. For example, "G.sid.user" splits to [G, sid, user].
        final List<String[]> entries = KeyStore.getInstance().getAllAliases().stream()
                .map(alias -> alias.split("\\."))
                .filter(parts -> parts.length > 1 && parts[0].equals(getGroupId()))
                .collect(Collectors.toList());
        if (entries.isEmpty()) {
            utils.printToScreenAndLog("PCG_EMPTY", getGroupId());
            return;
        }
        final TableBuilder<String[]> table = new TableBuilder<String[]>().addColumn("SID", parts -> parts[1]);
        if (isUserRequired()) {
            // An alias with no user part gives null in this column.
            table.addColumn("USER", parts -> parts.length > 2 ? parts[2] : null);
        }
        utils.printToScreenAndLog(table.createString(entries));
    }

    /**
     * Adds what the group needs besides the entries the user gave, before the keystore is saved.
     */
    void save() throws CommonException {
        // nothing by default
    }

    /**
     * The alias of the entry held for the database, or null.
     */
    abstract String findAlias(String sid) throws CommonException;

    abstract String getAlias(CommonConfig config, KeyStorePasswordInfo info);

    abstract boolean isUserRequired();

    /**
     * True when the SID may also name the target CDB of a config entry.
     */
    abstract boolean isTargetCdbAllowed();

    private String getUsage() {
        final String sid = isUserRequired() ? "SID -user USER" : "SID";
        return String.format("add %s | delete SID | list", sid);
    }
}
