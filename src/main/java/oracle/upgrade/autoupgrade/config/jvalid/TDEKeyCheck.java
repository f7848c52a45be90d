/*
 * Decides whether TDE keystore passwords block the run by asking TDEUtils.tdePasswordsRequired for
 * a map keyed by CDB or PDB name. An empty map passes, and a non-empty map always fails. The
 * failure message differs depending on whether any entry has a null value. The check is bypassed
 * entirely when TDE key import is set to be skipped.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 *  Validates that the TDE passwords needed for the database are available.
 *  <ul>
 *      <li>For  mode=deploy, applies only to same-version PDB and relocate work options
 *      <li>For  mode=upgrade, always applies
 *  </ul>
 *  Never applies on a follower.
 */
public class TDEKeyCheck implements Validable<UpgradeConfig>
{
    private String message = null;
    private String messageEN = null;

    private final UpgLogger logger;

    private final Language lang = Language.getInstance();

    public TDEKeyCheck(final UpgLogger logger) {
        this.logger = logger;
    }

    public static TDEKeyCheck newInstance (UpgLogger logger)
    {
        return new TDEKeyCheck(logger);
    }


    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {

        final boolean isDeploy = depMode.isDeploy();
        final  WorkOption workOption = uc.getWorkOption();
        final boolean isSameVerDeploy  = isDeploy && (workOption == WorkOption.sameverpdb);
        final boolean isRelocate = isDeploy && workOption==WorkOption.unplugRelocate;
        final boolean isUpgradeMode = depMode == DeployMode.UPGRADE;
        // The follower flag comes from the process-wide UpgradeSettings singleton, not from the
        // UpgradeConfig being checked.
        final boolean isNotFollower = !UpgradeSettings.getInstance().isFollower();

        return (isSameVerDeploy || isUpgradeMode || isRelocate) && isNotFollower;
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        // Returning here avoids calling TDEUtils at all when key import is skipped.
        if (uc.isSkipTdeKeyImport()){
            return true;
        }
        // An empty map means no container needs a password, so the setup passes.
        Map<String,String> sidMap = TDEUtils.tdePasswordsRequired(uc,logger);

        // If sidMap is empty then return true
        if (sidMap.isEmpty()) {
            return true;
        } else {
            // Collect the CDB/PDB entries that have no value
            List<String> failingSids = sidMap.entrySet().stream().filter(entry -> entry.getValue() == null)
                    .map(Map.Entry::getKey).collect(Collectors.toList());

            // Prepare message
            if (failingSids.isEmpty()) {
                // When every entry has a value, those values are shown as action lines. For
                // example, values "a" and "b" become a tab, "a", Constants.NEW_LINE, a tab, then
                // "b" inside TKC_M1, together with the full key set.
                String sidActions = sidMap.values().stream().map(msg -> "\t"+msg).collect(Collectors.joining(Constants.NEW_LINE));
                message = lang.txt("TKC_M1", uc.getSID(), sidMap.keySet(), sidActions);
                messageEN = lang.entxt("TKC_M1" , uc.getSID() , sidMap.keySet(), sidActions);
            } else {
                // Once at least one entry has a null value, only those keys are reported, and the
                // text held by the other entries is not shown.
                message = lang.txt("TKC_M3", uc.getSID(), failingSids);
                messageEN = lang.entxt("TKC_M3" , uc.getSID() , failingSids);
            }
            return false;
        }
    }

    @Override
    public Optional<String> getBrokenRuleDetails() {
        return Optional.ofNullable(message);
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.ofNullable(messageEN);
    }

    @Override
    public String validationSummary() {
        return lang.txt("TKC_M2") ;
    }

    @Override
    public boolean skipForPreCheck() {
        return true;
    }
}
