/*
 * On the first execution only, writes the bundled common/sql/login.sql resource into the gear's
 * SQL file directory as login.sql, with blank lines and comment lines removed. An I/O failure is
 * logged with its exception and rethrown as a ConfigurationError.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commons.context.Constants;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class LoginFileCreator extends CLILink<UpgradeSettingsGear> {
    private final ResourceFinder loginFileResource = new ResourceFinder("common/sql/login.sql");
    private final Language lang = Language.getInstance();

    @Override
    public void process(UpgradeSettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        logger.debug(getClass().getName());
        try {
            // Despite its name, the variable holds the target file path, <sqlFileDir>/login.sql.
            Path sqlFileDir = Paths.get(gear.getSqlFileDir(), "login.sql");
            logger.info(lang.entxt("LFC_COPY", sqlFileDir.toString()));
            // REPLACE_EXISTING lets a repeated run overwrite an earlier copy instead of failing
            // with FileAlreadyExistsException.
            Files.copy(filterResource(), sqlFileDir, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The IOException reaches only the log, because the ConfigurationError is built
            // without a cause.
            logger.warn(lang.entxt("LFC_COPY_FAILED"), e);
            throw new ConfigurationError(lang.txt("LFC_COPY_FAILED"));
        }
        nextLink(gear);
    }

    /**
     * Reads the whole resource into memory and returns the kept lines as a new stream, each ending
     * with Constants.NEW_LINE.
     */
    private InputStream filterResource() throws IOException {
        // Matches a line whose first non-blank characters are "--" or "Rem", in that exact case.
        // For example "  -- note" and "Rem note" are dropped, but "REM note" is kept.
        final Pattern ignorePattern = Pattern.compile("^\\s*(--|Rem)");
        final StringBuilder sb = new StringBuilder();
        String line;

        // Both this reader and getBytes use the platform default charset.
        try (final BufferedReader br = new BufferedReader(new InputStreamReader(loginFileResource.getResourceAsStream()))) {
            while((line = br.readLine()) != null) {
                Matcher m = ignorePattern.matcher(line);
                if (line.trim().length() == 0 || m.find() ) {
                    continue;
                }
                sb.append(line).append(Constants.NEW_LINE);
            }
        }

        return new ByteArrayInputStream(sb.toString().getBytes());
    }
}
