package oracle.commons.utils.progress.pojos;

import javax.json.JsonObject;

/**
 * The progress of one stage of a job, as written to the progress file.
 *
 * @param <STAGE> the stage enum of the utility
 */
public abstract class CommonStageProgress<STAGE extends Enum<STAGE>> {
    protected STAGE stage;
    /**
     * The strings start empty, not null, so the getters give text before the first update. stage
     * stays null until a subclass sets it.
     */
    protected int percentCompleted = 0;
    /**
     * Defaults to non-CDB until a subclass says otherwise.
     */
    protected boolean isCDB = false;
    protected String additionalInfo = "";
    protected String lastUpdateTime = "";

    public STAGE getStage() {
        return stage;
    }

    public int getPercentCompleted() {
        return percentCompleted;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * @return the stage progress as a JSON object
     */
    public abstract JsonObject getJson();
}
