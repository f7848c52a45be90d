/*
 * Produces upgrade config files. createConfigFile builds the maker, whose base constructor
 * resolves the target path, then calls create(), which for config and auto_config calls back into
 * getConfigContent. The content is the expanded header template followed by one expanded job
 * template chosen from the requested ConfigType.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Supplier;

import oracle.commonx.io.ResourceFinder;
import oracle.commonx.utils.pojos.UpgradeConfigTemplate;

import org.apache.commons.cli.CommandLine;

public final class UpgradeConfigFileMaker extends ConfigFileMaker {

	private final ConfigType configType;

    private UpgradeConfigFileMaker(String[] taskOptions, Map<String, String> buildInfo, CommandLine commandLine) {
        super(taskOptions, buildInfo, ConfigType::isConstant, commandLine);
        // Only config requests can carry a type, so this stays null for auto_config and settings.
        this.configType = hasConfigType ? ConfigType.valueOf(taskOptions[taskOptions.length-1].toLowerCase()) : null;
    }

	public static String createConfigFile(final String[] taskOptions, final Map<String, String> buildInfo, final CommandLine commandLine) {
		final UpgradeConfigFileMaker configFileMaker = new UpgradeConfigFileMaker(taskOptions, buildInfo, commandLine);
		return configFileMaker.create();
	}

	@Override
	protected byte[] getConfigContent() {
		String headerContent = getConfigContent(UpgradeConfigTemplate.SAMPLE_USER_CONFIG_HEADER);
		// auto_config always gets the full template because it never has a type, and config
		// without a type gets the generic sample. The autoconfig type has no case and yields an
		// empty job section.
		String jobContent = ((Supplier<String>) () -> {
			if (configType == null && type == ConfigMakerType.auto_config) {
				return getConfigContent(UpgradeConfigTemplate.SAMPLE_USER_CONFIG_FULL);
			} 
			else if (configType == null) {
				return getConfigContent(UpgradeConfigTemplate.SAMPLE_USER_CONFIG_SAMPLE);
			} 
			else {
				switch (configType) {
				case full:
					return getConfigContent(UpgradeConfigTemplate.SAMPLE_USER_CONFIG_FULL);
				case unplug:
					return getConfigContent(UpgradeConfigTemplate.SAMPLE_USER_CONFIG_UNPLUG);
				case noncdbtopdb:
					return getConfigContent(UpgradeConfigTemplate.SAMPLE_USER_CONFIG_NONCDB);
				case refreshable:
					return getConfigContent(UpgradeConfigTemplate.SAMPLE_USER_CONFIG_REFRESHABLE);
				default:{
					return "";
				}
				}
			}
        }).get();
		// Encoded as UTF-8 before the base class writes the bytes.
		return (headerContent + jobContent).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Loads the template resource and expands its placeholders through generateContent.
	 */
	private String getConfigContent(UpgradeConfigTemplate cfgPath) {
		final ResourceFinder resourceFinder = new ResourceFinder(cfgPath.val());
		return generateContent(resourceFinder.getResourceAsText());
	}
}
