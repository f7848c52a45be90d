package oracle.upgrade.autoupgrade.jobManager.kickoff;

/**
 * A startup workflow chosen by JobsStarter and run once.
 */
public interface AbstractFlow
{
    /**
     * Executes the work flow
     */
    public void executeWorkFlow();
}
