/*
 * Abort error raised when the database named by sid cannot be reached or queried; sid and
 * oracleHome fill placeholders {0} and {1}.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "AutoUpgrade is not able to connect or run queries on database {0}. Possible reasons could be: " +
        "1. Database is shutdown " +
        "2. Database is opened with binaries different than the ORACLE_HOME specified {1} in the config file " +
        "3. Configuration issues derived from environmental variables")
public class CON4000 extends AutoUpgAbortException {

    public CON4000(String sid, String oracleHome) {
        super(new String[] {sid, oracleHome});
    }
}
