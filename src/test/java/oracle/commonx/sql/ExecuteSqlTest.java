/*
 * Checks the query methods of ExecuteSql against a home whose sqlplus is the stub script of
 * stubs/dbhome, which answers from the ORCL description copied into the home's db folder. sqlOn
 * builds that home, with or without the client, and a config pointing at it, then calls
 * ExecuteSql.execFromSource. The tests cover rows returned as a list or a single value, an error
 * from the description raised as a SQLException with its code and state, and a home with no
 * client.
 */
package oracle.commonx.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * ExecuteSql against a database home whose SQL client is the stand-in of stubs/dbhome, answering
 * from the description src/test/resources/sql/ORCL.json.
 */
class ExecuteSqlTest {

    /**
     * A fresh folder for each test, so sqlOn can create home and db without clashing.
     */
    @TempDir
    Path tmp;

    /**
     * A home holding the stand-in client (if asked) and the description of ORCL.
     */
    private ExecuteSql sqlOn(final boolean withClient) throws Exception {
        final Path home = tmp.resolve("home");
        Files.createDirectories(home.resolve("db"));
        // These relative paths require the tests to run from the project root.
        Files.copy(Paths.get("src/test/resources/sql/ORCL.json"), home.resolve("db/ORCL.json"));
        if (withClient) {
            Files.createDirectories(home.resolve("bin"));
            // COPY_ATTRIBUTES keeps the script's execute permission.
            Files.copy(Paths.get("stubs/dbhome/bin/sqlplus"), home.resolve("bin/sqlplus"),
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
        final UpgradeConfig config = new UpgradeConfigBuilder().sid("ORCL").dbName("ORCL").cdb(true)
                .sourceHome(home.toString()).logDir(tmp.resolve("log").toString()).build();
        return ExecuteSql.execFromSource(Utilities.getNoLoggingLogger(), config);
    }

    @Test
    void rowsOfTheDescriptionComeBackWithoutTheClientOutput() throws Exception {
        final ExecuteSql sql = sqlOn(true);
        // With a container name, quickSQL returns one string per row in the description's order.
        // simpleQuery returns the single value.
        assertEquals(Arrays.asList("PDB$SEED", "PDB1"), sql.quickSQL("CDB$ROOT", "select name from sys.v$pdbs order by con_id;"));
        assertEquals("19.18.0.0.0", sql.simpleQuery("select version from sys.v$instance;"));
    }

    @Test
    void oraErrorOfTheDescriptionIsThrown() throws Exception {
        final ExecuteSql sql = sqlOn(true);
        final SQLException e = assertThrows(SQLException.class, () -> sql.quickSQL("select x from sys.nosuch_view;"));
        // The error number and its ORA prefix come back as the error code and the SQL state.
        assertEquals(942, e.getErrorCode());
        assertEquals("ORA", e.getSQLState());
        // simpleQueryNoError returns null for the same failing query instead of throwing.
        assertNull(sql.simpleQueryNoError("select x from sys.nosuch_view;"));
    }

    @Test
    void homeWithoutClientFails() throws Exception {
        final ExecuteSql sql = sqlOn(false);
        final SQLException e = assertThrows(SQLException.class,
                () -> sql.doSqlCmds(Collections.singletonList("select 1 from dual;"), null, null, true));
        // Without bin/sqlplus the client cannot start, and the SQLException carries that
        // IOException as its cause.
        assertTrue(e.getCause() instanceof IOException, String.valueOf(e.getCause()));
        assertThrows(SQLException.class, () -> sql.quickSQL("select version from sys.v$instance;"));
    }
}
