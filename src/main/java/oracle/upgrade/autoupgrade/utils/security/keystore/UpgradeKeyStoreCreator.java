/*
 * Chooses which KeyStore implementation an upgrade run uses, from whether the wallet file exists,
 * whether passwords are being loaded and the deploy mode, stores it in instance and returns it.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commons.config.Settings;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;

public class UpgradeKeyStoreCreator extends KeyStoreCreator<UpgradeSettingsGear> 
{
   
   public UpgradeKeyStoreCreator(UpgradeSettingsGear gear) {
      super(gear);
   }

   @SuppressWarnings("resource")
   @Override
   public KeyStore create() throws CommonException
   {
      noConsoleMustBeAutoLogin();
      if (eWalletFileExists)
      {
         // With an existing wallet, loading passwords needs a modifiable keystore; otherwise a
         // populated one is used.
         instance = gear.isLoadPassword() ? ModifiableKeyStore.newInstanceForExistingKeystore(keyStore, logger)
                                          : new PopulatedKeyStore(keyStore, logger, true);
      }
      else
      {
         // No wallet file, a keystore present, no password loading, and a deploy or upgrade run.
         if (keyStore != null && !gear.isLoadPassword() && (deployMode.isDeploy() || deployMode == DeployMode.UPGRADE))
         {
            if (Settings.isSettingsDefined())
            {
               // With settings defined, the stored keystore is replaced by an empty one and only
               // secrets are kept.
               KeyStore.replaceKeyStore(new EmptyKeyStore(keyStore),logger);
               instance = new SecretOnlyKeyStore(keyStore, logger);
            }
            else
            {
               // No settings defined: start empty and flag the keystore for reset
               instance = new EmptyKeyStore(keyStore);
               gear.setResetKeyStore();
            }
         }
         else 
         {
            // Every other case starts from an empty keystore.
            instance = new EmptyKeyStore(keyStore);
         }
      }
      return instance;
   }

}
