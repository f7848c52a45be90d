package oracle.upgrade.autoupgrade.ddbu;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * In order to ensure a correct flow, and knowing how AutoUpgrade works,the {@linkplain ConfigCrafter} will assign each configuration file the same values each node will run, given the fact that the files will be
 * use at the same location in each node, and the same path information, the configuration file will be the same for all the nodes, except for the information as the PDBs involved and the worker node that the
 * configuration file is directed for.
 * <p>
 * 
 * The core is created with the {@link UpgradeConfig} instance, followed by one section per batch of PDBs.
 */
public class ConfigCrafter
{
  private final Language                  lang = Language.getInstance();
  private final UpgLogger                 logger;
  private final UpgradeConfig             uc;
  private final String                    targetDirectory;
  /**
   * Iteration order of this map sets the batch numbering, so batch1 is the first host returned.
   */
  private final Map<String, List<String>> pdbBatches; // Host, PDBs

  /**
   * 
   * @param pdbBatches:      {@linkplain Map}
   * @param uc:              {@linkplain UpgradeConfig}
   * @param targetDirectory: {@linkplain String}
   * @param logger:          {@linkplain UpgLogger}
   */
  private ConfigCrafter(Map<String, List<String>> pdbBatches, UpgradeConfig uc, String targetDirectory, UpgLogger logger)
  {
    this.logger = logger;
    this.uc = uc;
    this.targetDirectory = targetDirectory;
    this.pdbBatches = pdbBatches;
  }

  public static ConfigCrafter newInstance(Map<String, List<String>> pdbBatches, UpgradeConfig uc, String targetDirectory, UpgLogger logger)
  {
    return new ConfigCrafter(pdbBatches, uc, targetDirectory, logger);
  }

  /**
   * A key to easily identify the dir used by the Configuration Crafter.
   *
   * @return the name of the logs directory
   */
  public static String getDirName()
  {
    // Also used by DistributedUpgradeOrchestrator to name the log directory on every node, so both
    // must agree.
    return "au_logs";
  }

  /**
   * This method will write the configuration files needed in each node for the distribution, this configuration files describes working directories, and other steps settings needed for AutoUpgrade and will
   * be the same in all the nodes.
   * <p>
   *
   * @return {@linkplain String} the location of the crafted configuration file.
   * @throws IOException: which will be expressed in an AutoUpgrade exception
   */
  public String execute() throws IOException
  {
    this.logger.info(this.lang.entxt("START"));
    // Insertion order is kept so the file is written as global key, section header, then each
    // batch in turn; a repeated key would overwrite its earlier value in place.
    Map<String, String> entries = new LinkedHashMap<>();
    /*
     * Directory structure for the configuration files, for each node. By setting the targetLogs parameter, for the Grid case scenario, our targetDir is known.
     */
    String globalLogs = Paths.get(this.targetDirectory, getDirName()).toFile().getAbsolutePath();
    // Built once, since every batch gets the same tune setting string.
    String tuneSettings = getTuneSettings();
    entries.put(UpgradeConfigParameters.globalLogDir.getGlobalKey(), globalLogs);

    // Keys starting with "#" are written as bare comment lines; their empty values are dropped.
    String iHeader = "# Databases section";
    entries.put(iHeader, "");

    // Batch prefixes start at 1, e.g. three hosts give batch1, batch2, batch3.
    int firstIndex = 1;
    for (Map.Entry<String, List<String>> batch : this.pdbBatches.entrySet())
    {
      // Updating key prefixes
      String prefix = String.format("batch%s", firstIndex);

      String hostname = batch.getKey();
      String pdbs = String.join(",", batch.getValue());
      // Headers are numbered, so each stays a distinct map key.
      String header = "# Database Batch " + firstIndex;

      // Every batch host must appear among the RAC nodes, otherwise IllegalArgumentException
      // aborts crafting before any file is written.
      String oracleSid = this.uc.getRACInfo().getNodes().stream().filter(i -> i.getHostName().equals(hostname)).findFirst().orElseThrow(IllegalArgumentException::new).getInstanceName();
      this.logger.info(header);
      this.logger.info(hostname);
      this.logger.info(pdbs);

      entries.put(header, "");
      entries.put(UpgradeConfigParameters.sid.getLocalKey(prefix), oracleSid);
      entries.put(UpgradeConfigParameters.sourceHome.getLocalKey(prefix), this.uc.getSourceHome());
      entries.put(UpgradeConfigParameters.targetHome.getLocalKey(prefix), this.uc.getTargetHome());
      entries.put(UpgradeConfigParameters.upgradeNode.getLocalKey(prefix), hostname);
      entries.put(UpgradeConfigParameters.pdbs.getLocalKey(prefix), pdbs);
      entries.put(UpgradeConfigParameters.tune_setting.getLocalKey(prefix), tuneSettings);
      entries.put(UpgradeConfigParameters.replay.getLocalKey(prefix), this.uc.isReplay() ? "YES" : "NO");

      if (this.uc.isRunRu())
      {
        // Just add this setting IF we are running an RU
        String yesNo = this.uc.isPatchingInUpgradeMode() ? "YES" : "NO";
        entries.put(UpgradeConfigParameters.patchInUpgradeMode.getLocalKey(prefix), yesNo);
      }

      firstIndex++;
    }

    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : entries.entrySet())
    {
      String key = entry.getKey();
      String value = entry.getValue();

      // Header keys go out as-is; all others as key=value lines.
      if (key.startsWith("#"))
        sb.append(key);
      else
        sb.append(entry.getKey()).append("=").append(value);

      sb.append(Constants.NEW_LINE);
    }

    Path ucFileLocation = getCraftedConfigPath(this.uc);

    this.logger.info(ucFileLocation.toFile().getAbsolutePath());

    // Overwrites any earlier file for the same database name.
    Files.write(ucFileLocation, sb.toString().getBytes(StandardCharsets.UTF_8));

    this.logger.info(this.lang.entxt("END"));

    return ucFileLocation.toFile().getAbsolutePath();
  }

  private String getTuneSettings()
  {
    StringBuilder tuneSettings = new StringBuilder();
    for (TuneSetting setting : TuneSetting.values())
    {
      // Settings are joined in enum order as NAME=value, e.g. "A=1,B=2" once the trailing comma is
      // removed.
      this.uc.getTuneSetting(setting).ifPresent(val -> tuneSettings.append(setting.name()).append("=").append(val).append(","));
    }
    // With no settings present the result is an empty string.
    if (tuneSettings.length() > 0)
    {
      tuneSettings.deleteCharAt(tuneSettings.length() - 1);
    }
    return tuneSettings.toString();
  }

  /**
   * Generates the location of where the configuration file must be created.
   * 
   * @param uc
   * @return {@linkplain Path} to the crafted configuration file
   *
   */
  public static Path getCraftedConfigPath(UpgradeConfig uc)
  {
    // One file per database, e.g. config_file_orcl.cfg inside the temp directory.
    String suffix = String.format("config_file_%s.cfg", uc.getDbName());
    return Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()), suffix);
  }
}
