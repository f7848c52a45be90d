/*
 * Turns the command-line arguments into settings on the gear as one CLILink step. process builds a
 * CLIParamsVerifier from the stored args through the supplied function and warns when the build is
 * old. It then handles the informational options: help, error codes, version, check list and
 * sample config. Each of these prints its output and ends startup with BootStopRequest. Otherwise
 * the flags are gathered into fields, job lists are derived, and everything is copied into the
 * gear in one block at the end; subclasses supply the help text and the writing of a sample
 * configuration file.
 */
package oracle.commonx.config.links;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CliOption;
import oracle.commons.config.CommonGear;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CLIParamsVerifier;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;

import org.apache.commons.cli.CommandLine;

public abstract class CLIOptionsParser<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {
    private final Language lang = Language.getInstance();
    /**
     * Replaced by a longer array when auto-configuration appends a -config pair, so the second
     * parse sees the generated file.
     */
    private String[] args = null;
    /**
     * Applied once per parse; process applies it a second time after args are extended.
     */
    private final Function<String[], CLIParamsVerifier> cliParamsVerifierSupplier;
    private boolean debug = false;
    private DeployMode deployMode = null;
    private boolean console = true;
    private boolean restoreOnFail = false;
    private boolean disableRecovery = false;
    private boolean zip = false;
    /**
     * Stays true unless the no-console option is given, and then follows whether the silent option
     * is also present.
     */
    private boolean silent = true;
    /**
     * Null means the option was absent; an empty string means it was given without a value.
     */
    private String configValues = null;
    /**
     * Build age limit in days; checkBuildDateForJar compares against the same 180.
     */
    protected static final int JAR_MAX_DAYS_OLD = 180;

    public CLIOptionsParser(String[] args, Function<String[], CLIParamsVerifier> cliParamsVerifierSupplier) {
        this.args = args;
        this.cliParamsVerifierSupplier = cliParamsVerifierSupplier;
    }

