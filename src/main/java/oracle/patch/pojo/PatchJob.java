package oracle.patch.pojo;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;

/**
 * The work of the patch utility on one database entry of the config file.
 */
public class PatchJob extends CommonJob<PatchStage, PatchContext, PatchJob> {

    private static final long serialVersionUID = 1L;

    public PatchJob(final int jobId, final String sid, final String bootstrapSID) {
        super(jobId, sid, bootstrapSID);
    }

    /**
     * A CDB's restore point is kept under CDB$ROOT, a non-CDB's under its SID.
     */
    @Override
    public String getGrpName(final CommonConfig config) {
        // The SID is upper-cased before the lookup, so a lower-case SID finds the same entry.
        return grps.get(config.isCdb() ? "CDB$ROOT" : config.getSid().toUpperCase());
    }
}
