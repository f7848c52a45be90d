package oracle.upgrade.autoupgrade.console;

/**
 * A console command. The controller may ask the user to confirm it first, and runs it either on
 * the calling thread or, when it detaches, on the command pool after its synchronous part.
 */
public abstract class Cmd {

    /**
     * Does the work of the command.
     */
    public abstract void execute();

    /**
     * @return true to ask the user before the command runs
     */
    public boolean requireConfirmation() {
        return false;
    }

    /**
     * @return the question asked when the command needs confirmation
     */
    public String question() {
        return "";
    }

    public String defaultValue() {
        // With no answer given, the command is declined, and overriding negativeValue changes this
        // default too.
        return negativeValue();
    }

    public String affirmativeValue() {
        return "yes";
    }

    public String negativeValue() {
        return "no";
    }

    /**
     * @return true to run the command on the command pool
     */
    public boolean detach() {
        return false;
    }

    /**
     * The part of a detached command that runs on the calling thread before the rest is queued.
     */
    public void synchronous() {
    }
}
