package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;

/**
 * Checks the state of the JVM mitigation (SYS.DBMS_JAVA_DEV_TRG trigger) in the source database.
 */
@CheckInfo(contact="least", fixable=true, lastModified="02/25/21")
public class jvm_mitigation_patch<INPUT extends CommonConfig,
                                  STAGE extends Enum<STAGE> & StageMethods, 
                                  CONTEXT extends Enum<CONTEXT>,
                                  JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<INPUT, STAGE,CONTEXT,JOB> {
    /**
     * Unlike the RAC check, this one runs in every run scope and its problem can be fixed.
     */
    public jvm_mitigation_patch(CommonChecksEngine<INPUT, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        this.PDBCompatible=true;
        this.fixable=true;
        this.minIncVersion=Constants.NONE;
        this.maxExcVersion=Constants.NONE;
        this.stage= StageMapper.CommonStage.PRECHECKS;
        this.severity=Severity.ERROR;
        this.runScope=CommonRunScope.ALL;
    }

    /**
     * Succeeds when JAVAVM is not installed or when no enabled SYS.DBMS_JAVA_DEV_TRG trigger
     * exists; otherwise reports the database and Oracle versions.
     * @param oh ORACLE_HOME of the database.
     * @param conName Name of the container of the component.
     * @return the action from checkCode
     * @throws SQLException if an error with the DB connection is present
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // A container without JAVAVM needs no trigger check.
        if(!engine.hasComponent(conName, Component.CompId.JAVAVM)){
            return Action.newJavaResult("SUCCESS");
        }else{
            String jvmTriggerQuery = String.join(" "
            , "select COUNT(1)"
            , "from sys.dba_triggers"
            , "where trigger_name='DBMS_JAVA_DEV_TRG' and"
            , "      owner='SYS' and"
            , "      status='ENABLED';"
            );
            String jvmTriggerResult = this.sql.simpleQuery(conName, jvmTriggerQuery);
            // Only an explicit zero count passes. A null result fails the check, and a non-numeric
            // result throws NumberFormatException. On failure the result is
            // "dbVersion#versionReport".
            if(jvmTriggerResult != null && Integer.parseInt(jvmTriggerResult) == 0) {
                return Action.newJavaResult("SUCCESS");
            } else {
                return Action.newJavaResult(engine.val("DB_VERSION_4_DOTS")
                    + "#" + engine.val("C_ORACLE_VERSION_REPORT"));
            }
        }
    }

    /**
     * Runs SYS.DBMS_JAVA_DEV.ENABLE, setting _oracle_script first when the EXECUTE grant
     * to ORACLE_JAVA_DEV is common.
     * @param oh ORACLE_HOME of the database.
     * @param conName Container for which the fixup will be done
     * @param run If false, nothing is executed
     * @return a java fix action
     * @throws java.sql.SQLException If a connection error, rethrow the error
     * @throws java.io.IOException
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException, IOException {
        // A dry run returns the fix action without touching the database.
        if (!run) {
            return Action.newJavaFix();
        }
        boolean useOracleScript;
        // dba_tab_privs has a COMMON column only from 12.1, so older sources skip the query and
        // never set _oracle_script.
        if(Utilities.cmpVersions(config.getSourceVersion(), Version.V121) >= 0){
            String commonQuery = String.join(" "
            , "select count(*)"
            , "from sys.dba_tab_privs"
            , "where common = 'YES' and"
            , "      grantee = 'ORACLE_JAVA_DEV' and"
            , "      privilege = 'EXECUTE' and"
            , "      owner = 'SYS' and"
            , "      type = 'PACKAGE';"
            );

            String queryResult = this.sql.simpleQuery(conName, commonQuery);

            // A null query result is treated as no common grant.
            useOracleScript = queryResult != null && Integer.parseInt(queryResult) > 0;
        }else{
            useOracleScript = false;
        }

        // When _oracle_script is not needed, the first element is empty and the script starts with
        // a blank line.
        String fixupCode = String.join(Constants.NEW_LINE
            , useOracleScript ? "alter session set \"_oracle_script\" = true;" : ""
            ,"execute SYS.DBMS_JAVA_DEV.ENABLE;"
        );

        // The script's output is ignored. A SQLException propagates to the caller.
        this.sql.quickSQL(conName, fixupCode);
        return Action.newJavaFix();
    }

}
