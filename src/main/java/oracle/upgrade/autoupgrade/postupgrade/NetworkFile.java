/*
 * Lists network configuration file names as constants, each holding its literal file name string,
 * which val() returns unchanged for callers that need the name.
 */
package oracle.upgrade.autoupgrade.postupgrade;

public enum NetworkFile {
    CONTEXT_FILES("context_files"),
    ORANFSTAB("oranfstab"),
    LDAP("ldap.ora"),
    TNSNAMES("tnsnames.ora"),
    SQLNET("sqlnet.ora"),
    LISTENER("listener.ora"),
    ODBC("extproc.ora"),
    DRDAAS("drdaas.ora"),
    MGW("mgw.ora"),
    DSI("dsi.ora"),
    FIPS("fips.ora");

    private final String val;

    NetworkFile(String s)
    { val = s; }

    public String val()
    { return val; }
}
