package oracle.upgrade.autoupgrade.config.links;

import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Removes the CDB root and the PDB$SEED from the inclusion list.
 * Only applies when running as a follower.
 */
public class FollowerRemap extends CLILink<UpgradeSettingsGear> {

	/**
	 * Only remap the PDB$SEED from the inclusion list here
	 */
	@Override
	public void process(final UpgradeSettingsGear gear) {
		final Language lang = Language.getInstance();
		final UpgLogger logger = gear.getLogger();
		// Like the other links, this runs only on the first execution.
		if ( ! gear.isFirstExecution() ) {
			logger.info(lang.entxt("SKIPPING_LINK", this.getClass().getName()));
			nextLink(gear);
			return;
		}
		if (!gear.isFollower()) {
			nextLink(gear);
			return;
		}
		logger.info(lang.entxt("START"));
		final Map<String, UpgradeConfigBuilder> map = gear.getBuilderMap();
		for (final Map.Entry<String, UpgradeConfigBuilder> entry : map.entrySet()) {
			final UpgradeConfigBuilder new_builder = entry.getValue();
			// A follower never includes the CDB root or PDB$SEED. The pdb list is changed in
			// place.
			new_builder.includeCDBRoot(false);
			new_builder.getPdbList().removeIf(container -> container.getName().equals("PDB$SEED"));
		}
		logger.info(lang.entxt("END"));
		nextLink(gear);
	}
}
