package oracle.upgrade.commons.dbinspector;

/**
 * All the returning codes from actions (fix up or check)
 */
public enum FxRun
{
  /**
   * Adding or reordering constants changes their ordinal() values.
   */
  YES,
  NO,
  NOT_AVAILABLE,
  SKIP
}
