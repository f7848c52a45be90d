package oracle.upgrade.autoupgrade.ddbu;

import java.io.IOException;
import java.util.List;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class main purpose is to facilitate the replication of the necessary files to the hosts involved in the Grid context for an upgrade process.
 *
 * This class will copy the files listed in nodes in the Grid. The working directory will be created for each node with the same structure the coordinator node has in order to create a directory where all the
 * artifacts can be placed inside each node being operated on.
 * <p>
 * 
 */
public class FileAgent
{
  private final Language      lang = Language.getInstance();
  private final UpgLogger     logger;
  private final List<String>  filesToCopy;
  private final String        directory; // Path to the desired location
  private final String        node;
  private final UpgradeConfig uc;

  /**
   * The constructor
   *
   * @param filesToCopy: {@linkplain List}
   * @param directory:   {@linkplain String}
   * @param node:        {@linkplain String}
   * @param logger:      {@linkplain UpgLogger}
   * @param uc:          {@linkplain UpgradeConfig}
   */
  private FileAgent(List<String> filesToCopy, String directory, String node, UpgLogger logger, UpgradeConfig uc)
  {
    this.logger = logger;
    this.filesToCopy = filesToCopy;
    this.directory = directory;
    this.node = node;
    this.uc = uc;
  }

  /**
   * Instantiates and returns this class
   *
   * @param filesToCopy: {@linkplain List}
   * @param directory:   {@linkplain String}
   * @param node:        {@linkplain String}
   * @param logger:      {@linkplain UpgLogger}
   * @param uc:          {@linkplain UpgradeConfig}
   * @return {@linkplain FileAgent}
   */
  public static FileAgent newInstance(List<String> filesToCopy, String directory, String node, UpgLogger logger, UpgradeConfig uc)
  {
    return new FileAgent(filesToCopy, directory, node, logger, uc);
  }

  /**
   * For each of the nodes in an execution of the upgrade process, files will be copied to the same location being used by the coordinator node, in this method we handle such task by:
   * <p>
   * 1. First create the working directory in each node 2. Copy all the files to their expected destination
   *
   * @throws CLU100
   * @throws IOException
   */
  public void execute() throws CLU100, IOException
  {
    this.logger.info(this.lang.entxt("START"));

    // The directory must exist before copying; it mirrors the coordinator's path so the same
    // config file stays valid.
    ClusterwareUtils.remoteMkDirs(this.directory, this.node, this.logger, this.uc);

    // Any failed copy throws and stops the remaining copies for this node.
    for (String file : this.filesToCopy)
    {
      this.logger.info(this.lang.entxt("FAG_M1", file, this.directory));
      ClusterwareUtils.copyTo(file, this.directory, this.node, this.logger, this.uc);
    }

    this.logger.info(this.lang.entxt("END"));
  }
}
