/*
 * Builds the job definitions instance, then passes the gear to the next link, on every execution
 * rather than only the first.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;

public class LoadJobTemplates extends CLILink<UpgradeSettingsGear> {
	@Override
	public void process(final UpgradeSettingsGear gear) {
		JobDefinitions.createInstance();
		nextLink(gear);
	}
}
