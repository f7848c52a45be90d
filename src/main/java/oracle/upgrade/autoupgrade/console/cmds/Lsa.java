package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;

import oracle.commonx.pojos.TaskState;

/**
 * Lists the stops (aborts) asked for and where each stands.
 */
public final class Lsa extends Lsr {

    public Lsa(final Map<Integer, TaskState> abortQueue) {
        // Lists the same way as restores, but over the abort queue and with its own empty message.
        super(abortQueue, "LSA_EMPTY");
    }
}
