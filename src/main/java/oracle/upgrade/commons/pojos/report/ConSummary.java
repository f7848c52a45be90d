/*
 * Collects one container's report entries, grouped by stage, together with a success flag that
 * starts true and can only be cleared.
 */
package oracle.upgrade.commons.pojos.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.pojos.tracing.Stage;

public class ConSummary implements Serializable {
    private static final long serialVersionUID = -6745970392259507037L;

    private boolean success = true;
    /**
     * The map keeps insertion order, so stages come back in the order their first entry was added.
     */
    private final Map<Stage, List<StageEntry>> map = new LinkedHashMap<>();

    public boolean isSuccess() {
        return this.success;
    }

    public void setFailure() {
        this.success = false;
    }

    /**
     * Creates the stage's list on first use and then appends to it, so entries keep their add
     * order within each stage.
     */
    public void addStageInfo(final Stage stage, final StageEntry stageEntry) {
        final List<StageEntry> stageInfo;
        if (this.map.containsKey(stage)) {
            stageInfo = this.map.get(stage);
        } else {
            stageInfo = new ArrayList<>();
            this.map.put(stage, stageInfo);
        }
        stageInfo.add(stageEntry);
    }

    public Map<Stage, List<StageEntry>> getMap() {
        return this.map;
    }
}
