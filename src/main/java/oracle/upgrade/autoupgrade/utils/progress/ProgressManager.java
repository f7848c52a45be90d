/*
 * Collects the progress events of upgrade jobs into one JobProgress record per SID, which holds
 * the stage queue, the percentage of each container, check counters, a log of common events and
 * the fixup progress of each stage. updateProgress sends each event by its type to the matching
 * record and sometimes to the shared Status, which is then written to status.json. After every
 * event it rewrites progress.json with all jobs. readProgress and readStatus load the files of an
 * earlier run and replace what is already held for the same SID or status, so they have to run
 * before new events arrive. Every public instance method synchronizes on the single instance, so
 * events from concurrent jobs are handled one at a time.
 */
package oracle.upgrade.autoupgrade.utils.progress;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.Directory;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commons.utils.progress.pojos.stages.CommonStageFixupProgress;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Status;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Keeps the progress and the status of the jobs of the upgrade utility from the progress events of
 * their stages, and writes them to progress.json and status.json in the status directory of the
 * global logs. A later run reads the files back, so it goes on where the previous one stopped.
 */
public final class ProgressManager {

    private static final String PROGRESS_FILE = "progress.json";
    private static final String STATUS_FILE = "status.json";

    /**
     * Created lazily by getInstance; nothing here clears it, so the state it holds lasts as long
     * as the class stays loaded.
     */
    private static ProgressManager instance = null;

    /**
     * Fixed at construction and not taken back by readProgress, so after a resume progress.json
     * shows this run's start time.
     */
    private final String startTime = UpgradeUtilities.getUtcDate();
    /**
     * Shared by all jobs: each event overwrites it, and the job that sent the event gets the same
     * value.
     */
    private String lastUpdateTime = startTime;
    /**
     * Progress of each job, by upper-case SID.
     */
    private final Map<String, JobProgress> jobs = new LinkedHashMap<>();
    /**
     * Null until readStatus runs or the first status event arrives; getStatus then builds it from
     * the settings.
     */
    private Status status = null;

    private ProgressManager() {
    }

    /**
     * Synchronized so that two threads calling it for the first time at once cannot create two
     * instances.
     */
    public static synchronized ProgressManager getInstance() {
        if (instance == null) {
            instance = new ProgressManager();
        }
        return instance;
    }

    /**
     * Reports a failure of a stage's work: it is logged and goes to the status of the job.
     *
     * @param backbone the work that failed
     * @param logger the job logger
     * @param e the failure
     * @param message what failed
     */
    public static void processAuException(final CommonBackBone<?, ?, ?> backbone, final UpgLogger logger,
            final AutoUpgException e, final String message) {
        // Static: the error goes to the backbone's own progress and not to this manager's maps;
        // the message is logged with the exception and also passed as the last argument of the
        // update.
        logger.error(message, e);
        backbone.progress.updateProgressStatusError(e.getStatusCause(), e.getStatusReason(),
                String.valueOf(e.getStatusAction()), e.getStatusInfo(), e.isStatusExecutionError(), message);
    }

