/*
 * Fails the precheck when the DST_UPGRADE_STATE database property is anything but NONE. Nothing is
 * queried from Java. checkCode assembles an anonymous PL/SQL block and returns it as a PL/SQL
 * action, and the single DBMS_OUTPUT line it prints becomes the result. The type parameters pass
 * straight through to CommonCheck and CommonChecksEngine.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact = "devowner_e", fixable = false, lastModified = "08/08/18")
public class pending_dst_session<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public pending_dst_session(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = StageMapper.CommonStage.PRECHECKS;
        this.severity = Severity.ERROR;
        this.runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {

               // The doubled quotes inside the dynamic SQL string become the literal
               // 'DST_UPGRADE_STATE' when it runs. The block prints SUCCESS for NONE and otherwise
               // prints the state value itself, which becomes the reported result. If no such
               // property row exists, SELECT INTO raises NO_DATA_FOUND, which the block does not
               // handle. The closing / line ends the block for script-style execution.
               String checkCode = engine.assemble(
                       "DECLARE",
                       "    DST_US_VALUE      VARCHAR2(4000) :='';", 
                       "BEGIN", 
                       "    EXECUTE IMMEDIATE 'SELECT property_value", 
                       "                    FROM DATABASE_PROPERTIES", 
                       "                    WHERE PROPERTY_NAME = ''DST_UPGRADE_STATE'''", 
                       "    INTO DST_US_VALUE;", 
                       "  ", 
                       "    IF DST_US_VALUE = 'NONE' THEN", 
                       "        DBMS_OUTPUT.PUT_LINE('SUCCESS');", 
                       "    ELSE",
                       "        DBMS_OUTPUT.PUT_LINE(DST_US_VALUE);",
                       "    END IF;",
                       "END;",
                       "/");  
                
                return Action.newPlSqlAction(checkCode);
        }
    }
