package oracle.upgrade.autoupgrade.ddbu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG0600;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class will set the pre-upgrade steps and the upgrade requirements for DDBU upgrades (Distributed Database Upgrades). Once the preparation stages are finished, this class will start the upgrade
 * processes on the other nodes without intervention from the user.
 * <p>
 * 
 */
public class DistributedUpgradeOrchestrator extends BackBone
{
  private final Language      lang = Language.getInstance();
  private final UpgLogger     logger;
  private final UpgradeConfig uc;

  private DistributedUpgradeOrchestrator(int jobId, UpgradeConfig uc, UpgLogger logger)
  {
    super(jobId);
    this.uc = uc;
    this.logger = logger;
  }

  /**
   * Returns the instance of this class
   *
   * @param uc:     {@linkplain UpgradeConfig}
   * @param logger: {@linkplain UpgLogger}
   * @return {@linkplain DistributedUpgradeOrchestrator} instance
   */
  public static DistributedUpgradeOrchestrator newInstance(int jobId, UpgradeConfig uc, UpgLogger logger)
  {
    return new DistributedUpgradeOrchestrator(jobId, uc, logger);
  }

  public void execute() throws AutoUpgException
  {
    this.logger.info(this.lang.entxt("START"));

    // Non-distributed setups just return after logging; settings are not updated on this path.
    if (!validDistributedScenario())
    {
      this.logger.info(this.lang.entxt("LO_M1"));
      return;
    }

    try
    {
      /*
       * IMPORTANT: we will obtain the AUTOUPGRADE location for each node in a DDBU scenario as long as all the binaries are located in the same path.
       */
      String AULocation = DistributedUpgradeOrchestrator.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

      /*
       * AutoUpgrade will start processing each preprocessing step in order to distribute all the PDBs in each of the different hosts, if the AutoUpgrade parameter is not defined for this, then the min parallel
       * upgrade of PDBs will be 2.
       */
      int maxActiveNodes = DDBUtils.calculateActiveNodes(this.uc);
      this.logger.info(this.lang.entxt("DUO_MX1", maxActiveNodes));

      // Map {'host' -> ['PDB', 'PDB']}
      Map<String, List<String>> pdbBatches = MatchMaker.newInstance(this.uc, this.logger, maxActiveNodes).matchPDBs();

      // Depending on the locations configured this will conform the parent dir before au_logs
      String targetDirectory = Paths.get(this.uc.getTargetBase(), "cfgtoollogs", "autoupgrade", this.uc.getDbName()).toFile().getAbsolutePath();

      // ONLY the AUTOUPGRADE logs directory will be created in all the hosts
      String auLogLogFiles = Paths.get(targetDirectory, ConfigCrafter.getDirName()).toFile().getAbsolutePath();
      // Leaving the coordinator node setup ready
      String configFile = ConfigCrafter.newInstance(pdbBatches, this.uc, targetDirectory, this.logger).execute();
      // The jobs table is serialized so follower nodes receive the same job state.
      String jobsTableDump = jobsContextDump();
      // filesToCopy:  (AU + config + jobs_table)
      List<String> filesToCopy = Arrays.asList(AULocation, configFile, jobsTableDump);

      List<HostMeta> hostMetas = new ArrayList<>();
      Instance currentInstance = this.uc.getRACInfo().getLocalNode(this.uc);
      String configFileName = new File(configFile).getName();
      // Preparing the environment on nodes conforming the cluster
      for (Map.Entry<String, List<String>> entry : pdbBatches.entrySet())
      {
        String hostname = entry.getKey();
        List<String> PDBs = pdbBatches.get(hostname);
        // A batch host missing from the RAC node list throws IllegalArgumentException, which
        // becomes UPG0600.
        String instanceName = this.uc.getRACInfo().getNodes()
            .stream()
            .filter(i -> i.getHostName().equals(hostname))
            .map(Instance::getInstanceName)
            .findAny()
            .orElseThrow(IllegalArgumentException::new);

        /*
         * Skipping the coordinator node
         */
        if (currentInstance.getHostName().equals(hostname))
          continue;

        FileAgent.newInstance(filesToCopy, targetDirectory, hostname, this.logger, this.uc).execute();
        // Throws if the remote process cannot be confirmed as a running java process, stopping the
        // remaining hosts.
        String remotePID = ExecutionAgent.newInstance(this.uc, hostname, targetDirectory, configFile, this.logger).execute();
        // This is the entire meta-information we need in order to keep track of each host being involved in the upgrade
        HostMeta hostMeta = HostMeta.newInstance(remotePID, targetDirectory, configFileName, hostname, PDBs, instanceName, auLogLogFiles);
        hostMetas.add(hostMeta);
      }

      // Logging the resultant distribution of the PDBs.
      this.logger.info(hostMetas.toString());
      // Saving the resultant host distribution in cache
      this.saveToCache(ContextValues.all_hosts_meta_info, hostMetas);

      // Our Coordinator key to EXECUTE his upgrade part.
      List<String> currentNodePDBs = pdbBatches.get(currentInstance.getHostName());
      this.saveToCache(ContextValues.dupg_pdb_list, currentNodePDBs);
    }
    catch (Exception e)
    {
      // CommonException keeps its own code through conversion; every other error is wrapped in
      // UPG0600.
      if (e instanceof CommonException)
        throw AutoUpgException.convertToUpgrade((CommonException) e);

      AutoUpgException ex = new UPG0600(e, e.getLocalizedMessage());
      throw ex;
    }
    finally
    {
      // Runs on success and on failure, so the jobs backup always reflects the current table after
      // a distributed attempt.
      updateSettings();
    }

    this.logger.info(this.lang.entxt("END"));
  }

  /**
   * Sets the jobs_backup setting to the current jobs table and saves the settings.
   */
  private void updateSettings()
  {
    this.logger.info(this.lang.entxt("START"));

    UpgradeSettings.getInstance().setJobsBackUp(AutoUpgradeMain.jobsTable);

    JobManagerUtils.saveSettings();

    this.logger.info(this.lang.entxt("END"));
  }

  private String jobsContextDump() throws IOException
  {
    this.logger.info(this.lang.entxt("START"));
    String jobsTableDump = Paths.get(this.uc.path(UpgradeDirectory.TEMP_DIR.name()), Parameters.JOBS_TABLE.val()).toString();
    // A snapshot copy is serialized, so the table can change during the write without affecting
    // the dump.
    ObjectSerializer.serialize(new ConcurrentHashMap<>(AutoUpgradeMain.jobsTable), jobsTableDump, this.logger);
    this.logger.info(this.lang.entxt("END"));
    return jobsTableDump;
  }

  /**
   * Validates if we have a CDB, RAC, with more than 2 PDBs and more than 1 node in the cluster, thus providing a real scenario for a Distributed Database Upgrade
   *
   * @return {@code boolean}
   */
  private boolean validDistributedScenario()
  {
    this.logger.info(this.lang.entxt("START"));
    // Needs more than 2 PDBs and at least 2 nodes; a RAC CDB with exactly 2 PDBs is not
    // distributed.
    return this.uc.isCdb() && this.uc.getRACInfo().getDbType() == DBType.RAC && this.uc.getPdbList().size() > 2 && this.uc.getRACInfo().getNodes().size() > 1;
  }
}
