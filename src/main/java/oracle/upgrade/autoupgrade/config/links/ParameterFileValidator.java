/*
 * Checks that each file named in every user configuration entry, meaning the checklist file, the
 * global and local parameter add and delete files and the before and after action scripts, is an
 * existing, readable regular file. Problems from all entries are gathered first and then reported
 * together as one configuration error, one sorted line per bad file. The chain moves on only when
 * nothing is wrong.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
* Just make sure the pfiles and other files
* exist before continuing
*/
public class ParameterFileValidator extends CLILink<UpgradeSettingsGear> {

	/**
	 * Holds one message per bad file across all entries so every problem is reported at once
	 * instead of stopping at the first.
	 */
	private final List<String> invalidFileList = new ArrayList<>();
	private final Language lang = Language.getInstance();

	@Override
	public void process(final UpgradeSettingsGear gear) {
		final UpgLogger logger = gear.getLogger();
		if (!gear.isFirstExecution()) {
			logger.info(lang.entxt("SKIP", this.getClass().getName()));
			nextLink(gear);
			return;
		}

		logger.debug(this.getClass().getName());

		final Map<String, UpgradeConfig> map = gear.getUserConfigMap();
		for (final Map.Entry<String, UpgradeConfig> entry : map.entrySet()) {
			final String prefix = entry.getKey();
			final UpgradeConfig upgcfg = entry.getValue();
			validateFiles(prefix, generateFileListforUC(upgcfg));
		}
		// Sorting keeps the report independent of map iteration order; each line is a UCM_51
		// message with prefix and path, wrapped in UCM_50.
		if (invalidFileList.size() > 0) {
			final String invalidFileText = invalidFileList.stream().sorted().collect(Collectors.joining(Constants.NEW_LINE));
			final String errorsText = lang.txt("UCM_50", invalidFileText);
			throw new ConfigurationError(errorsText);
		}
		nextLink(gear);
	}

	/* Collect the files configured for the entry: pfiles, checklist and user action scripts
	*/
	private List<File> generateFileListforUC(
			final UpgradeConfig upgcfg) {

		final List<File> fileList = new ArrayList<>();
		addFile(fileList, upgcfg.getCheckListFile()); // checklistFile
		addFile(fileList, upgcfg.getGlobalAddDuringUpgradePFile());
		addFile(fileList, upgcfg.getGlobalDelDuringUpgradePFile());
		addFile(fileList, upgcfg.getGlobalAddAfterUpgradePFile());
		addFile(fileList, upgcfg.getGlobalDelAfterUpgradePFile());
		addFile(fileList, upgcfg.getLocalAddDuringUpgradePFile());
		addFile(fileList, upgcfg.getLocalDelDuringUpgradePFile());
		addFile(fileList, upgcfg.getLocalAddAfterUpgradePFile());
		addFile(fileList, upgcfg.getLocalDelAfterUpgradePFile());
		final List<UserAction> userActions = Arrays.asList(upgcfg.getBeforeAction(), upgcfg.getAfterAction());
		for (final UserAction action : userActions) {
			// Either action may be absent; a null action adds nothing, and a null or N/A script is
			// dropped by addFile.
			if (action == null) continue;
			addFile(fileList, action.getScript());
		}
		return fileList;
	}

	private void validateFiles(final String prefix, final List<File> fileList) {
		for (final File file : fileList) {
			// Missing, unreadable and non-regular paths such as directories all fail; each is
			// recorded and the loop keeps going.
			if (!file.exists() || !file.canRead() || !file.isFile()) {
				invalidFileList.add(lang.txt("UCM_51", prefix, file.getPath()));
			}
		}
	}

	private void addFile(final List<File> fileList, final String fileName) {
		// Null and N/A both mean the setting is not configured, so no file is checked.
		if (fileName == null || fileName.equals("N/A")) return;
		fileList.add(new File(fileName));
	}
}
