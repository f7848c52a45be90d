package oracle.upgrade.commons.dbinspector.checks;

/**
 * Scope for a check.
 */
public enum CommonRunScope
{
  /**
   * ALL is the CommonCheck default; the other values narrow a check's runs.
   */
  ALL,
  AUTOPATCH,
  DATAPATCH;

}
