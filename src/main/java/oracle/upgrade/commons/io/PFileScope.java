/*
 * Three upgrade phases. Each one returns the fixed prefix used to name the pfile written at that
 * phase, through getFileNamePrefix.
 */
package oracle.upgrade.commons.io;

public enum PFileScope {
  BEFORE_UPGRADE {
    @Override
    public String getFileNamePrefix() {
      return "before_upgrade_pfile_";
    }
  },
  DURING_UPGRADE {
    @Override
    public String getFileNamePrefix() {
      return "during_upgrade_pfile_";
    }
  },
  AFTER_UPGRADE {
    @Override
    public String getFileNamePrefix() {
      return "after_upgrade_pfile_";
    }
  };

  public abstract String getFileNamePrefix();
}
