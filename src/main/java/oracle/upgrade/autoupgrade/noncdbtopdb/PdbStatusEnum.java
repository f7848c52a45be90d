package oracle.upgrade.autoupgrade.noncdbtopdb;

/**
 * Define the list of StatusEnum used to specified the 
 * PDB or CDB status values
 *  
 **/
public enum PdbStatusEnum {
  
  /**
   * PDB status marked as unusable
   **/
  UNUSABLE,
  
  /**
   * PDB status marked as invalid
   **/
  INVALID,
  
  /**
   * PDB status marked as NEW
   **/
  NEW,

  /**
   * PDB status marked as normal
   **/
  NORMAL,
  
  /**
   * PDB status marked as unplugged
   **/ 
  UNPLUGGED,

  /**
   * PDB status marked as relocating
   **/ 
  RELOCATING,

  /**
   * PDB status marked as refreshing
   **/ 
  REFRESHING,

  /**
   * PDB status marked as relocated
   **/ 
  RELOCATED,

  /**
   * PDB status marked as stub
   **/ 
  STUB,

  /**
   * PDB status marked as standby
   **/ 
  STANDBY,

  /**
   * Status for anything else
   **/
  UNDEFINED;
}
