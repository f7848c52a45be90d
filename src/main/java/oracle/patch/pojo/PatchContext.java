package oracle.patch.pojo;

/**
 * The keys of the values a patch job keeps for its stages.
 */
public enum PatchContext {
    /**
     * The patches the job installs, a list of {@link oracle.patch.patchzip.Patchable}.
     */
    PATCHES_TO_INSTALL,
    /**
     * The keys the checks keep their data under, as the shared code names them.
     */
    steady_data,
    /**
     * The checks keep the fixups of every stage under this one key.
     */
    fix_ups_list,
    successful_fixups
}
