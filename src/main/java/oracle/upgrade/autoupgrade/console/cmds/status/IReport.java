package oracle.upgrade.autoupgrade.console.cmds.status;

/**
 * Status components contract.
 */
public interface IReport {
    /**
     * Returns the rendered text of this report component.
     */
    String report();
}
