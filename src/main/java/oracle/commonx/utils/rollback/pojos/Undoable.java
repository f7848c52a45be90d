package oracle.commonx.utils.rollback.pojos;

import java.io.Serializable;

/**
 * A change made by a job to the file system of a node, as the shell command that undoes it when
 * the job is restored.
 */
public interface Undoable extends Serializable {

    /**
     * @return whether the change was made on another node than the one of the run
     */
    boolean isRemote();

    /**
     * @return the node of the change
     */
    String getHostname();

    /**
     * @return the shell command that undoes the change
     */
    String getCommand();
}
