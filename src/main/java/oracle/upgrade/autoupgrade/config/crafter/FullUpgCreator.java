/*
 * Builds one entry's upgrade config from the config file and the live source database, collecting
 * every rejected value in errors instead of throwing. craft first stores the entry prefix, gear,
 * logger, validator and the entry's database validator in fields, because value, yesNo, option,
 * action and invalid all read them. It then fills the builder from the parameters, asks
 * craftDatabase for what the database reports, checks the target version, derives the work option
 * and hands the entry to a PDB processor. HalfUpgCreator overrides craftDatabase and
 * getPDBProcessor. Callers read isValid and errors only after craft returns.
 */
package oracle.upgrade.autoupgrade.config.crafter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.commonx.config.OhUtility;
import oracle.commonx.config.rac.ClusterDetails;
import oracle.commonx.config.rac.SrvctlConfig;
import oracle.commonx.config.OracleHomeValidator;
import oracle.commonx.config.links.GlobalParametersValidator;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.TuneSettingsParser;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.autoupgrade.config.pdbs.Non2PDB;
import oracle.upgrade.autoupgrade.config.pdbs.PDBConfigurable;
import oracle.upgrade.autoupgrade.config.pdbs.StandardProcessor;
import oracle.upgrade.autoupgrade.config.pdbs.UnplugPlugger;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.checks.dictionary_stats;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.post_dictionary;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Crafts the config of an entry for the modes that start from the source database (analyze,
 * fixups, deploy, create_home): the values of the config file, checked, and what the source
 * database tells about itself. Rejected values are collected, not thrown.
 */
public class FullUpgCreator implements Crafteable {
    protected final Language lang = Language.getInstance();
    /**
     * Passed to the PDB processors, which add their own messages to it. Nothing here clears it, so
     * messages from one craft call stay for the next call on the same instance.
     */
    protected final List<String> errors = new ArrayList<>();
    /**
     * These five fields are set only at the start of craft, so the helper methods below cannot be
     * used before craft has run.
     */
    protected String prefix;
    protected UpgradeSettingsGear gear;
    protected UpgLogger logger;
    protected UpgradeConfigValidator ucv;
    protected UpgradeSourceDBValidator dbValidator;

