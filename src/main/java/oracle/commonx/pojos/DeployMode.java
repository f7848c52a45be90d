package oracle.commonx.pojos;

/**
 * Run modes. FAST_DEPLOY is the deploy mode the tool switches to by itself; the user only sees DEPLOY.
 */
public enum DeployMode {
  ANALYZE, FIXUPS, DEPLOY, UPGRADE, POSTFIXUPS, CREATE_HOME, DOWNLOAD, FAST_DEPLOY;

  public boolean isDeploy() {
    return this == DEPLOY || this == FAST_DEPLOY;
  }

  public boolean isUpgradeOrPostFixups() {
    return this == UPGRADE || this == POSTFIXUPS;
  }

  public boolean isDownload() {
    return this == DOWNLOAD;
  }

  /**
   * @return false for the modes that only work on homes, not on databases
   */
  public boolean databaseRequired() {
    return this != CREATE_HOME && this != DOWNLOAD;
  }

  /**
   * @return the mode as the user asked for it
   */
  public DeployMode userDeployMode() {
    return this == FAST_DEPLOY ? DEPLOY : this;
  }
}
