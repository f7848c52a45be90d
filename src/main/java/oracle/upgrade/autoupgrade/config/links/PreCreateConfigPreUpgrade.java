/*
 * Turns the preupgrade command-line option into a generated AutoUpgrade config file and points the
 * settings gear at it. process checks for the option and, when it is present, calls
 * processPreupgrade. That method splits the option value into comma-separated key=value pairs
 * through getParameterVal and validates each one. If a user is given it prompts for a password,
 * and it fills in a missing source home, SID and target home from the environment. The entries are
 * written under one local prefix plus a global log directory, and the file path is stored on the
 * gear before control passes to the next link.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.Console;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import oracle.commons.config.CliOption;
import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.security.Security;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeCliOption;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.PreupgradeOption;

import org.apache.commons.cli.CommandLine;

/**
 * PreCreateConfigPreUpgrade -
 * <p></p>
 * Checks if the preupgrade option is given on the command line.
 * Checks for options and their values.
 * Writes a config file for Preupgrade.
 * If the option is not given, moves on to the next link.
 */
public class PreCreateConfigPreUpgrade extends CLILink<UpgradeSettingsGear> {

    /**
     * Message catalog used for every error and console message in this link.
     */
    private final Language lang = Language.getInstance();

    @Override
    public void process(UpgradeSettingsGear gear) {
        if (gear.isDebug()) StdUtil.errPrintln(getClass().getName());
        final CommandLine optionsList = gear.getOptionsList();
        // Without the preupgrade option the gear is passed on untouched, so later links see no
        // generated config.
        if (!optionsList.hasOption(UpgradeCliOption.PREUPGRADE.val())) {
            nextLink(gear);
            return;
        }
        //create config file for Preupgrade
        String configVal = processPreupgrade(gear);
        // Later links read the config from this path, so the generated file replaces any user
        // config file the gear held.
        gear.setUserConfigFile(configVal);
        nextLink(gear);

    }

    /**
     * Returns the text after the first equals sign, trimmed, when value assigns this parameter;
     * the name match ignores case and spaces around the name. Otherwise it returns null. For
     * example "SID = orcl" with parameter "sid" gives "orcl". "sid" alone gives null, and "sid="
     * gives an empty string, which callers reject as invalid.
     */
    private String getParameterVal(String value, String parameter) {
        Pattern p = Pattern.compile("\\s*" + parameter + "\\s*=.*", Pattern.CASE_INSENSITIVE);
        //check if valid parameter
        if (p.matcher(value).matches()) {
            //get value, compare after value before is the parameter itself
            return value.substring(value.indexOf("=") + 1).trim();
        } else return null;
    }

