package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;

/**
 * How the files of a database are handled when it is plugged into a CDB: left where they are
 * (NOCOPY) or copied (COPY) with a FILE_NAME_CONVERT clause, as in the config parameter
 * target_pdb_copy_option, e.g. {@code file_name_convert=('/u01/src/','/u02/dst/')} or
 * {@code file_name_convert=NONE} (the target CDB names the files itself).
 */
public final class PdbConversionOption implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * FILE_NAME_CONVERT = NONE or a parenthesised list of quoted names.
     */
    private static final Pattern EXPRESSION = Pattern.compile(
            "^\\s*file_name_convert\\s*=\\s*(none|\\((.*)\\))\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * One quoted name, then a comma or the end of the list; a name cannot hold a quote. Blanks
     * around the name are consumed with it.
     */
    private static final Pattern QUOTED = Pattern.compile("\\s*'([^']*)'\\s*(,|$)");

    public enum BaseOption {
        COPY,
        NOCOPY
    }

    /**
     * One pair of a FILE_NAME_CONVERT clause: names that start with the old name get the new one.
     */
    public static final class CRecord implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String oldName;
        private final String newName;

        CRecord(final String oldName, final String newName) {
            this.oldName = oldName;
            this.newName = newName;
        }

        public String getOldName() {
            return oldName;
        }

        public String getNewName() {
            return newName;
        }

        @Override
        public String toString() {
            return "'" + oldName + "','" + newName + "'";
        }
    }

    private final BaseOption baseOption;
    private final String expression;

    /**
     * Private: instances come only from the two factories, so NOCOPY always has "" and COPY a
     * trimmed clause.
     */
    private PdbConversionOption(final BaseOption baseOption, final String expression) {
        this.baseOption = baseOption;
        this.expression = expression;
    }

    /**
     * @return the option when target_pdb_copy_option is not set: the files stay where they are
     */
    public static PdbConversionOption createNoCopyInstanceForEmptyConfigFile() {
        return new PdbConversionOption(BaseOption.NOCOPY, "");
    }

    /**
     * @param expression the FILE_NAME_CONVERT clause as the user wrote it; see
     *            {@link #validate(UpgLogger, boolean)}
     * @return a COPY option
     */
    public static PdbConversionOption createCopyInstanceForConfigFile(final String expression) {
        // The clause must not be null; it is trimmed so getFileNameConvert and the CREATE clause
        // carry no outer blanks.
        return new PdbConversionOption(BaseOption.COPY, expression.trim());
    }

    public BaseOption getBaseOption() {
        return baseOption;
    }

    /**
     * @param logger the logger the reason of a failure goes to
     * @param logErrors whether a failure is logged as an error rather than a warning
     * @return whether a COPY clause is FILE_NAME_CONVERT=NONE or a list of pairs of quoted names;
     *         NOCOPY is always valid
     */
    public boolean validate(final UpgLogger logger, final boolean logErrors) {
        if (baseOption == BaseOption.NOCOPY || parseRecords().isPresent()) {
            return true;
        }
        final String msg = "Invalid FILE_NAME_CONVERT clause [" + expression + "]";
        if (logErrors) {
            logger.error(msg);
        } else {
            logger.warn(msg);
        }
        return false;
    }

    /**
     * @return the pairs of the FILE_NAME_CONVERT clause; empty for NOCOPY, for NONE and for a
     *         clause that does not parse
     */
    public Optional<List<CRecord>> getCopyRecords() {
        // NONE parses to an empty list, which is filtered out here, so a caller gets the same
        // empty result for NONE, NOCOPY and a clause that does not parse.
        return parseRecords().filter(l -> !l.isEmpty());
    }

    /**
     * Empty list for NONE, empty optional for anything that is not a valid clause.
     */
    private Optional<List<CRecord>> parseRecords() {
        if (baseOption == BaseOption.NOCOPY) {
            return Optional.empty();
        }
        final Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            return Optional.empty();
        }
        // Group 2 is null only when the NONE branch matched.
        if (m.group(2) == null) {
            return Optional.of(Collections.emptyList());
        }
        final List<String> names = new ArrayList<>();
        final Matcher q = QUOTED.matcher(m.group(2));
        // Each name must start where the one before ended, so any text between names stops the
        // loop; e.g. "'/a/' x '/b/'" stops at x, and end then falls short of the length.
        int end = 0;
        while (q.find() && q.start() == end) {
            names.add(q.group(1));
            end = q.end();
        }
        // Also rejects "()" (no names) and an odd count such as three names, which cannot form
        // pairs.
        if (end != m.group(2).length() || names.isEmpty() || names.size() % 2 != 0) {
            return Optional.empty();
        }
        final List<CRecord> records = new ArrayList<>();
        // Names pair up in order: ('/u01/','/u02/','/u03/','/u04/') gives /u01/ to /u02/ and /u03/
        // to /u04/.
        for (int i = 0; i < names.size(); i += 2) {
            records.add(new CRecord(names.get(i), names.get(i + 1)));
        }
        return Optional.of(records);
    }

    /**
     * @return the FILE_NAME_CONVERT clause, "" for NOCOPY
     */
    public String getFileNameConvert() {
        return expression;
    }

    /**
     * @return the file clause of a CREATE PLUGGABLE DATABASE statement: NOCOPY or COPY with the
     *         FILE_NAME_CONVERT clause
     */
    public String getCopyNoCopyExpression() {
        // e.g. "COPY file_name_convert=('/u01/src/','/u02/dst/')", or just "NOCOPY".
        return baseOption == BaseOption.NOCOPY ? BaseOption.NOCOPY.name() : BaseOption.COPY.name() + " " + expression;
    }

    /**
     * With FILE_NAME_CONVERT=NONE the target CDB names the copied files itself, which it can only
     * with db_create_file_dest set.
     *
     * @param targetCdb the validator connected to the target CDB
     * @param logger the logger
     * @return whether the target CDB can take the files this way
     */
    public boolean validateTargetCDB(final UpgradeSourceDBValidator targetCdb, final UpgLogger logger) {
        // Explicit pairs name the files themselves; only NONE, or a clause that does not parse,
        // goes on to the db_create_file_dest check.
        if (baseOption == BaseOption.NOCOPY || getCopyRecords().isPresent()) {
            return true;
        }
        // An empty or blank value counts as unset.
        final boolean omf = targetCdb.getParameterValue("db_create_file_dest")
                .filter(v -> !v.trim().isEmpty()).isPresent();
        if (!omf) {
            logger.error("db_create_file_dest is not set in the target CDB, as [" + expression + "] needs");
        }
        return omf;
    }

    @Override
    public String toString() {
        return getCopyNoCopyExpression();
    }
}
