/*
 * Holds upgrade-specific configuration state on top of CommonGear: the fixed list of recognized
 * config parameters, per-prefix source-database validators, the raw preupgrade option text, fatal
 * errors and a one-way key-store reset flag. Settings come from the shared UpgradeSettings
 * singleton, and Oracle base lookups translate the sourceBase and targetBase parameters into the
 * parent's indexed per-prefix lookup. A validator must be registered with addValidatorToMap before
 * getValidator is asked for that prefix, or the lookup throws. The overrides tell the parent which
 * parameters stand for the node, target version and target CDB, and supply a key store creator
 * that is built only when the supplier runs.
 */
package oracle.upgrade.autoupgrade.config;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.KeyStoreSupplier;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.links.DBLinkResolver;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.autoupgrade.utils.security.keystore.UpgradeKeyStoreCreator;
import oracle.upgrade.commons.pojos.PreupgradeOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

public final class UpgradeSettingsGear
    extends CommonGear<UpgradeSysParameter, UpgradeConfig, UpgradeConfigBuilder, UpgradeSettings> {
  /* support multiple validators, one per prefix */
  private final Map<String, UpgradeSourceDBValidator> dbValidatorMap = new HashMap<>();

  /**
   * Stays null until setUpgFatalErrors is called, so getUpgFatalErrors can return null.
   */
  private List<String> fatalErrors = null;
  /**
   * Raw comma-separated preupgrade option string; null means no preupgrade option was given, which
   * makes isPreupgradeExcludeCDBROOT return false.
   */
  private String preupgrade = null;
  /**
   * Only ever switched to true by setResetKeyStore; nothing in this class clears it again.
   */
  private boolean resetKeyStore = false;

  public UpgradeSettingsGear() {
    // Hands every UpgradeSysParameter constant to the parent so it knows the full set of system
    // parameters.
    super(UpgradeSysParameter.values());
  }

  @Override
  public UpgradeSettings getSettings() {
    // Returns the shared singleton, so every gear instance sees the same settings object.
    return UpgradeSettings.getInstance();
  }

  public LocalDateTime getAuStartTime() {
    return getStartTime();
  }

  /*
   * Preupgrade options
   */
  public void setPreupgrade(final String preupgrade) {
    this.preupgrade = preupgrade;
  }

  public String getPreupgrade() {
    return preupgrade;
  }

  public void setUpgFatalErrors(final List<String> fatalErrors) {
    this.fatalErrors = fatalErrors;
  }

  /**
   * @return the fatalErrors
   */
  public List<String> getUpgFatalErrors() {
    return fatalErrors;
  }

  /**
   * Decides whether CDB$ROOT is left out of the preupgrade run: true if any entry is an exclusion
   * list naming CDB$ROOT, or an inclusion list that does not name it. For example, an inclusion
   * entry naming only PDB1 gives true, while an inclusion entry naming CDB$ROOT gives false.
   */
  public boolean isPreupgradeExcludeCDBROOT() {
    if (getPreupgrade() == null) {
      return false;
    }
    boolean preupgrade_has_exclusion_with_CDBROOT = false;
    boolean preupgrade_has_inclusion_without_CDBROOT = false;

    // Each comma-separated token is judged on its own, so a match in any single token is enough to
    // set its flag.
    String[] params = getPreupgrade().split(",");
    for (String param : params) {
      // Trimming lets tokens written after ", " still match the startsWith checks.
      param = param.trim();
      // The option key is compared in lower case and CDB$ROOT in upper case, so both checks ignore
      // the case the user typed.
      if (param.toLowerCase().startsWith(PreupgradeOption.EXCLUSION_LIST.getVal())
          && param.toUpperCase().contains("CDB$ROOT")) {
        preupgrade_has_exclusion_with_CDBROOT = true;
      } else if (param.toLowerCase().startsWith(PreupgradeOption.INCLUSION_LIST.getVal())
          && !param.toUpperCase().contains("CDB$ROOT")) {
        preupgrade_has_inclusion_without_CDBROOT = true;
      }
    }

    // Either condition alone excludes the root; if no token matches either pattern, for example
    // only unrelated options, the result is false.
    boolean preupgrade_exclude_CDBROOT =
        preupgrade_has_exclusion_with_CDBROOT || preupgrade_has_inclusion_without_CDBROOT;
    return preupgrade_exclude_CDBROOT;
  }

  // @formatter:off
  private final List<ConfigParameter> allParams = Arrays.asList(new ConfigParameter[] {
      UpgradeConfigParameters.autoUpgLogDir,
      UpgradeConfigParameters.globalLogDir,
      UpgradeConfigParameters.keystore,
      UpgradeConfigParameters.upgradeXML,
      UpgradeConfigParameters.progressWritingInterval,
      UpgradeConfigParameters.sid,
      UpgradeConfigParameters.sourceHome,
      UpgradeConfigParameters.upgradeNode,
      UpgradeConfigParameters.startTime,
      UpgradeConfigParameters.pdbs,
      UpgradeConfigParameters.exclusion_list,
      UpgradeConfigParameters.checkList,
      UpgradeConfigParameters.sourceTnsAdminDir,
      UpgradeConfigParameters.targetTnsAdminDir,
      UpgradeConfigParameters.runUtlrp,
      UpgradeConfigParameters.tune_setting,
      UpgradeConfigParameters.timezoneUpg,
      UpgradeConfigParameters.env,
      UpgradeConfigParameters.targetCdb,
      UpgradeConfigParameters.targetPdbName,
      UpgradeConfigParameters.targetPdbCopyOption,
      UpgradeConfigParameters.keepSourcePdb,
      UpgradeConfigParameters.revertAfterAction,
      UpgradeConfigParameters.revertBeforeAction,
      UpgradeConfigParameters.sourceDbLink,
      UpgradeConfigParameters.dropDbLink,
      UpgradeConfigParameters.closeRelocateSource,
      UpgradeConfigParameters.dropWindowsSourceService,
      UpgradeConfigParameters.manageStandbysClause,
      UpgradeConfigParameters.removeRac,
      UpgradeConfigParameters.runDictionaryHealth,
      UpgradeConfigParameters.winCredentialPath,
      UpgradeConfigParameters.parallelPdbCreationClause,
      UpgradeConfigParameters.createListener,
      UpgradeConfigParameters.keepPdbSaveState,
      UpgradeConfigParameters.deleteWinCredentialFile,
      UpgradeConfigParameters.skipTdeKeyImport,
      UpgradeConfigParameters.dbLink4TargetCDBROOT,
      UpgradeConfigParameters.createOracleHome,
      UpgradeConfigParameters.folder,
      UpgradeConfigParameters.patch,
      UpgradeConfigParameters.download,
      UpgradeConfigParameters.targetEdition,
      UpgradeConfigParameters.parallelStatsDegree,
      UpgradeConfigParameters.racRolling,
      UpgradeConfigParameters.drainTimeOut,
      UpgradeConfigParameters.terminateBlockingSessions,
      UpgradeConfigParameters.delDuringUpg,
      UpgradeConfigParameters.addDuringUpg,
      UpgradeConfigParameters.delAfterUpg,
      UpgradeConfigParameters.addAfterUpg,
      UpgradeConfigParameters.beforeAction,
      UpgradeConfigParameters.afterAction,
      UpgradeConfigParameters.targetHome,
      UpgradeConfigParameters.logsDirectory,
      UpgradeConfigParameters.targetVersion,
      UpgradeConfigParameters.targetBase,
      UpgradeConfigParameters.sourceBase,
      UpgradeConfigParameters.removeUnderscoreParameters,
      UpgradeConfigParameters.dropGRPAfterUpgrade,
      UpgradeConfigParameters.restoration,
      UpgradeConfigParameters.raiseCompatible,
      UpgradeConfigParameters.catctlOptions,
      UpgradeConfigParameters.replay,
      UpgradeConfigParameters.enableLocalUndo,
      UpgradeConfigParameters.deferStandbyLogShipping,
      UpgradeConfigParameters.stopRedoApply,
      UpgradeConfigParameters.manageNetworkFiles,
      UpgradeConfigParameters.dictionaryStatsBefore,
      UpgradeConfigParameters.dictionaryStatsAfter,
      UpgradeConfigParameters.fixedStatsBefore,
      UpgradeConfigParameters.ignoreErrors,
      UpgradeConfigParameters.patchInUpgradeMode,
      UpgradeConfigParameters.targetIsRemote,
      UpgradeConfigParameters.exportRmanBackup,
      UpgradeConfigParameters.rmanCatalogConnectString,

      // Oracle EM integration
      UpgradeConfigParameters.emcliPath, UpgradeConfigParameters.emTargetName, UpgradeConfigParameters.emBlackoutSuffix
      });
  // @formatter:on


  @Override
  public List<ConfigParameter> getAllParams() {
    // The list comes from Arrays.asList, so it is fixed-size and callers cannot add or remove
    // parameters through it.
    return allParams;
  }

  public void addValidatorToMap(final String prefix, final UpgradeSourceDBValidator validator) {
    // Registering a second validator for the same prefix replaces the first.
    dbValidatorMap.put(prefix, validator);
  }

  public UpgradeSourceDBValidator getValidator(final String prefix) {
    // Checking containsKey first turns an unregistered prefix into an IllegalArgumentException
    // carrying the prefix, rather than a silent null.
    if (dbValidatorMap.containsKey(prefix)) {
      return dbValidatorMap.get(prefix);
    }
    throw new IllegalArgumentException(prefix);
  }

  public Optional<String> getOracleBase(final String prefix,
                                        final ConfigParameter configParameter) {

    // index 0 is the source Oracle base, index 1 the target Oracle base
    if (configParameter == UpgradeConfigParameters.sourceBase) {
      return super.getOracleBase(prefix, 0);
    }
    if (configParameter == UpgradeConfigParameters.targetBase) {
      return super.getOracleBase(prefix, 1);
    }
    // Any parameter other than sourceBase or targetBase is rejected, with its name as the
    // exception message.
    throw new IllegalArgumentException(configParameter.getName());

  }

  /**
   * Converts an empty result into a NoSuchElementException whose message is the prefix, for
   * callers that require a base to exist.
   */
  public String getOracleBaseOrElse(final String prefix, final ConfigParameter configParameter) {
    return getOracleBase(prefix, configParameter)
            .orElseThrow(() -> new NoSuchElementException(prefix));
  }

  /**
   * One-way switch read by keyStoreResetRequired.
   */
  public void setResetKeyStore() {
    resetKeyStore = true;
  }

  @Override
  public boolean keyStoreResetRequired() {
    return resetKeyStore;
  }

  @Override
  public boolean isTargetVersionDefined(final String prefix) {
    // The target version counts as undefined only when its value is exactly "N/A"; the comparison
    // is case-sensitive.
    return !UpgradeConfigParameters.targetVersion.getValue(prefix).equals("N/A");
  }

  @Override
  public Optional<String> getDropServiceValueForPrefix(final FileParser configFileParser,
                                                       final String prefix) {
    return CommonConfigUtils.getValue(configFileParser, UpgradeConfigParameters.dropWindowsSourceService, prefix);
  }

  @Override
  public ConfigParameter getNodeConfigParam() {
    return UpgradeConfigParameters.upgradeNode;
  }

  @Override
  public Optional<ConfigParameter> getTargetVersionConfigParam() {
    return Optional.of(UpgradeConfigParameters.targetVersion);
  }

  @Override
  public Optional<ConfigParameter> getTargetCdbConfigParam() {
    return Optional.of(UpgradeConfigParameters.targetCdb);
  }

  @Override
  public Set<String> getOracleBaseValuesFromPrefix(final FileParser configFileParser, final String prefix) {
    final String orabaseSource = CommonConfigUtils.getOracleBaseValue(configFileParser, prefix,
        CommonConfigParameters.sourceHome, CommonConfigParameters.sourceBase, getLogger());
    final String orabaseTarget = CommonConfigUtils.getOracleBaseValue(configFileParser, prefix,
        CommonConfigParameters.targetHome, UpgradeConfigParameters.targetBase, getLogger());
    // Collecting into a Set means identical source and target bases produce a single element.
    return Stream.of(orabaseSource, orabaseTarget).collect(Collectors.toSet());
  }

  @Override
  public boolean isRelocatePrefix(final String prefix) {
    // Delegates to DBLinkResolver, passing this gear so it can read the prefix's configuration.
    return DBLinkResolver.isRelocatePrefix(this, prefix);
  }

  @Override
  public String getTargetOracleBaseValue(final String prefix, final String sourceBaseValue) {
    // The target base is resolved from this gear's own config file parser using the targetHome and
    // targetBase parameters for the prefix.
    return CommonConfigUtils.getOracleBaseValue(getConfigFileParser(), prefix, CommonConfigParameters.targetHome,
        UpgradeConfigParameters.targetBase, getLogger());
  }

  @Override
  public KeyStoreSupplier getKeyStoreCreator() {
    // The creator is constructed each time the supplier is invoked, not when getKeyStoreCreator is
    // called.
    return () -> new UpgradeKeyStoreCreator(this).create();
  }

  @Override
  public String getChecklistHtmlFile() {
    return "resources/preupgrade/config/checklist.html";
  }

}