    @Override
    public void craft(final String cfgId, final UpgradeConfigBuilder ucb, final UpgradeSettingsGear ug) {
        prefix = cfgId;
        gear = ug;
        logger = ug.getLogger();
        ucv = new UpgradeConfigValidator(logger);
        // Set by the inclusion list resolver, which already checked that the database is up.
        dbValidator = ug.getValidator(cfgId);
        // The source version comes from the builder, not from a parameter, so it must already be
        // in the builder when craft is called.
        final String version = ucb.getSourceVersion();
        final String sid = value(UpgradeConfigParameters.sid);
        final String targetHome = value(UpgradeConfigParameters.targetHome);
        final String dbName = dbValidator.getDbUniqueName();

        // Unset parameters read as N/A throughout this class. Each yesNo call that rejects a value
        // records an error and yields false, so the chain always runs to the end. dropWinSrcSvc
        // and globalUpgradeXML skip that check: any value other than YES, in any case, gives false
        // with no error. replayInConfigFile is true when replay is set for this entry or has a
        // global value.
        ucb.prefix(prefix)
                .sid(sid)
                .dbName(dbName)
                .dbUniqueName(dbName)
                .upgradeNode(value(UpgradeConfigParameters.upgradeNode))
                .sourceHome(value(UpgradeConfigParameters.sourceHome))
                .sourceBase(gear.getOracleBase(prefix, UpgradeConfigParameters.sourceBase).orElse("N/A"))
                .sourceOracleBaseConfig(baseConfig(value(UpgradeConfigParameters.sourceHome)))
                .sourceTnsAdminDir(value(UpgradeConfigParameters.sourceTnsAdminDir))
                .sourceLdapAdminDir(value(UpgradeConfigParameters.sourceLdapAdminDir))
                .targetHome(targetHome)
                .targetBase(gear.getOracleBase(prefix, UpgradeConfigParameters.targetBase).orElse("N/A"))
                .targetOracleBaseConfig(baseConfig(targetHome))
                .targetTnsAdminDir(value(UpgradeConfigParameters.targetTnsAdminDir))
                .targetLdapAdminDir(value(UpgradeConfigParameters.targetLdapAdminDir))
                .targetCdb(value(UpgradeConfigParameters.targetCdb))
                .targetEdition(value(UpgradeConfigParameters.targetEdition))
                .dbLink4TargetCDBROOT(value(UpgradeConfigParameters.dbLink4TargetCDBROOT))
                .logDir(orElse(value(UpgradeConfigParameters.logsDirectory), gear.getGlobalLogsBase()))
                .customEnv(value(UpgradeConfigParameters.env))
                .checkListFile(value(UpgradeConfigParameters.checkList))
                .localDelDuringUpgradePFile(value(UpgradeConfigParameters.delDuringUpg))
                .localAddDuringUpgradePFile(value(UpgradeConfigParameters.addDuringUpg))
                .localDelAfterUpgradePFile(value(UpgradeConfigParameters.delAfterUpg))
                .localAddAfterUpgradePFile(value(UpgradeConfigParameters.addAfterUpg))
                .globalDelDuringUpgradePFile(UpgradeConfigParameters.delDuringUpg.getGlobalValue())
                .globalAddDuringUpgradePFile(UpgradeConfigParameters.addDuringUpg.getGlobalValue())
                .globalDelAfterUpgradePFile(UpgradeConfigParameters.delAfterUpg.getGlobalValue())
                .globalAddAfterUpgradePFile(UpgradeConfigParameters.addAfterUpg.getGlobalValue())
                .winCredential(value(UpgradeConfigParameters.winCredentialPath))
                .createListener(value(UpgradeConfigParameters.createListener))
                .emcliPath(value(UpgradeConfigParameters.emcliPath))
                .emTargetName(value(UpgradeConfigParameters.emTargetName))
                .emBlackoutSuffix(value(UpgradeConfigParameters.emBlackoutSuffix))
                .rmanCatalogConnectString(value(UpgradeConfigParameters.rmanCatalogConnectString))
                .parallelStatsDegree(value(UpgradeConfigParameters.parallelStatsDegree))
                .drainTimeOut(value(UpgradeConfigParameters.drainTimeOut))
                .catctlOptions(value(UpgradeConfigParameters.catctlOptions))
                .folder(value(UpgradeConfigParameters.folder))
                .patch(value(UpgradeConfigParameters.patch))
                .classicPreupgrade(gear.getPreupgrade() != null)
                .globalUpgradeXML(UpgradeConfigParameters.upgradeXML.getGlobalValue().equalsIgnoreCase("YES"))
                .restoration(yesNo(UpgradeConfigParameters.restoration))
                .dropGRPAfterUpgrade(yesNo(UpgradeConfigParameters.dropGRPAfterUpgrade))
                .raiseCompatible(yesNo(UpgradeConfigParameters.raiseCompatible))
                .removeRac(yesNo(UpgradeConfigParameters.removeRac))
                .replay(yesNo(UpgradeConfigParameters.replay))
                .replayInConfigFile(UpgradeConfigParameters.replay.isDefinedLocally(prefix)
                        || !UpgradeConfigParameters.replay.getGlobalValue().equals("N/A"))
                .removeUnderscoreParameters(yesNo(UpgradeConfigParameters.removeUnderscoreParameters))
                .exportRmanBackup(yesNo(UpgradeConfigParameters.exportRmanBackup))
                .patchingInUpgradeMode(yesNo(UpgradeConfigParameters.patchInUpgradeMode))
                .createOracleHome(yesNo(UpgradeConfigParameters.createOracleHome))
                .download(yesNo(UpgradeConfigParameters.download))
                .skipTdeKeyImport(yesNo(UpgradeConfigParameters.skipTdeKeyImport))
                .deleteWinCredentialFile(yesNo(UpgradeConfigParameters.deleteWinCredentialFile))
                .dropWinSrcSvc(value(UpgradeConfigParameters.dropWindowsSourceService).equalsIgnoreCase("YES"))
                .terminateBlockingSessions(yesNo(UpgradeConfigParameters.terminateBlockingSessions))
                .targetRemote(yesNo(UpgradeConfigParameters.targetIsRemote))
                .ignoreErrors(list(value(UpgradeConfigParameters.ignoreErrors)))
                .beforeAction(action(UpgradeConfigParameters.beforeAction))
                .afterAction(action(UpgradeConfigParameters.afterAction))
                .revertBeforeAction(action(UpgradeConfigParameters.revertBeforeAction))
                .revertAfterAction(action(UpgradeConfigParameters.revertAfterAction));

        // The checks a parameter can turn off; timezone_upg is on when not set.
        ucb.runCheck(dictionary_stats.class, yesNo(UpgradeConfigParameters.dictionaryStatsBefore))
                .runCheck(post_dictionary.class, yesNo(UpgradeConfigParameters.dictionaryStatsAfter))
                .runCheck(old_time_zones_exist.class,
                        value(UpgradeConfigParameters.timezoneUpg).equals("N/A") || yesNo(UpgradeConfigParameters.timezoneUpg));
        // No later step reads these two, but a wrong value is still reported.
        yesNo(UpgradeConfigParameters.runUtlrp);
        yesNo(UpgradeConfigParameters.fixedStatsBefore);

        // A rejected start time is still put in the builder; only the collected error marks it as
        // wrong.
        final String startTime = value(UpgradeConfigParameters.startTime);
        if (!ucv.validateStartTime(startTime)) {
            invalid(UpgradeConfigParameters.startTime, startTime);
        }
        ucb.startTime(startTime);
        // An unset value takes the default. Otherwise the value is trimmed and upper-cased before
        // the enum lookup, so " full " matches FULL. A name the enum lacks records an error and
        // also takes the default.
        ucb.networkFileOption(option(UpgradeConfigParameters.manageNetworkFiles, NetworkFileOption::valueOf, NetworkFileOption.FULL));
        ucb.racRollingOption(option(UpgradeConfigParameters.racRolling, RacRollingOptions::valueOf, RacRollingOptions.DISABLED));
        // With a null default, an unset run_dictionary_health leaves no health-check option in the
        // builder.
        ucb.hcheckOption(option(UpgradeConfigParameters.runDictionaryHealth, HcheckOption::valueOf, null));

        // The same parsed map is passed to deriveDeployOption below.
        final Map<TuneSetting, String> tuneSettings = TuneSettingsParser.newInstance(value(UpgradeConfigParameters.tune_setting)).mapTuneSettings();
        ucb.tuneSettings(tuneSettings);

        // A deploy moves the database to the target home, which must be there.
        if (gear.getDeployMode().isDeploy() && !Files.isDirectory(Paths.get(targetHome))) {
            // The message names the entry's local key, not the global one.
            errors.add(lang.txt("RSV_INVALID_HOME", UpgradeConfigParameters.targetHome.getLocalKey(prefix), targetHome));
        }
        // findTargetVersion takes the configured target version or works it out from the target
        // home, and gives N/A when it finds neither.
        final String targetVersion = ucv.findTargetVersion(value(UpgradeConfigParameters.targetVersion), targetHome);
        if (targetVersion.equals("N/A")) {
            errors.add(lang.txt("USP_NO_TARGET_VERSION", UpgradeConfigParameters.targetVersion.getLocalKey(prefix), targetHome));
        } else if (!ucv.validateTargetVersion(targetVersion, gear.getBuildInfo().get("build.supported_target_versions"))) {
            invalid(UpgradeConfigParameters.targetVersion, targetVersion);
        }
        // The version is stored even when it is N/A or rejected.
        ucb.targetVersion(targetVersion);

        // craftDatabase is the step that HalfUpgCreator replaces; everything before it is shared
        // by both creators.
        craftDatabase(ucb, version);

        // Without a target version (an error told above) the work option stays the plain upgrade.
        final WorkOption workOption = targetVersion.equals("N/A") ? WorkOption.normal
                : UpgradeConfigUtils.deriveDeployOption(ucb.isCdb(), !value(UpgradeConfigParameters.targetCdb).equals("N/A"),
                        version, targetVersion, ucb.getClonedDBs(), tuneSettings);
        ucb.workOption(workOption);
        logger.info(lang.entxt("LOG_TWO_VALUES", prefix, workOption));
        // The chosen processor works through the builder's container list, and the map that its
        // execute returns becomes the per-container options.
        ucb.pdbOptionMap(getPDBProcessor(workOption, ucb, sid).execute());
    }

