/*
 * Reads the command line and turns it into settings for the rest of the startup chain. process
 * validates the arguments through CLIParamsVerifier, then handles the informational options: help,
 * error code lookup, version, check listing and sample config creation. Each of these prints its
 * output and ends startup by throwing BootStopRequest. Otherwise process collects the run flags
 * into the fields below, copies them and the parsed CommandLine onto the SettingsGear, and only
 * then hands the gear to the next link. listChecks and its helpers turn a bundled HTML table of
 * checks into indented plain text.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.CLIParamsVerifier;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.ux.ConfigFileMaker;
import oracle.commons.context.Constants;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;

import org.apache.commons.cli.CommandLine;

/**
 * Verifies whether the command line args are valid
 *
 */
public final class CLIOptionsParser extends CLILink {

    private final Language lang = Language.getInstance();

    /**
     * The raw arguments are parsed when process runs; the fields below keep their defaults unless
     * an option overrides them.
     */
    private final String[] args;
    private boolean debug = false;
    /**
     * Stays null when no mode option is given, and is then stored on the gear as null.
     */
    private DeployMode deployMode = null;
    /**
     * Console starts on. The no-console and preupgrade options can turn it off, and a system
     * restore sets it last, so the system restore rule wins.
     */
    private boolean console = true;
    private boolean restoreOnFail = false;
    private boolean disableRecovery = false;
    private boolean zip = false;
    /**
     * Stays true unless no-console is given; in that case it is true only if the silent option is
     * also present.
     */
    private boolean silent = true;
    /**
     * null means the option was absent; an option given without a value becomes the empty string
     * instead.
     */
    private String configValues = null;
    private String preupgrade = null;

    /**
     * Constructor
     *
     * @param args command line arguments
     */
    public CLIOptionsParser(String[] args) {
        this.args = args;
    }

    /**
     * Verify whether the command line is valid or not
     *
     * @param gear holds the instances for the process
     *
     * @throws BootStopRequest help message should appear
     * @throws ConfigurationError command line is corrupt
     */
    @Override
    public void process(SettingsGear gear) {

        /**
         * Lets initialize the parser and check there is no issue
         */
        CLIParamsVerifier parser = new CLIParamsVerifier(args);

        // Build information is read before any option is handled because version output, sample
        // creation and the gear all use it.
        Map<String, String> buildInfo = ConfigUtils.buildInfo();

        // An invalid command line prints the help text to standard error before failing, so the
        // user sees the usage along with the parse error.
        if (!parser.isValid()) {
            // Otherwise we need to show the help
            showHelp();
            throw new ConfigurationError(parser.getParseExceptionError());
        }

        // Let's check all the options
        CommandLine cli = parser.getParsedCommandLineArgs();

        // The informational options are checked in this order and the first one present wins. Each
        // prints and throws BootStopRequest, so no later option is looked at and the gear is left
        // unchanged.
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
            String checkName;
            // The check name argument is optional. With no value checkName stays null and every
            // check is listed; with values, only the first is used.
            if (values == null || values.length == 0) {
                checkName = null;
            } else {
                checkName = values[0];
            }
            StdUtil.println(listChecks(checkName));
            throw new BootStopRequest();
        }

        if (cli.hasOption(CliOption.CREATE_SAMPLE.val())) {
            createSampleConfigFile(cli.getOptionValues(CliOption.CREATE_SAMPLE.val()), buildInfo);
            throw new BootStopRequest();
        }

        // regen-hash and follower are plain presence flags passed straight to the gear.
        boolean regenHash = cli.hasOption(CliOption.REGEN_HASH.val());

        boolean follower = cli.hasOption(CliOption.FOLLOWER.val());

        if (cli.hasOption(CliOption.DEBUG.val())) {
            debug = true;
        }

        if (cli.hasOption(CliOption.MODE.val())) {
            // The value is upper-cased before the enum lookup, so "deploy" maps to DEPLOY. A name
            // that matches no constant makes valueOf throw IllegalArgumentException.
            deployMode = DeployMode.valueOf(cli.getOptionValue(CliOption.MODE.val()).toUpperCase());
        }

        if (cli.hasOption(CliOption.NO_CONSOLE.val())) {
            console = false;
            silent = cli.hasOption(CliOption.SILENT.val());
        }

        if (cli.hasOption(CliOption.RESTORE_ON_FAIL.val())) {
            restoreOnFail = true;
        }

