package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * A check to fixup the OLAP_PAGE_POOL_SIZE parameter.
 * At DURING_UPGRADE and AFTER_UPGRADE the OLAP page pool size is set to its
 * default value. This is done by simply deleting the parameter's line from the
 * DURING_UPGRADE and AFTER_UPGRADE PFILEs.
 *
 */
@CheckInfo(
        contact = "dev_bravo",
        fixable = true,
        lastModified = "02/07/19"
)
public class olap_page_pool_size extends UpgradeCheck {
    private final String OLAP_PAGE_POOL_SIZE = "olap_page_pool_size";

    /**
     * @param engine
     */
    public olap_page_pool_size(ChecksEngine engine) {
        super(engine);
        //when true the check will run in all the containers (CDBs)
        PDBCompatible = false;
        fixable = true;

        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;

        introducedInRelease = Version.V18;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Check whether the parameter has a value at either a DURING_UPGRADE
     * or AFTER_UPGRADE PFILE.
     * @param oh Oracle Home
     * @param conName name of the Container
     * @return SUCCESS if no fixups needed, FAILURE otherwise
     * @throws Exception
     */
    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        String pFileParamValueBefore;
        String pFileParamValueDuring;
        String pFileParamValueAfter;

        // All three scopes are read up front. A null value means the parameter is absent from that
        // PFILE.
        pFileParamValueBefore = engine.getParamFromPFile(OLAP_PAGE_POOL_SIZE, PFileScope.BEFORE_UPGRADE);
        pFileParamValueDuring = engine.getParamFromPFile(OLAP_PAGE_POOL_SIZE, PFileScope.DURING_UPGRADE);
        pFileParamValueAfter = engine.getParamFromPFile(OLAP_PAGE_POOL_SIZE, PFileScope.AFTER_UPGRADE);

        // If it wasn't set before then we're not going to set it at any other
        // level
        if (pFileParamValueBefore == null) {
            return Action.newJavaResult("SUCCESS");
        }

        // If it wasn't set at DURING or AFTER levels then no fix-up to do
        if (pFileParamValueDuring == null
                && pFileParamValueAfter == null) {
            return Action.newJavaResult("SUCCESS");
        }
        // FAILURE only when the parameter is set in BEFORE_UPGRADE and also in DURING_UPGRADE or
        // AFTER_UPGRADE. For example, set before and after but not during still fails.
        return Action.newJavaResult("FAILURE");
        
    }

    /**
     * Fix up goes through the DURING_UPGRADE and AFTER_UPGRADE PFILEs
     * and deletes any line that uses the OLAP_PAGE_POOL_SIZE parameter,
     * setting it to its default.
     *
     * @param oh Oracle Home
     * @param conName name of the Container
     * @param run whether to fixup
     * @return the fixup action
     * @throws Exception
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {

        // A DELETE needs no value, so this stays null.
        String value;
        value = null;

        if (run) {
            // We don't know where the line is, so delete any lines
            // that refer to this parameter
            engine.fixUpPfile(OLAP_PAGE_POOL_SIZE,
                    value,
                    PFileOperation.DELETE,
                    PFileScope.DURING_UPGRADE);
            // Both later PFILEs always get the delete, even when only one of them held the
            // parameter. The BEFORE_UPGRADE PFILE is never changed here.
            engine.fixUpPfile(OLAP_PAGE_POOL_SIZE,
                    value,
                    PFileOperation.DELETE,
                    PFileScope.AFTER_UPGRADE);
        }

        return Action.newJavaFix();
    }

}