    /**
     * What the database tells about itself.
     */
    protected void craftDatabase(final UpgradeConfigBuilder ucb, final String version) {
        // When craftInstance fails, its error is already collected, and the cluster, standby,
        // trace and patch lookups are all skipped.
        if (craftInstance(ucb, version)) {
            // the cluster details of the database, from the database and the srvctl of its home
            ucb.sourceCluster(new ClusterDetails(logger, new SrvctlConfig(logger,
                    value(UpgradeConfigParameters.sourceHome), version, dbValidator)).buildPojo());
            // the standbys of a primary (the broker runs, or a valid destination ships to a standby),
            // and those whose redo apply the drain stops (stop_redo_apply)
            final List<String> standbys = dbValidator.findStandbys();
            final boolean broker = dbValidator.isBrokerStarted();
            ucb.brokerEnabled(broker).standbyDbList(standbys)
                    .stopRedoApply(yesNo(UpgradeConfigParameters.stopRedoApply) ? standbys : List.of());
            // Data Guard counts as present when the broker runs or when at least one standby was
            // found.
            ucb.sourceDataGuard(broker || !standbys.isEmpty())
                    .traceDir(orElse(dbValidator.findTraceDir(), "N/A"))
                    // the clones of a relocate are not in the target CDB yet
                    .patches(dbValidator.findPatchInfo(ucb.getClonedDBs().isEmpty() ? ucb.getPdbList() : List.of(),
                            ucb.isCdb(), version, false));
        }
    }

