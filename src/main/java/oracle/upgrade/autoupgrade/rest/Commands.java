package oracle.upgrade.autoupgrade.rest;

/**
 * The routes of the plug-in, named as the path templates of {@link AutoUpgradeServlet}.
 */
public enum Commands {
    TASK,
    TASKS,
    CONSOLE,
    LOG,
    PROGRESS,
    STATUS
}
