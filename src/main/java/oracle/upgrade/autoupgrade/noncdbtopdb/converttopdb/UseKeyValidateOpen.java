/*
 * Activates, on the target PDB, the TDE master key imported from the source, and then checks that
 * the PDB's keystore is open. executeStep returns early when the source has no TDE. Otherwise
 * useKeyIfNecessary does nothing if the wallet is already OPEN. If it is not, it gets the key id
 * from getKeyId and runs ADMINISTER KEY MANAGEMENT USE KEY through TDEUtils, filling the password
 * placeholder from the target CDB's TDE alias. Finally it checks the wallet status again. getKeyId
 * reads the key from the source keystore and falls back to querying v$encryption_keys.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.SQL100;
import oracle.commons.utils.errors.TDE107;
import oracle.commons.utils.errors.TDE108;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.wallet.WalletStatus;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.security.keystore.AutoLoginKeystore;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.PopulatedKeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.TdeContext;
import oracle.upgrade.commons.io.SQLExceptionProcessor;

/**
 * Class {@code UseKeyValidateOpen} use encryption key that has been imported to
 * the keystore of the Target CDB.
 */
public class UseKeyValidateOpen extends AbstractNonCDBToPDB implements DrainStep {
	/**
	 * Built in the constructor with getExecuteSql(true). It serves the wallet-status checks, the
	 * fallback key query and the environment passed to TDEUtils.
	 */
	private final ExecuteSql sql;

	/**
	 * Constructor for {@code UseKeyValidateOpen}
	 * 
	 * @param nonCDBToPDBProperties
	 */
	public UseKeyValidateOpen(NonCDBToPDBProperties nonCDBToPDBProperties) {
		super(nonCDBToPDBProperties);
		this.sql = getExecuteSql(true);
	}

	/**
	 * @see oracle.upgrade.autoupgrade.drain.DrainStep#executeStep()
	 */
	@Override
	public void executeStep() throws AutoUpgException {
		upgLogger.info(lang.entxt("START"));
		
		if (TDEUtils.sourceHasNoTde(this.getJob(), this.targetPdbName)) {
			return;
		}

		try {
			upgLogger.info(lang.entxt("START"));
			this.useKeyIfNecessary();
		} catch (SQLException e) {
			// Any SQLException from the wallet checks or the key query is wrapped as SQL100. The
			// finally block logs STOP whether the try succeeds or fails.
			throw AutoUpgException.convertToUpgrade(new SQL100(e));
		} finally {
			upgLogger.info(lang.entxt("STOP"));
		}
	}

	/**
	 * Perform `administer key management use key <KEY_ID> force keystore identified
	 * by <pw> with backup;`.
	 * 
	 * @throws AutoUpgException
	 * @throws SQLException
	 */
	private void useKeyIfNecessary() throws AutoUpgException, SQLException {
		// An open wallet already has a usable key, so USE KEY is not run again.
		if (getWalletStatus(sql, this.targetPdbName) == WalletStatus.OPEN) {
			return;
		}

		Optional<String> keyIdO = this.getKeyId();
		if (!keyIdO.isPresent()) {
			throw AutoUpgException.convertToUpgrade(new TDE108(targetPdbName));
		}

		// The password appears only as the placeholder "&pw". For a key id K1 the text is
		// "ADMINISTER KEY MANAGEMENT use key 'K1' FORCE KEYSTORE identified by &pw with backup;".
		// The keystoreReplacement passed below fills in the placeholder.
		String useKey = String.format(
				"ADMINISTER KEY MANAGEMENT use key '%s' %s identified by %s with backup;",
				keyIdO.get(), "FORCE KEYSTORE", "&pw");

		try {
			TdeContext tdeContext = TDEUtils
					.getSourceTdeContextOrElse(this.job, this.targetPdbName);

			// Each output line goes through sqlProcessor.process while the statement runs. Any
			// error found is raised only by throwFoundException, after the output has been logged.
			SQLExceptionProcessor sqlProcessor = new SQLExceptionProcessor(this.upgcfg, this.upgLogger, useKey, this.targetPdbName);
			
			String output = TDEUtils.executeSQL(this.upgcfg, Collections.singletonList(useKey),
					Collections.singletonList(
							SqlplusReplacement.keystoreReplacement("&pw",
									tdeContext.getAliasHelper(this.upgcfg).getAlias(PasswordGroup.TDE, ExecutionEnv.SelectDB.TARGET_CDB))),
					Collections.singletonList((Consumer<String>) sqlProcessor::process), this.targetPdbName,
					this.sql.getEnv(), this.upgLogger);

			upgLogger.info(output);
			
			sqlProcessor.throwFoundException();
			
		} catch (IOException e) {
			throw AutoUpgException.convertToUpgrade(new TDE107(e));
		} catch (InterruptedException e) {
			// The interrupt flag is restored, but nothing is thrown here. Control falls through to
			// the wallet check, which decides whether the step fails.
			Thread.currentThread().interrupt();
		} catch (CommonException e) {
			AutoUpgException auException = AutoUpgException.convertToUpgrade(e);
			ProgressManager.processAuException(this, logger, auException, auException.getMessage());
			throw auException;
		}
		
		// validate if TDE wallet is open
		
		WalletStatus walletStatus = getWalletStatus(this.sql, this.targetPdbName);
		// If the wallet is still not OPEN after USE KEY, the step fails with TDE108, the same
		// error used when no key id is found.
		if (walletStatus != WalletStatus.OPEN) {
			throw AutoUpgException.convertToUpgrade(new TDE108(targetPdbName));
		}
	}

