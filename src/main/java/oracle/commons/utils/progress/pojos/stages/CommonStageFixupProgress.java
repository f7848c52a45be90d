/*
 * Tracks fixup progress for one stage, per container and in total, and converts it to and from
 * JSON. Events go through pdbConsumeEvent, which finds or creates the container entry and lets it
 * update its running, finished and failed lists. It then calls update to re-sum the stage totals
 * and percentage. pdbConsumeEvent and getJson both lock this object, so no entry is added while
 * the container list is being written out, and each container entry locks itself while it consumes
 * an event.
 */
package oracle.commons.utils.progress.pojos.stages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commons.utils.progress.pojos.CommonStageProgress;

public class CommonStageFixupProgress<STAGE extends Enum<STAGE>> extends CommonStageProgress<STAGE> {
    /**
     * Container entries keyed by the container name as first seen; insertion order sets the order
     * of the "containers" JSON array.
     */
    protected final LinkedHashMap<String, StageFixupPDBProgress> pdbsProgress = new LinkedHashMap<>();

    /**
     * Stage-wide sums of the containers' totalFixups and completedFixups, rebuilt from scratch by
     * update after each event.
     */
    private int totalFixups = 0;
    private int totalCompletedFixups = 0;

    /**
     * Per-container state built only from events seen so far: a fixup counts toward the total only
     * once it has started or failed.
     */
    protected class StageFixupPDBProgress {
        String container = "";
        int totalFixups = 1;
        int completedFixups = 0;
        Vector<String> runningFixups = new Vector<>();
        Vector<String> finishedFixups = new Vector<>();
        Vector<String> fixupsWithExecutionError = new Vector<>();
        String additionalInfo = "";
        String lastUpdateTime = "";

        public StageFixupPDBProgress(String container) {
            this.container = container;
        }
        
        /**
         * Applies one event and returns the event's joined additional info only for an execution
         * error, otherwise null, so the caller can lift that info to stage level.
         */
        public synchronized String consumeEvents(CommonProgressEvent<STAGE> event) {
            String checkName = event.getEventName();
            String ret = null;
            if (event.getEventType() == CommonProgressEventType.FIXUPSTART) {
                runningFixups.add(checkName);
            } else if (event.getEventType() == CommonProgressEventType.FIXUPFINSH) {
                // A finish moves a fixup only if it was seen starting; a finish for an unknown
                // name leaves the lists unchanged but still refreshes the counts and timestamps
                // below.
                if (runningFixups.indexOf(checkName)>-1) {
                    runningFixups.remove(checkName);
                    finishedFixups.add(checkName);
                }
            } else if (event.getEventType() == CommonProgressEventType.FIXUPEXECUTIONERROR) {
                if (runningFixups.indexOf(checkName)>-1) {
                    runningFixups.remove(checkName);
                }
                // A failure is recorded even when no start event was seen, so this list can hold
                // names that were never running.
                fixupsWithExecutionError.add(checkName);
                ret = String.join(",",event.getAditionalInfo());
            }
            // Both counts come from the lists, e.g. 2 finished, 1 failed and 3 running give
            // completedFixups 3 and totalFixups 6.
            completedFixups = finishedFixups.size()+fixupsWithExecutionError.size();
            totalFixups = completedFixups + runningFixups.size();
            // Info is replaced only when the event carries some, but the update time is replaced
            // on every event.
            if (event.getAditionalInfo()!=null) additionalInfo = String.join(",",event.getAditionalInfo());
            lastUpdateTime = event.getUpdatedTime();
            return ret;
        }

        public String getContainer() {
            return container;
        }

        public int getTotalFixups() {
            return totalFixups;
        }

        public int getCompletedFixups() {
            return completedFixups;
        }

        public Vector<String> getRunningFixups() {
            return runningFixups;
        }

        public Vector<String> getFinishedFixups() {
            return finishedFixups;
        }

        public Vector<String> getFixupsWithExecutionError() {
            return fixupsWithExecutionError;
        }

        public String getAdditionalInfo() {
            return additionalInfo;
        }

        public String getLastUpdateTime() {
            return lastUpdateTime;
        }
        
        /**
         * succeededFixups and failedFixups are taken from the list sizes and are not read back by
         * the JSON constructor.
         */
        public JsonObject getJson () {
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("container", getContainer());
            builder.add("totalFixups", totalFixups);
            builder.add("completedFixups", getCompletedFixups());
            builder.add("succeededFixups", finishedFixups.size());
            builder.add("failedFixups", fixupsWithExecutionError.size());
            builder.add("additionalInfo", getAdditionalInfo());
            builder.add("lastUpdateTime", getLastUpdateTime());
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            // Each list is copied before the loop, so the loop runs over a snapshot even if
            // consumeEvents changes the Vector meanwhile.
            ArrayList<String> tempVec = new ArrayList<String>(runningFixups);
            for (String runningFixup : tempVec) {
                arrayBuilder.add(runningFixup);
            }
            builder.add("runningFixups", arrayBuilder.build());
            arrayBuilder = Json.createArrayBuilder();
            tempVec = new ArrayList<String>(finishedFixups);
            for (String runningFixup : tempVec) {
                arrayBuilder.add(runningFixup);
            }
            builder.add("finishedFixups", arrayBuilder.build());
            
            arrayBuilder = Json.createArrayBuilder();
            tempVec = new ArrayList<String>(fixupsWithExecutionError);
            for (String runningFixup : tempVec) {
                arrayBuilder.add(runningFixup);
            }
            builder.add("fixupsWithExecutionError", arrayBuilder.build());
            return builder.build();
        }
    }

