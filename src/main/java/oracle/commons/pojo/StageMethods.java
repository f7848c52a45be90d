package oracle.commons.pojo;

/**
 * What the shared code asks of a utility's stage enum.
 */
public interface StageMethods {

    /**
     * @return whether the stage runs before the upgrade/patch itself
     */
    boolean isPre();

    /**
     * @return whether the stage runs after the upgrade/patch itself
     */
    boolean isPost();

    /**
     * @return whether the database runs from the target home in the stage: the post stages
     */
    default boolean isOnTarget() {
        // A stage that is neither pre nor post is off target. Override this for a stage that runs
        // from the target home without being post.
        return isPost();
    }

    boolean isFixUps();

    /**
     * @return whether the stage marks the end of the job
     */
    boolean isJobDone();

    /**
     * @return the directory the stage writes its files to
     */
    Directory getDirectory();
}
