package oracle.commonx.utils.rollback.pojos;

/**
 * The undo of a change to a file of this node: a shell command that puts back the copy kept of the
 * file, or removes a file the job made.
 */
public class FileUndo implements Undoable {

    /**
     * A fixed version keeps the serialized undo data of a job readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String hostname;
    private final String command;

    public FileUndo(final String hostname, final String command) {
        this.hostname = hostname;
        this.command = command;
    }

    @Override
    public boolean isRemote() {
        // This is never remote: the command runs on this node whatever hostname holds.
        return false;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public String getCommand() {
        return command;
    }
}
