package oracle.upgrade.autoupgrade.ddbu;

import java.util.Optional;

import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Aggregate the ddu related methods.
 */
public class DDBUtils
{
  
  /**
   * Retrieves the maximum number of nodes that can be used to upgrade distributed databases.
   * 
   * @param uc The object that contains all information parsed from the configuration.
   * 
   * @return Number of nodes to be used to upgrade distributed databases
   * 
   */
  public static int calculateActiveNodes(UpgradeConfig uc)
  {
    Optional<String> opcLimit = uc.getTuneSetting(TuneSetting.ACTIVE_NODES_LIMIT);
    // Two nodes is the floor whether the limit is absent or set too low.
    int minNodes = 2;
    
    if (!opcLimit.isPresent())
      return minNodes;
    
    // A non-numeric limit throws NumberFormatException.
    int suggestedLimit = Integer.parseInt(opcLimit.get());
    
    if (suggestedLimit < 2)
      return minNodes;

    // Never more than the cluster's node count; with limit 5 and 3 nodes the result is 3. This cap
    // does not apply when the floor of 2 is returned.
    return Math.min(suggestedLimit, uc.getRACInfo().getNodes().size());
  }
}
