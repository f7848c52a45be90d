package oracle.patch.pojo;

/**
 * What the patch parameter asks to apply. RU, OJVM and OCW carry a version (e.g. RU:19.21), and
 * PATCH_NUMBER the bug numbers of single patches.
 */
public enum PatchApply {
    RECOMMENDED,
    RU,
    OJVM,
    OCW,
    /**
     * Selection by description knows only RU, OJVM and OCW.
     */
    BASE_IMAGE,
    PATCH_NUMBER
}
