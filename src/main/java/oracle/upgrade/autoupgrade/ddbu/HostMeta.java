/*
 * Holds what a distributed upgrade records of one other host. Every field is final and set once
 * through newInstance, and the class is Serializable.
 */
package oracle.upgrade.autoupgrade.ddbu;

import java.io.Serializable;
import java.util.List;

/**
 * What the coordinator keeps of each other host of a distributed upgrade: the process it started
 * there, its working folder and config file, the PDBs it upgrades, its instance and its log folder.
 */
public final class HostMeta implements Serializable
{
  /**
   * A fixed serialization version, so the stream identifier is not computed from the shape of the
   * class.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Has no getter; only toString reads it.
   */
  private final String remotePID;
  private final String workDir;
  private final String auConfigFile;
  private final String hostname;
  private final List<String> PDBs;
  private final String instanceName;
  private final String auLogsDir;

  /**
   * No argument is checked, so a null field prints as "null" in toString.
   */
  private HostMeta(String remotePID, String workDir, String auConfigFile, String hostname, List<String> PDBs,
                   String instanceName, String auLogsDir)
  {
    this.remotePID = remotePID;
    this.workDir = workDir;
    this.auConfigFile = auConfigFile;
    this.hostname = hostname;
    this.PDBs = PDBs;
    this.instanceName = instanceName;
    this.auLogsDir = auLogsDir;
  }

  public static HostMeta newInstance(String remotePID, String workDir, String auConfigFile, String hostname,
                                     List<String> PDBs, String instanceName, String auLogsDir)
  {
    return new HostMeta(remotePID, workDir, auConfigFile, hostname, PDBs, instanceName, auLogsDir);
  }

  public String getWorkDir()
  {
    return workDir;
  }

  public String getAuConfigFile()
  {
    return auConfigFile;
  }

  public String getHostname()
  {
    return hostname;
  }

  /**
   * Returns the same list that was given to newInstance, not a copy.
   */
  public List<String> getPDBs()
  {
    return PDBs;
  }

  public String getInstanceName()
  {
    return instanceName;
  }

  public String getAuLogsDir()
  {
    return auLogsDir;
  }

  @Override
  public String toString()
  {
    // With host n2, instance db2, pid 4711 and PDBs [P1, P2], this gives "n2 (db2, pid 4711): [P1,
    // P2] in …"; auConfigFile is left out.
    return hostname + " (" + instanceName + ", pid " + remotePID + "): " + PDBs + " in " + workDir + ", logs " + auLogsDir;
  }
}
