package oracle.commonx.config;

import oracle.commons.config.CommonGear;

/**
 * Blueprint for a CLI link implementation.
 * <p>
 * A chain of processors, each has a set of tasks to perform with the system params.
 *
 * @see Bootstrap
 */
public abstract class CLILink<GEAR extends CommonGear<?, ?, ?, ?>> {

    /**
     * Set once by Bootstrap before the chain runs; stays null for the last link.
     */
    private CLILink<GEAR> nextLink = null;

    protected final void setNextLink(final CLILink<GEAR> nextLink) {
        this.nextLink = nextLink;
    }

    /**
     * Should contain the implementation of the link task.
     */
    public abstract void process(GEAR gear);

    /**
     * Returns null for the last link in the chain.
     */
    protected CLILink<GEAR> getNextLink() {
        return nextLink;
    }

    /**
     * Implementations call this to pass control on; it is a no-op at the end of the chain.
     */
    protected void nextLink(final GEAR gear) {
        if (getNextLink() != null) {
            getNextLink().process(gear);
        }
    }
}
