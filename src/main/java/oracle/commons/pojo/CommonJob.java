package oracle.commons.pojo;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.utils.rollback.pojos.UndoContainer;

/**
 * A job: the work a utility does on one database entry of the config file. It carries where the
 * job stands (stage, operation, status, message) and the values its stages keep for later stages:
 * per container ("DB" values), for the whole job (job context) and passed between threads (cache).
 * The job is saved with the settings, so a later run can resume it; the values it keeps must be
 * serializable.
 *
 * @param <STAGE> the stage enum of the utility
 * @param <CONTEXT> the enum of the keys of the values a job keeps
 * @param <JOB> the job type itself
 */
public abstract class CommonJob<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        implements Serializable {

    /**
     * Jobs are saved with the settings and read back by Java serialization, so changing this
     * number makes saved jobs unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final int jobId;
    private final String oracleSid;
    private final String bootstrapSID;
    /**
     * Names the job's log files, e.g. "autoupgrade_20240131.log"; the date the job was made.
     */
    private final String logExtension = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

    /**
     * These fields are volatile because one thread sets them and others read them. Each write is
     * seen on its own, but two fields are never updated together.
     */
    private volatile STAGE stage = null;
    private volatile Operation operation = null;
    private volatile Status status = null;
    /**
     * Message and details start as "" so readers get text before any set. The setters still store
     * a null they are given.
     */
    private volatile String message = "";
    private volatile String details = "";
    private volatile LocalDateTime startTime = null;
    private volatile LocalDateTime endTime = null;
    /**
     * This starts at creation time, so a job that never pulses still has a time to compare.
     */
    private volatile LocalDateTime lastUpdate = LocalDateTime.now();

    /**
     * Restore point names by container, upper case.
     */
    protected final Map<String, String> grps = new ConcurrentHashMap<>();
    /**
     * The keys are container names in upper case. ConcurrentHashMap rejects null values, so the
     * save methods remove the entry on null instead of putting it.
     */
    private final Map<String, Map<CONTEXT, Object>> dbValues = new ConcurrentHashMap<>();
    /**
     * Enum keys are stored under their name(), so a CONTEXT key and a string equal to its name
     * reach the same value.
     */
    private final Map<String, Object> jobContext = new ConcurrentHashMap<>();
    /**
     * The cache is not split by container, unlike dbValues.
     */
    private final Map<CONTEXT, Object> cache = new ConcurrentHashMap<>();
    /**
     * The changes the job made to file systems, undone when it is restored.
     */
    private final UndoContainer undoContainer = new UndoContainer();

    /**
     * @param jobId the job number
     * @param sid the SID of the database of the job
     * @param bootstrapSID the SID the job first connects with
     */
    protected CommonJob(final int jobId, final String sid, final String bootstrapSID) {
        this.jobId = jobId;
        this.oracleSid = sid;
        this.bootstrapSID = bootstrapSID;
    }

    /**
     * @param config the config of the job's database
     * @return the name of the restore point the job made for the database, or null
     */
    public abstract String getGrpName(CommonConfig config);

    /**
     * Records the restore point made in a container.
     *
     * @param conName the container
     * @param grpName the restore point name
     */
    public void addGrpName(final String conName, final String grpName) {
        // Upper-casing makes the lookup case-insensitive: "cdb$root" and "CDB$ROOT" share one
        // entry. A null name throws.
        grps.put(conName.toUpperCase(), grpName);
    }

    /**
     * Forgets the restore point recorded for a container.
     *
     * @param conName the container
     */
    public void rmGrpName(final String conName) {
        grps.remove(conName.toUpperCase());
    }

    public UndoContainer getUndoContainer() {
        return undoContainer;
    }

    public int getJobId() {
        return jobId;
    }

    public String getOracleSid() {
        return oracleSid;
    }

    public String getBootstrapSID() {
        return bootstrapSID;
    }

    public String getLogExtension() {
        return logExtension;
    }

    public STAGE getStage() {
        return stage;
    }

    /**
     * @return the stage name, "" when no stage was set
     */
    public String getStageName() {
        return stage == null ? "" : stage.name();
    }

