package oracle.commonx.pojos;

import java.io.Serializable;

/**
 * A user script to run before or after a job (config parameters before_action, after_action and
 * their revert forms). An action is either valid (possibly empty, when none is configured) or
 * invalid (the configured value could not be used).
 */
public final class UserAction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kind of script, from its file extension.
     */
    public enum Type {
        SQL, SHELL, POWERSHELL, BATCH, CMD
    }

    private final String script;
    private final Type actionType;
    private final boolean critical;
    private final boolean valid;

    private UserAction(final String script, final Type actionType, final boolean critical, final boolean valid) {
        this.script = script;
        this.actionType = actionType;
        this.critical = critical;
        this.valid = valid;
    }

    /**
     * @param script the path of the script
     * @param type the kind of script
     * @param isCritical whether a failure of the script stops the job
     * @return a valid action
     */
    public static UserAction newUserAction(final String script, final Type type, final boolean isCritical) {
        // Script and type are not checked, so a null script or type still gives a valid action.
        return new UserAction(script, type, isCritical, true);
    }

    /**
     * @return a valid action that runs nothing; it has no script
     */
    public static UserAction newValidEmptyUserAction() {
        return new UserAction(null, null, false, true);
    }

    /**
     * @return an action that could not be validated
     */
    public static UserAction newInvalidUserAction() {
        // The script is "" rather than null, so toString prints an empty string here and "null"
        // for the valid empty action.
        return new UserAction("", null, false, false);
    }

    public String getScript() {
        return script;
    }

    /**
     * @return the kind of script, null for an empty or invalid action
     */
    public Type getActionType() {
        return actionType;
    }

    public boolean isCritical() {
        return critical;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        // With no type, only the script is printed. With a type, for example, script a.sql of type
        // SQL prints "a.sql (SQL, critical)".
        return actionType == null ? String.valueOf(script) : script + " (" + actionType + (critical ? ", critical)" : ")");
    }
}
