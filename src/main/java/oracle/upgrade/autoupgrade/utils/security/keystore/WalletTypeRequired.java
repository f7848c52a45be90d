/*
 * Kinds of wallet a step may require, each tied to a message key that getMessage looks up in
 * language texts; both auto-login kinds share one key.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commonx.lang.Language;

public enum WalletTypeRequired
{
   OPEN("WRT_OPEN"),
   AUTO_LOGIN_FILES("WRT_AUTO_LOGIN"),
   AUTO_LOGIN_MEMORY("WRT_AUTO_LOGIN"),
   PASSWORD("WRT_PASSWORD"),
   ANY("WRT_ANY"),
   FAILURE("PI_PROCESSING_ERROR");

   final private String msgKey;
   final private Language lang = Language.getInstance();

   WalletTypeRequired(String msgKey)
   {
      this.msgKey = msgKey;
   }
   
   String getMessage()
   {
      return lang.txt(msgKey);
   }
      
   
}
