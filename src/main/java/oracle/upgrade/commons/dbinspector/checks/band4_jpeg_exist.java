/*
 * Builds an upgrade precheck that looks for any GeoRaster column whose raster metadata combines a
 * band block size of 4 with JPEG-F or JPEG-B compression. The constructor sets the version window
 * and severity inherited from UpgradeCheck. checkCode only assembles PL/SQL text and wraps it as a
 * PL/SQL action, so the verdict is the SUCCESS or FAILURE line the block prints when the engine
 * runs it. The block passes at once when either the SDO registry entry or the MDSYS sysdata table
 * is absent, and it stops scanning at the first matching column.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "checkowner1", fixable = false, lastModified = "07/14/23")
public class band4_jpeg_exist extends UpgradeCheck {

    /**
     * Applies to sources from release 19 inclusive up to release 23 exclusive. The check can run
     * inside a PDB, is reported as a blocking error in the prechecks stage, and has no automatic
     * fix.
     */
    public band4_jpeg_exist(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Version.V19;
        maxExcVersion = Version.V23;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A registered column name may be a dotted path, so the inner WHILE splits it at each dot
        // and enquotes every segment. For example, with "A.B", idx2 is 2, the first segment
        // substr(1,1) is "A", idx1 becomes 3, no further dot is found, and the tail substr from 3
        // is "B", giving "A"."B". The owner is enquoted with the capitalize flag false, so its
        // stored case is kept. The dynamic query adds rownum <= 1, so each table is scanned only
        // until one hit is found. cnt is reset once before the loop, so the final IF sees the
        // count from the last table checked, and the loop leaves as soon as that count is
        // positive.
        String checkCode = engine.assemble(
                "   DECLARE",
                "       m_cur           sys_refcursor;",
                "       stmt            varchar2(1000);",
                "       sdo_owner       DBMS_QUOTED_ID;",
                "       owner           DBMS_QUOTED_ID;",
                "       table_name      DBMS_QUOTED_ID;",
                "       tab_name        DBMS_QUOTED_ID;",
                "       column_name     DBMS_QUOTED_ID;",
                "       col_name1       DBMS_QUOTED_ID;",
                "       col_name2       DBMS_QUOTED_ID;",
                "       idx1            number;",
                "       idx2            number;",
                "       cnt             number := 0;",
                "       v_count         number;",
                "",
                "   BEGIN",
                "",
                "   -- ensure GeoRaster registry exists",
                "   SELECT COUNT(*) INTO v_count FROM sys.registry$ WHERE cid = 'SDO';",
                "",
                "   SELECT COUNT(*) INTO cnt FROM sys.dba_tables",
                "   WHERE owner='MDSYS' AND table_name = 'SDO_GEOR_SYSDATA_TABLE';",
                "",
                "   IF cnt = 0 OR v_count = 0 THEN",
                "       dbms_output.put_line('SUCCESS');",
                "       return;",
                "   END IF;",
                "",
                "   cnt := 0;",
                "   -- retrieve the georaster columns from the registry",
                "   OPEN m_cur FOR",
                "       'SELECT UNIQUE sdo_owner, georaster_table_name, georaster_column_name' ||",
                "       ' FROM mdsys.sdo_geor_sysdata_table ' ||",
                "       ' ORDER BY sdo_owner, georaster_table_name, georaster_column_name';",
                "   LOOP",
                "       FETCH m_cur INTO sdo_owner, table_name, column_name;",
                "       EXIT WHEN m_cur%NOTFOUND;",
                "",
                "       -- enquote the owner and table name",
                "       owner := sys.dbms_assert.enquote_name(sdo_owner, false);",
                "       tab_name := sys.dbms_assert.enquote_name(table_name);",
                "",
                "       -- enquote column_name",
                "       col_name1 := column_name;",
                "       col_name2 := null;",
                "       idx1 := 1;",
                "       idx2 := instr(col_name1, '.');",
                "       WHILE (idx2  > 0) LOOP",
                "           IF col_name2 is null THEN",
                "               col_name2 := sys.dbms_assert.enquote_name(substr(col_name1, idx1, idx2-idx1));",
                "           ELSE",
                "               col_name2 := col_name2 || '.' || sys.dbms_assert.enquote_name(substr(col_name1, idx1, idx2-idx1));",
                "           END IF;",
                "",
                "           idx1 := idx2 + 1;",
                "           idx2 := instr(col_name1, '.', idx1);",
                "       END LOOP;",
                "       IF col_name2 IS null THEN",
                "           col_name2 := sys.dbms_assert.enquote_name(substr(col_name1, idx1));",
                "       ELSE",
                "           col_name2 := col_name2 || '.' || sys.dbms_assert.enquote_name(substr(col_name1, idx1));",
                "       END IF;",
                "",
                "-- check the georaster column",
                "       stmt := ' SELECT COUNT(*) FROM ' ||",
                "               owner || '.' || tab_name || ' t ' ||",
                "               ' where  ' ||",
                "               ' xmlexists( ' ||",
                "               '''declare default element namespace ' ||",
                "               ' \"http://xmlns.oracle.com/spatial/georaster\";' ||",
                "               ' $p/georasterMetadata/rasterInfo[blocking/bandBlockSize=4 and ' ||",
                "               ' compression/type=(\"JPEG-F\",\"JPEG-B\")] ''  ' ||",
                "               ' passing t.' ||col_name2||'.metadata as \"p\") ' ||",
                "               '  and rownum <= 1';",
                "",
                "       execute immediate stmt into cnt;",
                "",
                "       -- quit when the first problematic object is found.",
                "       if cnt > 0 then",
                "           exit;",
                "       end if;",
                "",
                "   end loop;",
                "",
                "   IF CNT = 0 THEN",
                "       dbms_output.put_line('SUCCESS');",
                "   ELSE",
                "       dbms_output.put_line('FAILURE');",
                "   END IF;",
                "",
                "end;",
                "/");

        // The action carries only the script text; nothing is executed here.
        return Action.newPlSqlAction(checkCode);
    }
}
