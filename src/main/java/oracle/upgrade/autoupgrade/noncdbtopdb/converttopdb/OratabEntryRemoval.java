package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oratab;

/**
 * Removes the oratab entry of the database that becomes a pluggable database.
 */
public class OratabEntryRemoval extends AbstractNonCDBToPDB {

    public OratabEntryRemoval(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() {
        // The removal step is built and run at once for the job of this conversion.
        Oratab.removeSourceEntry(getJob().getJobId(), upgcfg, upgLogger).executeStep();
    }
}
