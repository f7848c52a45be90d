/*
 * Records a stage's start time from the system clock at construction, and its end time once setEnd
 * is called.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Optional;

import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * POJO to track database operations and its duration
 * */
public class Mark implements Serializable {

    private static final long serialVersionUID = -5183777432236367935L;

    private final Stage stage;

    private final LocalDateTime start;

    private LocalDateTime end = null;

    public Mark(Stage stage) {
        this.stage = stage;
        this.start = LocalDateTime.now();
    }

    /**
     * Start is set in the constructor, so this Optional is always present.
     */
    public Optional<LocalDateTime> getStart() {
        return Optional.of(this.start);
    }

    /**
     * This stays empty until setEnd runs; calling setEnd again overwrites the earlier end.
     */
    public Optional<LocalDateTime> getEnd() {
        return Optional.ofNullable(this.end);
    }

    public void setEnd() {
        this.end = LocalDateTime.now();
    }

    public Stage getStage() {
        return this.stage;
    }

    @Override
    public String toString() {
        return "Mark{" +
                "stage=" + stage +
                ", start=" + start +
                ", end=" + end +
                '}';
    }
}
