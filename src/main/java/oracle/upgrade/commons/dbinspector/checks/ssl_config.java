/*
 * Warns when the effective SSL_VERSION setting allows only desupported protocol versions.
 * checkCode chooses whether the target or the source SqlNetFile supplies the value.
 * checkSSLVersion then splits that value into tokens, and isInvalidValue classifies them. An unset
 * parameter counts as success.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.wallet.SqlNetFile;
import oracle.upgrade.autoupgrade.utils.wallet.SqlnetParam;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "checkdev_e", fixable = false,
				lastModified = "05/28/24")
public class ssl_config extends UpgradeCheck {
    public ssl_config(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        maxExcVersion = Version.V23;
        introducedInRelease = Version.V23;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // The target's setting is read only when a target home is configured and exists as a
        // directory; otherwise only the source environment's file decides.
        if (!this.uc.getTargetHome().equals("N/A") && Files.isDirectory(Paths.get(this.uc.getTargetHome()))) {
            ExecutionEnv targetEnv = ExecutionEnv.getTargetEnv(this.uc);
            SqlNetFile targetSqlNetFile = SqlNetFile.getNewInstance(targetEnv, this.logger);
            String target_ssl_version = targetSqlNetFile.getPropertyValue(SqlnetParam.SSL_VERSION, null);
            // With NetworkFileOption.SKIP only the target value counts, and a missing target value
            // is a success. With any other option, a missing target value falls back to the
            // source's value.
            if (this.uc.getNetworkFileOption() == NetworkFileOption.SKIP) {
                return Action.newJavaResult(checkSSLVersion(target_ssl_version));
            } else {
                if (target_ssl_version == null) {
                    ExecutionEnv env = ExecutionEnv.getSourceEnv(this.uc);
                    SqlNetFile sqlNetFile = SqlNetFile.getNewInstance(env, this.logger);
                    String ssl_version = sqlNetFile.getPropertyValue(SqlnetParam.SSL_VERSION, null);
                    return Action.newJavaResult(checkSSLVersion(ssl_version));
                } else {
                    return Action.newJavaResult(checkSSLVersion(target_ssl_version));
                }
            }
        } else {
            ExecutionEnv env = ExecutionEnv.getSourceEnv(this.uc);
            SqlNetFile sqlNetFile = SqlNetFile.getNewInstance(env, this.logger);
            String ssl_version = sqlNetFile.getPropertyValue(SqlnetParam.SSL_VERSION, null);
            return Action.newJavaResult(checkSSLVersion(ssl_version));
        }
    }

    private String checkSSLVersion(String ssl_version) {
        if (ssl_version == null) {
            return "SUCCESS";
        }

        // Parentheses and commas are removed and "or" becomes a space before splitting on
        // whitespace. For example, "(1.0, 1.2)" gives the tokens 1.0 and 1.2. A leading space
        // yields an empty first token, which matches nothing.
        String[] values = ssl_version.replaceAll("\\(", "").replaceAll("or", " ").replaceAll("\\)", "").replaceAll(",", " ").split("\\s+");
        if (isInvalidValue(values)) {
            return "FAILURE";
        }
        return "SUCCESS";
    }

    /**
     * The value is invalid only when at least one of 1.0, 1.1 or 3.0 appears and none of 1.2,
     * TLSv1.2, TLSv1.3 or undetermined does. Other tokens are ignored, so "1.0" alone fails, "1.0
     * 1.2" passes, and an unrecognized token alone passes. The TLS names match case-insensitively;
     * the numbers must match exactly.
     */
    private boolean isInvalidValue(String[] values) {
        boolean hasDesupportedVersion = false;
        boolean hasSupportedVersion = false;

        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                if (values[i].equals("1.0") || values[i].equals("1.1") || values[i].equals("3.0")) {
                    hasDesupportedVersion = true;
                } else if (values[i].equals("1.2") || values[i].equalsIgnoreCase("TLSv1.2") || values[i].equalsIgnoreCase("TLSv1.3") || values[i].equalsIgnoreCase("undetermined")) {
                    hasSupportedVersion = true;
                }
            }
        }
        if (hasDesupportedVersion && !hasSupportedVersion) {
            return true;
        }
        return false;
    }
}
