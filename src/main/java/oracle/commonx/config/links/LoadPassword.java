/*
 * Runs the interactive keystore password console when the gear was started to load passwords, in
 * one of two phases fixed at construction. Phase one runs only on the first execution and tests
 * the source connection of each gear config. It enters the console only when some connection did
 * not succeed, while phase two works on the entries from Settings. After the console finishes, the
 * link throws BootStopRequest instead of calling nextLink, so startup ends there. A missing
 * keystore directory or a console failure becomes a ConfigurationError.
 */
package oracle.commonx.config.links;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.config.GearConfig;
import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.CLILink;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordConsole;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordConsoleUtils;

/**
 * Capture keystore passwords for all jobs / configuration options supplied by the user.
 *
 * @param <GEAR> extension of @see CommonGear
 */
public class LoadPassword<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    private final boolean phaseOne;
    private final String utilityName = BootSettings.utilityName.get();
    private final Language lang = Language.getInstance();

    public LoadPassword(final boolean phaseOne) {
        this.phaseOne = phaseOne;
    }

    @Override
    public void process(final GEAR gear) {

        final UpgLogger logger = gear.getLogger();

        final PasswordConsoleUtils utils = new PasswordConsoleUtils(logger);

        // Phase two does not depend on first execution, while phase one is skipped on every later
        // run.
        final boolean skipPhaseOne = phaseOne && !gear.isFirstExecution();

        if (!gear.isLoadPassword() || skipPhaseOne) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }

        if (!KeyStore.getInstance().getKeyStoreDir().isPresent()) {
            throw new ConfigurationError(lang.txt("LP_NO_DIR", utilityName));
        }

        List<? extends CommonConfig> configList;

        if (phaseOne) {
            final List<GearConfig> gearList = gear.getGearConfigMap();
            // When every connection succeeds no password is needed, so the chain continues without
            // opening the console.
            if (checkAllConnections(gear, gearList, logger)) {
                nextLink(gear);
                return;
            }
            configList = gearList;
        } else {
            configList = Settings.getInstance().getConfigEntries();
        }

        StdUtil.println();
        utils.printToScreenAndLog("LP_STARTING", utilityName);
        try {
            new PasswordConsole(configList, phaseOne, logger).runKeyStoreConsole();
        } catch (CommonException | IOException e) {
            logger.errorBoth(e, "LP_FATAL_ERROR", utilityName, e.getMessage());
            throw new ConfigurationError(lang.txt("LP_FATAL_ERROR", utilityName, e.getMessage()), e);
        }

        StdUtil.println();
        utils.printToScreenAndLog("LP_DONE", utilityName);

        // Reaching this line always ends the boot, so the following links are not run after a
        // password session.
        throw new BootStopRequest();
    }

    /**
     * @param gear       gear reference to the running CommonGear
     * @param configList Current parsed config file values
     * @param logger     the global logger
     * @return true if all connections passed
     */
    private boolean checkAllConnections(final GEAR gear, final List<GearConfig> configList, final UpgLogger logger) {

        Map<GearConfig, GearConfig.ConnectionStatus> connectMap = new HashMap<>();
        configList.forEach(config -> connectMap.put(config, config.testConnection(ExecutionEnv.SelectDB.SOURCE, logger)));

        // An empty config list also returns true, since allMatch holds over no values.
        if (connectMap.values().stream().allMatch(s -> s == GearConfig.ConnectionStatus.SUCCEED)) {
            return true;
        }

        // A PROCESS_FAIL or SQL_FAIL status on any entry ends the link: nextLink runs first, then
        // a ConfigurationError naming that config is thrown. findAny picks one such entry, so with
        // several failures the named config is not fixed. Other non-success statuses return false
        // and lead to the console.
        connectMap.entrySet().stream()
                .filter(e -> e.getValue() == GearConfig.ConnectionStatus.PROCESS_FAIL || e.getValue() == GearConfig.ConnectionStatus.SQL_FAIL)
                .findAny()
                .ifPresent(e -> {
                    nextLink(gear);
                    throw new ConfigurationError(lang.txt("LP_PROCESS_FAILED", utilityName, e.getKey()));
                });

        return false;
    }


}
