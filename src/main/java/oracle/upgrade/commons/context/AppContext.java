package oracle.upgrade.commons.context;

import oracle.upgrade.commons.lang.LangSettings;

/**
 * Simple class used to keep track of the app specific settings
 * This class has static only members.
 */
public class AppContext {
  
  /**
   * Type of tool where the app is running
   */
  public enum AppType {
    PREUPGRADE,
    AUTOUPGRADE
  }
  /**
   * These default language settings stay in use until setAppSettings picks settings for a specific
   * tool.
   */
  public static LangSettings lang = new LangSettings();
  public static AppType appType = null;

  /**
   * A null app type sets appType to null but leaves lang unchanged.
   */
  public static void setAppSettings(AppType app) {
    appType = app;
    if (app == AppType.AUTOUPGRADE) {
      AppContext.loadAutoupgradeConfig();
    }
    if (app == AppType.PREUPGRADE) {
      AppContext.loadPreupgradeConfig();
    }
  }
  
  private static void loadPreupgradeConfig() {
    lang = new LangSettings(AppType.PREUPGRADE);
  }
  
  private static void loadAutoupgradeConfig() {
    lang = new LangSettings(AppType.AUTOUPGRADE);
  }
}