	/**
	 * Get TDE master key id, read from the keystore or, failing that,
	 * queried from the database.
	 * 
	 * @return Master key id.
	 * @throws AutoUpgException
	 */
	private Optional<String> getKeyId() throws AutoUpgException {

		// The keystore alias that contains "master key" may contain
		// the GUID of the source PDB, so we need to use it.
		String keyStoreAlias = this.container.getConId() <= 1
				? "ORACLE.SECURITY.DB.ENCRYPTION.MASTERKEY"
				: String.format("%s.%s", "ORACLE.SECURITY.DB.ENCRYPTION.MASTERKEY",
						this.container.getGuid().orElse(getJobContext(ContextValues.db_guid).orElse("N/A"))); 

		// For a container with con id above 1, the alias gets a GUID suffix. The GUID comes from
		// the container, else from the job context db_guid, else "N/A". For a GUID G the alias is
		// "ORACLE.SECURITY.DB.ENCRYPTION.MASTERKEY.G".
		upgLogger.info(lang.entxt("LOG_ONE_VALUE", keyStoreAlias));
		
		String tdeAlias = getTdeContext().getAliasHelper(upgcfg).getAlias(PasswordGroup.TDE, ExecutionEnv.SelectDB.SOURCE);
		// orElseThrow raises IllegalStateException when the TDE context has no keystore details.
		// That exception is not a CommonException, so the catch below does not convert it.
		String keystoreDir = getTdeContext().getKeyStoreDetails().orElseThrow(IllegalStateException::new).getWalletDir();
		
		StringBuilder sb = new StringBuilder();
		
		try {
			Path sepsDir = getTdeContext().getExtKeystoreDir();
			KeyStore keyStore;
			String alias;
			
			// Keystore choice: the in-memory keystore if it holds the source TDE alias; else an
			// auto-login keystore at sepsDir under a fixed alias; else the in-memory keystore with
			// a null alias.
			if (KeyStore.getInstance().hasAlias(tdeAlias)) {
				keyStore = KeyStore.getInstance();
				alias = tdeAlias;
			} else if (sepsDir != null) {
				keyStore = new AutoLoginKeystore(sepsDir, upgLogger);
				alias = "ORACLE.SECURITY.CL.ENCRYPTION.TDE_WALLET";
			} else {
				keyStore = KeyStore.getInstance();
				alias = null;
			}
			
			// A null password logs false and leaves sb empty, which sends the lookup to the
			// database query below.
			keyStore.usePassword(tdePassword -> {
				if (tdePassword == null) {
					upgLogger.info(lang.entxt("LOG_ONE_VALUE", false));
					return;
				}
				
				PopulatedKeyStore ks = PopulatedKeyStore.useAutoLoginIfAvailable(Paths.get(keystoreDir), upgLogger, tdePassword);
	
				ks.usePassword(
						key_id -> {
							if (key_id == null) {
								upgLogger.info(lang.entxt("LOG_ONE_VALUE", false));
								return;
							}
							// The key id arrives as a char array and is copied char by char, so
							// the callback is the only place where it exists.
							for (char c : key_id) {
								sb.append(c);
							}
						}, keyStoreAlias);
			}, alias);
		} catch (CommonException e) {
			AutoUpgException auException = AutoUpgException.convertToUpgrade(e);
			ProgressManager.processAuException(this, logger, auException, auException.getMessage());
			throw auException;
		}
		
		if (sb.length() == 0) {
			// The fallback takes the most recently activated key for the target PDB, with quotes
			// in the name doubled (O'X becomes O''X). A null result adds nothing.
			String keyQuery = String.join(" ",
					"select key_id",
					"from (select key_id",
					"      from sys.v$encryption_keys",
					"      where activating_pdbname = '" + String.valueOf(this.targetPdbName).replace("'", "''") + "'",
					"      order by activation_time desc)",
					"where rownum = 1;");
			String keyId = this.sql.simpleQueryNoError(keyQuery);
			sb.append(keyId != null ? keyId : "");
		}
		
		// An empty builder becomes Optional.empty, which useKeyIfNecessary turns into TDE108.
		Optional<String> keyIdO = sb.length() > 0 ?
				Optional.of(sb.toString()) : Optional.empty();
		upgLogger.info(lang.entxt("LOG_ONE_VALUE", keyIdO));
		return keyIdO;
	}

	/**
	 * @see oracle.upgrade.autoupgrade.drain.DrainStep#getMessage()
	 */
	@Override
	public String getMessage() {
		return lang.txt("UKVO_MSG");
	}

	/**
	 * @see oracle.upgrade.autoupgrade.drain.DrainStep#getErrorMessage()
	 */
	@Override
	public Optional<String> getErrorMessage() {
		return Optional.empty();
	}

	@Override
	public void action() throws AutoUpgException {
		// action and executeStep share one path, so the TDE check and the logging run under either
		// caller.
		this.executeStep();
	}
}
