/*
 * Checks the glogin.sql of the source and target homes for lines that print text or change the
 * SQL*Plus output layout. isValidSetup rebuilds the findings list on each call, and
 * getBrokenRuleDetails and its EN variant read that list, so they reflect only the last
 * isValidSetup call. A home that is null, "N/A", has no readable glogin.sql or cannot be read adds
 * no finding and so passes.
 */
package oracle.commonx.config.jvalid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;

/**
 * The glogin.sql of a home runs in every SQL*Plus session the utility starts, so it must not print
 * anything or change how the output looks: a line that does breaks the reading of the query
 * results.
 */
public class GLoginValidator<CONFIG extends CommonConfig> implements Validable<CONFIG> {
    /**
     * Statements and settings that print text or change the layout of the output.
     */
    private static final Pattern outputChanging = Pattern.compile(
            "^\\s*(select|prompt|pro|spool|desc|describe|show|exec|execute|begin|declare|@|"
                    + "set\\s+(echo|feed|feedback|head|heading|lin|linesize|pages|pagesize|serverout|serveroutput|"
                    + "term|termout|timi|timing|ver|verify|colsep|markup|numw|numwidth|numf|numformat|long|wrap|tab|trims|trimspool|autot|autotrace)\\b).*",
            Pattern.CASE_INSENSITIVE);

    protected final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Messages of the last isValidSetup call, one per offending line, source home lines before
     * target home lines.
     */
    private final List<String> findings = new ArrayList<>();

    public GLoginValidator(final UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * Every mode runs SQL*Plus sessions.
     */
    @Override
    public boolean appliesTo(final CONFIG config, final DeployMode depMode) {
        return true;
    }

    @Override
    public boolean isValidSetup(final CONFIG config, final DeployMode depMode) {
        // Cleared first so findings of an earlier call do not carry into this result.
        findings.clear();
        check(config.getSourceHome());
        check(config.getTargetHome());
        return findings.isEmpty();
    }

    private void check(final String oracleHome) {
        // A home given as null or "N/A" is skipped without a finding.
        if (oracleHome == null || oracleHome.equals("N/A")) {
            return;
        }
        final Path glogin = Paths.get(oracleHome, "sqlplus", "admin", "glogin.sql");
        // A home without a readable glogin.sql has nothing to check.
        if (!Files.isReadable(glogin)) {
            return;
        }
        try {
            for (final String line : Files.readAllLines(glogin)) {
                // matches() tests the whole line, so the keyword must start it after optional
                // blanks: "  set linesize 200" is reported, while "--set linesize 200" and "set
                // sqlprompt x" are not.
                if (outputChanging.matcher(line).matches()) {
                    findings.add(lang.txt("GLV_M1", glogin, line.trim()));
                }
            }
        } catch (final IOException e) {
            // A read failure is only logged and adds no finding, so this home passes.
            logger.warn(glogin.toString(), e);
        }
    }

    @Override
    public Optional<String> getBrokenRuleDetails() {
        // One finding per line of the details.
        return findings.isEmpty() ? Optional.empty() : Optional.of(String.join(Constants.NEW_LINE, findings));
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return getBrokenRuleDetails();
    }

    @Override
    public String validationSummary() {
        return lang.txt("GLV_M2");
    }
}
