package oracle.upgrade.autoupgrade.ddbu;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class is plainly focus on the action of remotely executing AutoUpgrade
 */
public class ExecutionAgent
{
  private final Language    lang = Language.getInstance();
  private final String      hostname;
  private final String      directory;
  private final String      configFile;
  private final UpgradeConfig uc;
  private final UpgLogger logger;

  // Constructor Section
  /**
   * 
   * @param uc:         {@linkplain UpgradeConfig}
   * @param hostname:   {@linkplain String}
   * @param directory:  {@linkplain String}
   * @param configFile: {@linkplain String}
   * @param logger:     {@linkplain UpgLogger}
   */
  private ExecutionAgent(UpgradeConfig uc, String hostname, String directory, String configFile, UpgLogger logger)
  {
    this.uc = uc;
    this.hostname = hostname;
    this.directory = directory;
    // Only the file name is kept; the file is looked up under the remote directory it was copied
    // to.
    this.configFile = Paths.get(configFile).toFile().getName();
    this.logger = logger;
  }

  /**
   * Initializes and returns this class' instance.
   *
   * @param uc: {@linkplain UpgradeConfig} 
   * @param node:       {@linkplain String}
   * @param directory:  {@linkplain String}
   * @param configFile: {@linkplain String}
   * @param logger:     {@linkplain UpgLogger}
   * @return {@linkplain ExecutionAgent}
   */
  public static ExecutionAgent newInstance(UpgradeConfig uc, String node, String directory, String configFile, UpgLogger logger)
  {
    return new ExecutionAgent(uc, node, directory, configFile, logger);
  }

  /**
   * This method will remotely trigger the AutoUpgrade utility using ClusterwareUtils
   *
   * @return the process id of the remote AutoUpgrade
   * @throws IOException
   */
  public String execute() throws IOException, CLU100
  {
    this.logger.info(this.lang.entxt("START"));

    /*
     * Inasmuch we assure the directory structure is absolute, therefore the java executable and other binaries will be located in the home locations on the target Home that the upgrade phase will be using.
     */
    String java1 = Paths.get(this.uc.getTargetHome(), "jdk", "bin", "java").toString();
    String autoupgrade = Paths.get(this.directory, "autoupgrade.jar").toString();
    String config = Paths.get(this.directory, this.configFile).toString();
    String stdoutLog = Paths.get(this.directory, "au_stdout.log").toString();
    /*
     * The quotes are escaped so the command survives the remote shell; AutoUpgrade runs in the background and "echo $!" prints its process id.
     */
    String startCmd = String.format("ksh -c \'\\''( nohup %s -jar %s -config %s -mode upgrade -noconsole -follower -regen_hash 1>%s 2>%s & echo $! )\'\\''", java1, autoupgrade, config, stdoutLog, stdoutLog);

    this.logger.info(startCmd);

    String remotePID = ClusterwareUtils.remoteExecute(startCmd, this.hostname, this.logger, null, this.uc);
    this.logger.info(remotePID);

    // A returned PID alone is not enough; the process is checked to confirm it is java and still
    // alive.
    boolean isAURunning = isJavaProcessRunning(remotePID);

    if (isAURunning)
    {
      this.logger.info(this.lang.entxt("EXA_M1", remotePID, this.hostname));
    }
    else
    {
      // Unchecked, so it reaches the orchestrator's catch and becomes UPG0600.
      throw new RuntimeException(this.lang.txt("EXA_M3", BootSettingConstants.UTILITY_NAME, this.hostname));
    }

    return remotePID;
  }

  /**
   * Determines if the remote process is running or not. The output of ps is redirected to a file on the remote host, which is then read back.
   * 
   * @param remotePID: {@linkplain String}
   * @return <tt>true</tt> or <tt>false</tt>
   * @throws IOException
   * @throws CLU100
   *
   */
  public boolean isJavaProcessRunning(String remotePID) throws IOException, CLU100
  {
    // Empty output from the start command means no PID, so the check fails fast with no remote
    // call.
    if (remotePID == null || remotePID.trim().isEmpty())
      return false;

    String fileName = "process.pid";
    // The ps output is written to a file and read back afterwards rather than taken from the
    // command output.
    String searchName = String.format("ps -p %s -o pid= -o comm= > %s/%s", remotePID, this.directory, fileName);

    String xOutput = ClusterwareUtils.remoteExecute(searchName, this.hostname, this.logger, null, this.uc);

    this.logger.info(xOutput);

    // The output will be inside the file previously redirected
    String remotePidCmd = String.format("%s/%s", this.directory, fileName);
    String execOutput = ClusterwareUtils.readFile(remotePidCmd, this.hostname, this.logger, this.uc);

    this.logger.info(execOutput);

    return PIDMatches(remotePID, execOutput);
  }

  /**
   * Traverses the remote output of the process looking for a process id that matches the given expected value
   *
   * @param remotePID: {@linkplain String}
   * @param content:   {@linkplain String}
   * @return <tt>true</tt> or <tt>false</tt>
   */
  boolean PIDMatches(String remotePID, String content)
  {
    // Only lines whose command is exactly "java" match, e.g. " 12345 java"; a reused PID belonging
    // to another program counts as not running.
    Pattern pattern = Pattern.compile("^\\s*(\\d+)\\s+java$");
    try (Scanner scanner = new Scanner(content))
    {
      while (scanner.hasNextLine())
      {
        String line = scanner.nextLine();
        Matcher matcher = pattern.matcher(line);

        if (matcher.find())
        {
          this.logger.info(line);
          String cleanPID = matcher.group(1);

          // An exact string compare, so the PID must carry no whitespace or newline.
          if (remotePID.equals(cleanPID))
          {
            this.logger.info(this.lang.entxt("END"));
            return true;
          }
        }
      }

      this.logger.warn(this.lang.txt("EXA_M2", remotePID));
      this.logger.info(this.lang.entxt("END"));
      return false;
    }
  }

}