    @Override
    public void process(GEAR gear) {
        CLIParamsVerifier parser = this.cliParamsVerifierSupplier.apply(this.args);
        // Build info is read and its age checked before argument validity, so the age warning also
        // appears with invalid arguments or with help.
        Map<String, String> buildInfo = CommonConfigUtils.buildInfo();
        checkBuildDateForJar(buildInfo);
        if (!parser.isValid()) {
            showHelp();
            throw new ConfigurationError(
                    lang.txt("CLI_PARSE_FAILURE", BootSettings.utilityName.get(), parser.getParseExceptionError()));
        }
        CommandLine cli = parser.getParsedCommandLineArgs();
        // Informational options are checked in this order and the first one present wins; help
        // given together with version prints only help.
        if (cli.hasOption(CliOption.HELP.val())) {
            showHelp();
            throw new BootStopRequest();
        }
        if (cli.hasOption(CliOption.ERROR_CODE.val())) {
            String errorCode = cli.getOptionValue(CliOption.ERROR_CODE.val());
            showErrorCodes(errorCode);
            throw new BootStopRequest();
        }
        if (cli.hasOption(CliOption.VERSION.val())) {
            showVersion(buildInfo);
            throw new BootStopRequest();
        }
        if (cli.hasOption(CliOption.LISTCHECKS.val())) {
            String[] values = cli.getOptionValues(CliOption.LISTCHECKS.val());
            // The check name is optional: with no value every check is listed.
            String checkName = (values == null || values.length == 0) ? null : values[0];
            StdUtil.println(listChecks(gear, checkName));
            throw new BootStopRequest();
        }
        if (cli.hasOption(CliOption.CREATE_SAMPLE.val())) {
            createSampleConfigFile(combineOptionAndArgs(cli), buildInfo, cli);
            throw new BootStopRequest();
        }
        if (cli.hasOption(CliOption.AUTO_CONFIG.val())) {
            // Auto-config writes a config file; without a deploy mode the run stops once it is
            // written.
            String pathCFG = createSampleConfigFile(new String[] { CliOption.AUTO_CONFIG.val() }, buildInfo, cli);
            if (!cli.hasOption(CliOption.MODE.val()))
                throw new BootStopRequest();
            // With a mode, the args gain a trailing -config pair naming the new file and are
            // parsed again; three original args become five, the last two being -config and the
            // path.
            String[] tempArg = new String[(this.args).length + 2];
            System.arraycopy(this.args, 0, tempArg, 0, (this.args).length);
            tempArg[tempArg.length - 2] = "-config";
            tempArg[tempArg.length - 1] = pathCFG;
            this.args = tempArg;
            parser = this.cliParamsVerifierSupplier.apply(this.args);
            // Keeps the isValid-then-getParsedCommandLineArgs order used for the first parse.
            parser.isValid();
            cli = parser.getParsedCommandLineArgs();
        }
        boolean regenHash = cli.hasOption(CliOption.REGEN_HASH.val());
        if (cli.hasOption(CliOption.DEBUG.val()))
            this.debug = true;
        if (cli.hasOption(CliOption.MODE.val()))
            this.deployMode = DeployMode.valueOf(cli.getOptionValue(CliOption.MODE.val()).toUpperCase());
        if (cli.hasOption(CliOption.NO_CONSOLE.val())) {
            this.console = false;
            this.silent = cli.hasOption(CliOption.SILENT.val());
        }
        if (cli.hasOption(CliOption.RESTORE_ON_FAIL.val()))
            this.restoreOnFail = true;
        if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()))
            this.disableRecovery = true;
        if (cli.hasOption(CliOption.ZIP.val()))
            this.zip = true;
        if (cli.hasOption(CliOption.CONFIG_VALUES.val())) {
            this.configValues = cli.getOptionValue(CliOption.CONFIG_VALUES.val());
            if (this.configValues == null)
                this.configValues = "";
        }
        List<String> jobsToRestore = null;
        if (cli.hasOption(CliOption.SYSTEM_RESTORE.val())) {
            // System restore overrides any mode with DEPLOY and turns the console on only when the
            // console option is also given.
            this.deployMode = DeployMode.DEPLOY;
            this.console = cli.hasOption(CliOption.CONSOLE.val());
            String[] jobsOptions = cli.getOptionValues(CliOption.JOBS.val());
            // Jobs come from the first jobs value with all whitespace removed, split on commas:
            // "12, 13 ,14" gives [12, 13, 14].
            jobsToRestore = Arrays.asList(jobsOptions[0].replaceAll("\\s+", "").split(","));
        } else {
            jobsToRestore = Collections.emptyList();
        }
        List<String> jobsToRemove = null;
        if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val())) {
            // Here the jobs option is optional; without it no jobs are named for removal.
            String[] jobsOptions = cli.getOptionValues(CliOption.JOBS.val());
            if (jobsOptions == null) {
                jobsToRemove = Collections.emptyList();
            } else {
                jobsToRemove = Arrays.asList(jobsOptions[0].replaceAll("\\s+", "").split(","));
            }
        } else {
            jobsToRemove = Collections.emptyList();
        }

        // Settings reach the gear only here, after every stop condition has passed, so a stopped
        // run leaves the gear untouched by this link.
        gear.setDebug(this.debug);
        gear.regenHash(regenHash);
        gear.setDeployMode(this.deployMode);
        gear.setConsole(this.console);
        gear.setRestoreOnFail(this.restoreOnFail);
        gear.setOptionsList(cli);
        gear.setBuildInfo(buildInfo);
        gear.setDisableRecovery(this.disableRecovery);
        gear.setZip(this.zip);
        gear.setConfigValues(this.configValues);
        gear.silent(this.silent);
        gear.setSystemRestores(jobsToRestore);
        gear.setRemoveJobs(jobsToRemove);
        gear.setLoadPassword(cli.hasOption(CliOption.LOAD_PASSWORD.val()));
        gear.setLoadWinCredential(cli.hasOption(CliOption.LOAD_WIN_CREDENTIAL.val()));
        if (this.debug)
            StdUtil.errPrintln(getClass().getName());
    }

    /**
     * Prints nine build.* keys in a fixed order, one "key value" per line; a key absent from
     * buildInfo prints as null.
     */
    private void showVersion(Map<String, String> buildInfo) {
        StringBuilder sb = new StringBuilder();
        for (String info : Arrays.asList("version", "date", "hash", "hash_date", "supported_target_versions", "type",
                "label", "MOS_NOTE", "MOS_LINK"))
            sb.append(String.format("build.%s", info)).append(" ")
                    .append(buildInfo.get(String.format("build.%s", info)))
                    .append(Constants.NEW_LINE);
        StdUtil.println(sb.toString());
    }

    /**
     * Prints usage; called before stopping on invalid arguments or on the help option.
     */
    protected abstract void showHelp();

    protected String listChecks(GEAR gear, String checkName) {
        int trCount = 0;
        // The checklist is an HTML table loaded from the class path under the name the gear gives.
        InputStream is = getClass().getClassLoader().getResourceAsStream(gear.getChecklistHtmlFile());
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String indent = getIndent("Check : ");
        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("<tr>")) {
                    trCount++;
                    // the first row is the table header; each later row holds one check, one <td> per line
                    if (trCount > 1) {
                        // Relies on a fixed layout: the line after <tr> holds the check name, then
                        // eleven lines each hold one detail cell in the order of the labels below.
                        line = br.readLine();
                        String cName = getHTMLTDValue(line);
                        // Names match case-insensitively; a null name matches every row.
                        if (checkName == null || checkName.equalsIgnoreCase(cName)) {
                            sb.append("Check : ").append(cName).append(Constants.NEW_LINE);
                            line = br.readLine();
                            sb.append(indent).append("Description : ").append(getHTMLTDValue(line))
                                    .append(Constants.NEW_LINE);
                            line = br.readLine();
                            sb.append(indent).append("Fixup Action : ").append(getHTMLTDValue(line))
                                    .append(Constants.NEW_LINE);
                            line = br.readLine();
                            sb.append(indent).append("Severity : ").append(getHTMLTDValue(line)).append(Constants.NEW_LINE);
                            line = br.readLine();
                            sb.append(indent).append("Fixup Stage : ").append(getHTMLTDValue(line))
                                    .append(Constants.NEW_LINE);
                            line = br.readLine();
                            sb.append(indent).append("Min Version(inclusive) Check applies : ")
                                    .append(getHTMLTDValue(line)).append(Constants.NEW_LINE);
                            line = br.readLine();
                            sb.append(indent).append("Max Version(exclusive) Check applies : ")
                                    .append(getHTMLTDValue(line)).append(Constants.NEW_LINE);
                            line = br.readLine();
                            sb.append(indent).append("Check Introduced Version : ").append(getHTMLTDValue(line))
                                    .append(Constants.NEW_LINE);
                            line = br.readLine();
                            sb.append(indent).append("Check Removed Version : ").append(getHTMLTDValue(line))
                                    .append(Constants.NEW_LINE);
                            line = br.readLine();
                            sb.append(indent).append("Manual Fixup or Automatic : ").append(getHTMLTDValue(line))
                                    .append(Constants.NEW_LINE);
                            line = br.readLine();
                            sb.append(indent).append("AutoUpgrade Only : ").append(getHTMLTDValue(line))
                                    .append(Constants.NEW_LINE);
                            line = br.readLine();
                            sb.append(indent).append("Run for Datapatch : ").append(getHTMLTDValue(line))
                                    .append(Constants.NEW_LINE).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
                            // With a named check, reading stops at the first match; if nothing
                            // matches, the result is an empty string.
                            if (checkName != null)
                                break;
                        }
                    }
                }
            }
            br.close();
            isr.close();
            is.close();
        } catch (IOException e) {
            // On a read failure the message goes to stderr and an empty listing is returned.
            StdUtil.errPrintln(e.getMessage());
            return "";
        }
        return sb.toString();
    }

    /**
     * Returns the trimmed text between the first <td> and the first </td>: "<td> Warning </td>"
     * gives "Warning". A line lacking either tag makes substring throw.
     */
    private String getHTMLTDValue(String line) {
        String beginStr = "<td>";
        String endStr = "</td>";
        return line.substring(line.indexOf("<td>") + "<td>".length(), line.indexOf("</td>")).trim();
    }

    /**
     * One space per character of text; "Check : " has 8 characters, so the detail lines line up
     * under the check name.
     */
    protected String getIndent(String text) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
            ret.append(" ");
        return ret.toString();
    }

    /**
     * Error text comes from Language.createErrorList for the given code; an empty list prints the
     * not-found message between blank lines instead.
     */
    private void showErrorCodes(String errorCode) {
        StringBuilder sb = new StringBuilder();
        List<String> errorList = Language.getInstance().createErrorList(errorCode);
        if (errorList.isEmpty()) {
            StdUtil.println("\n" + this.lang.txt("CANNOT_FOUND_ERROR_CODE") + "\n");
            return;
        }
        sb.append(Constants.NEW_LINE);
        for (String error : errorList)
            sb.append(error).append(Constants.NEW_LINE);
        StdUtil.print(sb.toString());
    }

    /**
     * Skipped when Utilities.isADE() is true. build.date is parsed as "yyyy/MM/dd HH:mm:ss Z" with
     * English names, and the whole 24-hour periods from then to now are counted. 179 gives no
     * output; 180 or more prints a warning to stderr without stopping the run.
     */
    protected static void checkBuildDateForJar(Map<String, String> buildInfo) {
        if (!Utilities.isADE())
            try {
                Calendar calBuildDate = Calendar.getInstance();
                calBuildDate.setTime(
                        (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.ENGLISH)).parse(buildInfo.get("build.date")));
                long daysBetween = ChronoUnit.DAYS.between(calBuildDate.toInstant(), Calendar.getInstance().toInstant());
                if (daysBetween >= 180L)
                    StdUtil.errPrintln(Language.getInstance().txt("WARNING_OLDER_VERSION", BootSettings.utilityName.get(),
                            buildInfo.get("build.MOS_NOTE"), buildInfo.get("build.MOS_LINK")));
            } catch (Exception e) {
                // Any failure, such as an unparsable or absent date, is rethrown unchecked and so
                // ends process before the arguments are checked.
                throw new RuntimeException(e);
            }
    }

    /**
     * Builds the argument array for createSampleConfigFile. Slot 0 holds the first value of the
     * create-sample option, and the rest hold leftover non-option args in order. Value X with
     * leftovers a and b gives [X, a, b]; without the option, slot 0 stays null.
     */
    protected String[] combineOptionAndArgs(CommandLine commandLine) {
        int sizeofArray = commandLine.getArgList().size() + 1;
        String[] stringArray = new String[sizeofArray];
        List<String> argList = commandLine.getArgList();
        if (commandLine.hasOption(CliOption.CREATE_SAMPLE.val())) {
            String[] optionValue = commandLine.getOptionValues(CliOption.CREATE_SAMPLE.val());
            stringArray[0] = optionValue[0];
        }
        for (int x = 0; x < commandLine.getArgList().size(); x++)
            stringArray[x + 1] = argList.get(x);
        return stringArray;
    }

    /**
     * Writes a sample configuration from sampleArgs and returns its path; the auto-config branch
     * passes that path after -config.
     */
    protected abstract String createSampleConfigFile(String[] sampleArgs, Map<String, String> buildInfo,
            CommandLine commandLine);
}