    /**
     * Takes in a progress event of a job.
     *
     * @param event the event
     * @throws IOException when a file cannot be written
     */
    public synchronized void updateProgress(final CommonProgressEvent<Stage> event) throws IOException {
        // The key is the SID in upper case, so events for "orcl" and "ORCL" share one record,
        // which keeps the SID as it was first seen.
        final JobProgress job = jobs.computeIfAbsent(key(event.getSid()), k -> new JobProgress(event.getSid()));
        // Taken before the switch, so even ignored event types update the times and cause
        // progress.json to be rewritten.
        lastUpdateTime = UpgradeUtilities.getUtcDate();
        job.lastUpdateTime = lastUpdateTime;
        // Missing extra info becomes an empty array, so item() and the info.length check never
        // meet null.
        final String[] info = event.getAditionalInfo() == null ? new String[0] : event.getAditionalInfo();
        switch (event.getEventType()) {
            case SETJOBNO:
                // The event value must be an integer string; otherwise parseInt throws and the
                // event ends before anything is written.
                getStatus().setJobNo(event.getSid(), Integer.parseInt(event.getEventValue()));
                // The first info item is the job's log directory; if it is missing, an empty
                // string is stored.
                getStatus().setLogDirectory(event.getSid(), item(info, 0));
                writeStatus();
                break;
            case SETJOBSTAGEQUEUE:
                // Copies the info items into a new list and replaces any earlier queue.
                job.stageQueue = new ArrayList<>(Arrays.asList(info));
                break;
            case UPDATEPERCENTAGE:
                job.currentStage = event.getStage().name();
                // Percentages are stored per container name, and a repeated container overwrites
                // its old value; the job's percentage is the mean of these values, so two
                // containers at 100 and 50 give 75.
                job.containers.put(event.getConName(), Integer.parseInt(event.getEventValue()));
                // A null event name keeps the previous additional info.
                if (event.getEventName() != null) {
                    job.additionalInfo = event.getEventName();
                }
                break;
            case COMMONEVENT:
                // Appends a new entry each time, so the event list grows with every COMMONEVENT;
                // null details and a null first info item become empty strings.
                job.events.add(Json.createObjectBuilder()
                        .add("stage", event.getStage().name())
                        .add("status", event.getEventName())
                        .add("details", nonNull(event.getEventValue()))
                        .add("info", info.length > 0 ? nonNull(info[0]) : "")
                        .add("lastUpdateTime", lastUpdateTime)
                        .build());
                break;
            case RESUMEPROGRESS:
                job.currentStage = event.getStage().name();
                break;
            case FIXUPSTART:
            case FIXUPFINSH:
            case FIXUPEXECUTIONERROR:
                // There is one FixupProgress per stage name. It is created at the first fixup
                // event of that stage, with the job's config looked up by SID, and later events of
                // that stage reuse it.
                job.fixups.computeIfAbsent(event.getStage().name(), s -> new FixupProgress(
                        UpgradeSettings.getInstance().findConfigFromSID(event.getSid()), event.getStage())).consume(event);
                break;
            case CHECKSTART:
            case CHECKFINSH:
            case CHECKFAILED:
            case CHECKEXECUTIONERROR:
                // Counts events by the name of their type; for example, three CHECKFAILED events
                // leave checks at {CHECKFAILED: 3}.
                job.checks.merge(event.getEventType().name(), 1, Integer::sum);
                break;
            case WRITESTATUSJSON:
                // Only an event named ERROR counts as an error (1); any other name, including
                // null, gives 0.
                final boolean error = CommonProgressStatus.ERROR.name().equals(event.getEventName());
                // Info items 0 to 3 are passed as strings and item 4 is parsed as a boolean; a
                // missing item becomes an empty string, so a missing item 4 gives false.
                getStatus().addStatus(event.getSid(), event.getStage().name(), error ? 1 : 0, item(info, 0),
                        item(info, 1), item(info, 2), item(info, 3), Boolean.parseBoolean(item(info, 4)),
                        nonNull(event.getEventValue()));
                writeStatus();
                break;
            case WRITEJSONFILE:
            default:
                break;
        }
        // Runs for every event type, so progress.json follows the current in-memory state of all
        // jobs.
        writeProgress();
    }

    /**
     * Takes back the progress written by a previous run.
     *
     * @param progress the content of progress.json
     */
    public synchronized void readProgress(final JsonObject progress) {
        // Expects a "jobs" array; getJsonArray returns null when the key is absent.
        final JsonArray array = progress.getJsonArray("jobs");
        for (int i = 0; i < array.size(); i++) {
            final JobProgress job = new JobProgress(array.getJsonObject(i));
            // Replaces any record already held under the same upper-case SID.
            jobs.put(key(job.sid), job);
        }
    }

    /**
     * Takes back the status written by a previous run.
     *
     * @param home the content of status.json
     */
    public synchronized void readStatus(final JsonObject home) {
        // Replaces any status built so far, including entries added by earlier events.
        status = new Status(home);
    }

    private Status getStatus() {
        if (status == null) {
            // Used when no earlier status was read: a fresh status is built from the upgrade
            // settings.
            status = new Status(UpgradeSettings.getInstance());
        }
        return status;
    }

    private static String key(final String sid) {
        // Locale.ENGLISH keeps upper-casing the same under any default locale, for example a
        // Turkish one.
        return sid.toUpperCase(Locale.ENGLISH);
    }

    private static String nonNull(final String value) {
        return value == null ? "" : value;
    }

    /**
     * An index past the end or a null item gives an empty string; item({"a"}, 1) returns "".
     */
    private static String item(final String[] items, final int idx) {
        return idx < items.length ? nonNull(items[idx]) : "";
    }

    private static Path statusDir() {
        // Resolved again on each write, so it follows the current global logs directory.
        return Paths.get(UpgradeSettings.getInstance().getGlobalLogsDir(), Directory.STATUS_DIR.val());
    }

    private void writeStatus() throws IOException {
        write(statusDir().resolve(STATUS_FILE), getStatus().getJson());
    }

