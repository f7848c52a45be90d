package oracle.upgrade.commons.dbinspector.tools;

/**
 * How serious a broken check rule is.
 */
public enum Severity {

    /**
     * Declaration order runs SUCCESS to ERROR, then RECOMMEND, so a comparison of ordinals puts
     * RECOMMEND above ERROR.
     */
    SUCCESS,
    INFO,
    WARNING,
    ERROR,
    RECOMMEND
}
