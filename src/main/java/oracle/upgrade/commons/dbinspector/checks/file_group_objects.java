/*
 * Reports objects of type FILE GROUP in DBA_OBJECTS as a blocking error for sources from V19 up to
 * V23, runnable in a PDB or non-CDB, with no fixup. checkCode runs one query through sql.quickSQL
 * and turns the rows into a Java result string for the engine.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * --------------------------------------------------------------------------------
 * metal$com$.checks.generic.file_group_objects
 * --------------------------------------------------------------------------------
 *
 * Purpose/description:
 *
 *   This check verifies if there are objects with any file group associated in the
 *   source database.
 *
 */
@CheckInfo(contact = "CRGOGONZ", fixable = false, lastModified = "06/07/23" )
public class file_group_objects extends UpgradeCheck {
    public file_group_objects(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true; // runs from PDB or Non-CDB
        fixable = false; // has not fixup code
        minIncVersion = Version.V19;
        maxExcVersion = Version.V23;
        stage = Stage.PRECHECKS; // runs in Stage PRECHECKS
        severity = Severity.ERROR;
        introducedInRelease = Version.V23;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {

        String query;
        query = engine.assemble("SELECT OWNER || '#'  || OBJECT_NAME FROM SYS.DBA_OBJECTS",
                "   WHERE OBJECT_TYPE = 'FILE GROUP';");

        // Each row comes back as owner and object name joined with '#'. An empty list yields
        // SUCCESS; otherwise only the first 10 rows go into the serialized table, so 25 file
        // groups are reported as 10.
        List<String> queryResult = sql.quickSQL(conName, query);

        if (queryResult.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        } else {
            List<String> listWith10Elements =
                    queryResult.stream().limit(10).collect(Collectors.toList());

            String tableValues = engine.serializeTable(listWith10Elements,
                    DELIMITER_CHAR,
                    String.format("Owner%sObject Name", DELIMITER_CHAR, DELIMITER_CHAR));

            // The result is the version tag, '#', then the table. A source version starting with
            // "19" gives "19", and any other, such as 21.3, gives "21".
            String sourceVersion = uc.getSourceVersion().startsWith("19") ? "19" : "21";
            return Action.newJavaResult(sourceVersion + '#' + tableValues);
        }
    }
}
