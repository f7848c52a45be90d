/*
 * Builds the final Settings object from the values the earlier links gathered on the gear and
 * installs it as the singleton that JobRulesValidator later reads. It runs only on the first
 * execution. Later executions log the skip, pass the gear on and leave any existing instance in
 * place.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UserAction;

public final class SettingsMaker extends CLILink {
    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        logger.debug(getClass().getName());
        logger.debug("Crafting final settings object");
        // setFirstExecution always receives true, because this code is reached only on the first
        // execution. The before and after actions are looked up by their ConfigParameters keys and
        // cast to UserAction, so a stored object of another type fails with a ClassCastException.
        Settings settings = new SettingsBuilder()
                .setUpgLogger(gear.getLogger())
                .setStateFile(gear.getStateFile())
                .setAutoUpgLogs(gear.getLogsBase())
                .setConfigFilesBase(gear.getConfigFilesBase())
                .setConfigFilePath(gear.getUserConfigFile())
                .setSettingsFilePath(gear.getInternalConfigFile())
                .setConsole(gear.isConsole())
                .setDepMode(gear.getDeployMode())
                .setFirstExecution(gear.isFirstExecution())
                .setBuild(gear.getBuildInfo())
                .setDebug(gear.isDebug())
                .setDbs(gear.getUpgradeConfigs())
                .addSysParams(gear.getRawSettings())
                .silent(gear.isSilent())
                .follower(gear.isFollower())
                .setRestoreOnFail(gear.isRestoreOnFail())
                .setAfterAction((UserAction) gear.getUserActions().get(ConfigParameters.afterAction))
                .setBeforeAction((UserAction) gear.getUserActions().get(ConfigParameters.beforeAction))
                .setUserConfigChecksum(gear.getUserConfigChecksum())
                .setInternalConfigChecksum(gear.getInternalConfigChecksum())
                .setGlobalLogsBase(gear.getGlobalLogsBase())
                .setSqlFileDir(gear.getSqlFileDir())
                .hostname(gear.getHostname())
                .startTime(gear.getAuStartTime())
                .setLoadPassword(gear.isLoadPassword())
                .create();
        // Replaces whatever instance was set before, so every later Settings.getInstance call sees
        // this object.
        Settings.setInstance(settings);
        nextLink(gear);
    }
}