    public void setStage(final STAGE stage) {
        this.stage = stage;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(final Operation operation) {
        this.operation = operation;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * @return the status name, "" when no status was set
     */
    public String getStatusName() {
        return status == null ? "" : status.name();
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(final String details) {
        this.details = details;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(final LocalDateTime startTime) {
        this.startTime = startTime;
    }

    /**
     * @return when the job ended, null while it runs
     */
    public LocalDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(final LocalDateTime endTime) {
        this.endTime = endTime;
    }

    /**
     * @return when the job last reported activity
     */
    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Records that the job is active now.
     */
    public void pulse() {
        lastUpdate = LocalDateTime.now();
    }

    /**
     * @param conName the container, any case
     * @param key the key of the value
     * @return the value kept for the container, empty when none
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getFromDB(final String conName, final CONTEXT key) {
        // The result is empty both for an unknown container and for an unset key. The cast is
        // unchecked, so a wrong T fails at the caller's use, not here.
        final Map<CONTEXT, Object> values = dbValues.get(conName.toUpperCase());
        return values == null ? Optional.empty() : Optional.ofNullable((T) values.get(key));
    }

    /**
     * Keeps a value for a container; a null value removes it.
     *
     * @param conName the container, any case
     * @param key the key of the value
     * @param value the value
     */
    public void saveToDB(final String conName, final CONTEXT key, final Object value) {
        // The container map is created even when the value is null, so removing a value from an
        // unknown container leaves an empty map.
        final Map<CONTEXT, Object> values = dbValues.computeIfAbsent(conName.toUpperCase(), c -> new ConcurrentHashMap<>());
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * @param key the key of the value
     * @return the value kept for the whole job, empty when none
     */
    public <T> Optional<T> getJobContext(final CONTEXT key) {
        // Values live under key.name(), so renaming a CONTEXT constant loses the values a saved
        // job holds under the old name.
        return getJobContext(key.name());
    }

    /**
     * @param key the key of the value
     * @return the value kept for the whole job, empty when none
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getJobContext(final String key) {
        return Optional.ofNullable((T) jobContext.get(key));
    }

    public void addJobContext(final CONTEXT key, final Object value) {
        addJobContext(key.name(), value);
    }

    /**
     * Keeps a value for the whole job; a null value removes it.
     *
     * @param key the key of the value
     * @param value the value
     */
    public void addJobContext(final String key, final Object value) {
        // ConcurrentHashMap rejects null values; a null value removes the entry instead.
        if (value == null) {
            jobContext.remove(key);
        } else {
            jobContext.put(key, value);
        }
    }

    public void removeJobContext(final String key) {
        jobContext.remove(key);
    }

    /**
     * @return every value kept for the whole job, as text, by key
     */
    public Map<String, String> getFullContext() {
        // The TreeMap sorts by key, so the output order stays the same from call to call. Null
        // values cannot occur here.
        final Map<String, String> context = new TreeMap<>();
        jobContext.forEach((key, value) -> context.put(key, String.valueOf(value)));
        return context;
    }

    /**
     * Forgets every value the job kept, so the job runs again from the start.
     */
    public void resetJobContext() {
        // Restore points, undo entries, stage and status are kept; only the three value maps are
        // emptied.
        jobContext.clear();
        dbValues.clear();
        cache.clear();
    }

    /**
     * @param key the key of the value
     * @return the value passed through the cache, empty when none
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getFromCache(final CONTEXT key) {
        return Optional.ofNullable((T) cache.get(key));
    }

    /**
     * Keeps a value in the cache; a null value removes it.
     *
     * @param key the key of the value
     * @param value the value
     */
    public void saveToCache(final CONTEXT key, final Object value) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }

    public void removeFromCache(final CONTEXT key) {
        cache.remove(key);
    }

    @Override
    public String toString() {
        // An unset operation prints as "null", while an unset stage or status prints as "". Job 3
        // with nothing set gives "job 3 (DB1)  null ".
        return "job " + jobId + " (" + oracleSid + ") " + getStageName() + " " + operation + " " + getStatusName();
    }
}
