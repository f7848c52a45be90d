package oracle.upgrade.autoupgrade.noncdbtopdb;

/**
 * Options to proceed in the conversion process when the PDB
 * already exists.
 */
public enum PdbExistsAction {

  /**
   * Order and names may be relied on where the options are parsed from text.
   */
  SKIP,
  CONTINUE,
  ERROR

}
