package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commons.utils.schema.Parameters;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLoggerBuilder;

/**
 * This class takes the settings from the UserConfiguration file and restores
 * the Settings file.
 */
public class ZipInitSettings extends ZipLink {

    private final Language lang = Language.getInstance();
    private final List<String> prefixes = new ArrayList<>();
    private final List<String> requiredSID = new LinkedList<>();
    private FileParser parser;
    private ZipContainer zipContainer;

    /**
     * Main method of {@link ZipContainer}.
     *
     * @param zipContainer {@link ZipContainer}
     */
    @Override
    public void process(ZipContainer zipContainer) {
        this.zipContainer = zipContainer;
        SettingsGear gear = zipContainer.getGear();
        /*
         * Retrieve properties from config file
         */
        try {
            // Keys are normalized on load, so later lookups by prefix and parameter name rely on
            // that normalized form.
            parser = FileParser.newInstanceWithNormalizedKeys(gear.getUserConfigFile());
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
        }
        /*
         * Restore settings from the serialized settings file.
         */
        restoreSettings();
        /*
         * Check if there is configuration settings conflict. If so, stop the process.
         */
        if (findDuplicateEntries()) {
            /*
             * Note, since sid duplicated are not permitted, therefore, -sid
             * does not have to be checked.
             */
            throw new BootStopRequest();
        }
        /*
         * Set up the name of the zip
         */
        String zipName = getZipName(gear.getZipDestination());
        /*
         * Set up the zip directory
         */
        String zipDirectoryAndName = getZipDirectoryAndName(gear.getZipDestination(), zipName);
        /*
         * Set up object to zipContainer
         */
        zipContainer.setParser(parser);
        zipContainer.setZipName(zipName);
        zipContainer.setPrefixes(prefixes);
        zipContainer.setZipDirectoryPlusName(zipDirectoryAndName);
        // restoreSettings is called a second time here, deserializing the file again; the earlier
        // call's result is discarded. Settings may be null if the file could not be read.
        zipContainer.setSettings(restoreSettings());
        zipContainer.setVerbosity(gear.isDebug());
        /*
         * Collects list of SID to export. Compares input from command line to user
         * configuration file.
         */
        checksSIDFromCLI();
        /*
         * Add required SID to zipContainer
         */
        zipContainer.setRequiredSID(requiredSID);

        /*
         * Invoke next link
         */
        nextLink(zipContainer);
    }

    /**
     * Builds directory plus file for the zip file.
     *
     * @param zipDestination
     */
    private String getZipDirectoryAndName(File zipDestination, String zipName) {
        // An existing directory gets the generated name appended; any other path is treated as the
        // zip file itself.
        if (zipDestination.isDirectory())
            return Paths.get(zipDestination.getAbsolutePath(), zipName).toString();
        else {
            String path = zipDestination.getAbsolutePath();
            // The extension check ignores case, so "out.ZIP" is kept as is while "out" becomes
            // "out.zip".
            if (path.toLowerCase(Locale.ENGLISH).endsWith(".zip"))
                return path;
            else
                return path + ".zip";
        }
    }

    /**
     * Checks whether all required SID from CLI are present. Otherwise, stop the
     * process. If not sid is present grabs sid from config file.
     */
    private void checksSIDFromCLI() {
        List<String> configSids = new LinkedList<>();
        /*
         * Set<String> removes possible duplicated entries
         */
        Set<String> prefixes = new LinkedHashSet<>(zipContainer.getPrefixes());
        for (String px : prefixes) {
            String findSid = parser.getPropertyValue(px, ConfigParameters.sid.getName());
            if (findSid != null)
                configSids.add(findSid);
        }
        /*
         * Remove potential duplicates in sid CLI.
         */
        Set<String> sidsFromCLI = new HashSet<>(zipContainer.getGear().getSidList());
        // With no SID on the command line every SID in the config is required.
        if (sidsFromCLI.isEmpty())
            requiredSID.addAll(configSids);
        else {
        	for (String sidCLI : sidsFromCLI) {
            	String getSID = "";
            	if (configSids.contains(sidCLI)) {
                	getSID = sidCLI;
            	}
            	/*
            	 * If no match, then it means, the sid from the command line does no exists in
            	 * the config file, stop process.
            	 */
            	if (getSID.equals(""))
                	throw new ConfigurationError(lang.txt("ZIP_INCORRECT_SID", sidCLI));

            	/*
            	 * Collect the SID whose files need to be included in the zip
            	 */
            	requiredSID.add(getSID);
        	}
		}
    }

    /**
     * Retrieve settings serialized under the config_files directory of the logs
     * base.
     */
    private Settings restoreSettings() {
        Settings settings = null;
        try {
            String path = zipContainer.getGear().getLogsBase() + Constants.FILE_SEP
                    + "config_files" + Constants.FILE_SEP + Parameters.SETTINGS.val();
            // A failure other than an incompatible class is swallowed and returns null, so callers
            // must accept a null Settings.
            settings = (Settings) ObjectSerializer
                    .deserialize(path, new UpgLoggerBuilder().create());
        } catch (InvalidClassException e0) {
            StdUtil.println(lang.txt("ZIP_SETTING_RESTORE"));
            StdUtil.println(e0.getMessage());
        } catch (Exception e) {
            /*
             * nothing to be done, settings is null
             */
        }
        return settings;
    }

    /**
     * Find conflicts on entries on the config propagate file. Collects possible
     * prefixes from group of entries if has sid as prefix and sid key-value pair.
     * <p/>
     * Example: upgrade3.sid=dbs3, upgrade3.target_version=19 the prefix is upgrade3
     *
     * @return True if found conflict.
     */
    private boolean findDuplicateEntries() {
        Enumeration<?> properties = parser.getProperties().propertyNames();
        String prefix;
        String line;
        while (properties.hasMoreElements()) {
            line = (String) properties.nextElement();
            // Keys without a dot have no prefix and are ignored.
            if (!line.contains(".")) continue;
            prefix = line.substring(0, line.indexOf("."));
            /*
             * If sid is not found, then no prefix exists. Further checks not required.
             */
            if (!line.contains(ConfigParameters.sid.getName())) continue;
            // A second sid-bearing key under the same prefix is reported as a conflict and stops
            // the scan at the first one found.
            if (prefixes.contains(prefix)) {
                StdUtil.errPrintln(lang.txt("CONFIG_DUPLICATE_PREFIX", prefix));
                return true;
            } else prefixes.add(prefix);
        }
        return false;
    }

    /**
     * Build the zip name based on the current date, unless the destination is a
     * file
     *
     * @return String
     */
    private String getZipName(File zipDestination) {
        // Only an existing regular file keeps its name; a nonexistent path falls through to a
        // generated name.
        if (zipDestination.isFile()) return zipDestination.getName();
        String AUPG = "AUPG_";
        String zipExt = ".zip";
        // The pattern gives names like AUPG_240315_1402_007.zip; "sss" is seconds padded to three
        // digits, so two runs in the same second collide.
        String date = new SimpleDateFormat("yyMMdd_HHmm_sss").format(new Date());
        return String.join("", AUPG, date, zipExt);
    }
}