    public CommonStageFixupProgress(CommonConfig config, STAGE stage) {
        this.stage = stage;
        this.isCDB = config.isCdb();
        this.percentCompleted = 100;
    }

    /**
     * Rebuilds state from an object written by getJson. Every key must be present with the
     * matching JSON type or the javax.json getter throws, and an unknown stage name makes
     * Enum.valueOf throw IllegalArgumentException.
     */
    public CommonStageFixupProgress(Class<STAGE> stageT, JsonObject jsonObject) throws IOException {
        this.stage = Enum.valueOf(stageT,jsonObject.getString("stage"));
        this.percentCompleted = jsonObject.getInt("percentCompleted");
        this.totalFixups = jsonObject.getInt("totalFixups");
        this.totalCompletedFixups = jsonObject.getInt("totalCompletedFixups");
        this.additionalInfo = jsonObject.getString("additionalInfo");
        this.lastUpdateTime = jsonObject.getString("lastUpdateTime");
        JsonArray containers = jsonObject.getJsonArray("containers");
        for (int i=0 ; i < containers.size(); i++) {
            JsonObject container = containers.getJsonObject(i);
            String cName = container.getString("container");
            StageFixupPDBProgress pdbProgress = new StageFixupPDBProgress(cName);
            // Counters are restored as stored rather than recomputed from the lists; the next
            // event for this container recomputes them.
            pdbProgress.totalFixups = container.getInt("totalFixups");
            pdbProgress.completedFixups = container.getInt("completedFixups");
            pdbProgress.runningFixups = new Vector<String>();
            JsonArray array = container.getJsonArray("runningFixups");
            for (int j=0; j < array.size(); j++) {
                pdbProgress.runningFixups.add(array.getString(j));
            }
            pdbProgress.finishedFixups = new Vector<String>();
            array = container.getJsonArray("finishedFixups");
            for (int j=0; j < array.size(); j++) {
                pdbProgress.finishedFixups.add(array.getString(j));
            }
            pdbProgress.fixupsWithExecutionError = new Vector<String>();
            array = container.getJsonArray("fixupsWithExecutionError");
            for (int j=0; j < array.size(); j++) {
                pdbProgress.fixupsWithExecutionError.add(array.getString(j));
            }
            pdbProgress.additionalInfo = container.getString("additionalInfo");
            pdbProgress.lastUpdateTime = container.getString("lastUpdateTime");
            // A repeated container name replaces the earlier entry but keeps that entry's original
            // position in the map.
            pdbsProgress.put(cName, pdbProgress);
        }
    }
    
    /**
     * Top-level totals are written without the lock; the container list is built while holding it,
     * so pdbConsumeEvent cannot add an entry mid-iteration.
     */
    @Override
    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("stage", stage.name());
        builder.add("percentCompleted", getPercentCompleted());
        builder.add("totalFixups", totalFixups);
        builder.add("totalCompletedFixups", totalCompletedFixups);
        builder.add("additionalInfo", getAdditionalInfo());
        builder.add("lastUpdateTime", getLastUpdateTime());
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        synchronized(this) {
            for (StageFixupPDBProgress progress : pdbsProgress.values()) {
                arrayBuilder.add(progress.getJson());
            }
        }
        builder.add("containers", arrayBuilder.build());
        return builder.build();
        
    }
    

    /**
     * Lookup tries the exact name, then its English upper-case and lower-case forms, so "cdb$root"
     * finds an entry stored as "CDB$ROOT". Only when all three miss is a new entry added under the
     * name exactly as given.
     */
    protected synchronized StageFixupPDBProgress pdbConsumeEvent(CommonProgressEvent<STAGE> event) {
        StageFixupPDBProgress pdb = pdbsProgress.get(event.getConName());
        if (pdb==null) {
            pdb = pdbsProgress.get(event.getConName().toUpperCase(Locale.ENGLISH));
            if (pdb==null) pdb = pdbsProgress.get(event.getConName().toLowerCase(Locale.ENGLISH));
            if (pdb==null) {
                pdb = new StageFixupPDBProgress(event.getConName());
                pdbsProgress.put(event.getConName(), pdb);
            }
        }
        if (pdb!=null) {
            String ret = pdb.consumeEvents(event);
            // Only an execution error yields a non-null value, which then becomes the stage-level
            // additional info.
            if (ret!=null) additionalInfo=ret;
            update ();
        }    
        return pdb;
    }
    
    /**
     * Example: containers at 1 of 3 and 2 of 2 completed give 3*100/5 = 60, and a single container
     * at 1 of 3 gives 33 because integer division truncates.
     */
    private synchronized void update() {
        this.totalFixups = 0;
        this.totalCompletedFixups = 0;
        synchronized(this) {
            for(StageFixupPDBProgress pdbProgress : pdbsProgress.values()) {
                this.totalFixups+= pdbProgress.totalFixups;
                this.totalCompletedFixups += pdbProgress.completedFixups;
            }
        }
        // With no fixups known the stage counts as finished, which also avoids dividing by zero.
        if (this.totalFixups != 0) {
            this.percentCompleted = this.totalCompletedFixups*100/this.totalFixups;
        } else {
            this.percentCompleted = 100;
        }
    }

}
