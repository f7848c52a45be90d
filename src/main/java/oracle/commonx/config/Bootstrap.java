package oracle.commonx.config;

import java.util.List;

import oracle.commons.config.CommonGear;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.BootStopRequest;

/**
 * The main bootstrap processor.
 * <p>
 * Takes an ordered list of CLI parameters processing links:
 *
 * <ul>
 * <li>makes a chain out of {@link CLILink} processing links
 * <li>starts the chained processors
 * <li>rethrows {@link BootStopRequest} raised during the chained processors run
 * <li>logs and rethrows other exceptions thrown during the processors run
 * <li>dumps the {@link CommonGear} after it is filled with data
 * </ul>
 */
public final class Bootstrap<GEAR extends CommonGear<?, ?, ?, ?>> {

    private final GEAR gear;

    public Bootstrap(final GEAR gear) {
        this.gear = gear;
    }

    /**
     * Main entry to start the CLI parameter processing algorithm.
     *
     * @param links
     *            All CLI parameter processors.
     */
    public void processCLIParams(final List<CLILink<GEAR>> links) {
        /* Create a chain out of processors */
        for (int i = 0; i < links.size() - 1; i++) {
            links.get(i).setNextLink(links.get(i + 1));
        }

        try {
            /* Execute the chain starting with the first link */
            links.get(0).process(gear);
        } catch (final BootStopRequest e) {
            // Caught first so a requested stop passes through without a warning being logged.
            throw e;
        } catch (final Exception e) {
            // Other failures are logged as warnings and then rethrown unchanged.
            gear.getLogger().warn(e.getMessage(), e);
            throw e;
        }
        // The gear dump is only written to the debug log when zip mode is off.
        if (!gear.isZip()) {
            final UpgLogger logger = gear.getLogger();
            logger.debug(gear.toString());
        }
    }

}
