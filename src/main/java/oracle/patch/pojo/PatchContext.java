package oracle.patch.pojo;

/**
 * The keys of the values a patch job keeps for its stages.
 */
public enum PatchContext {
    /**
     * The patches the job installs, a list of {@link oracle.patch.patchzip.Patchable}.
     */
    PATCHES_TO_INSTALL
}
