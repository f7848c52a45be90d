/*
 * Post-upgrade recommendation check on dictionary statistics. When the config enables it,
 * checkCode builds a PL/SQL block that prints SUCCESS only if gather_dictionary_stats ran after
 * the latest UPGRD_END entry in sys.registry$log and the database version is not below the high
 * version. In every other case the block prints FAILURE. fixUpCode returns a block that regathers
 * statistics for the SYS index I_OBJ# and then for the whole dictionary.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RootOrder;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo( contact = "bjones", fixable = true, lastModified = "07/18/22" )
public class post_dictionary<
CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>
> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {
  public post_dictionary(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = StageMapper.CommonStage.POSTCHECKS;
    this.severity = Severity.RECOMMEND;
    rootOrder = RootOrder.ROOTORDER;
    runScope = CommonRunScope.ALL;
  }

@Override
  public Action checkCode(String oh, String conName) {
    // A check switched off in the config reports SUCCESS without building any PL/SQL.
    if (config.isRunCheck(getClass()) == false) {
      return Action.newJavaResult("SUCCESS");
    }
    
	// aux goes into the block as a PL/SQL boolean literal. cmpVersions gives a negative result
	// when DB_VERSION_4_DOTS is lower than C_ORACLE_HIGH_VERSION_4_DOTS, so aux becomes TRUE,
	// correct_version turns FALSE, and the block prints FAILURE even when the statistics are
	// fresh.
	String aux="FALSE";
	if ( Utilities.cmpVersions(engine.val("DB_VERSION_4_DOTS"),engine.val("C_ORACLE_HIGH_VERSION_4_DOTS")) < 0 ) {
	  aux="TRUE";
	}
    
    // COUNT(1) over sys.dual with EXISTS can only yield 0 or 1. If registry$log has no UPGRD_END
    // row, MAX(OPTIME) is null and no start_time compares greater. The count is then 0 and the
    // block prints FAILURE.
    String checkCode =
      engine.assemble(
          "DECLARE",
          "dictionary_stats_recent  NUMBER;",
          "correct_version          boolean := TRUE;",
          "BEGIN",
          "  -- check produced for "+conName, 
          "  IF "+aux+" THEN",
          "     correct_version := FALSE; ",
          "  END IF;",
          "",
          "  select COUNT(1) INTO dictionary_stats_recent from sys.dual where exists(",
          "          select distinct operation ",
          "  from SYS.DBA_OPTSTAT_OPERATIONS ",
          "      where operation ='gather_dictionary_stats' ",
          "      and start_time > (select max(OPTIME) from sys.registry$log",
          "      where cid ='UPGRD_END'));",
          "",
          "  IF (dictionary_stats_recent = 1 and correct_version)",
          "  THEN",
          "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
          "  ELSE",
          "    -- this CHECK always fails... it always produces the recommendations.",
          "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
          "  END IF; ",
          "END;",
          "/");
    return Action.newPlSqlAction(checkCode); 
  }


  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
	      // force => true makes DBMS_STATS gather the I_OBJ# index statistics even if they are
	      // locked, before the dictionary-wide pass.
	      String fixUpCode = 
	      engine.assemble(
	          "DECLARE", 
	          "BEGIN",
	          "   SYS.DBMS_STATS.GATHER_INDEX_STATS(ownname => 'SYS', indname => 'I_OBJ#', force => true);", 
	          "  SYS.DBMS_STATS.GATHER_DICTIONARY_STATS;",
	          "END;",
	          "/");
	      return Action.newPlSqlAction( fixUpCode );
  }  
}
