/*
 * Warns before upgrade when objects with oracle_maintained 'N' depend on X$ fixed tables, leaving
 * out object names that start with QT or AQ. checkCode builds a PL/SQL block that first counts
 * such dependent objects plus synonyms on them, and prints SUCCESS when the total is zero.
 * Otherwise it lists the objects and synonyms and prints them, each followed by a space, then '#'
 * and the count.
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

@CheckInfo(contact = "ownerc", fixable = false, lastModified = "02/28/2019")
public class fixed_tables_dependency extends UpgradeCheck {

  public fixed_tables_dependency(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = false;

    // There are no source version bounds; the check exists from release V21.
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V21 ;

    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;

  }

  /**
   * On a nonzero count, a cursor lists each object as type then owner.name, for example 'VIEW
   * APP.V1'. For PUBLIC owners the entry is 'PUBLIC ', then the type, then the name. Each synonym
   * is listed as owner, ' SYNONYM ', then its name. Entries are appended, each with a trailing
   * space, into a 4000-character buffer. A VALUE_ERROR from overflowing that buffer is caught
   * inside the loop and prints an incomplete-list line with the count. The last line printed is
   * the buffer, '#', then the count, for example 'VIEW APP.V1 #1'.
   */
  @Override
  public Action checkCode(String oh, String conName) {

    // The count query runs as dynamic SQL, so its literals are written with doubled quotes. It
    // adds two counts: distinct owner, type and name combinations of qualifying objects that
    // depend on an X$ table, and distinct synonyms whose table_name is one of those object names.
    // For example, three such views plus one synonym pointing at one of them give 4.
    String checkCode = engine.assemble(
        "DECLARE",

        "  depend_object_count NUMBER := 0;",
        "  dependency_text     VARCHAR2(256):='';",
        "  dependency_string   VARCHAR2(4000);",
        "  c_deplist          SYS_REFCURSOR;",
        "", // ..readability spacer
        "BEGIN",
        "    EXECUTE IMMEDIATE",
        "        'select sum(depobj) from (",
        "         select count(distinct(o.owner||o.object_type||o.object_name)) depobj",
        "         from sys.dba_objects o,  sys.v$fixed_table f, sys.dependency$ d",
        "         where f.object_id=d.p_obj#",
        "         and d.d_obj#=o.object_id",
        "           and o.oracle_maintained=''N'' ",
        "         and o.object_name not like ''QT%''",
        "         and o.object_name not like ''AQ%''",
        "         and f.name like ''X$%''",
        "         UNION ALL",
        "         select count(distinct owner||synonym_name) depobj",
        "         from sys.dba_synonyms ",
        "         where table_name in (select o.object_name",
        "         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d",
        "         where f.object_id=d.p_obj#",
        "         and d.d_obj#=o.object_id",
        "         and o.oracle_maintained=''N''",
        "         and o.object_name not like ''QT%''",
        "         and o.object_name not like ''AQ%''",
        "         and f.name like ''X$%''))'",
        "    INTO depend_object_count;",

        "  IF (depend_object_count=0)",
        "  THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",

        "     OPEN c_deplist FOR",
        "           select distinct decode(o.owner,'PUBLIC',o.owner||' ',o.object_type||' ')||decode(o.owner,'PUBLIC',o.object_type||' ',o.owner||'.')||o.object_name",
        "         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d",
        "         where f.object_id=d.p_obj#",
        "         and d.d_obj#=o.object_id",
        "         and o.oracle_maintained='N'",
        "         and o.object_name not like 'QT%'",
        "         and o.object_name not like 'AQ%'",
        "         and f.name like 'X$%'",
        "         UNION ALL",
        "         select distinct decode(s.owner,'PUBLIC',s.owner||' SYNONYM ',s.owner||' SYNONYM ')||s.synonym_name",
        "         from sys.dba_synonyms s",
        "         where(table_owner, table_name) in (",
        "         select o.owner,o.object_name ",
        "         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d",
        "         where f.object_id=d.p_obj#",
        "         and d.d_obj#=o.object_id",
        "         and o.oracle_maintained='N'",
        "         and o.object_name not like 'QT%'",
        "         and o.object_name not like 'AQ%'",
        "         and f.name like 'X$%');",
        "        LOOP ",
        "             BEGIN",
        "            FETCH c_deplist INTO  dependency_text;",
        "            EXIT WHEN c_deplist%NOTFOUND;",
        "                    dependency_string:=dependency_string||dependency_text||' ';",
        "        EXCEPTION",
        "                     WHEN VALUE_ERROR THEN -- filled up dependency_string string, so just show what is there",
        "                DBMS_OUTPUT.PUT_LINE(' (incomplete list)#' || depend_object_count);",
        "             END;",
        "        END LOOP;",
        "     CLOSE c_deplist;",
        "                DBMS_OUTPUT.PUT_LINE(dependency_string || '#' || depend_object_count);",
        "  END IF;",
        "END fixed_tables_dependency_check;",
        "/");

    return Action.newPlSqlAction(checkCode);
  }

}