    /**
     * Validation of the option pairs happens before the file is created, but the ORACLE_HOME and
     * SID fallbacks are checked later, so those errors are raised after makeConfigFile has run.
     */
    private String processPreupgrade(UpgradeSettingsGear gear) {

        String opValues = gear.getPreupgrade();
        DeployMode deployMode = gear.getDeployMode();
        if (opValues == null) {
            throw new ConfigurationError(lang.txt("PREUPGRADE_VALUE_NOT_NULL"));
        }
        //set deployMode to ANALYZE if NULL
        if (deployMode == null) {
            // The default is written back to the gear so links after this one see the same mode
            // that drives the decisions below.
            deployMode = DeployMode.ANALYZE;
            gear.setDeployMode(deployMode);
        }
        // Pairs are separated by commas, so a PDB list inside one pair cannot use commas;
        // convertPDBList expects spaces instead.
        String[] values = opValues.split(",");
        // Each is* flag records whether its pair was seen, because the matching string starts
        // empty and a given empty value is rejected anyway.
        boolean isTargetCDB = false;
        String targetCDB = "";
        boolean isTargetVersion = false;
        String targetVersion = "";

        boolean isInclusion = false;
        String inclusion = "";
        boolean isExclusion = false;
        String exclusion = "";
        boolean isOH = false;
        String oh = "";
        boolean isSID = false;
        String sidString = "";
        boolean isTargetHome = false;
        String targetHomeString = "";
        boolean isDIR = false;
        String dirString = "";
        //Default prefix for AutoUpgrade
        final String prefix ="AutoUpgrade1.";
        //config entries
        List<String> configEntries  = new ArrayList<>();

        // Each pair is tried against the options in a fixed order and the first match wins. An
        // unmatched pair aborts with PREUPGRADE_INVALID_PARAMETER, and a repeated option
        // overwrites the earlier value.
        for (String value : values) {
            value = value.trim();
            // The user pair is never written to the file; its credentials go to the Security store
            // instead.
            if (getParameterVal(value, PreupgradeOption.USER.getVal()) != null) {
                final String user = getParameterVal(value, PreupgradeOption.USER.getVal());
                if (user.length() == 0) {
                    throw new ConfigurationError(lang.txt("USER_INVALID"));
                }

                //obtain password
                char[] pass = null;
                // System.console() is null when there is no interactive terminal, such as with
                // redirected input, so pass stays null and the run fails with PASSWORD_INVALID
                // instead of waiting for input.
                Console con = System.console();
                if (con != null) {
                    StdUtil.println(lang.txt("ENTER_PASSWORD"));
                    pass = con.readPassword();
                }
                if (pass == null) {
                    throw new ConfigurationError(lang.txt("PASSWORD_INVALID"));
                }
                // The store is reset before a fresh instance is taken, so it holds only the user
                // and password entered here.
                Security.reset();
                Security security = Security.newInstance();
                try {
                    security.putUser(user.getBytes());
                    byte[] passByte = new byte[pass.length];
                    for (int i = 0; i < pass.length; i++) {
                        passByte[i] = (byte) pass[i];
                    }
                    security.putPass(passByte);
                } catch (CommonException ce) {
                    // Store failures are rethrown as ConfigurationError with the same message,
                    // like the other errors of this link.
                    throw new ConfigurationError(ce.getMessage());
                }
            } else if (getParameterVal(value, PreupgradeOption.TARGET_CDB.getVal()) != null) {
                isTargetCDB = true;
                targetCDB = getParameterVal(value, PreupgradeOption.TARGET_CDB.getVal());
                if (targetCDB.length() == 0) {
                    throw new ConfigurationError(lang.txt("PREUPGRADE_TARGET_CDB_INVALID"));
                }
            } else if (getParameterVal(value, PreupgradeOption.TARGET_VERSION.getVal()) != null) {
                isTargetVersion = true;
                targetVersion = getParameterVal(value, PreupgradeOption.TARGET_VERSION.getVal());
                if (targetVersion.length() == 0) {
                    throw new ConfigurationError(lang.txt("PREUPGRADE_TARGET_VERSION_INVALID"));
                }
            } else if (getParameterVal(value, PreupgradeOption.TARGET_HOME.getVal()) != null) {
                isTargetHome = true;
                targetHomeString = getParameterVal(value, PreupgradeOption.TARGET_HOME.getVal());
                if (targetHomeString.length() == 0) {
                    throw new ConfigurationError(lang.txt("PREUPGRADE_TARGET_HOME_INVALID"));
                }
            } else if (getParameterVal(value, PreupgradeOption.INCLUSION_LIST.getVal()) != null) {
                isInclusion = true;
                String pdbsString = getParameterVal(value, PreupgradeOption.INCLUSION_LIST.getVal());
                if (pdbsString.length() == 0) {
                    throw new ConfigurationError(lang.txt("PREUPGRADE_INCLUSION_LIST_INVALID"));
                }
                
                // Stored in comma form, for example "(PDB1 PDB2)" becomes "PDB1,PDB2".
                inclusion = convertPDBList(pdbsString);
            } else if (getParameterVal(value, PreupgradeOption.EXCLUSION_LIST.getVal()) != null) {
                isExclusion = true;
                final String exclusionString = getParameterVal(value, PreupgradeOption.EXCLUSION_LIST.getVal());
                if (exclusionString.length() == 0) {
                    throw new ConfigurationError(lang.txt("PREUPGRADE_EXCLUSION_LIST_INVALID"));
                }
                
                exclusion = convertPDBList(exclusionString);
            } else if (getParameterVal(value, PreupgradeOption.OH.getVal()) != null) {
                isOH = true;
                oh = getParameterVal(value, PreupgradeOption.OH.getVal());
                if (oh.length() == 0) {
                    throw new ConfigurationError(lang.txt("PREUPGRADE_OH_INVALID"));
                }
            } else if (getParameterVal(value, PreupgradeOption.SID.getVal()) != null) {
                isSID = true;
                sidString = getParameterVal(value, PreupgradeOption.SID.getVal());
                if (sidString.length() == 0) {
                    throw new ConfigurationError(lang.txt("PREUPGRADE_SID_INVALID"));
                }
            } else if (getParameterVal(value, PreupgradeOption.DIR.getVal()) != null) {
                isDIR = true;
                dirString = getParameterVal(value, PreupgradeOption.DIR.getVal());
                if (dirString.length() == 0) {
                    throw new ConfigurationError(lang.txt("PREUPGRADE_DIR_INVALID"));
                }
            } else {
                throw new ConfigurationError(lang.txt("PREUPGRADE_INVALID_PARAMETER", value));
            }
        }

        // A target version or home is required unless the mode is POSTFIXUPS, and inclusion and
        // exclusion lists cannot both be given. Because of the else, the second check runs only
        // once the first has passed.
        if (!isTargetVersion && !isTargetHome && deployMode != DeployMode.POSTFIXUPS) {
            throw new ConfigurationError(lang.txt("PREUPGRADE_REQUIRE_TARGET_VERSION_OR_HOME"));
        } else if (isInclusion && isExclusion) {
            throw new ConfigurationError(lang.txt("PREUPGRADE_EXCLUSION_INCLUSION_INVALID"));
        }
        // The file is named with a 14-digit timestamp down to the second, so runs in different
        // seconds get distinct files.
        SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
        String formattedDate = dt.format(new Date());
        String configVal;
        final CommandLine cli = gear.getOptionsList();
        // An explicit config option wins over a dir pair. Without either, the file goes under an
        // autoupgrade folder in the temporary directory, as
        // TMP_DIR/autoupgrade/autoupgrade<timestamp>.cfg.
        if (cli.hasOption(CliOption.CONFIG.val())) {
            configVal = cli.getOptionValue(CliOption.CONFIG.val());
        } else if (isDIR) {
            configVal = dirString + Constants.FILE_SEP + "autoupgrade" + formattedDate + ".cfg";
        } else {
            configVal = Constants.TMP_DIR + Constants.FILE_SEP + "autoupgrade" + Constants.FILE_SEP
                    + "autoupgrade" + formattedDate + ".cfg";
        }
        //creating config file and dir
        CommonConfigUtils.makeConfigFile(configVal, formattedDate);
        //directory holding the config file
        File configDir = new File(configVal).getAbsoluteFile().getParentFile();

        // The global and local log directories are both set to the same place: either the given
        // dir or the config file's own directory.
        if (isDIR) {
            configEntries.add("global." + UpgradeConfigParameters.globalLogDir.getName()
                    + "=" + dirString);
            configEntries.add(prefix+"log_dir=" + dirString);
            StdUtil.println(lang.txt("PRECC_M1",dirString));
        } else {
            configEntries.add("global." + UpgradeConfigParameters.globalLogDir.getName()
                    + "=" + configDir.toString());
            configEntries.add(prefix+"log_dir=" + configDir);
            StdUtil.println(lang.txt("PRECC_M1",configDir.toString()));
        }

        if (isOH) {
            configEntries.add(prefix + UpgradeConfigParameters.sourceHome.getName()
                    + "=" + oh);
        } else {
            // Without an oh pair the source home comes from ORACLE_HOME in the environment; if
            // that is unset or empty there is no source home and the run stops.
            if (Constants.ORACLE_HOME_ENV == null || Constants.ORACLE_HOME_ENV.length() == 0) {
                throw new ConfigurationError(lang.txt("PREUPGRADE_REQUIRE_OH"));
            } else {
                configEntries.add(prefix + UpgradeConfigParameters.sourceHome.getName()
                        + "=" + Constants.ORACLE_HOME_ENV);
            }
        }

        if (isSID) {
            configEntries.add(prefix + UpgradeConfigParameters.sid.getName()
                    + "=" + sidString);
        } else {
            // Same fallback for the SID, taken from ORACLE_SID.
            if (Constants.ORACLE_SID_ENV == null || Constants.ORACLE_SID_ENV.length() == 0) {
                throw new ConfigurationError(lang.txt("PREUPGRADE_REQUIRE_SID"));
            } else {
                configEntries.add(prefix + UpgradeConfigParameters.sid.getName()
                        + "=" + Constants.ORACLE_SID_ENV);
            }
        }
        // TNS_ADMIN from the environment, when set, is recorded as the target directory in upgrade
        // or postfixups modes and as the source directory in any other mode.
        if (Constants.TNS_ADMIN_ENV != null && Constants.TNS_ADMIN_ENV.length() != 0) {
            if (deployMode.isUpgradeOrPostFixups()) {
                configEntries.add(prefix + UpgradeConfigParameters.targetTnsAdminDir.getName()
                        + "=" + Constants.TNS_ADMIN_ENV);
            } else {
                configEntries.add(prefix + UpgradeConfigParameters.sourceTnsAdminDir.getName()
                        + "=" + Constants.TNS_ADMIN_ENV);
            }

        }

        //Use the current ORACLE_HOME as target home if no target home was given
        if (isTargetHome) {
            configEntries.add(prefix + UpgradeConfigParameters.targetHome.getName()
                    + "=" + targetHomeString);
        }else{
            // Without a target_home pair, the current ORACLE_HOME becomes the target home only in
            // upgrade or postfixups modes. In other modes no target home entry is written, which
            // the check above allows only because a target version was given.
            if (deployMode.isUpgradeOrPostFixups() && Constants.ORACLE_HOME_ENV != null
                    && Constants.ORACLE_HOME_ENV.length() != 0) {
                configEntries.add(prefix + UpgradeConfigParameters.targetHome.getName()
                        + "=" + Constants.ORACLE_HOME_ENV);
            }
        }

        if (isTargetVersion) {
            configEntries.add(prefix + UpgradeConfigParameters.targetVersion.getName()
                    + "=" + targetVersion);
        }
        if (isTargetCDB) {
            configEntries.add(prefix + UpgradeConfigParameters.targetCdb.getName()
                    + "=" + targetCDB);
        }
        // The exclusion_list and pdbs entries carry the comma form from convertPDBList. At most
        // one of them is written, because giving both was rejected above.
        if (isExclusion) {
            configEntries.add(prefix + UpgradeConfigParameters.exclusion_list.getName()
                    + "=" + exclusion);
        }
        if (isInclusion) {
            configEntries.add(prefix + UpgradeConfigParameters.pdbs.getName()
                    + "=" + inclusion);
        }

        //write values to configFile
        try {
            // Write failures surface as ConfigurationError carrying the original message.
            UpgradeUtilities.writeAryToFile(configEntries, configVal);
        } catch (CommonException ce) {
            throw new ConfigurationError(ce.getMessage());
        }
        // The returned path is what process stores on the gear as the user config file.
        return configVal;

    }

    /**
     * Converts a space-separated PDB list, optionally wrapped in one pair of parentheses, into a
     * comma-separated list. For "(PDB1  PDB2 PDB3)" the parentheses are stripped, splitting on
     * runs of whitespace gives three names, and the result is "PDB1,PDB2,PDB3".
     */
    private String convertPDBList(String pdbsString) {
        StringBuilder sb = new StringBuilder();
        //remove () if exist
        if (pdbsString.startsWith("(") && pdbsString.endsWith(")")) {
            pdbsString = pdbsString.substring(1, pdbsString.length() - 1);
        }
        // A leading space makes split return an empty first token. Appending it leaves the builder
        // empty, so the next name is still added without a leading comma.
        String[] pdbs = pdbsString.split("\\s+");
        for (String pdb : pdbs) {
            if (sb.length() == 0) sb.append(pdb.trim());
            else sb.append(",").append(pdb.trim());
        }
        return sb.toString();
    }
}
