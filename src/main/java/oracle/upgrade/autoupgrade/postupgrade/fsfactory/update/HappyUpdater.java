/*
 * Stub Updatable that always lets processing continue, ignores the file path it is given and
 * reports no exceptions.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.update;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Test Implementation of {@link Updatable}
 */
public class HappyUpdater implements Updatable {

    @Override
    public boolean continueExecution() {
        return true;
    }

    @Override
    public void setFileToUpdate(Path tnsPath) {
    }

    @Override
    public Map<String, Exception> exceptions() {
        // A new empty map is built on each call, so callers always see zero failures.
        return new HashMap<>();
    }
}
