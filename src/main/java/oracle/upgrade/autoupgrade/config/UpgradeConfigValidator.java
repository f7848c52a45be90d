package oracle.upgrade.autoupgrade.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Checks the values of the upgrade config entries. A rejected value is logged and reported to
 * the caller, which collects the messages.
 */
public class UpgradeConfigValidator {
    /**
     * Case-insensitive, and callers trim first, so " yes " passes.
     */
    private static final Pattern yesNo = Pattern.compile("^(yes|no)$", Pattern.CASE_INSENSITIVE);
    /**
     * A PDB name starts with a letter and holds letters, digits, '_', '$' and '#', up to 128
     * characters.
     */
    private static final Pattern pdbName = Pattern.compile("^[A-Za-z][\\w$#]{0,127}$");
    /**
     * One to five dot-separated numbers, e.g. 19, 12.2 or 19.3.0.0.0; six parts, as in
     * 19.3.0.0.0.0, fail.
     */
    private static final Pattern version = Pattern.compile("^\\d+(\\.\\d+){0,4}$");

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;

    public UpgradeConfigValidator(final UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * @return "YES" or "NO", or null when the value is neither, after logging why
     */
    public String validateYesNoValue(final String key, final String rawValue) {
        if (rawValue != null && yesNo.matcher(rawValue.trim()).matches()) {
            // The English locale makes the upper-casing independent of the default locale, so yes
            // always becomes YES.
            return rawValue.trim().toUpperCase(Locale.ENGLISH);
        }
        logger.error(lang.entxt("UCV_INV_VAL", key, rawValue), lang.txt("UCV_INV_VAL", key, rawValue));
        return null;
    }

    public boolean validateTargetPdbName(final String targetPdbName) {
        // Null is rejected instead of throwing, and letter case is kept as given.
        return targetPdbName != null && pdbName.matcher(targetPdbName).matches();
    }

    /**
     * NOW, a delay such as +1h30m, or a time as dd/MM/yyyy HH:mm:ss.
     */
    public boolean validateStartTime(final String startTime) {
        // startTime must not be null. The delay pattern is tried with find, so a match anywhere in
        // the value is accepted.
        if (startTime.equalsIgnoreCase("NOW") || CommonConfigUtils.startTimePattern().matcher(startTime).find()) {
            return true;
        }
        try {
            // The day comes first and all six fields are required, so a time without seconds
            // fails.
            LocalDateTime.parse(startTime, DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
            return true;
        } catch (final DateTimeParseException e) {
            return false;
        }
    }

    /**
     * The target version given, or else the one the target home reports; "N/A" when neither is
     * known.
     */
    public String findTargetVersion(final String rawTargetVersion, final String targetHome) {
        // A given version is returned unchecked; without a home there is nothing to ask.
        if (!rawTargetVersion.equals("N/A") || targetHome.equals("N/A")) {
            return rawTargetVersion;
        }
        final String program = Paths.get(targetHome, "bin", "oraversion" + Constants.OPTIONAL_WINDOWS_EXE_EXTENSION).toString();
        // Error output is merged in, so an error message fails the version pattern and gives N/A.
        final ProcessBuilder builder = new ProcessBuilder(program, "-compositeVersion").redirectErrorStream(true);
        // ORACLE_HOME is set for the child process only.
        builder.environment().put("ORACLE_HOME", targetHome);
        try {
            final Process process = builder.start();
            final String output;
            try (InputStream in = process.getInputStream()) {
                // The output is read in full before waitFor, so a full pipe cannot block the child
                // while this thread waits.
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            // Only exit status 0 together with output that is a plain version counts.
            return process.waitFor() == 0 && version.matcher(output).matches() ? output : "N/A";
        } catch (final IOException e) {
            logger.warn(program, e);
            return "N/A";
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interrupt.
            Thread.currentThread().interrupt();
            return "N/A";
        }
    }

    /**
     * The target version must be a version whose release is one of those the build supports; a
     * shorter form such as 12.2 stands for the release 12.2.0.1.
     */
    public boolean validateTargetVersion(final String targetVersion, final String supportedVersions) {
        if (!version.matcher(targetVersion).matches()) {
            return false;
        }
        // E.g. 19.3.0 gives major 19, so it matches a supported entry of 19.
        final String major = targetVersion.split("\\.")[0];
        return Arrays.stream(supportedVersions.split(","))
                .map(String::trim)
                .anyMatch(v -> v.equals(targetVersion) || v.equals(major) || targetVersion.startsWith(v + ".")
                        || v.startsWith(targetVersion + "."));
    }
}
