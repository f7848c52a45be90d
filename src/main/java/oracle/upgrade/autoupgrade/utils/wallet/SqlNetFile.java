package oracle.upgrade.autoupgrade.utils.wallet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;

/**
 * The definitions of the sqlnet.ora file of an environment: the file in TNS_ADMIN, or else in
 * ORACLE_HOME/network/admin. A definition starts at the beginning of a line with "NAME =" and
 * runs on over the indented lines that follow; '#' starts a comment. A missing file has no
 * definitions.
 */
public final class SqlNetFile {

    private final Path file;

    /**
     * The values by upper-case name, on one line each, e.g. WALLET_LOCATION ->
     * "(SOURCE = (METHOD = FILE) (METHOD_DATA = (DIRECTORY = /u01/wallet)))".
     */
    private final Map<String, String> definitions = new HashMap<>();

    private SqlNetFile(final Path file, final UpgLogger logger) {
        this.file = file;
        // A missing file, or a path that is not a regular file, leaves no definitions, so every
        // lookup falls back to null or its default.
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            String name = null;
            for (String line : Files.readAllLines(file)) {
                // Everything from the first '#' to the end of the line is dropped, including a '#'
                // inside a value.
                line = line.replaceAll("#.*", "");
                if (line.isBlank()) {
                    continue;
                }
                final int eq = line.indexOf('=');
                // A definition starts only when the first character is neither whitespace nor '('
                // and an '=' comes after it. All other lines continue the current definition.
                // Lines before the first definition are dropped.
                if (!Character.isWhitespace(line.charAt(0)) && line.charAt(0) != '(' && eq > 0) {
                    // Names are upper-cased with Locale.ROOT, so the lookups by SqlnetParam.val()
                    // ignore the case used in the file and the default locale.
                    name = line.substring(0, eq).trim().toUpperCase(Locale.ROOT);
                    // When a name is defined again, the later definition replaces the earlier one.
                    definitions.put(name, line.substring(eq + 1).trim());
                } else if (name != null) {
                    // A continuation line is joined with one space, e.g. "(SOURCE =" and "(METHOD
                    // = FILE)" become "(SOURCE = (METHOD = FILE)".
                    definitions.merge(name, line.trim(), (a, b) -> a + " " + b);
                }
            }
        } catch (final IOException e) {
            // A read failure is only logged, and the definitions read so far stay.
            logger.warn(e.getMessage(), e);
        }
    }

    public static SqlNetFile getNewInstance(final ExecutionEnv env, final UpgLogger logger) {
        // TNS_ADMIN is used unless it is unset or NOT_DEFINED. In that case the network/admin
        // folder of ORACLE_HOME is used.
        final String tnsAdmin = env.getTNSAdmin().filter(dir -> !dir.equals(Constants.NOT_DEFINED))
                .orElse(Paths.get(env.getOracleHome(), "network", "admin").toString());
        return new SqlNetFile(Paths.get(tnsAdmin, "sqlnet.ora"), logger);
    }

    /**
     * The value of the parameter as written, or null when the file does not define it.
     */
    public String getDefinition(final SqlnetParam param) {
        return definitions.get(param.val());
    }

    public String getPropertyValue(final SqlnetParam param, final String defaultValue) {
        return definitions.getOrDefault(param.val(), defaultValue);
    }

    /**
     * True when the parameter is set to TRUE, YES or ON.
     */
    public boolean getParameterBoolean(final SqlnetParam param) {
        // The empty default makes an undefined parameter false. The whole value must match, in any
        // case.
        return getPropertyValue(param, "").matches("(?i)TRUE|YES|ON");
    }

    /**
     * The value of "(key = value)" inside the parameter, e.g. the DIRECTORY of WALLET_LOCATION,
     * with the variables of the environment replaced, or null.
     */
    public String getPropertyValueWithReplacement(final ExecutionEnv env, final SqlnetParam param, final String key) {
        final String value = getKeyValue(param, key);
        if (value == null) {
            return null;
        }
        final String replaced = env.replaceWithEnv(value, '$', null);
        // '$' variables are replaced on every platform, and %VAR% variables too on Windows.
        return Constants.IS_WINDOWS ? env.replaceWithEnv(replaced, '%', '%') : replaced;
    }

    /**
     * The DIRECTORY of ENCRYPTION_WALLET_LOCATION, or else of WALLET_LOCATION, as written, or null.
     */
    public String getWalletLocationFromSqlNet() {
        final String encryptionWallet = getKeyValue(SqlnetParam.ENCRYPTION_WALLET_LOCATION, "DIRECTORY");
        return encryptionWallet != null ? encryptionWallet : getKeyValue(SqlnetParam.WALLET_LOCATION, "DIRECTORY");
    }

    private String getKeyValue(final SqlnetParam param, final String key) {
        // The key is quoted literally, and the value is the parenthesis-free text up to ')',
        // trimmed. Only the first match counts, e.g. "(DIRECTORY = /u01/wallet)" gives
        // "/u01/wallet", with any double quotes removed.
        final Matcher matcher = Pattern.compile("\\(\\s*" + Pattern.quote(key) + "\\s*=\\s*([^()]*?)\\s*\\)", Pattern.CASE_INSENSITIVE)
                .matcher(getPropertyValue(param, ""));
        return matcher.find() ? matcher.group(1).replace("\"", "") : null;
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
