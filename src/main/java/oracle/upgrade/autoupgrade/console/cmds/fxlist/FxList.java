/*
 * Handles "fxlist -job N", optionally with "-c CON" and then "alter CHECK run yes|no". Each
 * container's fixup list is read from the job's stored context. Without "-c", the containers come
 * from the job's configuration for its current stage, or there are none when no configuration
 * matches the SID. Each row pairs a container with one fixup entry. With "alter", one entry's run
 * flag is changed and the whole list is stored back for that container.
 */
package oracle.upgrade.autoupgrade.console.cmds.fxlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.ux.Record;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Lists the checks the job found broken in each container (or in the one given by "-c") and
 * whether their fixups run; "alter CHECK run yes|no" turns the fixup of a check on or off before
 * the fixups run.
 */
public final class FxList extends Cmd {

    /**
     * Group 1 the job, 2 the container, 3 the check, 4 yes or no.
     */
    private static final Pattern FXLIST = Pattern.compile("fxlist -job (\\d+)(?: -c ([\\w.\\-$]+)(?: alter (\\w+) run (\\w+))?)?");

    private final Language lang = Language.getInstance();
    private final String input;
    private final UpgLogger logger;

    public FxList(final String input, final UpgLogger logger) {
        this.input = input;
        this.logger = logger;
    }

    @Override
    public void execute() {
        // matches() needs the whole input to fit the pattern; anything else returns with no
        // message. For example, "fxlist -job 101 -c PDB1 alter CHK run yes" gives the groups 101,
        // PDB1, CHK and yes.
        final Matcher matcher = FXLIST.matcher(input);
        if (!matcher.matches()) {
            return;
        }
        final int jobId = Integer.parseInt(matcher.group(1));
        final UpgradeJob job = AutoUpgradeMain.jobsTable.get(jobId);
        if (job == null) {
            StdUtil.errPrintln(lang.txt("JOB_NOT_EXISTS", jobId, "fxlist"));
            return;
        }
        final String conName = matcher.group(2);
        // The alter part is nested inside the "-c" part of the pattern, so a check name is only
        // present when a container name is.
        if (matcher.group(3) != null) {
            alter(job, conName, matcher.group(3), matcher.group(4));
            return;
        }
        // A container given with "-c" is used alone. Otherwise the containers are those of the
        // SID's configuration at the job's current stage.
        final List<String> conNames = conName != null ? Collections.singletonList(conName)
                : UpgradeSettings.getInstance().findOptionalConfigFromSID(job.getOracleSid())
                .map(config -> StateUtils.ucToConNames(config, job.getStage())).orElse(Collections.emptyList());
        final List<Record<String, FxEntry<Stage>>> rows = new ArrayList<>();
        // A container with no stored list adds no rows. When no container has any entries,
        // FXLIST_EMPTY prints instead of an empty table.
        conNames.forEach(con -> fixups(job, con).forEach(entry -> rows.add(Record.newInstance(con, entry))));
        if (rows.isEmpty()) {
            StdUtil.println(lang.txt("FXLIST_EMPTY", jobId));
            return;
        }
        StdUtil.println(new TableBuilder<Record<String, FxEntry<Stage>>>()
                .addColumn(lang.txt("CSJS_M6"), Record::key)
                .addColumn(lang.txt("FXLIST_CHECK"), row -> row.value().getCheckName())
                .addColumn(lang.txt("LSJ_STAGE"), row -> row.value().getStage())
                .addColumn(lang.txt("FXLIST_SEVERITY"), row -> row.value().getSeverity())
                .addColumn(lang.txt("FXLIST_RUNFIX"), row -> row.value().getRunFix())
                .createString(rows));
    }

    /**
     * Turns the fixup of a check of the container on (yes) or off (no).
     */
    private void alter(final UpgradeJob job, final String conName, final String checkName, final String run) {
        // The run word is matched ignoring case, so "YES" and "No" both work. Any other word, such
        // as "maybe", is rejected before the list is read.
        final FxRun runFix = "yes".equalsIgnoreCase(run) ? FxRun.YES : "no".equalsIgnoreCase(run) ? FxRun.NO : null;
        if (runFix == null) {
            StdUtil.errPrintln(lang.txt("FXLIST_BAD_RUN", run));
            return;
        }
        final List<FxEntry<Stage>> entries = fixups(job, conName);
        // The first entry whose check name matches ignoring case is used. Messages show the name
        // as stored, so typing "chk" prints "CHK".
        final Optional<FxEntry<Stage>> entry = entries.stream().filter(e -> e.getCheckName().equalsIgnoreCase(checkName)).findFirst();
        if (!entry.isPresent()) {
            StdUtil.errPrintln(lang.txt("FXLIST_NO_CHECK", checkName, conName, job.getJobId()));
            return;
        }
        // An entry without an available fixup cannot have its run flag changed.
        if (!entry.get().isFixupAvailable()) {
            StdUtil.errPrintln(lang.txt("FXLIST_NO_FIXUP", entry.get().getCheckName()));
            return;
        }
        // The entry is changed inside the same list that is saved. Storing the whole list keeps
        // every other entry as it was and records the new flag.
        entry.get().setRunFix(runFix);
        job.saveToDB(conName, ContextValues.fix_ups_list, entries);
        StdUtil.println(lang.txt("FXLIST_ALTERED", entry.get().getCheckName(), conName, job.getJobId(), runFix));
        logger.infoBoth("FXLIST_ALTERED", entry.get().getCheckName(), conName, job.getJobId(), runFix);
    }

    /**
     * A container with no stored list reads as empty, so callers never get null.
     */
    private static List<FxEntry<Stage>> fixups(final UpgradeJob job, final String conName) {
        final Optional<List<FxEntry<Stage>>> entries = job.getFromDB(conName, ContextValues.fix_ups_list);
        return entries.orElse(Collections.emptyList());
    }
}
