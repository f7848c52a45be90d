package oracle.commons.utils.progress.pojos;

import java.util.Objects;

import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;

/**
 * A progress event of a job's stage, passed along with the job's logger.
 *
 * @param <STAGE> the stage enum of the utility
 */
public class CommonProgressEvent<STAGE extends Enum<STAGE>> {
    private final CommonProgressEventType eventType;
    private final String sid;
    private final String conName;
    private final STAGE stage;
    private final String eventName;
    private final String eventValue;
    /**
     * The array is stored and returned as given, so later changes by the caller show in the event.
     */
    private final String[] additionalInfo;
    private final String updatedTime;
    /**
     * The logger travels with the event so that a consumer logs into the job's own log.
     */
    private final UpgLogger logger;

    /**
     * eventName, eventValue and additionalInfo may be null; the others may not.
     */
    public CommonProgressEvent(final CommonProgressEventType eventType, final String sid, final String conName,
            final STAGE stage, final String eventName, final String eventValue, final String[] additionalInfo,
            final UpgLogger logger) {
        // A null required argument throws NullPointerException here, before any field is read by a
        // consumer.
        this.eventType = Objects.requireNonNull(eventType);
        this.sid = Objects.requireNonNull(sid);
        this.conName = Objects.requireNonNull(conName);
        this.stage = Objects.requireNonNull(stage);
        this.eventName = eventName;
        this.eventValue = eventValue;
        this.additionalInfo = additionalInfo;
        // The time is taken when the event is made, not when it is consumed.
        this.updatedTime = Utilities.getUtcDate();
        // The logger is checked after the time is taken, but a null logger still fails the whole
        // construction.
        this.logger = Objects.requireNonNull(logger);
    }

    public CommonProgressEventType getEventType() {
        return eventType;
    }

    public String getSid() {
        return sid;
    }

    public String getConName() {
        return conName;
    }

    public STAGE getStage() {
        return stage;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventValue() {
        return eventValue;
    }

    /**
     * This returns the stored array itself, or null when none was given.
     */
    public String[] getAditionalInfo() {
        return additionalInfo;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public UpgLogger getLogger() {
        return logger;
    }
}
