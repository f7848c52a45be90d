/*
 * Checks, before an autopatch run, that the source and target Oracle homes are usable by one
 * account, returning SUCCESS or the target path as the failure detail. checkCode first treats
 * three cases as success: the target is N/A, equals the source, or is not an existing directory.
 * It then branches by platform. On POSIX both home directories must be owned by
 * Constants.USERNAME. On Windows it compares the owners of the two Oracle services; if either
 * owner is unknown or they differ, it runs a plug-in compatibility test against a scratch XML file
 * that carries each source datafile's ACL in turn.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclFileAttributeView;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "checkdev_c", fixable = false,
           lastModified = "08/15/22")
public class source_target_home_privileges extends UpgradeCheck {
	public source_target_home_privileges(ChecksEngine engine) {
		super(engine);
		this.PDBCompatible = false;
		this.fixable = false;
		this.minIncVersion = Constants.NONE;
		this.maxExcVersion = Constants.NONE;
		this.stage = Stage.PRECHECKS;
		this.severity = Severity.ERROR;
		this.runScope = RunScope.AUTOPATCH;
	}

	@Override
	public Action checkCode(String oh, String conName) throws SQLException, IOException {
		// check both source and target Oracle Home are owned by the same user

		String sourceHome = this.uc.getSourceHome();
		String targetHome = this.uc.getTargetHome();

		// If the target Oracle Home is not defined we treat this as a success.
		if (targetHome.equals("N/A")) {
			return Action.newJavaResult("SUCCESS");
		}

		// If the two Oracle Homes are the same we treat this as a success.
		if (sourceHome.equals(targetHome)) {
			return Action.newJavaResult("SUCCESS");
		}

		Path sourcePath = Paths.get(sourceHome);
		Path targetPath = Paths.get(targetHome);

		// A missing target, or a target that is a regular file, also counts as success, so the
		// platform checks only ever see an existing target directory.
		boolean targetNotADirectory = !Files.exists(targetPath) || !Files.isDirectory(targetPath);
		if (targetNotADirectory) {
			return Action.newJavaResult("SUCCESS");
		}

		// A false from either branch becomes a failure whose detail is the target home path.
		boolean status = Constants.IS_WINDOWS ? windowsCheck(conName) : posixCheck(sourcePath, targetPath);
		return status ? Action.newJavaResult("SUCCESS") :
				Action.newJavaResult(targetPath.toString());
	}

	/**
	 * Only the owner names are compared, and both must equal Constants.USERNAME, so two homes
	 * owned by the same other account still fail. An IOException while reading either owner
	 * returns false.
	 */
	private boolean posixCheck(Path sourcePath, Path targetPath) {
		this.logger.info(this.lang.entxt("START"));
		String sourceOwner;
		String targetOwner;

		try {
			this.logger.info(this.lang.entxt("STHP_FIND_OWNER", sourcePath.toString()));
			sourceOwner = Files.getOwner(sourcePath).getName();
			this.logger.info(this.lang.entxt("STHP_FIND_OWNER", targetPath.toString()));
			targetOwner = Files.getOwner(targetPath).getName();
		} catch (IOException e) {
			return false;
		}

		this.logger.info(this.lang.entxt("END"));
		return (sourceOwner.equals(Constants.USERNAME)) && (targetOwner.equals(Constants.USERNAME));
	}

	private boolean windowsCheck(String conName) throws SQLException, IOException {
		this.logger.info(this.lang.entxt("START"));

		WorkOption workOption = this.uc.getWorkOption();

		// if is in-place upgrade or unplug-relocate don't run the privilege check.
		if (workOption.isInPlaceUpgrade() || workOption == WorkOption.unplugRelocate) {
			return true;
		}

		// Each service is looked up by the prefix oracleservice plus the SID for the source, or
		// plus the target CDB name for the target; for example, SID ORCL gives oracleserviceORCL.
		// An empty Optional becomes null.
		Long sourcePid =
				WindowsServiceReporter.getServicePid(this.uc, this.logger, String
						.format("oracleservice%s", this.uc.getSID())).orElse(null);
		Long targetPid =
				WindowsServiceReporter.getServicePid(this.uc, this.logger, String
				.format("oracleservice%s", this.uc.getTargetCdb())).orElse(null);
		this.logger.info(this.lang.entxt("LOG_TWO_VALUES", sourcePid, targetPid));
		if (sourcePid == null || targetPid == null) {
			return accessFilesFromTargetCdb(conName);
		}

		Optional<String> sourceUserNameO = getOwnerOfPid(sourcePid);
		Optional<String> targetUserNameO = getOwnerOfPid(targetPid);
		this.logger.info(this.lang.entxt("LOG_TWO_VALUES", sourceUserNameO.isPresent(),
				targetUserNameO.isPresent()));
		String sourceUserName = sourceUserNameO.orElse(null);
		String targetUserName = targetUserNameO.orElse(null);
		// Owners are compared case-insensitively, so HOST\svc and host\SVC match. A missing owner
		// on either side is handled like a mismatch and falls back to the file-access test.
		if (sourceUserName == null || targetUserName == null ||
				!sourceUserName.equalsIgnoreCase(targetUserName)) {
			return accessFilesFromTargetCdb(conName);
		}

		return true;
	}

	private Optional<String> getOwnerOfPid(long pid) {
		this.logger.info(this.lang.entxt("START"));
		ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getSourceEnv(this.uc), this.logger);
		// Runs PowerShell Get-Process for the PID with -IncludeUserName and formats Path,
		// ProcessName, UserName and Id as a list, one property per line.
		ExecuteProcess.ProcessResult result = process.doCmds(
				Arrays.asList("PowerShell", "Get-Process", ("-id " + pid),
				 "-IncludeUserName", "| Format-List Path, ProcessName, UserName, Id"), null, null);

		if (!result.wasSuccessful()) {
			this.logger.warn(this.lang.entxt("STHP_POWERSHELL_FAILED"));
			return Optional.empty();
		}

		// MULTILINE makes ^ and $ match at every line, and only the first UserName line is used.
		// For example, the line "UserName    : HOST\svc" gives HOST\svc. If no line matches, the
		// result is an empty Optional.
		Pattern userPattern = Pattern.compile("^\\s*UserName\\s*:\\s*(.*)\\s*$", Pattern.MULTILINE);
		Matcher userMatcher = userPattern.matcher(result.getRawOutput());

		String owner = userMatcher.find() ? userMatcher.group(1) : null;

		this.logger.info(this.lang.entxt("END"));
		return Optional.ofNullable(owner);
	}

	private boolean accessFilesFromTargetCdb(String conName) throws SQLException, IOException {
		this.logger.info(this.lang.entxt("START"));
		// We cannot perform further checks while the target CDB is unavailable. Declare success
		// without any truth guarantee, to continue with the flow.
		if (engine.targetCdbUnavailable()) {
			return true;
		}

		// The scratch file name comes from the container with $ replaced by _, so CDB$ROOT gives
		// priv_check_CDB_ROOT.xml in the prechecks directory.
		Path tmpXmlFile = this.uc.path(UpgradeDirectory.PRECHECKS_DIR).resolve(
				String.format("priv_check_%s.xml", conName.replace("$", "_")));
		this.logger.info(this.lang.entxt("LOG_ONE_VALUE", tmpXmlFile));

		try {
			// Writing an empty list creates the file, or truncates it to zero bytes. The first
			// privCheck tests the file with the protection set by SetProtection, before any
			// datafile ACL is copied onto it.
			Files.write(tmpXmlFile, Collections.emptyList());
			SetProtection.protectOwnerPathNow(tmpXmlFile, this.logger);

			boolean xmlPrivs = privCheck(tmpXmlFile, conName);
			this.logger.info(this.lang.entxt("LOG_ONE_VALUE", xmlPrivs));
			if (!xmlPrivs) {
				return false;
			}
			String fileQuery;
			// From 12.1 on, only list the datafiles of the current container
			if (UpgradeUtilities.cmpVersions(this.uc.getSourceVersion(), Version.V121) >= 0) {
				fileQuery = "select name from sys.v$datafile where con_id = sys_context('userenv', 'con_id');";
			} else {
				fileQuery = "select name from sys.v$datafile;";
			}

			// The same scratch file is reused for every datafile: its ACL is overwritten with that
			// datafile's ACL and then checked. The first datafile that fails ends the loop with
			// false. The finally block deletes the file on every exit, including exceptions.
			for (String datafile : ExecuteSql.execFromSource(this.logger, this.uc).quickSQL(conName,
					fileQuery)) {
				copyAcls(Paths.get(datafile), tmpXmlFile);
				boolean dfPrivs = privCheck(tmpXmlFile, conName);
				this.logger.info(this.lang.entxt("LOG_TWO_VALUES", datafile, dfPrivs));
				if (!dfPrivs) {
					return false;
				}
			}
			return true;
		} finally {
			Files.deleteIfExists(tmpXmlFile);
		}
	}

	/**
	 * Returns false in only two cases: the compatibility run completes without an SQLException, or
	 * it throws code 65026 with LPX-00202 in the message. Any other SQL error, such as 65026
	 * without LPX-00202 or a different code, returns true. Only the file's name, not its
	 * directory, goes into the properties.
	 */
	private boolean privCheck(Path xmlFile, String conName) {
		this.logger.info(this.lang.entxt("START"));
		try {
			NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
					.job(this.getJob().getJobId())
					.logger(this.logger)
					.uc(this.uc)
					.stage(this.stage)
					.fileName(xmlFile.getFileName().toString())
					.container(conName)
					.build();

			QuickPluginCompatibility pluginCheck = new QuickPluginCompatibility(properties);
			pluginCheck.runPluginCompatibility();
			return false;
		} catch (SQLException e) {
			// Only an LPX-00202 under error 65026 means the file could not be opened
			if (e.getErrorCode() != 65026) {
				return true;
			}
			Pattern lpxOpenFailedPattern = Pattern.compile("LPX-00202");
			return !lpxOpenFailedPattern.matcher(e.getMessage()).find();
		}
	}

	/**
	 * Replaces the target's whole ACL with the source's entry list instead of merging the two. It
	 * is reached only from the Windows branch, through accessFilesFromTargetCdb.
	 */
	private void copyAcls(Path source, Path target) throws IOException {
		this.logger.info(this.lang.entxt("START"));
		this.logger.info(this.lang.entxt("LOG_TWO_VALUES", source, target));
		AclFileAttributeView sourceView =
				Files.getFileAttributeView(source, AclFileAttributeView.class);
		AclFileAttributeView targetView =
				Files.getFileAttributeView(target, AclFileAttributeView.class);
		targetView.setAcl(sourceView.getAcl());
		this.logger.info(this.lang.entxt("END"));
	}
}
