package oracle.commonx.config.links.ziplinks;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.parser.FileParser;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * this class will return the first linked List for Zip
 */
public class ZipInitSettings<GEAR extends CommonGear<?, ?, ?, ?>,
                            SETTINGS extends CommonSettings<?, ?, ?>> extends ZipLink<GEAR, SETTINGS>{

    private final Language lang = Language.getInstance();
    private final Map<String, String> requiredSidMap = new HashMap<>(); //this map holds the prefixes and sids to be zipped.
    private FileParser parser; //this is the file parser constructed from the given user config file on the command line.
    private ZipContainer<GEAR,SETTINGS> zipContainer;

    /**
     * this method will retrieve all the essential information from the cli and stored it in the 
     * ZipContainer.
     */
    @Override
    public void process(ZipContainer<GEAR,SETTINGS> zipContainer) {
        // Stored first, because restoreSettings and checksSIDFromCLI read the gear through this
        // field.
        this.zipContainer = zipContainer;
        GEAR gear = zipContainer.getGear();
        //initializing the parser with the user config file
        try {
            // The parser must exist before checksSIDFromCLI reads prefixes. An unreadable file
            // becomes a ConfigurationError carrying only the message.
            this.parser = FileParser.newInstanceWithNormalizedKeys(gear.getUserConfigFile());
        } catch (IOException e) {
            throw new ConfigurationError(
                lang.txt("UCF_INV_FILE", gear.getUserConfigFile())
            );
        }
        //initializing the CommonSettings member.
        SETTINGS settings = restoreSettings();
        //getting the zipname(the destination file name, or a generated name)
        String zipName = getZipName(gear.getZipDestination());
        // If the destination is neither an existing file nor a directory, zipName is generated
        // while this path is the destination itself plus ".zip", so the two can differ.
        String zipDirectoryAndName = getZipDirectoryAndName(gear.getZipDestination(), zipName);
        zipContainer.setParser(parser);
        zipContainer.setZipName(zipName);
        zipContainer.setZipDirectoryPlusName(zipDirectoryAndName);
        // settings is null when restoring failed.
        zipContainer.setSettings(settings);
        zipContainer.setVerbosity(gear.isDebug());
        // Needs the parser set above, and fills requiredSidMap before it is handed over.
        checksSIDFromCLI();
        zipContainer.setSidPrefixMap(requiredSidMap); 
        nextLink(zipContainer);
    }
    
    private String getZipDirectoryAndName(File zipDestination, String zipName)
    {
      // A directory gets zipName joined under it. Otherwise the absolute path gets ".zip" appended
      // unless it already ends so in any case: "/tmp/out" gives "/tmp/out.zip", and "/tmp/A.ZIP"
      // is kept.
      if (zipDestination.isDirectory())
        return Paths.get(zipDestination.getAbsolutePath(),zipName).toString();
      else {
        String path = zipDestination.getAbsolutePath();
        if (path.toLowerCase(Locale.ENGLISH).endsWith(".zip"))
          return path;
        else
          return path + ".zip";
      }
    }

    /**
     * this method will do the following :-  <br>
     * 1. map all given sids from the CLI to their respective prefixes in the config file <br> 
     * 2. throw error if any given sid is not present in the config file. <br>
     * 3. if no sids are given on the CLI, then take the sids of all prefixes in the config file
     * (N/A for a prefix without sid).
     */
    private void checksSIDFromCLI() {
        // A prefix without a sid is mapped to "N/A".
        final Map<String,String> configSids = new HashMap<>();
        for (final String px : parser.getUsablePrefixes()) {
            final String findSid = parser.getPropertyValue(px, CommonConfigParameters.sid.getName());
            configSids.put(px,findSid == null? "N/A" : findSid);
        }
        final Set<String> sidsFromCLI = new HashSet<>(zipContainer.getGear().getSidList());
        // With no sid on the command line, every usable prefix is selected.
        if(sidsFromCLI.isEmpty()){
            requiredSidMap.putAll(configSids);
            return;
        }
        for (final String sidCLI : sidsFromCLI) { 
            // The match ignores case, and the stored value keeps the config spelling. When several
            // prefixes share the sid, only the first in HashMap order is taken. Repeated CLI sids
            // collapse through the set.
            final Optional<Map.Entry<String, String>> existingEntryO = configSids.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(sidCLI)).findFirst();
            if(existingEntryO.isPresent()){
                final Map.Entry<String,String> existingEntry = existingEntryO.get();
                requiredSidMap.put(existingEntry.getKey(), existingEntry.getValue());
                continue;
            }
            // A single unknown sid stops the whole run.
            throw new ConfigurationError(
                lang.txt("ZIP_INCORRECT_SID",sidCLI)
            );
        }
    }

    /**
     * this method will restore the serialized settings object from the config_files directory
     * under the logs base.
     * @return the CommonSettings object(if deserialization of CommonSettings object failed, then an object of null is returned.)
     */
    private SETTINGS restoreSettings() {
        try {
            // Read from <logsBase>/config_files/<Parameters.SETTINGS.val()>.
            final Path settingsFile = Paths.get(zipContainer.getGear().getLogsBase(),
                                                "config_files", 
                                                Parameters.SETTINGS.val());
            final SETTINGS settings = (SETTINGS) ObjectSerializer.deserialize(settingsFile.toString(), 
                                                                           new UpgLoggerBuilder().create()
                                                                          );
            return settings;
        } catch (InvalidClassException e) {
            StdUtil.println(lang.txt("ZIP_SETTING_RESTORE", BootSettings.utilityName.get()));
            StdUtil.println(e.getMessage());
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }
    
    private String getZipName(final File zipDestination) {
        // An existing file keeps its own name; anything else gets a generated one.
        if (zipDestination.isFile()) {
            return zipDestination.getName();
        }
        // A missing utility throws IllegalStateException.
        final String zipPrefix =
            BootSettings.getOptions()
                        .getUtility()
                        .map(Utility::getZipPrefix)
                        .orElseThrow(IllegalStateException::new);
        final String zipExt = ".zip";
        // A time of 14:05:07 gives "_1405_007", since "sss" is the second padded to three digits.
        // Names made within the same second are equal.
        final String date = new SimpleDateFormat("yyMMdd_HHmm_sss").format(new Date());
        return String.join("",zipPrefix,date,zipExt);
    }
}
