/*
 * An upgrade job built on CommonJob with this module's Stage and ContextValues types. Its one
 * added behaviour picks the entry of the inherited grps lookup that belongs to the job, based on
 * the configured work option.
 */
package oracle.upgrade.commons.pojos;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UpgradeJob extends CommonJob<Stage,ContextValues,UpgradeJob> {
    private UpgradeJob(final int jobId, final String sid,final String bootstrapSID){
        super(jobId,sid,bootstrapSID);
    }

    public static UpgradeJob newInstance(final int jobId,final String sid, final String bootstrapSID){
        return new UpgradeJob(jobId,sid,bootstrapSID);
    }

    public static UpgradeJob newMockInstance(final int jobID,final String sid){
        return new UpgradeJob(jobID,sid,sid);
    }

    @Override
    public String getGrpName(final CommonConfig comcfg) {
        // The cast requires an UpgradeConfig; any other CommonConfig throws ClassCastException.
        final UpgradeConfig upgcfg = (UpgradeConfig)comcfg;
        final WorkOption o = upgcfg.getWorkOption();
        final String key;
        switch (o) {
            case normal :
            case proactiveFixups :
                // For a CDB the key is the root container name, so all jobs on that CDB share one
                // entry; otherwise the key is the database SID.
                key = upgcfg.isCdb() ? "CDB$ROOT" : upgcfg.getSID();
                break;
            case noncdb2pdb : case noncdb20 : case sameverpdb :
                key = upgcfg.getSID();
                break;
            case unplugPlug :
            case unplugRelocate :
                // The unplug work options return null without any lookup.
                return null;
            default:
                throw new IllegalArgumentException(o.name());
        }
        // Keys are looked up upper-cased, so SID "orcl" looks up "ORCL".
        return grps.get(key.toUpperCase());
    }
}