    /**
     * The instance, compatible, edition, CPU and role of the database.
     *
     * @return false, with the error collected, when the database does not tell its details
     */
    protected boolean craftInstance(final UpgradeConfigBuilder ucb, final String version) {
        // Both the instance name and compatible are required. If either is null, exactly one error
        // is added, naming the SID and the entry.
        final String instanceName = dbValidator.findInstanceName();
        final String compatible = dbValidator.findDBCompatible();
        if (instanceName == null || compatible == null) {
            errors.add(lang.txt("USP_DB_DETAILS", value(UpgradeConfigParameters.sid), prefix));
            return false;
        }
        // An absent role is stored as null.
        ucb.instanceName(instanceName)
                .sourceCompatible(compatible)
                .dbEdition(dbValidator.getDbEdition(version))
                .cpu(dbValidator.findCpuInfo())
                .dbRole(dbValidator.findDbRole().orElse(null));
        return true;
    }

    /**
     * unplugPlug gets UnplugPlugger. The three conversion options noncdb2pdb, sameverpdb and
     * noncdb20 share Non2PDB. Any other option gets StandardProcessor. Both specific processors
     * receive the shared errors list.
     */
    protected PDBConfigurable getPDBProcessor(final WorkOption workOption, final UpgradeConfigBuilder ucb, final String sid) {
        switch (workOption) {
            case unplugPlug:
                return new UnplugPlugger(prefix, ucb.getPdbList(), logger, ucv, errors);
            case noncdb2pdb:
            case sameverpdb:
            case noncdb20:
                return new Non2PDB(prefix, ucb.getPdbList(), logger, ucv, sid, errors, gear, false, null);
            default:
                return new StandardProcessor();
        }
    }

    /**
     * Reads this entry's value through the current prefix.
     */
    protected String value(final ConfigParameter param) {
        return param.getValue(prefix);
    }

    /**
     * The ORACLE_BASE_CONFIG of a home, as its orabaseconfig prints it; the home itself for a
     * release without that program.
     */
    private String baseConfig(final String home) {
        // An unset home is returned unchanged. If orabaseconfig yields null or N/A, the home
        // itself is used as the base config.
        return home.equals("N/A") ? home
                : orElse(OracleHomeValidator.runUtility(home, OhUtility.orabaseconfig, logger), home);
    }

    /**
     * Both null and N/A count as unset: orElse(null, "x") and orElse("N/A", "x") give "x", and
     * orElse("a", "x") gives "a".
     */
    protected static String orElse(final String value, final String other) {
        return value == null || value.equals("N/A") ? other : value;
    }

    /**
     * The message names the entry's local key, so the user can find the line in the config file.
     */
    protected void invalid(final ConfigParameter param, final String value) {
        errors.add(lang.txt("UCV_INV_VAL", param.getLocalKey(prefix), value));
    }

    protected boolean yesNo(final ConfigParameter param) {
        // validateYesNoValue returns null for a value it rejects. That case records an error and
        // counts as NO; only a returned "YES" counts as true.
        final String checked = ucv.validateYesNoValue(param.getLocalKey(prefix), value(param));
        if (checked == null) {
            invalid(param, value(param));
            return false;
        }
        return checked.equals("YES");
    }

    private <E> E option(final ConfigParameter param, final Function<String, E> valueOf, final E defaultValue) {
        final String raw = value(param);
        if (raw.equals("N/A")) {
            return defaultValue;
        }
        // valueOf throws IllegalArgumentException for a name the enum lacks, and this catch turns
        // it into a collected error.
        try {
            return valueOf.apply(raw.trim().toUpperCase(Locale.ENGLISH));
        } catch (final IllegalArgumentException e) {
            invalid(param, raw);
            return defaultValue;
        }
    }

    private UserAction action(final ConfigParameter param) {
        try {
            final UserAction action = GlobalParametersValidator.validateAction(value(param));
            // An action that parses but is not valid is reported, yet still returned, so the
            // builder keeps it.
            if (!action.isValid()) {
                invalid(param, value(param));
            }
            return action;
        } catch (final ConfigurationError e) {
            errors.add(e.getMessage());
            return UserAction.newValidEmptyUserAction();
        }
    }

    /**
     * "a, b" becomes [a, b] and an unset value becomes an empty list. A doubled comma, as in
     * "a,,b", keeps an empty element.
     */
    private static List<String> list(final String raw) {
        return raw.equals("N/A") ? Collections.emptyList()
                : Arrays.stream(raw.split(",")).map(String::trim).collect(Collectors.toList());
    }

    /**
     * This is meaningful only after craft, since errors starts empty.
     */
    @Override
    public boolean isValid() {
        return errors.isEmpty();
    }

    /**
     * Returns the live list, so a caller's changes reach this object.
     */
    @Override
    public List<String> errors() {
        return errors;
    }
}