        if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val())) {
            disableRecovery = true;
        }

        if (cli.hasOption(CliOption.ZIP.val())) {
            zip = true;
        }

        if (cli.hasOption(CliOption.CONFIG_VALUES.val())) {
            configValues = cli.getOptionValue(CliOption.CONFIG_VALUES.val());
            // Turning a missing value into the empty string keeps "given without a value" distinct
            // from null, which means "not given".
            if (configValues == null) {
                configValues = "";
            }
        }

        if (cli.hasOption(CliOption.PREUPGRADE.val())) {
            preupgrade = cli.getOptionValue(CliOption.PREUPGRADE.val());
            
            // A preupgrade option with a value turns the console off unless the console option is
            // named explicitly.
            if(preupgrade!=null && !cli.hasOption(CliOption.CONSOLE.val())) {
            	console = false;
            }
        }

        List<String> jobsToRestore;

        // System restore forces DEPLOY mode whatever mode option was given, and keeps the console
        // only when the console option is present, overriding the settings made above.
        if (cli.hasOption(CliOption.SYSTEM_RESTORE.val())) {
            deployMode = DeployMode.DEPLOY;
            console = cli.hasOption(CliOption.CONSOLE.val());
            String[] srOptions = cli.getOptionValues(CliOption.SYSTEM_RESTORE.val());
            // The second value of the option is a comma-separated job list. All whitespace is
            // removed first, so "10, 11" yields ["10", "11"].
            jobsToRestore = Arrays.asList(srOptions[1].replaceAll("\\s+", "").split(","));
        } else {
            jobsToRestore = Collections.emptyList();
        }

        List<String> jobsToRemove;
        if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val())) {
            String[] srOptions = cli.getOptionValues(CliOption.CLEAR_RECOVERY_DATA.val());
            // With no values the removal list is empty even though disableRecovery was set above;
            // otherwise the second value is split the same way as the restore list.
            if (srOptions == null) {
                jobsToRemove = Collections.emptyList();
            } else {
                jobsToRemove = Arrays.asList(srOptions[1].replaceAll("\\s+", "").split(","));
            }
        } else {
            jobsToRemove = Collections.emptyList();
        }

        // Everything is copied to the gear only after all informational options have been ruled
        // out, so the next link sees a fully populated gear.
        gear.setDebug(debug);
        gear.regenHash(regenHash);
        gear.follower(follower);
        gear.setDeployMode(deployMode);
        gear.setConsole(console);
        gear.setRestoreOnFail(restoreOnFail);
        gear.setOptionsList(cli);
        gear.setBuildInfo(buildInfo);
        gear.setDisableRecovery(disableRecovery);
        gear.setZip(zip);
        gear.setConfigValues(configValues);
        gear.setPreupgrade(preupgrade);
        gear.silent(silent);
        gear.setSystemRestores(jobsToRestore);
        gear.setRemoveJobs(jobsToRemove);
        gear.setLoadPassword(cli.hasOption(CliOption.LOAD_PASSWORD.val()));

        // In debug mode the link announces itself on standard error.
        if (debug) {
            StdUtil.errPrintln(this.getClass().getName());
        }

        // Handing control on is the last step; any throw above means the next link never runs.
        nextLink(gear);
    }

    private void createSampleConfigFile(String[] taskOptions, Map<String, String> buildInfo) {

        // ConfigFileMaker writes the sample, and the value it returns is inserted into the
        // OP_FILE_CREATED message.
        StdUtil.println(lang.txt("OP_FILE_CREATED", ConfigFileMaker.createConfigFile(taskOptions, buildInfo)));
    }

    private void showHelp() {
        StdUtil.errPrintln(lang.txt("AU_HELP_TEXT"));
    }

    // Display build info/version
    private void showVersion(Map<String, String> buildInfo) {

        // Prints one "build.<key> <value>" line per key, in the fixed order of this list; for
        // example "version" is looked up as "build.version".
        StringBuilder sb = new StringBuilder();

        for (String info : Arrays.asList("version", "date", "hash", "hash_date", "supported_target_versions", "type", "label")) {
            String key = String.format("build.%s", info);
            sb.append(key).append(" ").append(buildInfo.get(key)).append(Constants.NEW_LINE);
        }
        StdUtil.println(sb.toString());
    }

    /*
     * Lists the checks from the bundled check list, or only the given one.
     *@param checkName Check Name
     */
    protected String listChecks(String checkName) {
        // The resource is read line by line. Each table row after the header must span the "<tr>"
        // line followed by twelve lines of one <td> each, in the order appended below.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/preupgrade/config/checklist.html");
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line;
        StringBuffer sb = new StringBuffer();
        int trCount = 0;
        // "Check : " has eight characters, so the detail lines are indented by eight spaces and
        // line up under the check name.
        String indent = getIndent("Check : ");
        try {
            while ((line = br.readLine()) != null) {
                if (line.contains("<tr>")) {
                    trCount++;
                    // the first row is the table header
                    if (trCount > 1) {
                        line = br.readLine();
                        String cName = getHTMLTDValue(line);
                        // The comparison ignores case. A non-matching row is skipped by going back
                        // to the outer loop, which ignores lines until the next one containing
                        // "<tr>".
                        if (checkName != null && !checkName.equalsIgnoreCase(cName)) {
                            continue;
                        }
                        sb.append("Check : " + cName + Constants.NEW_LINE);
                        line = br.readLine();
                        sb.append(indent + "Description : " + getHTMLTDValue(line) + Constants.NEW_LINE);
                        line = br.readLine();
                        sb.append(indent + "Fixup Action : " + getHTMLTDValue(line) + Constants.NEW_LINE);
                        line = br.readLine();
                        sb.append(indent + "Severity : " + getHTMLTDValue(line) + Constants.NEW_LINE);
                        line = br.readLine();
                        sb.append(indent + "Fixup Stage : " + getHTMLTDValue(line) + Constants.NEW_LINE);
                        line = br.readLine();
                        sb.append(indent + "Min Version(inclusive) Check applies : " + getHTMLTDValue(line) + Constants.NEW_LINE);
                        line = br.readLine();
                        sb.append(indent + "Max Version(exclusive) Check applies : " + getHTMLTDValue(line) + Constants.NEW_LINE);
                        line = br.readLine();
                        sb.append(indent + "Check Introduced Version : " + getHTMLTDValue(line) + Constants.NEW_LINE);
                        line = br.readLine();
                        sb.append(indent + "Check Removed Version : " + getHTMLTDValue(line) + Constants.NEW_LINE);
                        line = br.readLine();
                        sb.append(indent + "Manual Fixup or Automatic : " + getHTMLTDValue(line) + Constants.NEW_LINE);
                        line = br.readLine();
                        sb.append(indent + "AutoUpgrade Only : " + getHTMLTDValue(line) + Constants.NEW_LINE);
                        line = br.readLine();
                        sb.append(indent + "Run for Datapatch : " + getHTMLTDValue(line) + Constants.NEW_LINE + Constants.NEW_LINE + Constants.NEW_LINE);

                        // When a single check was asked for, reading stops after the first match;
                        // if nothing matches, the result is the empty string.
                        if (checkName != null) {
                            break;
                        }
                    }
                }
            }
            br.close();
            isr.close();
            is.close();
        } catch (IOException e) {
            // An IOException is reported on standard error and turned into an empty result instead
            // of being propagated.
            StdUtil.errPrintln(e.getMessage());
            return "";
        }
        return sb.toString();
    }

    private String getHTMLTDValue(String line) {
        String beginStr = "<td>";
        String endStr = "</td>";
        // Returns the text between the first "<td>" and the first "</td>", trimmed; for "  <td>
        // ABC </td>" that is "ABC". The line must contain both tags, in that order.
        return line.substring(line.indexOf(beginStr) + beginStr.length(), line.indexOf(endStr)).trim();
    }

    private String getIndent(String str) {
        StringBuffer ret = new StringBuffer();
        // Appends one space per character of str.
        for (int i = 0; i < str.length(); i++) {
            ret.append(" ");
        }
        return ret.toString();
    }

    private void showErrorCodes(String errorCode) {
        StringBuilder sb = new StringBuilder();
        // createErrorList yields the message lines for the given code; an empty list means the
        // code is unknown.
        List<String> errorList = Language.getInstance().createErrorList(errorCode);
        if (errorList.isEmpty()) {
            StdUtil.println("\n" + lang.txt("CANNOT_FOUND_ERROR_CODE") + "\n");
            return;
        }
        // A blank line precedes the list, and each entry ends with the platform line separator.
        sb.append(System.lineSeparator());
        for (String str : errorList) {
            sb.append(str).append(System.lineSeparator());
        }
        StdUtil.print(sb.toString());
    }
}
