/*
 * Lists the option letters accepted for catctl and checks a given option against them
 * case-sensitively.
 */
package oracle.upgrade.commons.pojos;

import oracle.commonx.logger.UpgLogger;

/**
 * Option letters accepted for catctl.
 */
public enum CatctlValidArgs {
  n("n"),
  N("N"),
  t("t"),
  T("T"),
  z("z");

  private final String argOption;

  CatctlValidArgs(String argOption) {
    this.argOption = argOption;
  }

  /**
   * Returns true for n, N, T and z. For t it logs CATCTL_OPTION_OBSOLETE through the logger and
   * returns false. Any other string, such as "x" or null, also returns false.
   */
  public static boolean isArgValid(String argOption, UpgLogger m_logger) {
    for (CatctlValidArgs arg : CatctlValidArgs.values()) {
      if (arg.argOption.equals(argOption)) {
        switch (argOption) {
          case "t":
            m_logger.errorBoth("CATCTL_OPTION_OBSOLETE");
            break;
          default:
            return true;
        }
      }
    }
    return false;
  }

  public String getArgOption() {
    return argOption;
  }
}
