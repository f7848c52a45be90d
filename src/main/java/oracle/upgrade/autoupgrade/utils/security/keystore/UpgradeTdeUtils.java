/*
 * Caches one synthetic non-CDB container per UpgradeConfig for non-CDB in-place upgrades, and
 * returns empty for any other config.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import oracle.commonx.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UpgradeTdeUtils
{
   /**
    * Public shared HashMap; the method below synchronizes its own access.
    */
   public static final Map<UpgradeConfig, Container> noncdbInPlaceContainerList = new HashMap<>();

   public static synchronized Optional<Container> getNoncdbInPlaceContainer(final UpgradeConfig uc) 
   {
      // When the function returns null, computeIfAbsent stores nothing, so configs that are CDBs
      // or not in place are checked again on each call.
      final Container noncdbInPlaceContainer = noncdbInPlaceContainerList.computeIfAbsent(uc, 
                                                                                         key -> !key.isCdb() &&
                                                                                          key.getCommonWorkOption().isInPlaceUpgrade() ?
                                                                                          Container.newNonCDBInstance(key.getSid(), "0", "N/A")
                                                                                                                      : null); 
      return Optional.ofNullable(noncdbInPlaceContainer);
   }

}
