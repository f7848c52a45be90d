package oracle.commonx.utils.collector.state;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads and writes the serialized jobs of a run in its state file. The writes are numbered
 * slots; the state file is the single slot 0, so the latest write and its predecessor are both
 * that file.
 */
public final class KaiserWriter {
    private final Path stateFile;

    private KaiserWriter(final String stateFile) {
        this.stateFile = Paths.get(stateFile);
    }

    /**
     * A writer over the state file of an earlier run.
     */
    public static KaiserWriter newRecoveryInstance(final String stateFile) {
        return new KaiserWriter(stateFile);
    }

    public int totalFiles() {
        return 1;
    }

    public int getLastWrite() {
        return 0;
    }

    public int getPreviousState(final int index) {
        // With a single slot the previous state is always 0, since (0 - 1 + 1) % 1 = 0. A fallback
        // to the previous write therefore reads the same file.
        return (index - 1 + totalFiles()) % totalFiles();
    }

    /**
     * @return the bytes of the slot, empty when the state file is empty
     */
    public byte[] readData(final int index) throws IOException {
        // The index is ignored and the state file is always read. A missing file throws an
        // IOException.
        return Files.readAllBytes(stateFile);
    }

    public void saveData(final byte[] data) throws IOException {
        // Each save replaces the whole file, so no earlier state is kept.
        Files.write(stateFile, data);
    }

    /**
     * Nothing is kept open between calls.
     */
    public void closeFiles() throws IOException {
    }
}
