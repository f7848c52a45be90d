package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commonx.helpers.AnyFile;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * What BasicTdeTask found out about the TDE of one container: the status of the database, the
 * details of its keystore, whether TDE is in use or set up, and the wallet root and external
 * store directories. A failed instance holds only the status and the details read so far.
 */
final class BasicTdeInfo {

    private final String sid;
    private final Container container;
    private final DBStatus dbStatus;
    private final KeyStoreDetails details;
    private final boolean failed;
    private final boolean hasTde;
    private final TdeInitialized tdeInitialized;
    private final AnyFile walletRootDir;
    private final AnyFile extKsDir;

    private BasicTdeInfo(String sid, Container container, DBStatus dbStatus, KeyStoreDetails details, boolean failed,
            boolean hasTde, TdeInitialized tdeInitialized, AnyFile walletRootDir, AnyFile extKsDir) {
        this.sid = sid;
        this.container = container;
        this.dbStatus = dbStatus;
        this.details = details;
        this.failed = failed;
        this.hasTde = hasTde;
        this.tdeInitialized = tdeInitialized;
        this.walletRootDir = walletRootDir;
        this.extKsDir = extKsDir;
    }

    static BasicTdeInfo newInstance(String sid, Container container, DBStatus dbStatus, KeyStoreDetails details, boolean hasTde,
            TdeInitialized tdeInitialized, AnyFile walletRootDir, AnyFile extKsDir) {
        return new BasicTdeInfo(sid, container, dbStatus, details, false, hasTde, tdeInitialized, walletRootDir, extKsDir);
    }

    static BasicTdeInfo failedInstance(String sid, Container container, KeyStoreDetails details, DBStatus dbStatus) {
        // A failed instance never counts as using TDE: hasTde is false and the initialization is
        // UNKNOWN. Its wallet root and external store directories are null, so check isFailed
        // before reading them.
        return new BasicTdeInfo(sid, container, dbStatus, details, true, false, TdeInitialized.UNKNOWN, null, null);
    }

    String getSid() {
        return sid;
    }

    Container getContainer() {
        return container;
    }

    DBStatus getDbStatus() {
        return dbStatus;
    }

    KeyStoreDetails getDetails() {
        return details;
    }

    boolean isFailed() {
        return failed;
    }

    /**
     * True when TDE encrypts data of the container or a master key is set.
     */
    boolean isTdeUsed() {
        // Either condition is enough: encrypted data with no master key marked YES, or a master
        // key set with no encrypted data yet. UNKNOWN alone counts as not used.
        return hasTde || tdeInitialized == TdeInitialized.YES;
    }

    AnyFile getWalletRootDir() {
        return walletRootDir;
    }

    AnyFile getExtKsDir() {
        return extKsDir;
    }

    @Override
    public String toString() {
        // This reads container.getName(), so the container must not be null when toString is
        // called.
        return "BasicTdeInfo{sid=" + sid + ", container=" + container.getName() + ", dbStatus=" + dbStatus + ", failed=" + failed
                + ", hasTde=" + hasTde + ", tdeInitialized=" + tdeInitialized + ", walletRootDir=" + walletRootDir
                + ", extKsDir=" + extKsDir + ", details=" + details + '}';
    }
}
