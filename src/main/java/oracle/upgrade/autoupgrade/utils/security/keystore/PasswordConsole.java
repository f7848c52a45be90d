/*
 * Runs an interactive prompt that reads commands from standard input and edits the keystore
 * through one processor per group. The constructor takes the manager of the current modifiable
 * keystore, or creates an empty one. It then asks the boot options for a processor for each
 * allowed group and keeps them in a map ordered by PasswordGroup. The loop sends add, delete and
 * list to the current group, switches groups and prints help. On save, or on exit with changes,
 * every processor handles SAVE before the manager writes the keystore.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class PasswordConsole {

    private final KeyStoreManager                    keyStoreManager;
    /**
     * Group 1 is the command word and group 2 the rest; for "add db1 -user sys" they are add and "
     * db1 -user sys", trimmed later into the parameters.
     */
    private final Pattern                            commandPattern    = Pattern.compile("^(\\w+)((\\s+(\\S+))*)\\s*$");
    private final UpgLogger                          logger;
    private final Language                           lang              = Language.getInstance();
    /**
     * A TreeMap keyed by the enum iterates in declaration order (MOS, PWD, RMAN, SECRET, TDE),
     * which sets the order in which processors see SAVE.
     */
    private final Map<PasswordGroup, GroupProcessor> groupProcessorMap = new TreeMap<>();

    /**
     * The processor that receives add, delete and list; only swapGroup replaces it.
     */
    private GroupProcessor                           currentGroup;

    private final PasswordConsoleUtils               utils;
    private final Supplier<Reader>                   readerSupplier    = () -> new InputStreamReader(System.in);

    public PasswordConsole(List<? extends CommonConfig> configList, boolean pwdOnly, UpgLogger logger)
            throws CommonException {
        KeyStore currentKeyStore = KeyStore.getInstance();
        if (currentKeyStore instanceof ModifiableKeyStore)
            this.keyStoreManager = ((ModifiableKeyStore) currentKeyStore).getKeyStoreManager();
        else
            this.keyStoreManager = ModifiableKeyStore.newInstanceForEmptyKeystore(logger).getKeyStoreManager();
        this.logger = logger;
        utils = new PasswordConsoleUtils(logger);

        List<PasswordGroup> availableGroups;
        PasswordGroup initialGroup;
        if (pwdOnly) {
            availableGroups = Collections.singletonList(PasswordGroup.PWD);
            initialGroup = PasswordGroup.PWD;
        } else {
            availableGroups = Arrays.stream(PasswordGroup.values()).collect(Collectors.toList());
            // Without pwdOnly the prompt starts in TDE under AutoUpgrade and in MOS otherwise;
            // with pwdOnly only PWD is offered.
            initialGroup = BootSettings.isAutoUpgrade() ? PasswordGroup.TDE : PasswordGroup.MOS;
        }

        availableGroups.forEach(group -> {
            Optional<GroupProcessor> processorO = (BootSettings.getOptions().getGroupProcessing(group,
                    keyStoreManager, configList, logger));
            // Groups for which the options return no processor are left out of the map and cannot
            // be selected later.
            processorO.ifPresent(processor -> groupProcessorMap.put(group, processor));
        });

        // Throws NullPointerException when the starting group got no processor.
        currentGroup = Objects.requireNonNull(groupProcessorMap.get(initialGroup));
    }

    public void runKeyStoreConsole() throws CommonException, IOException {
        StdUtil.println();
        try (BufferedReader br = new BufferedReader(readerSupplier.get())) {

            String line;
            Matcher optionMatcher;

            while (true) {
                line = utils.getInput(String.format("%s> ", currentGroup.getGroupId()), br);

                // End of input is handled like exit, including the offer to save unsaved changes.
                if (line == null) {
                    exit(br);
                    return;
                } else if (line.trim().isEmpty()) {
                    continue;
                }

                optionMatcher = commandPattern.matcher(line);
                if (!optionMatcher.matches()) {
                    utils.printToScreenAndLog("PC_UNSUPPORTED_OPTION");
                    continue;
                }

                final Optional<PasswordConsoleOption> optionO = PasswordConsoleOption
                        .getOptionFromInput(optionMatcher.group(1));
                if (!optionO.isPresent()) {
                    utils.printToScreenAndLog("PC_UNSUPPORTED_OPTION");
                    continue;
                }
                PasswordConsoleOption option = optionO.get();
                logger.info(this.lang.entxt("PC_RUNNING_OPTION", option));
                // For a bare command such as "list" the parameters are the empty string.
                String optionParams = optionMatcher.group(2) == null ? "" : optionMatcher.group(2).trim();
                switch (option) {
                case ADD:
                case DELETE:
                case LIST:
                    currentGroup.process(option, optionParams);
                    break;
                case GROUP:
                    swapGroup(optionParams);
                    break;
                case HELP:
                    utils.printToScreenAndLog(getHelpMsg());
                    break;
                case SAVE:
                    saveKeyStore(br, optionParams);
                    break;
                case EXIT:
                    exit(br);
                    return;
                default:
                    utils.printToScreenAndLog("PC_OPTION_NOT_IMPLEMENTED", option, currentGroup.getGroupId());
                    break;
                }
            }
        }
    }

    private void saveKeyStore(BufferedReader br, String optionParams) throws CommonException {
        // Every processor handles SAVE first, so its changes reach the manager before the single
        // write that follows.
        for (GroupProcessor groupProcessor : groupProcessorMap.values()) {
            groupProcessor.process(PasswordConsoleOption.SAVE, optionParams);
        }
        keyStoreManager.save(br);
    }

    private void exit(BufferedReader br) throws CommonException, IOException {
        // Prompts only when the manager reports changes since the last save; a yes answer saves
        // with empty parameters, otherwise the console ends without saving.
        if (keyStoreManager.hasBeenModifiedSinceBeingSaved() && utils.getYesNo(
                lang.txt("PC_SAVE_BEFORE_EXIT", BootSettings.utilityName.get()) + " ", br)) {
            saveKeyStore(br, "");
        }
    }

    private void swapGroup(String groupName) {
        final GroupProcessor newGroupProcessor;
        // Names are matched in upper case, so "tde" selects TDE; an unknown name lists the groups
        // in the map, and a known name with no processor is reported as unavailable.
        switch (groupName.toUpperCase()) {
        case "TDE":
            newGroupProcessor = (groupProcessorMap.get(PasswordGroup.TDE));
            break;
        case "PWD":
            newGroupProcessor = (groupProcessorMap.get(PasswordGroup.PWD));
            break;
        case "MOS":
            newGroupProcessor = (groupProcessorMap.get(PasswordGroup.MOS));
            break;
        case "RMAN":
            newGroupProcessor = (groupProcessorMap.get(PasswordGroup.RMAN));
            break;
        case "SECRET":

        default:
            utils.printToScreenAndLog("PC_NO_GROUP", groupName, groupProcessorMap.keySet());
            return;
        }
        if (newGroupProcessor == null) {
            utils.printToScreenAndLog("PC_GROUP_UNAVAILABLE", groupProcessorMap.keySet());
            return;
        }
        // The swap is refused, with a same-group message, when the new processor's class equals or
        // extends the current one's class.
        if (this.currentGroup.getClass().isAssignableFrom(newGroupProcessor.getClass())) {
            utils.printToScreenAndLog("PC_SAME_GROUP", groupName);
        } else {
            currentGroup = newGroupProcessor;
        }
    }

    private String getHelpMsg() {
        StringBuilder helpMsg = new StringBuilder();
        helpMsg.append(this.lang.txt("PC_HELP")).append(Constants.NEW_LINE);
        helpMsg.append("-----------------------------------").append(Constants.NEW_LINE);
        int i = 1;
        // Lists every option numbered from 1 in declaration order, from "1 add" through "7 exit".
        for (PasswordConsoleOption o : PasswordConsoleOption.values()) {
            helpMsg.append(i++).append(" ").append(o.getOptionString()).append(Constants.NEW_LINE);
        }
        return helpMsg.toString();
    }

}
