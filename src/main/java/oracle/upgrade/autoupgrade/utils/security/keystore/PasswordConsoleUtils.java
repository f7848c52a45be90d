/*
 * Console helpers for keystore passwords. They choose the length of generated passwords from the
 * configured databases, check a stored password against a database file wallet or an OKV or HSM
 * setup, and keep a generated key pair under the PKEY1 and PKEY2 aliases. validateDbKeyStore runs
 * the common checks and hands off to the file or OKV validator; each returns a PasswordValidation
 * instead of throwing.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.config.Settings;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE100;
import oracle.commons.utils.errors.TDE105;
import oracle.commons.utils.errors.UPDATER102;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.commonx.utils.wallet.WrlType;
import oracle.security.pki.OracleWallet;

public class PasswordConsoleUtils extends CommonPasswordConsoleUtils {

    public PasswordConsoleUtils(UpgLogger logger) {
        this(logger, true);
    }

    public PasswordConsoleUtils(UpgLogger logger, boolean includePrompting) {
        super(logger, includePrompting);
    }

    char[] systemGeneratedPassword(String sid) {
        // Passes the size chosen below to the inherited overload that generates the password.
        return systemGeneratedPassword(maximumIdentifierSize(sid));
    }

    private short maximumIdentifierSize(String sid) {
        // A SID naming a configured source database selects just that config; otherwise every
        // config whose target CDB equals the SID exactly, case included, is used.
        Optional<? extends CommonConfig> sourceConfig = Settings.getInstance().findOptionalConfigFromSID(sid);
        boolean isSourceDb = sourceConfig.isPresent();
        List<CommonConfig> relevantConfigs;
        if (isSourceDb)
            relevantConfigs = Collections.singletonList(sourceConfig.get());
        else {
            relevantConfigs = Settings.getInstance().getConfigEntries().stream()
                    .filter(config -> config.getOptionalTargetCdb().orElse("N/A").equals(sid))
                    .collect(Collectors.toList());
        }
        // The limit is 30 when any relevant config has a source compatible below Version.V122,
        // else 128, which also applies when no config matched; a target CDB shared by sources
        // below and above V122 therefore gets 30.
        return relevantConfigs.stream()
                .filter(config -> Utilities.cmpVersions(config.getSourceCompatible(), Version.V122) < 0)
                .map(uc -> (short) 30)
                .findAny().orElse((short) 128);
    }

    PasswordValidation validateDbKeyStore(KeyStore keyStore, KeyStoreDetails keyStoreDetails, String oracleSid,
            String keystoreAlias, AnyFile walletRoot) {

        // Checks run in order before any wallet is touched: missing inputs give FAILURE, a WRL
        // type that cannot be verified gives NO_VERIFICATION_POSSIBLE, and an alias absent from
        // the keystore gives NO_PASSWORD_LOADED.
        if ((keyStoreDetails == null) || (keystoreAlias == null)) {
            logger.warn(lang.entxt("LOG_TWO_VALUES", keyStoreDetails, keystoreAlias));
            return PasswordValidation.FAILURE;
        }

        final WrlType wrlType = keyStoreDetails.getWrlType();
        if (!wrlType.isVerificationPossible()) {
            return PasswordValidation.NO_VERIFICATION_POSSIBLE;
        }

        try {
            if (!keyStore.hasAlias(keystoreAlias)) {
                logger.warn(lang.entxt("PIP_SEPS_NO_ALIAS", oracleSid));
                return PasswordValidation.NO_PASSWORD_LOADED;
            }
        } catch (final CommonException e) {
            logger.warn(lang.entxt("PIP_SEPS_ALIAS_RETRIEVAL_FAILED", oracleSid), e);
            return PasswordValidation.FAILURE;
        }

        switch (wrlType) {
        case FILE:
            return validateFileKeyStore(keyStore, keyStoreDetails, oracleSid, keystoreAlias);
        case HSM:
        case OKV:
            return validateOkvKeyStore(keystoreAlias, walletRoot);
        default:
            // Any other WRL type that reports verification as possible throws
            // IllegalArgumentException naming the type.
            throw new IllegalArgumentException(wrlType.name());
        }

    }

    PasswordValidation validateFileKeyStore(KeyStore keyStore, KeyStoreDetails keyStoreDetails, String oracleSid,
            String keystoreAlias) {

        if (!keyStoreDetails.isEwalletFileExists()) {
            logger.warn(lang.txt("PCU_NO_EWALLET"));
            return PasswordValidation.EWALLET_FILE_DOES_NOT_EXIST;
        }

        try {
            // The stored password is lent to the callback, which opens the wallet directory with
            // it; an IOException from opening is wrapped in TDE105 so it can leave the callback.
            keyStore.usePassword(password -> {
                try {
                    new OracleWallet().open(keyStoreDetails.getWalletDir(), password);
                } catch (IOException ex) {
                    throw new TDE105(ex);
                }
            }, keystoreAlias);
            logger.info(lang.txt("PCU_VALID_PASSWORD", oracleSid));
            return PasswordValidation.VERIFIED;
        } catch (final CommonException e) {
            // The wrapped cause is unwrapped: an IOException recognised by
            // isInvalidPasswordException means a wrong password, and every other failure counts as
            // FAILURE.
            final Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof IOException) {
                if (isInvalidPasswordException((IOException) cause)) {
                    logger.warn(lang.txt("PCU_INVALID_PASSWORD", oracleSid), cause);
                    return PasswordValidation.INVALID;
                }
                logger.warn(lang.txt("PI_ERROR", oracleSid), cause);
                return PasswordValidation.FAILURE;
            }
            logger.warn(lang.txt("PI_ERROR", oracleSid), cause);
            return PasswordValidation.FAILURE;
        }

    }

    PasswordValidation validateOkvKeyStore(String keystoreAlias, AnyFile walletRoot) {

        if (walletRoot == null) {
            return PasswordValidation.NO_VERIFICATION_POSSIBLE;
        }

        // The utility is expected at okv/bin/okvutil under the wallet root; without a root or that
        // file the password cannot be checked.
        final Path okvUtility = walletRoot.getPath()
                .resolve("okv")
                .resolve("bin")
                .resolve("okvutil");
        if (!Files.exists(okvUtility)) {
            return PasswordValidation.NO_VERIFICATION_POSSIBLE;
        }

        final ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), Utilities.getNoLoggingLogger());

        final List<String> cmdLine = new ArrayList<>();
        cmdLine.add(okvUtility.toString());
        cmdLine.add("list");

        // Runs okvutil list with an empty environment and no logging, passing the alias as the
        // last argument to doCmds; any unsuccessful run maps to INVALID, not FAILURE.
        final ExecuteProcess.ProcessResult result = process.doCmds(cmdLine, Collections.emptyList(), null, true, Collections.emptyList(), keystoreAlias);

        return result.wasSuccessful() ? PasswordValidation.VERIFIED : PasswordValidation.INVALID;
    }
    
    public static void addKeyPair(KeyStoreManager keyStoreManager) throws UPDATER102, TDE100, TDE105 {
        // A complete pair is kept as it is; a lone half is deleted below, so after this call PKEY1
        // and PKEY2 always come from the same pair.
        if (keyStoreManager.hasAlias("PKEY1") && keyStoreManager.hasAlias("PKEY2")) {
            return; // nothing to do
        }
        
        deleteKeyPair(keyStoreManager);
        
        final KeyPair keyPair = Utilities.createKeyPair();
        final byte[] encodedPublicKey = Utilities.getEncodedBytes(Utilities.getPublicKeyBytes(keyPair.getPublic()));
        final byte[] encodedPrivateKey = Utilities.getEncodedBytes(Utilities.getPrivateKeyBytes(keyPair.getPrivate()));
        
        // PKEY1 holds the encoded public key and PKEY2 the encoded private key, each converted to
        // chars for storage.
        keyStoreManager.addAlias("PKEY1", () -> Utilities.byteArrayToChar(encodedPublicKey));
        keyStoreManager.addAlias("PKEY2", () -> Utilities.byteArrayToChar(encodedPrivateKey));
    }
    
    public static boolean deleteKeyPair(KeyStoreManager keyStoreManager) throws TDE100, TDE105 {
        final boolean hasPublic = keyStoreManager.hasAlias("PKEY1");
        if (hasPublic) {
            keyStoreManager.deleteAlias("PKEY1");
        }
        
        final boolean hasPrivate = keyStoreManager.hasAlias("PKEY2");
        if (hasPrivate) {
            keyStoreManager.deleteAlias("PKEY2");
        }
        
        // True when at least one of the two aliases existed and was deleted.
        return hasPublic || hasPrivate;
    }

}
