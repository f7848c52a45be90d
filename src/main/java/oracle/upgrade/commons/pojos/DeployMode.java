package oracle.upgrade.commons.pojos;

/**
 * Run modes: ANALYZE or FIXUPS.
 */
public enum DeployMode {
  ANALYZE, FIXUPS;  
}
