package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.links.ziplinks.datapatch.DatapatchHelper;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.commonx.helpers.ZipUtils;
import oracle.commonx.io.StdUtil;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class processes files coming from datapatch. It can accept 2 type of
 * datapatch files, the normal one, and the with flag -p.
 * <p>
 * The normal:./datapatch -verbose
 * </p>
 * <p>
 * With Parallel<code>./datapatch -verbose -p 3</code>
 * </p>
 */

public class ZipDatapatch extends ZipLink {
	/**
	 * The prefix is passed to replaceAll as a regex, so it must stay free of regex metacharacters;
	 * the colon and spaces match literally.
	 */
	private static final String SQL_INVOCATION = "Log file for this invocation:";
	private static final String LOGFILE = "logfile:";
	private ZipContainer zipContainer;

	/**
	 * Main methods that populates files information in to {@link ZipContainer}
	 *
	 * @param zipContainer
	 */
	@Override
	public void process(ZipContainer zipContainer) {

		// Kept in a field because updateListOfFiles and parseDatapatchFile read settings and add
		// wrappers through it.
		this.zipContainer = zipContainer;
		List<String> datapatchUpgradeFiles = zipContainer.getDatapatchUpgradeFiles();
		List<String> datapatchNormalFiles = zipContainer.getDatapatchNormalFiles();
		if (!datapatchUpgradeFiles.isEmpty()) {
			/*
			 * Map<String,List<String>> -> Key -> path of log file Values => File content
			 * 
			 */
			Map<String, List<String>> contentDatapatchUpgrade = getDatapatchFiles(datapatchUpgradeFiles);
			// Upgrade files are parsed before normal files, so their entries reach the zip
			// container first and win any later duplicate-name check.
			parseDatapatchFile(contentDatapatchUpgrade);
		}
		if (!datapatchNormalFiles.isEmpty()) {
			/*
			 * Map<String,List<String>> -> Key -> path of log file Values => File content
			 * 
			 */
			Map<String, List<String>> contentDatapatchNormal = getDatapatchFiles(datapatchNormalFiles);
			parseDatapatchFile(contentDatapatchNormal);
		}

		// Runs even when both lists are empty, so the chain always continues.
		nextLink(zipContainer);
	}

	/**
	 * Read content of datapatch files provided by the argument.
	 *
	 * @param fileList {@link List}
	 * @return {@link Map}
	 */
	public Map<String, List<String>> getDatapatchFiles(List<String> fileList) {
		Map<String, List<String>> contentDatapatchUpgrade = new HashMap<>();
		// Paths that do not exist are skipped silently; the returned map then has no entry for
		// them.
		for (String path : fileList) {
			File file = new File(path);
			if (file.exists()) {
				try {
					// A duplicate path in the list overwrites the earlier entry, so each file is
					// read once per call.
					contentDatapatchUpgrade.put(path, Utilities.readFileToAry(path));
				} catch (IllegalArgumentException e) {
					StdUtil.println(ZipUtils.lang.txt("ZIP_INVALID_PATH", file));
				}
			}
		}
		return contentDatapatchUpgrade;
	}

