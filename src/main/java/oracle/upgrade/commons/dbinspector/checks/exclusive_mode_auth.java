/*
 * WARNING precheck for sources below V12201 that warns when the server's allowed logon version is
 * 8, 9, 10 or 11 and some account other than ANONYMOUS has only a 10G password version. The logon
 * version is read in Java from the NetworkFile.SQLNET file in the source TNS admin directory. When
 * that file is absent, a default is derived from the source version string instead. Values outside
 * 8 to 11 pass without querying the database, and otherwise the value is embedded in a PL/SQL
 * block that looks for such accounts.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.utils.errors.IO102;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact      = "devcontact_i",
        fixable      = false,
        lastModified = "05/14/17")
public class exclusive_mode_auth extends UpgradeCheck {

    private String oraVer = this.engine.val("DB_VERSION_4_DOTS");

    public exclusive_mode_auth(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible       = true;
        this.fixable             = false;
        this.minIncVersion       = Constants.NONE;
        this.maxExcVersion       = Version.V12201;
        this.stage               = Stage.PRECHECKS;
        this.severity            = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws AutoUpgException {
        String sqlnetvalue = exclusiveAuthChkHelper();
        // The helper never returns 'default', because getlogonVersionServer replaces it. A value
        // such as 12 therefore returns SUCCESS here without building any PL/SQL.
        if (!Arrays.asList("8", "9", "10", "11").contains(sqlnetvalue)) {
                return Action.newJavaResult("SUCCESS");
        }
        // The value is spliced into the block as a quoted literal and tested again there. The
        // PASSWORD_VERSIONS comparisons are exact, including the trailing space, so an account
        // that also holds an 11G version is not counted.
        String checkCode = engine.assemble(
        "DECLARE",
        "  sqlnetvalue VARCHAR2(20):= '" + sqlnetvalue + "';",
        "  only_10g_password_ver_present number;",
        "BEGIN",
        "  --",
        "  -- Check if any account has only a 10G password version.",
        "  --",
        "  select count(*) into only_10g_password_ver_present",
        "    from sys.dual                          ",
        "   where exists ",
        "     (select 1",
        "        from SYS.DBA_USERS",
        "       where (PASSWORD_VERSIONS = '10G '",
        "          or  PASSWORD_VERSIONS = '10G HTTP ')",
        "         and (USERNAME <> 'ANONYMOUS'));",
        "  ",
        "  if ((sqlnetvalue = '8' or sqlnetvalue = '9' or",
        "       sqlnetvalue = '10' or sqlnetvalue = '11')",
        "      and only_10g_password_ver_present > 0) then",
        "    -- throw error",
        "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
        "  else",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  end if;",
        "END;",
        "/"
        );
        return Action.newPlSqlAction(checkCode);
    }

    private String exclusiveAuthChkHelper() throws AutoUpgException {

        Path sqlnetPath = Paths.get(uc.getSourceTnsAdminDir(), NetworkFile.SQLNET.val());

        // Without the file, the default comes from the first four characters of the source
        // version: 11.2 gives 8, 12.1 gives 11, and 12.2 or anything else gives 12.
        if (Files.exists(sqlnetPath)) {
            return getlogonVersionServer(sqlnetPath.toFile());
        } else {
            String defaultValue;
            switch(oraVer.substring(0, 4)){
                case "11.2": defaultValue = "8";
                             break;
                case "12.1": defaultValue = "11";
                             break;
                case "12.2": 
                default    : defaultValue = "12";
                             break;
            }
            return defaultValue;
        }
    }

    private String getlogonVersionServer(File sqlnet) throws AutoUpgException {
        String result = "default";

        // Lines starting with # are skipped. The parameter is accepted with or without the SQLNET.
        // prefix and with or without _SERVER, in any letter case, and the value captured is either
        // a single-quoted string or the run of characters up to whitespace or #. For example,
        // SQLNET.ALLOWED_LOGON_VERSION_SERVER = 11 # note captures 11.
        String regex = "^(?!#)(SQLNET\\.)?(ALLOWED_LOGON_VERSION(_SERVER)?)\\s*=\\s*('.*'|[^#\\s]*)#*";
        Pattern logpattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(sqlnet));
            String line;

            // Every line is read, and each match overwrites result, so the last matching line in
            // the file decides the value.
            while ((line = br.readLine()) != null) {
                Matcher m = logpattern.matcher(line);
                if(m.find()){
                    result = m.group(4);
                }
            }
        } catch (IOException e) {
            throw AutoUpgException.convertToUpgrade(new IO102(e));
        } finally {
            // The reader is closed in finally. A failure while reading or while closing is
            // rethrown as an AutoUpgException wrapping IO102.
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                throw AutoUpgException.convertToUpgrade(new IO102(e));
            }
        }

        // if the parameter is not found, we look at the source oracle home
        // version to determine default.
        if (result.equals("default")) {
            // Uses the same defaults as exclusiveAuthChkHelper, but through startsWith, so a
            // version string shorter than four characters falls to 12 here instead of throwing.
            if (oraVer.startsWith("11.2")) {
                result = "8";
            } else
            if (oraVer.startsWith("12.1")) {
                result = "11";
            } else
            if (oraVer.startsWith("12.2")) {
                result = "12";
            } else {
                result = "12";
            }
        }
        return result;
    }

}
