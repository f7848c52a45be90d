package oracle.upgrade.commons.dbinspector.tools;

/**
 * The runs an upgrade check belongs to: every run, or only upgrade, patching or datapatch runs.
 */
public enum RunScope {

    /**
     * ALL covers the three run kinds listed after it.
     */
    ALL,
    AUTOUPGRADE,
    AUTOPATCH,
    DATAPATCH
}
