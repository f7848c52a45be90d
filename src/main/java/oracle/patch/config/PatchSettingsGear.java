/*
 * Gives the common boot chain the patch utility's answers. It supplies the current PatchSettings,
 * patch_node as the node parameter, the parameter list read from PatchConfigParameters, the source
 * and target Oracle base of an entry, and a keystore creator. Patch jobs keep their database in
 * place, so the target version, target CDB and drop-service lookups return empty, and relocation
 * and target-version checks return false for every prefix.
 */
package oracle.patch.config;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.KeyStoreSupplier;
import oracle.commons.config.parser.FileParser;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.patch.pojo.PatchSysParameter;
import oracle.upgrade.autoupgrade.utils.security.keystore.EmptyKeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreCreator;
import oracle.upgrade.autoupgrade.utils.security.keystore.ModifiableKeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.PopulatedKeyStore;

/**
 * The gear of the patch utility's boot chain: the common gear with the patch configs, their
 * builders and the patch parameters. A patch job keeps its database in place: it has no target
 * version, target CDB or relocation of its own.
 */
public final class PatchSettingsGear
    extends CommonGear<PatchSysParameter, PatchConfig, PatchConfigBuilder, PatchSettings> {

  /**
   * Built once per gear from the static ConfigParameter fields of PatchConfigParameters.
   * Arrays.asList gives a fixed-size list, so callers of getAllParams cannot add to or remove from
   * it.
   */
  private final List<ConfigParameter> allParams = Arrays.asList(
      Utilities.getStaticFields(PatchConfigParameters.class, ConfigParameter.class, ConfigParameter[]::new));

  public PatchSettingsGear() {
    // Every PatchSysParameter constant is handed to the common gear.
    super(PatchSysParameter.values());
  }

  @Override
  public PatchSettings getSettings() {
    // Reads the process-wide settings, so PatchSettings.Builder.createAndSet must have run before
    // this is called.
    return PatchSettings.getInstance();
  }

  @Override
  public ConfigParameter getNodeConfigParam() {
    return PatchConfigParameters.patchNode;
  }

  @Override
  public Optional<ConfigParameter> getTargetVersionConfigParam() {
    return Optional.empty();
  }

  @Override
  public Optional<ConfigParameter> getTargetCdbConfigParam() {
    return Optional.empty();
  }

  @Override
  public Set<String> getOracleBaseValuesFromPrefix(final FileParser configFileParser, final String prefix) {
    // The source base comes from source_home and source_base. The set then removes a duplicate, so
    // an entry whose source and target resolve to the same base yields a single value.
    final String orabaseSource = CommonConfigUtils.getOracleBaseValue(configFileParser, prefix,
        CommonConfigParameters.sourceHome, CommonConfigParameters.sourceBase, getLogger());
    return Stream.of(orabaseSource, getTargetOracleBaseValue(prefix, orabaseSource)).collect(Collectors.toSet());
  }

  @Override
  public List<ConfigParameter> getAllParams() {
    return allParams;
  }

  @Override
  public boolean isRelocatePrefix(final String prefix) {
    return false;
  }

  @Override
  public String getTargetOracleBaseValue(final String prefix, final String sourceBaseValue) {
    // The target base is read from target_home and target_base through the gear's own parser. The
    // passed parser and the source value play no part in it.
    return CommonConfigUtils.getOracleBaseValue(getConfigFileParser(), prefix, CommonConfigParameters.targetHome,
        PatchConfigParameters.targetBase, getLogger());
  }

  /**
   * An existing keystore is opened (to be changed when passwords are loaded); without one the
   * keystore starts empty.
   */
  @Override
  public KeyStoreSupplier getKeyStoreCreator() {
    // Each call to the supplier builds a new anonymous creator bound to this gear and creates the
    // keystore at once.
    return () -> new KeyStoreCreator<PatchSettingsGear>(this) {
      @Override
      public KeyStore create() throws CommonException {
        // Runs before the wallet file test, so its check also applies when no wallet exists yet.
        noConsoleMustBeAutoLogin();
        if (!eWalletFileExists) {
          return new EmptyKeyStore(keyStore);
        }
        // The choice between the modifiable and the populated store follows the load-password flag
        // the option parser set.
        return gear.isLoadPassword() ? ModifiableKeyStore.newInstanceForExistingKeystore(keyStore, logger)
                                     : new PopulatedKeyStore(keyStore, logger, true);
      }
    }.create();
  }

  @Override
  public String getChecklistHtmlFile() {
    return "resources/preupgrade/config/checklist.html";
  }

  @Override
  public boolean isTargetVersionDefined(final String prefix) {
    return false;
  }

  @Override
  public Optional<String> getDropServiceValueForPrefix(final FileParser configFileParser, final String prefix) {
    // No drop-service value is ever read for a patch entry.
    return Optional.empty();
  }
}
