package oracle.commonx.utils.rollback.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The changes a job made to file systems, grouped by the step that made them, in the order they
 * were made.
 */
public class UndoContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Steps keep the order of their first add, and a step added again keeps its first position.
     */
    private final Map<String, List<Undoable>> actions = new LinkedHashMap<>();

    public synchronized void add(final String key, final Undoable undoable) {
        // The list for a step is made on its first add. Duplicate undos are kept in order.
        actions.computeIfAbsent(key, k -> new ArrayList<>()).add(undoable);
    }

    /**
     * @return a copy of the changes by step
     */
    public synchronized Map<String, List<Undoable>> undoActions() {
        Map<String, List<Undoable>> copy = new LinkedHashMap<>();
        // The lists are copied so callers cannot change the container. The Undoable objects
        // themselves are shared.
        actions.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
        return copy;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        // This gives each step with its count, for example "copy=2 link=1".
        actions.forEach((k, v) -> sb.append(k).append('=').append(v.size()).append(' '));
        return sb.toString().trim();
    }
}
