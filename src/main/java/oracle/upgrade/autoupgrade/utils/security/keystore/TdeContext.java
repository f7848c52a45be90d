/*
 * Serializable record of one source container's TDE state: keystore details, external keystore
 * directory, password status, and whether the keystore is isolated. Instances are built either
 * from a TDEPasswordInfo or as a no-TDE placeholder. Two mutable flags store the last decision of
 * isXmlEncryptRequired and isKeyExportRequired, so isXmlEncrypted and isKeysExported return false
 * until those run. getKeyStoreClause builds the SQL clause text and registers the password
 * variables it uses for executeSQLWithProcess.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.commonx.utils.wallet.KeystoreMode;

public class TdeContext implements Serializable
{
   private static final long serialVersionUID = 6388335855972218254L;

   private static final Language lang = Language.getInstance();

   /**
    * Only the container's name is kept, not the container.
    */
   private final String sourceContainerName;
   private final KeyStoreDetails keyStoreDetails;
   private final String extKeystoreDir;
   private final PasswordRequired passwordRequired;
   private final PasswordValidation passwordValidation;
   private final boolean isIsolated;
   /**
    * Both flags stay false until the matching decision method sets them.
    */
   private boolean xmlEncrypted = false;
   private boolean keysExported = false;

   /**
    * Container and both status values must be non-null; keyStoreDetails may be null, which also
    * makes the context not isolated.
    */
   private TdeContext(Container container,
                     KeyStoreDetails keyStoreDetails,
                     String extKeystoreDir,
                     PasswordRequired passwordRequired,
                     PasswordValidation passwordValidation)
   {
      this.sourceContainerName = Objects.requireNonNull(container).getName();
      this.keyStoreDetails = keyStoreDetails;
      this.extKeystoreDir = extKeystoreDir;
      this.passwordRequired = Objects.requireNonNull(passwordRequired);
      this.passwordValidation = Objects.requireNonNull(passwordValidation);
      this.isIsolated = keyStoreDetails != null && keyStoreDetails.getKeystoreMode() == KeystoreMode.ISOLATED;
   }
   
   /**
    * Keystore details are required here; a null value throws NullPointerException.
    */
   static TdeContext newInstance(TDEPasswordInfo info, Container container)
   {
      return new TdeContext(container, 
                            Objects.requireNonNull(info.getKeyStoreDetails()),
                            info.getExtKeystoreDir(),
                            info.getPasswordRequired(),
                            info.getPasswordValidation());
   }
   
   /**
    * Placeholder with no keystore, so isTdeUsed is false and getKeyStoreClause returns an empty
    * string.
    */
   static TdeContext newInstanceWithoutTde(Container container)
   {
      return new TdeContext(container, 
                            null,
                            null,
                            PasswordRequired.NO_TDE,
                            PasswordValidation.NO_PASSWORD_LOADED);        
   }

   public Optional<KeyStoreDetails> getKeyStoreDetails()
   {
      return Optional.ofNullable(keyStoreDetails);
   }

   public Path getExtKeystoreDir()
   {
      // Null when no directory was recorded.
      return extKeystoreDir != null ? Paths.get(extKeystoreDir) : null;
   }

   public PasswordRequired getPasswordRequired()
   {
      return passwordRequired;
   }

   public PasswordValidation getPasswordValidation()
   {
      return passwordValidation;
   }

   public boolean isTdeUsed()
   {
      return passwordRequired != PasswordRequired.NO_TDE;
   }
   
   public boolean isIsolatedPdb()
   {
      return isIsolated;
   }

   /**
    * Stores the result as a side effect: 12.2 syntax, TDE used and not isolated gives true; any
    * other combination gives false.
    */
   public boolean isXmlEncryptRequired(boolean useTde122Syntax)
   {
      xmlEncrypted = useTde122Syntax && isTdeUsed() && !isIsolatedPdb();
      return isXmlEncrypted();
   }
   
   public boolean isXmlEncrypted()
   {
      return xmlEncrypted;
   }

   /**
    * Checks in order: no TDE gives false; non-CDB conversion gives true; isolated keystore gives
    * false; otherwise true if any of the three conditions below holds. The result is stored for
    * isKeysExported. Example: target below 19 makes keysNotImportedByPdbCreation true, so keys are
    * exported.
    */
   public boolean isKeyExportRequired(CommonConfig config, Container container, UpgLogger logger)
   {
      if (!isTdeUsed()) return false;
      if (config.getCommonWorkOption().isNonCDBConversion())
      {
         keysExported = true;
         return true;
      }
      if (isIsolatedPdb()) return false;

      final boolean keysNotIncludedInXml = !TDEUtils.sourceVersionAtConversionIsMin122(config);
      final boolean keysNotImportedByPdbCreation = Utilities.cmpVersions(config.getTargetVersion(), Version.V19, 1) < 0;
      // A kept source PDB counts only when the run is not an unplug-relocate.
      final boolean sourcePdbKept =   BootSettings.getOptions().isKeepSourcePdb(config,container)
                                    && !config.getCommonWorkOption().isUnplugRelocate();

      logger.info(lang.entxt("LOG_THREE_VALUES",keysNotImportedByPdbCreation,keysNotIncludedInXml, sourcePdbKept));
      keysExported =  keysNotIncludedInXml || keysNotImportedByPdbCreation || sourcePdbKept;
      return keysExported;
   }
   
   public boolean isKeysExported()
   {
      return keysExported;
   }
   
   /**
    * Returns "keystore identified by &pw decrypt using &secret", either part alone, or an empty
    * string, and appends one replacement per placeholder to sqlReplacements, which must be
    * mutable. The decrypt part follows isXmlEncrypted, so isXmlEncryptRequired must be called
    * first. Trimming drops the trailing space when only the keystore part is present.
    */
   public String getKeyStoreClause(
         CommonConfig config,
         List<SqlplusReplacement> sqlReplacements,
         ExecutionEnv.SelectDB selectDB)
     {
     final String keystoreClause;
      if (isTdeUsed())
      {
         keystoreClause = "keystore identified by &pw";
         // The TDE alias is chosen for the given database selection.
         sqlReplacements.add(SqlplusReplacement.keystoreReplacement("&pw", getAliasHelper(config).getAlias(PasswordGroup.TDE, selectDB)));
      }
      else
      {
         keystoreClause = null;
      }
   
      final String decryptClause;
      if (isXmlEncrypted())
      {
         decryptClause = "decrypt using &secret";
         sqlReplacements.add(SqlplusReplacement.keystoreReplacement("&secret", getAliasHelper(config).getAlias(PasswordGroup.SECRET, selectDB)));
      }
      else
      {
         decryptClause = null;
      }
   
      final String tdeClause = (keystoreClause != null ? keystoreClause+ " ": "")
                    +          (decryptClause != null? decryptClause: "");
      return tdeClause.trim();
     }
   
   public Optional<String> getIsoPdbName()
   {
      // Only an isolated keystore reports a PDB name, that of the source container.
      return isIsolatedPdb() ? Optional.of(sourceContainerName) : Optional.empty();
   }

   public KeyStoreAliasHelper getAliasHelper(CommonConfig config)
   {
      // A new helper is built on each call.
      return new KeyStoreAliasHelper(this, config);
   }
   
}
