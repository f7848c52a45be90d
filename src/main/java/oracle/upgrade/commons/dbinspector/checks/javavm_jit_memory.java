/*
 * Builds a PL/SQL block that, when JAVAVM is loaded, reports the memory in megabytes that the
 * upgrade and later use of the Java JIT need, and where _ncomp_shared_objects_dir points.
 * checkCode only assembles the text and returns it as a PL/SQL action rather than running it; the
 * block's DBMS_OUTPUT lines carry the finding.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * javavm_jit_memory
 * <p>
 * Provides information on how much memory is required for the JIT leveraged
 * by the JAVAVM in the DB.
 */
@CheckInfo(
        lastModified = "02/24/2022",
        contact = "kwest",
        fixable = false)
public class javavm_jit_memory extends UpgradeCheck {

    /**
     *
     * @param engine ChecksEngine that represent the engine running this check.
     */
    public javavm_jit_memory(ChecksEngine engine) {
        // Applies to sources from V18 upward with no upper bound, at RECOMMEND severity, and may
        // run in PDBs.
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Version.V18;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V21;
        stage = Stage.PRECHECKS;
        severity = Severity.RECOMMEND;
    }

    /**
     * {@inheritDoc}
     *
     * @param oh SOURCE DB Oracle Home.
     * @param conName Name of the container.
     * @return the PL/SQL action that runs the check.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        // The CDB and root flags are spliced into the text as literal values, so only a non-CDB or
        // the CDB root computes figures, while other containers print SUCCESS. The base is 1.25 MB
        // for upgrade and 16 MB for use, and both are multiplied by DB_N_PDBS when it is above
        // zero: with 4 PDBs the line starts 5#64#. The third field is a single space when the
        // parameter is unset; otherwise it names the path. A WIN_NT port string prints SUCCESS
        // before the JAVAVM test runs.
        String checkCode = engine.assemble(
                "DECLARE",
                "upg_mbytes  NUMBER := 1.25;",
                "use_mbytes  NUMBER := 16;",
                "param       VARCHAR2(256) := '';",
                "",
                "BEGIN",
                "  -- Return success for WIN_NT platforms.",
                "  -- The JIT memory model is different on this platform",
                "  EXECUTE IMMEDIATE 'select dbms_utility.port_string from sys.dual'",
                "        INTO param;",
                "  IF instr(param,'WIN_NT') > 0 then",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  END IF;",
                "",
                "  param := '';",
                "  IF sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL THEN",
                "     -- We only want to print this once. The code below will calculate the",
                "     -- values needed for the single instance or all PDBs.",
                "     IF " + uc.isCdb() + " = FALSE OR " + engine.dbIsRoot(conName) + " THEN",
                "       IF DB_N_PDBS > 0 THEN",
                "         upg_mbytes := 1.25*DB_N_PDBS;",
                "         use_mbytes := 16*DB_N_PDBS;",
                "       END IF;",
                "",
                "       -- Check to see if _ncomp_shared_objects_dir is set",
                "       BEGIN",
                "         select value into param",
                "         from sys.v$parameter where name ='_ncomp_shared_objects_dir';",
                "         param := '_ncomp_shared_objects_dir is set and the path is ' || param;",
                "       EXCEPTION",
                "         WHEN NO_DATA_FOUND THEN",
                "           -- _ncomp_shared_objects_dir not set",
                "           param := ' ';",
                "       END;",
                "       -- always print if JAVAVM is loaded.",
                "       DBMS_OUTPUT.PUT_LINE(to_char(upg_mbytes) || '#' || to_char(use_mbytes) || '#' || param || '#');",
                "     ELSE",
                "       DBMS_OUTPUT.PUT_LINE('SUCCESS'); -- no print if other than ROOT for cdb.",
                "     END IF; -- DB_IS_CDB = FALSE OR db_is_root = TRUE",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS'); -- do not print if the JAVAVM is not loaded.",
                "  END IF; --  sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL",
                "END  javavm_jit_memory_check;",
                "/");

        // The block is returned unrun. Its output is either SUCCESS or the upg#use#param# line.
        return Action.newPlSqlAction(checkCode);
    }
}
