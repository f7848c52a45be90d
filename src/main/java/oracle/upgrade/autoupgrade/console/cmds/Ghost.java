package oracle.upgrade.autoupgrade.console.cmds;

import oracle.upgrade.autoupgrade.console.Cmd;

/**
 * Stands for a command whose work runs elsewhere (the automatic listings): it does nothing.
 */
public final class Ghost extends Cmd {

    /**
     * Does nothing on purpose: the repeated work runs on the automatic executor.
     */
    @Override
    public void execute() {
    }
}
