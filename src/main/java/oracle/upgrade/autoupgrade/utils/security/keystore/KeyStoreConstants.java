package oracle.upgrade.autoupgrade.utils.security.keystore;

/**
 * Contains the aliases used in the TDE Key Store
 */
public class KeyStoreConstants {

    /**
     * The SEPS TDE Alias used by Oracle database for the TDE wallet password.
     */
    public static final String SEPS_TDE_ALIAS = "ORACLE.SECURITY.CL.ENCRYPTION.TDE_WALLET";

    /**
     * The Master Key alias used by Oracle database.
     */
    public static final String MASTER_KEY_ALIAS = "ORACLE.SECURITY.DB.ENCRYPTION.MASTERKEY";

    /**
     * The SEPS TDE Alias used by AutoUpgrade.
     */
    public static final String AUTOUPGRADE_SEPS_ALIAS = "AUTOUPGRADE.TDE_SEPS";

    /**
     * The Public Key alias.
     */
    public static final String PUBLIC_KEY_ALIAS = "PKEY1";

    /**
     * The Private Key alias.
     */
    public static final String PRIVATE_KEY_ALIAS = "PKEY2";

    /**
     * The CSI alias.
     */
    public static final String CSI_ALIAS = "CSI";

    /**
     * The Sequence alias.
     */
    public static final String SEQUENCE_ALIAS = "KS.SEQUENCE";


}
