package oracle.patch.pojo;

/**
 * The stages of a patch job: installing the patches into the new home, then moving the database
 * to it with the upgrade utility.
 */
public enum PatchStage {
    OPATCH,
    AUTOUPGRADE
}