    private void writeProgress() throws IOException {
        final JsonArrayBuilder array = Json.createArrayBuilder();
        jobs.values().forEach(j -> array.add(j.getJson()));
        // totalJobs counts the configured entries, not the jobs seen so far, so it can be larger
        // than the size of the jobs array.
        write(statusDir().resolve(PROGRESS_FILE), Json.createObjectBuilder()
                .add("totalJobs", UpgradeSettings.getInstance().getConfigEntries().size())
                .add("startTime", startTime)
                .add("lastUpdateTime", lastUpdateTime)
                .add("jobs", array)
                .build());
    }

    private static void write(final Path file, final JsonObject json) throws IOException {
        // Creates the status directory first; Files.write then replaces the whole file each time.
        Files.createDirectories(file.getParent());
        Files.write(file, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The progress of the fixups of one stage of a job.
     */
    private static final class FixupProgress extends CommonStageFixupProgress<Stage> {

        FixupProgress(final CommonConfig config, final Stage stage) {
            super(config, stage);
        }

        /**
         * Rebuilds the progress from its JSON form; JobProgress wraps the IOException of this
         * constructor.
         */
        FixupProgress(final JsonObject json) throws IOException {
            super(Stage.class, json);
        }

        void consume(final CommonProgressEvent<Stage> event) {
            // Hands the event to the base class's PDB event handling.
            pdbConsumeEvent(event);
        }
    }

    /**
     * The progress of one job.
     */
    private static final class JobProgress {
        private final String sid;
        /**
         * Not final, so SETJOBSTAGEQUEUE can replace the whole list.
         */
        private List<String> stageQueue = new ArrayList<>();
        private String currentStage = "";
        private String additionalInfo = "";
        private String lastUpdateTime = "";
        private final Map<String, Integer> containers = new LinkedHashMap<>();
        private final Map<String, Integer> checks = new LinkedHashMap<>();
        private final List<JsonObject> events = new ArrayList<>();
        private final Map<String, FixupProgress> fixups = new LinkedHashMap<>();

        JobProgress(final String sid) {
            this.sid = sid;
        }

        /**
         * The inverse of getJson: it expects every key that getJson writes, and percentCompleted
         * is not read back but computed again from the containers.
         */
        JobProgress(final JsonObject json) {
            sid = json.getString("sid");
            json.getJsonArray("stages").getValuesAs(javax.json.JsonString.class).forEach(s -> stageQueue.add(s.getString()));
            currentStage = json.getString("currentStage");
            additionalInfo = json.getString("additionalInfo");
            lastUpdateTime = json.getString("lastUpdateTime");
            // Values are parsed from their JSON text, so only integral numbers can be read back.
            json.getJsonObject("containers").forEach((k, v) -> containers.put(k, Integer.parseInt(v.toString())));
            json.getJsonObject("checks").forEach((k, v) -> checks.put(k, Integer.parseInt(v.toString())));
            events.addAll(json.getJsonArray("events").getValuesAs(JsonObject.class));
            for (final JsonObject fixup : json.getJsonArray("fixups").getValuesAs(JsonObject.class)) {
                try {
                    fixups.put(fixup.getString("stage"), new FixupProgress(fixup));
                } catch (final IOException e) {
                    // An unchecked wrapper, because readProgress, which calls this constructor,
                    // declares no checked exceptions.
                    throw new IllegalArgumentException(e);
                }
            }
        }

        /**
         * @return the percentage of the job: the mean of its containers
         */
        private int percentCompleted() {
            // The integer mean is truncated: 100, 50 and 0 give 50; 100 and 99 give 99 (from
            // 99.5); no containers give 0.
            return containers.isEmpty() ? 0
                    : (int) containers.values().stream().mapToInt(Integer::intValue).average().orElse(0);
        }

        JsonObject getJson() {
            final JsonObjectBuilder b = Json.createObjectBuilder()
                    .add("sid", sid)
                    .add("stages", Json.createArrayBuilder(stageQueue))
                    .add("currentStage", currentStage)
                    .add("percentCompleted", percentCompleted())
                    .add("additionalInfo", additionalInfo)
                    .add("lastUpdateTime", lastUpdateTime);
            final JsonObjectBuilder cons = Json.createObjectBuilder();
            containers.forEach(cons::add);
            final JsonObjectBuilder chk = Json.createObjectBuilder();
            checks.forEach(chk::add);
            final JsonArrayBuilder evts = Json.createArrayBuilder();
            events.forEach(evts::add);
            final JsonArrayBuilder fx = Json.createArrayBuilder();
            // Fixups are written in the order their stages first appeared, because the
            // LinkedHashMap keeps insertion order.
            fixups.values().forEach(f -> fx.add(f.getJson()));
            return b.add("containers", cons).add("checks", chk).add("events", evts).add("fixups", fx).build();
        }
    }
}
