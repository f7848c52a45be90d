/*
 * Pauses a non-CDB conversion that reuses standby data files so an operator can do a manual step,
 * and lets the job pass the step once it is run again. On the first pass it reads the SCN cached
 * under dg_scn and writes it, with the job id and the standby names, to scn.json in the stage
 * directory. It then prints the manual instructions, caches RESULT under stopAutoUpgrade and
 * throws UserAbortRequest to halt the job. On a later run, a cached RESULT or CONTINUE makes it
 * cache CONTINUE, report completion and return. executeStep calls action, so the drain path and
 * the normal path behave the same.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Path;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.UserAbortRequest;
import oracle.commonx.io.StdUtil;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.UPG2004;
import oracle.upgrade.autoupgrade.utils.errors.UPG2005;

/**
 * Class represents performing reuse of standby ASM data files.
 */
public class ReuseASMDataFiles extends AbstractNonCDBToPDB implements DrainStep {
	/**
	 * Constructor for {@code ReuseASMDataFiles}
	 * 
	 * @param nonCDBToPDBProperties
	 */
	public ReuseASMDataFiles(NonCDBToPDBProperties nonCDBToPDBProperties) {
		super(nonCDBToPDBProperties);
	}

	/**
	 * @see oracle.upgrade.autoupgrade.drain.DrainStep#executeStep()
	 */
	@Override
	public void executeStep() throws CommonException {
		this.action();
	}

	/**
	 * @see oracle.upgrade.autoupgrade.drain.DrainStep#getMessage()
	 */
	@Override
	public String getMessage() {
		return lang.entxt("FLUSH_MANUAL_MESSAGE");
	}

	/**
	 * @see oracle.upgrade.autoupgrade.drain.DrainStep#getErrorMessage()
	 */
	@Override
	public Optional<String> getErrorMessage() {
		return Optional.empty();
	}

	@Override
	public void action() throws CommonException {
		// The step applies only when standby PDBs are configured and the work option is a non-CDB
		// conversion; otherwise it returns without reading or writing the cache.
		boolean isReuseRequired = !upgcfg.getStandbyPdbSet().isEmpty()
				&& upgcfg.getWorkOption().isNonCDBConversion();

		if (!isReuseRequired) {
			return;
		}

		Optional<ReuseDataFileStage> reuseOption = this
				.getFromCache(ContextValues.stopAutoUpgrade);

		// The stage must already be cached under stopAutoUpgrade; if it is absent, the step fails
		// with UPG2004 and takes neither branch.
		if (!reuseOption.isPresent()) {
			throw new UPG2004(
					lang.entxt("FLUSH_OPTIONAL_EMPTY", job.getJobId()));
		}

		ReuseDataFileStage reuseDataFileStage = reuseOption.get();

		// RESULT is cached by the first pass just before it aborts. Rewriting it as CONTINUE keeps
		// every later run on this completion branch.
		if (reuseDataFileStage == ReuseDataFileStage.RESULT
				|| reuseDataFileStage == ReuseDataFileStage.CONTINUE) {

			// we already executed, and now we run just plain results
			this.saveToCache(ContextValues.stopAutoUpgrade,
					ReuseDataFileStage.CONTINUE);

			logger.info(lang.txt("FLUSH_MANUAL_STEP_COMPLETED", job.getJobId()));
			String string = lang.txt("FLUSH_MANUAL_STEP_DONE", job.getJobId());
			StdUtil.println(string);

		} else {

			// here we start, and want to save json file
			Optional<String> stringOptional = this
					.getFromCache(ContextValues.dg_scn);

			if (stringOptional.isPresent()) {
				String scn = stringOptional.get();

				StringBuilder standbyDetails = new StringBuilder();
				// With no standby names, one line carrying only the SCN is reported. Otherwise
				// there is one line per standby, and each line repeats the same SCN.
				if (upgcfg.getStandbyDbList().isEmpty()) {
					String txt = lang.txt("FLUSH_MANUAL_ENTRY_NO_DETAIL", scn);
					standbyDetails.append(txt + Constants.NEW_LINE);
				} else {
					for (String standby : upgcfg.getStandbyDbList()) {
						String txt = lang.txt("FLUSH_MANUAL_ENTRY", standby,
								scn);
						standbyDetails.append(txt + Constants.NEW_LINE);
					}
				}

				String scnName = "scn.json";
				Path path = upgcfg.getPath(getJob().getStage().getDirectory())
						.resolve(scnName);
				// The JSON file is written before the message is printed, because the message
				// tells the operator this path.
				Utilities.writeJsonToFile(path, this.getJson(scn), this.logger);

				// JSON is created. Now report the manual step and stop
				String string = lang.txt("FLUSH_MANUAL_STEP", scn,
						upgcfg.getSID(), standbyDetails, path, job.getJobId());
				StdUtil.println(string);

				// RESULT must be cached before the abort is thrown, so the next run takes the
				// completion branch instead of writing the file again.
				this.saveToCache(ContextValues.stopAutoUpgrade,
						ReuseDataFileStage.RESULT);

				throw new UserAbortRequest();
			} else {
				throw new UPG2005(
						lang.entxt("SCN_OPTIONAL_EMPTY", job.getJobId()));
			}
		}
	}

	/**
	 * Generate JSON object for reporting.
	 * 
	 * @param scn
	 * @return
	 */
	private JsonObject getJson(String scn) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("job", job.getJobId());
		// Standby names are joined with commas. For example, ["sb1","sb2"] gives "sb1,sb2", and an
		// empty list gives "".
		builder.add("standbys", String.join(",", upgcfg.getStandbyDbList()));
		builder.add("scn", scn);
		return builder.build();
	}
}
