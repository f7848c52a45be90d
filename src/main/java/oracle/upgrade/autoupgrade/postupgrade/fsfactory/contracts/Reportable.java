package oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts;

import java.util.Map;

/**
 * A stage of the file orchestration that reports the failures it met.
 */
public interface Reportable {

    /**
     * @return the failures of the stage, keyed by the instance they belong to
     */
    Map<String, Exception> exceptions();
}
