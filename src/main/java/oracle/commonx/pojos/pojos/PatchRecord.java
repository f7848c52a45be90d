/*
 * Holds one immutable patch action record: when it happened, the action, its status, a description
 * and the patch id. Instances come only from newInstance, since the constructor is private, and
 * every field is final with no setter.
 */
package oracle.commonx.pojos.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

public class PatchRecord implements Serializable {

    private static final long serialVersionUID = 5982492123499108307L;

    private final LocalDateTime action_time;

    private final String action;

    private final String status;

    private final String description;

    private final int patch_id;

    private PatchRecord(LocalDateTime action_time, String action, String status, String description, int patch_id) {
        this.action_time = action_time;
        this.action = action;
        this.status = status;
        this.description = description;
        this.patch_id = patch_id;
    }

    public static PatchRecord newInstance(LocalDateTime action_time, String action, String status, String description, int patch_id) {
        return new PatchRecord(action_time, action, status, description, patch_id);
    }

    public LocalDateTime getAction_time() {
        return this.action_time;
    }

    public String getAction() {
        return this.action;
    }

    public String getStatus() {
        return this.status;
    }

    public String getDescription() {
        return this.description;
    }

    public int getPatch_id() {
        return this.patch_id;
    }

    @Override
    public String toString() {
        // Prints the fields as space-separated label and value pairs, starting with the patch id;
        // a null field prints as "null".
        return "patch_id " + this.patch_id + " action_time " + this.action_time + " action " + this.action + " status " + this.status + " description " + this.description;
    }
}