	/**
	 * Inspect the content of this file looking the file contains an entry
	 * {@link #SQL_INVOCATION} or {@link #LOGFILE}.
	 * <p>
	 * After this inspection, dispatches to datapatch helper the path of sql
	 * invocation and log file list
	 * </p>
	 *
	 * @param contentDatapatchFile {@link Map} Key-> filePath Value -> File content
	 */
	public void parseDatapatchFile(Map<String, List<String>> contentDatapatchFile) {
		for (Map.Entry<String, List<String>> map : contentDatapatchFile.entrySet()) {
			List<String> contentFile = map.getValue();
			List<String> logFileDP = new LinkedList<>();
			// Every matching invocation line is appended without a separator, so two such lines in
			// one file yield one concatenated path.
			StringBuilder sqlInvocation = new StringBuilder();
			/*
			 * The orginal file path i.e. datapatch_<parameter>.log
			 */
			String fileDatapatchUpgrade = map.getKey();
			/*
			 * For each line get the log files and sql invocation
			 */
			for (String line : contentFile) {
				String trimmedLine = line.trim();
				/*
				 * Required lines are where
				 * prefix -- 049_log.log Log file for this invocation:
				 * /scratch/oracle/DATAPATCHslave/mul/logs/dbs1/output.log
				 */
				if (trimmedLine.startsWith(SQL_INVOCATION)) {
					String parsingFile = trimmedLine.replaceAll(SQL_INVOCATION, "").trim();
					sqlInvocation.append(parsingFile);
				}
				/*
				 * prefix -- 050_log.log -- logfile:
				 * /scratch/oracle/DATAPATCHslave/mul/logs/dbs1/050_catqm.log
				 * (ERROR: Apply MULTILINGUAL ENGINE)
				 */
				if (trimmedLine.startsWith(LOGFILE)) {
					String parsingFile = trimmedLine.replaceAll(LOGFILE, "").trim();
					// Only the first space-separated token is kept, which drops a trailing note
					// such as "(ERROR: ...)" but also cuts a path that contains a space.
					String[] removedErrorMsg = parsingFile.split(" ");
					String file;
					// On Windows forward slashes become backslashes; for example "a/b/050_x.log"
					// becomes "a\b\050_x.log".
					if (Constants.IS_WINDOWS)
						file = removedErrorMsg[0].replaceAll("/", "\\\\");
					else
						file = removedErrorMsg[0];
					logFileDP.add(file);
				}
			}
			// Filtering by distributed-upgrade hosts happens before the helper builds zip
			// wrappers, so excluded logs never reach the container.
			List<String> getExitingLogFiles = updateListOfFiles(logFileDP);
			DatapatchHelper datapatchHelper = new DatapatchHelper(sqlInvocation.toString(), getExitingLogFiles,
					fileDatapatchUpgrade);
			/*
			 * Process the sql invocation log files
			 */
			if (datapatchHelper.isSqlInvocationToZip()) {
				zipContainer.addZipWrapperToList(datapatchHelper.getZipWrapperSqlInv());
			}
			/*
			 * Process the other log files with respect to the log directory. Remember the
			 * logs are in a log directory
			 */
			if (datapatchHelper.isLogFileToZip()) {
				List<ZipWrapper> logFileListWrapper = datapatchHelper.getZipWrapperLogFileList();
				for (ZipWrapper zipWrapper : logFileListWrapper) {
					zipContainer.addZipWrapperToList(zipWrapper);
				}
			}

		}
	}

	
	/*
	 * For jobs with a distributed upgrade, the jobs keep in their cache the hosts
	 * that took part in them. Logs whose path names one of those instances or PDBs
	 * are filtered out from the list; otherwise the tree files of the logs are
	 * returned.
	 */
	private List<String> updateListOfFiles(List<String> logFileDP) {
		Settings prevSettings = zipContainer.getSettings();
		Map<Integer, Job> preJobs = prevSettings.getJobs();
		// acquire hosts from all jobs
		List<HostMeta> metas = new ArrayList<>();
		boolean distributedUpgFound = false;
		// Any single job with the distributed-upgrade tune setting switches the whole list to
		// filtering mode, even if no host metadata is cached.
		for (Map.Entry<Integer, Job> e: preJobs.entrySet()) {
			Job job = e.getValue();
			UpgradeConfig uc = prevSettings.findUpgradeConfigFromSID(job.getOracleSid());
			// findUpgradeConfigFromSID is assumed to return a config for every job SID; a null
			// here would throw.
			if (!uc.getTuneSetting(TuneSetting.DISTRIBUTED_UPGRADE).isPresent())	continue;
			distributedUpgFound = true;
			Optional<List<HostMeta>> opcMetas = job.getFromCache(ContextValues.all_hosts_meta_info);
			if (!opcMetas.isPresent())	continue;
			List<HostMeta>metaList = opcMetas.get();
			metas.addAll(metaList);
		}
		// Without any distributed upgrade the logs are expanded to their tree files; in filtering
		// mode the plain list is returned unexpanded.
		if (!distributedUpgFound)	return ZipUtils.getTreeFiles(logFileDP);
		// iterate with uppercase strings
		List<String> logsToExclude	= new ArrayList<>();
		for (String log: logFileDP) {
			String upperLog = log.toUpperCase(Locale.ENGLISH);
			for (HostMeta hostMeta: metas) {
				// The instance name is upper-cased for a case-insensitive match; continue only
				// skips this host's PDB check, not the remaining hosts, so a log can be added more
				// than once.
				if (upperLog.contains(hostMeta.getInstanceName().toUpperCase(Locale.ENGLISH))) {
					logsToExclude.add(log);
					continue;
				}
				for (String PDB:hostMeta.getPDBs()) {
					// PDB names are compared as given, not upper-cased, so they match only if
					// already upper case.
					if (upperLog.contains(PDB) && !logsToExclude.contains(log))	logsToExclude.add(log);
				}
			}
		}
		List<String> logsAvailable = new ArrayList<>();
		for (String log: logFileDP) {
			// Order of the input list is kept for the logs that survive.
			if (logsToExclude.contains(log))	continue;
			logsAvailable.add(log);
		}
		return logsAvailable;
	}
}
