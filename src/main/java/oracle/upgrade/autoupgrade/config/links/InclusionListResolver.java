/*
 * For every configuration entry in the builder map, picks one inclusion-list resolver from the
 * deploy mode and from whether the entry has cloned databases, runs it, then hands the gear to the
 * next link. On any execution after the first it only passes the gear along.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.links.incList.DeployResolver;
import oracle.upgrade.autoupgrade.config.links.incList.LegacyPreUpgResolver;
import oracle.upgrade.autoupgrade.config.links.incList.MiniResolver;
import oracle.upgrade.autoupgrade.config.links.incList.PostFixUpsResolver;
import oracle.upgrade.autoupgrade.config.links.incList.RelocateResolver;
import oracle.upgrade.autoupgrade.config.links.incList.Resolvable;
import oracle.upgrade.autoupgrade.config.links.incList.UpgModeResolver;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Sets the inclusion list per deploy (no mode at all) job and upgrade mode
 */
public class InclusionListResolver extends CLILink<UpgradeSettingsGear> {

	private final Language lang = Language.getInstance();

	@Override
	public void process(final UpgradeSettingsGear gear) {
		final UpgLogger logger = gear.getLogger();
		// Inclusion lists are resolved only on the first execution; later runs log the skip and
		// still call nextLink so the chain continues.
		if (!gear.isFirstExecution()) {
			logger.info(lang.entxt("SKIP", this.getClass().getName()));
			nextLink(gear);
			return;
		}

		logger.debug(this.getClass().getName());
		final DeployMode deployMode = gear.getDeployMode();
		final Map<String, UpgradeConfigBuilder> map = gear.getBuilderMap();
		for (final Map.Entry<String, UpgradeConfigBuilder> e : map.entrySet()) {
			final String prefix = e.getKey();
			final UpgradeConfigBuilder builder = e.getValue();
			final Resolvable resolvable;
			switch (deployMode) {
				case UPGRADE:
					resolvable = new UpgModeResolver(prefix, builder, gear);
					break;
				case POSTFIXUPS:
					resolvable = new PostFixUpsResolver(prefix, builder, gear);
					break;
				case DEPLOY:
				case FAST_DEPLOY:
					// Deploy and fast deploy share one branch: an entry with no cloned databases
					// gets the plain deploy resolver, otherwise the target-side relocate resolver.
					if (builder.getClonedDBs().isEmpty()) {
						resolvable = new DeployResolver(prefix, builder, gear);
					} else {
						resolvable = RelocateResolver.targetRelocateResolver(prefix, builder, gear);
					}
					break;

				default:
					// In any other mode a preupgrade setting wins even when the entry has cloned
					// databases; without it, the cloned-database list chooses between the mini and
					// source-side relocate resolvers.
					if (gear.getPreupgrade() != null) {
						resolvable = new LegacyPreUpgResolver(prefix, builder, gear);
					} else if (builder.getClonedDBs().isEmpty()) {
						resolvable = new MiniResolver(prefix, builder, gear);
					} else {
						resolvable = RelocateResolver.sourceRelocateResolver(prefix, builder, gear);
					}
			}
			resolvable.resolve();
		}
		nextLink(gear);
	}
}
