/*
 * Records one stage's outcome for the report: start and end times, general entries, a summary per
 * container, and a success flag that can only be cleared. LocalDateTime.MIN marks a time that has
 * not been set. The constructor starts the clock, so a caller only calls endStage when the stage
 * finishes. Until then, elapsedTime returns -1.
 */
package oracle.upgrade.commons.pojos.report;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG0600;

public class StageSummary implements Serializable {
    private static final long serialVersionUID = 2655597091532973116L;

    private boolean success = true;
    private LocalDateTime start = LocalDateTime.MIN;
    private LocalDateTime end = LocalDateTime.MIN;
    private final List<StageEntry> generalStageEntries = new ArrayList<>();
    private final Map<Container, ConSummary> conSummaryMap = new HashMap<>();

    public StageSummary() throws AutoUpgException {
        this.startStage();
    }

    public List<StageEntry> getGeneralStageEntries() {
        return this.generalStageEntries;
    }

    public void addStageEntries(final StageEntry stageEntry) {
        this.generalStageEntries.add(stageEntry);
    }

    public Optional<ConSummary> getContainerSummary(final Container container) {
        if (this.conSummaryMap.containsKey(container)) {
            return Optional.of(this.conSummaryMap.get(container));
        }
        return Optional.empty();
    }

    /**
     * Adding a summary for a container that is already present replaces the earlier one.
     */
    public void addConSummary(final Container conn, final ConSummary conSummary) {
        this.conSummaryMap.put(conn, conSummary);
    }

    /**
     * Counts whole minutes and truncates, so a start of 10:00:30 and an end of 10:02:10 give 1.
     */
    public long elapsedTime() {
        if (this.start == LocalDateTime.MIN || this.end == LocalDateTime.MIN)
            return -1;
        else
            return start.until(end, ChronoUnit.MINUTES);
    }

    /**
     * Each time can be set only once, and a second call throws UPG0600. Because the constructor
     * already calls this method, any later call throws.
     */
    public void startStage() throws AutoUpgException{
        if(this.start != LocalDateTime.MIN)
            throw new UPG0600();
        start = LocalDateTime.now();
    }

    public void endStage() throws AutoUpgException{
        if(this.end != LocalDateTime.MIN)
            throw new UPG0600();
        this.end = LocalDateTime.now();
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setFailure() {
        this.success = false;
    }

    public LocalDateTime getStart(){
        return this.start;
    }

    public LocalDateTime getEnd(){
        return this.end;
    }
}
