/*
 * Stub FsVerifiable that always lets processing continue and reports no exceptions. It returns
 * null for both paths, which the interface leaves for later validation steps to deal with.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Happy Validator test implementation
 */
public class HappyValidator implements FsVerifiable {

    @Override
    public boolean continueExecution() {
        return true;
    }

    @Override
    public Map<String, Exception> exceptions() {
        return new HashMap<>();
    }

    @Override
    public Path getSourcePath() {
        return null;
    }

    @Override
    public Path getTargetPath() {
        return null;
    }
}
