/*
 * Carries one progress update about a database job: event type, sid, container name, stage, event
 * name and value, optional extra info, a UTC timestamp and the logger to use. Instances come only
 * from static factories. The three newProgressEvent overloads all call the full constructor,
 * defaulting eventValue to an empty string and additionalInfo to null, and reject a null type,
 * sid, container name, stage or logger. newJobIDEvent uses a separate constructor that needs only
 * sid, value and logger. Stage is the only field that can change after construction.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.Objects;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ProgressEvent {
	private final ProgressEventType eventType;
	private final String sid;

	private final String conName;
	private Stage stage;

	private final String eventName;

	private final String eventValue;

	private final String[] additionalInfo;
	
	private final String updatedTime;

	private final UpgLogger logger;

	private ProgressEvent(ProgressEventType eventType, String sid, String conName, Stage stage, String eventName,
			String eventValue, String[] additionalInfo, UpgLogger logger) {
		this.eventType = Objects.requireNonNull(eventType);
		this.sid = Objects.requireNonNull(sid);
		this.conName = Objects.requireNonNull(conName);
		this.stage = Objects.requireNonNull(stage);
		this.eventName = eventName;
		this.eventValue = eventValue;
		this.additionalInfo = additionalInfo;
		// The time is fixed when the event is created, not when it is later handled.
		this.updatedTime = UpgradeUtilities.getUtcDate();
		this.logger = Objects.requireNonNull(logger);
	}

	/**
	 * Constructor for Job ID event
	 */
	private ProgressEvent(String sid, String eventValue, UpgLogger logger) {
		// Fixing the type to SETJOBNO lets a consumer know from getEventType alone that getStage
		// and getUpdatedTime will be null.
		this.eventType = ProgressEventType.SETJOBNO;
		this.sid = Objects.requireNonNull(sid);
		this.eventValue = Objects.requireNonNull(eventValue);
		this.logger = Objects.requireNonNull(logger);

		// remaining fields are left empty or null
		this.stage = null;
		this.eventName = "";
		this.conName = "";
		this.additionalInfo = null;
		this.updatedTime = null;
	}
	

	public static ProgressEvent newProgressEvent(ProgressEventType eventType, String sid, String conName, Stage stage,
			String eventName, String eventValue, String[] additionalInfo, UpgLogger logger) {
		return new ProgressEvent(eventType, sid, conName, stage, eventName, eventValue, additionalInfo, logger);
	}

	public static ProgressEvent newProgressEvent(ProgressEventType eventType, String sid, String conName, Stage stage,
			String eventName, String eventValue, UpgLogger logger) {
		return new ProgressEvent(eventType, sid, conName, stage, eventName, eventValue, null, logger);
	}

	public static ProgressEvent newProgressEvent(ProgressEventType eventType, String sid, String conName, Stage stage,
			String eventName, UpgLogger logger) {
		return new ProgressEvent(eventType, sid, conName, stage, eventName, "", null, logger);
	}

	public static ProgressEvent newJobIDEvent(String sid, String eventValue, UpgLogger logger) {
		return new ProgressEvent(sid, eventValue, logger);
	}

	public ProgressEventType getEventType() {
		return eventType;
	}

	public String getSid() {
		return this.sid;
	}

	public String getConName() {
		return this.conName;
	}

	public Stage getStage() {
		return this.stage;
	}

	
	/**
	 * Unlike the full constructor, this setter accepts null.
	 */
	public void setStage(Stage stage) {
		  this.stage = stage;
		 }
	

	public String getEventName() {
		return this.eventName;
	}

	public String getEventValue() {
		return this.eventValue;
	}

	/**
	 * Returns the stored array itself, so changes by the caller show in the event; it is null
	 * unless the eight-argument factory received an array.
	 */
	public String[] getAditionalInfo() {
		return this.additionalInfo;
	}

	public String getUpdatedTime() {
		return this.updatedTime;
	}

	public UpgLogger getLogger() {
		return this.logger;
	}
}
