package oracle.upgrade.autoupgrade.utils.security.keystore;

/**
 * A substitution variable of a SQL statement (e.g. "&pw") and the keystore alias whose password
 * is written to the SQL client in its place, so the password never appears in the statement.
 */
public final class SqlplusReplacement {

    private final String variableName;
    private final String keystoreAlias;

    private SqlplusReplacement(final String variableName, final String keystoreAlias) {
        this.variableName = variableName;
        this.keystoreAlias = keystoreAlias;
    }

    /**
     * This factory is the only way to build one.
     */
    public static SqlplusReplacement keystoreReplacement(final String variableName, final String keystoreAlias) {
        return new SqlplusReplacement(variableName, keystoreAlias);
    }

    public String getVariableName() {
        return variableName;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    @Override
    public String toString() {
        // Shows only the variable name and the alias, never the password.
        return variableName + " -> " + keystoreAlias;
    }
}
