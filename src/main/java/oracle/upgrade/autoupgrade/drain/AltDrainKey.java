package oracle.upgrade.autoupgrade.drain;

import oracle.commonx.pojos.Container;

/**
 * A drain step that is recorded as done under a key of its own rather than under the default key
 * of its class, for example because it runs once per container.
 */
public interface AltDrainKey {

    /**
     * @param container the container the step runs for
     * @return the key under which the step is recorded
     */
    String getDrainStepKey(Container container);
}
