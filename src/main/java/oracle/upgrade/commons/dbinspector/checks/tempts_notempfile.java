package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM127;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO100;
import oracle.commons.utils.errors.SQL100;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Flags a failure if there is no tempfile adding to the DEFTMPTS or TS in charge of temporary segments.
 * Proposes the addition of a default size tempfile, and in case the temporary ts in use is a tsgroup, it
 * creates an alternative temporary tablespace inside that group.
 *
 */
@CheckInfo(
        contact = "jdoe",
        fixable = true,
        lastModified = "02/28/19"
)
public class tempts_notempfile<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public tempts_notempfile(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);

        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        String valid_scenario = "";
        String deftmpts = "";

        String query = "SELECT TEMPORARY_TABLESPACE " +
                "    FROM SYS.DBA_USERS A " +
                "    WHERE UPPER(USERNAME)='SYS';";
        // The name read here is spliced unquoted into every later query, so the rest of the check
        // assumes a plain tablespace name.
        deftmpts = sql.simpleQuery(conName,query);

        //checking if the DEFAULT TEMPORARY TS is actually a TEMP TSGROUP
        query = "SELECT DECODE(COUNT(1), 0,'NO','YES')    FROM SYS.DBA_TABLESPACE_GROUPS " +
                "   WHERE GROUP_NAME='" +  deftmpts + "';";
        String deftsisgroup = sql.simpleQuery(conName, query);
        // Only the exact string "YES" selects the group branch; any other result, including an
        // empty one, is handled as a plain tablespace.
        if(deftsisgroup.equals("YES")){

            //Now we check if the tsgroup has any associated tempfile
            query="SELECT COUNT(A.TABLESPACE_NAME)         FROM SYS.DBA_TABLESPACE_GROUPS A JOIN SYS.DBA_TEMP_FILES B " +
                    "       ON(A.TABLESPACE_NAME=B.TABLESPACE_NAME)        WHERE A.GROUP_NAME='" + deftmpts + "';";
            // A group passes as soon as any one of its member tablespaces has a tempfile, because
            // the join counts all members together.
            String groupts = sql.quickSQL(conName, query).get(0);
            if(groupts.equals("0")){
                valid_scenario = "NO";
                //as we have no real tempfiles associated we shall report tablespace names from dba_ts_groups
                StringBuilder t_deftmpts = new StringBuilder();
                t_deftmpts.append("GROUP_NAME       TABLESPACE_NAME").append(System.getProperty("line.separator"));
                query=" SELECT TABLESPACE_NAME FROM SYS.DBA_TABLESPACE_GROUPS " +
                        "WHERE GROUP_NAME='" + deftmpts + "';";

                List<String> p_tablespace_names = sql.quickSQL(conName, query);

                for(String tablespaceName : p_tablespace_names){
                    t_deftmpts.append(deftmpts).append(" ").append(tablespaceName).append(System.getProperty("line.separator"));
                }

                // On failure the result text becomes a GROUP_NAME/TABLESPACE_NAME table with one
                // row per member, not the bare group name.
                deftmpts = t_deftmpts.toString();
            }else{
                valid_scenario="YES";
            }

        }else{
            //checking if the normal default TS is truly temporary or not (ie has any tf)
            query="SELECT COUNT(TABLESPACE_NAME)        FROM SYS.DBA_TEMP_FILES " +
                    "       WHERE TABLESPACE_NAME='" + deftmpts + "';";

            String inv_ts = sql.simpleQuery(conName, query);
            // Integer.parseInt throws NumberFormatException if the count comes back empty or
            // non-numeric.
            if(Integer.parseInt(inv_ts)>0){
                valid_scenario="YES";
            }else{
                valid_scenario="NO";
            }
        }
        // The check reports "SUCCESS" or the offending name or table, so the caller treats any
        // other text as a failure listing.
        if(valid_scenario.equals("YES"))
            return Action.newJavaResult("SUCCESS");
        else
            return Action.newJavaResult(deftmpts);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws CommonException {

        try {
            if (run) {

                // This value is handed to getTmpTSLocation as the minimum free space and is also
                // the source of the tempfile size.
                final long mintemp_ts = 75000000; // min required 75MB tmp ts... usable (from storage must be more)
                // 75000000 / 125000 = 600, so the size clause is "600M". Changing mintemp_ts
                // changes both the space check and the file size.
                final String ttssize = (mintemp_ts / 125000) + "M";

                //Finding out the temporary default tablespace for sys
                String query = engine.assemble("SELECT TTS.NAME TEMPORARY_TABLESPACE",
                        "FROM SYS.USER$ U LEFT OUTER JOIN SYS.RESOURCE_GROUP_MAPPING$ CGM",
                        "       ON (CGM.ATTRIBUTE = 'ORACLE_USER' AND CGM.STATUS = 'ACTIVE' AND",
                        "      CGM.VALUE = U.NAME),",
                        "       SYS.TS$ DTS, SYS.TS$ TTS, SYS.PROFNAME$ P,",
                        "       SYS.USER_ASTATUS_MAP M, SYS.PROFILE$ PR, SYS.PROFILE$ DP",
                        "WHERE U.DATATS# = DTS.TS#",
                        "       AND U.RESOURCE$ = P.PROFILE#",
                        "       AND U.TEMPTS# = TTS.TS#",
                        "       AND ((U.ASTATUS = M.STATUS#) OR" ,
                        "       (U.ASTATUS = (M.STATUS# + 16 - BITAND(M.STATUS#, 16))))",
                        "       AND U.TYPE# = 1",
                        "       AND U.RESOURCE$ = PR.PROFILE#",
                        "       AND DP.PROFILE# = 0",
                        "       AND DP.TYPE#=1",
                        "       AND DP.RESOURCE#=1",
                        "       AND PR.TYPE# = 1",
                        "       AND PR.RESOURCE# = 1",
                        "AND UPPER(U.NAME) = 'SYS';");
                // The SYS user's temporary tablespace is read from the dictionary base tables, so
                // the fixup does not depend on the DBA_USERS view that checkCode uses.
                String deftmpts = sql.quickSQL(conName, query).get(0);

                //Now we check if this deftmpts is inside a TS tagged as temporary + tsgroup
                query="SELECT DECODE(COUNT(ts2.name), 0,'NO','YES') \n" +
                        "FROM SYS.TS$ TS, SYS.TS$ TS2                 \n" +
                        "WHERE TS.ONLINE$ != 3                        \n" +
                        "AND BITAND(TS.FLAGS,1024) = 1024             \n" +
                        "AND TS.DFLMAXEXT  = TS2.TS#                  \n" +
                        "AND TS2.NAME = 'DEFTMPTS';";
                // The name is swapped in by plain text replacement, so a name containing the token
                // DEFTMPTS would be rewritten as well.
                query = query.replace("DEFTMPTS", deftmpts);

                String deftsisgroup = sql.quickSQL(conName, query).get(0);

                //we need to define a permanent location to store the tempfile in the task
                //we shall calculate the size we need to provide to ensure it's valid to regather data and upgrade
                //we rely on 1MB of datafile = 125pages the session needs for op... let's fix an amount most reasonable avoid querying
                String targetPath = getTmpTSLocation(conName, mintemp_ts);

                //lets get the name of the new tempfile(lets not query if we can work-out names)
                String autoUpgTSName = getTmpTSName(conName);

                String statement;
                // A group cannot take a tempfile itself, so for a group a new temporary tablespace
                // is created inside it. A single tablespace gets a new autoextending tempfile
                // instead.
                if(deftsisgroup.equals("YES")){
                    statement = "CREATE TEMPORARY TABLESPACE NEWTMPTS " +
                            "TEMPFILE 'TEMPFILELOCATION' " +
                            "SIZE TMPTSSIZEMB " +
                            "TABLESPACE GROUP TEMPGRPQ;";

                    // Each placeholder is replaced in turn, and every token replaces all of its
                    // occurrences. A replacement value that contains a later token would be
                    // replaced again.
                    statement = statement.replace("NEWTMPTS", autoUpgTSName);
                    statement = statement.replace("TEMPFILELOCATION", targetPath);
                    statement = statement.replace("TMPTSSIZEMB", ttssize);
                    statement = statement.replace("TEMPGRPQ", deftmpts);
                }else{
                    statement = "ALTER TABLESPACE TEMPTSNAME " +
                            "ADD TEMPFILE 'TEMPFILELOCATION' " +
                            "SIZE TMPTSSIZEMB " +
                            "AUTOEXTEND ON;";

                    statement = statement.replace("TEMPTSNAME", deftmpts);
                    statement = statement.replace("TEMPFILELOCATION", targetPath);
                    statement = statement.replace("TMPTSSIZEMB", ttssize);
                }

                logger.info(lang.entxt("CHECK_TEMPTS_NOTEMPFILE_MSG", targetPath, ttssize, conName));

                //Running the sql statement
                sql.quickSQL(conName, statement);
            }
        } catch (SQLException sqlE) {
            throw new SQL100(sqlE);
        }

        return Action.newJavaFix();
    }

    private String getTmpTSLocation(String conName, long mintemp_ts) throws CommonException {
        String query;
        // Both queries resolve to the path of a SYSTEM datafile, and its directory is used to hold
        // the new tempfile. The CDB form limits the file list to the current container.
        if(engine.getConfig().isCdb()){
            query = engine.assemble("SELECT DBADF.FILE_NAME","FROM (",
                    "   select v.name FILE_NAME, ts.name TABLESPACE_NAME",
                    "   from sys.file$ f, sys.ts$ ts, sys.v$dbfile v,",
                    "        (select * from sys.x$kccfe",
                    "         where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) fe",
                    "   where v.file# = f.file#",
                    "     and f.spare1 is NULL",
                    "     and f.ts# = ts.ts#",
                    "     and fe.fenum = f.file#",
                    "   union all",
                    "   select",
                    "          v.name, ts.name",
                    "   from sys.v$dbfile v, sys.file$ f, sys.x$ktfbhc hc, sys.ts$ ts,",
                    "        (select * from sys.x$kccfe",
                    "         where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) fe",
                    "   where v.file# = f.file#",
                    "     and f.spare1 is NOT NULL",
                    "     and v.file# = hc.ktfbhcafno",
                    "     and hc.ktfbhctsn = ts.ts#",
                    "     and fe.fenum = f.file#",
                    "   ) DBADF --DBA_DATA_FILES ",
                    "WHERE UPPER(DBADF.TABLESPACE_NAME)='SYSTEM'",
                    "AND ROWNUM = 1;");
        }else{
            query = engine.assemble("select v.name-- FILE_NAME",
                    "from sys.file$ f, sys.ts$ ts, sys.v$dbfile v, sys.x$kccfe fe",
                    "where v.file# = f.file#",
                    "  and f.spare1 is NULL",
                    "  and f.ts# = ts.ts#",
                    "  and fe.fenum = f.file#",
                    "union all",
                    "select v.name",
                    "from sys.v$dbfile v, sys.file$ f, sys.x$ktfbhc hc, sys.ts$ ts, sys.x$kccfe fe",
                    "where v.file# = f.file#",
                    "  and f.spare1 is NOT NULL",
                    "  and v.file# = hc.ktfbhcafno",
                    "  and hc.ktfbhctsn = ts.ts#",
                    "  and fe.fenum = f.file#",
                    "  and ROWNUM = 1",
                    "  and UPPER(ts.name)='SYSTEM';");
        }

        String targetPath;
        try {
            //C:\ORACLE\ORADATA\UPGDB\System01.DBF FILENAME
            String systemTS = sql.quickSQL(conName, query).get(0);

            // C:\\ORACLE\\ORADATA\\UPGDB
            targetPath=systemTS.substring(0, systemTS.lastIndexOf(File.separator));

            // Validating enough space in disk(min 75MB tmp...usable must be more than that)
            // need to work-out mount point free size of above target path
            try{
                long usableGigas = Utilities.getUsableSpace(engine.getConfig(), targetPath, logger);
                // The usable-space value is compared directly with the byte count of mintemp_ts,
                // with no conversion.
                if(usableGigas<=mintemp_ts){
                    throw new COM127(targetPath, mintemp_ts);
                }
            }catch (IOException io){
                throw new IO100(io);
            }

            //based on above path we guess where we shall store the tempfile
            targetPath=targetPath + File.separator;

            // first free Auto Upgrade temp file name: aupgtemp0n.dbf
            for(int i=0; i<1000; i++){
                String tmp="aupgtemp0" + i + ".dbf";
                if(! new File(targetPath + tmp).exists()){
                    targetPath=targetPath + tmp;
                    break;
                }
            }

        } catch (SQLException e) {
            throw new SQL100(e);
        }

        return targetPath;
    }

    private String getTmpTSName(String conName) throws SQLException {
        String autoUpgTSName="AUPGTEMP0";  //default auto upgrade temporary tablespace name
        int idx=0;

        String query;
        if(engine.getConfig().isCdb()){
            query = engine.assemble("SELECT /*+ ordered use_nl(hc) */","       upper(ts.name) TABLESPACE_NAME",
                    "from sys.x$kccfn v, sys.x$ktfthc hc, sys.ts$ ts,",
                    "     (select * from  sys.x$kcctf",
                    "      where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) tf",
                    "where v.fntyp = 7 and v.fnnam is not null",
                    "  and v.fnfno = hc.ktfthctfno",
                    "  and hc.ktfthctsn = ts.ts#",
                    "  and v.fnfno = tf.tfnum",
                    "  and tf.tffnh = v.fnnum",
                    "  and tf.tfdup != 0",
                    "  and bitand(tf.tfsta, 32) <> 32;");
        }else{
            query = engine.assemble("select /*+ ordered use_nl(hc) */","       upper(ts.name)",
                    "from sys.x$kccfn v, sys.x$ktfthc hc, sys.ts$ ts, sys.x$kcctf tf",
                    "where v.fntyp = 7 and v.fnnam is not null",
                    "  and v.fnfno = hc.ktfthctfno",
                    "  and hc.ktfthctsn = ts.ts#",
                    "  and v.fnfno = tf.tfnum",
                    "  and tf.tffnh = v.fnnum",
                    "  and tf.tfdup != 0",
                    "  and bitand(tf.tfsta, 32) <> 32;");
        }
        List<String> tempts = sql.quickSQL(conName, query);

        // the first AUPGTEMP0n candidate that no temporary tablespace already uses is taken
        while(tempts.contains(autoUpgTSName)){
            autoUpgTSName= "AUPGTEMP0" + (++idx);
        }

        return autoUpgTSName;
    }


}
