/*
 * Collects pfile paths named in the user configuration and queues each path that exists on disk as
 * a zip wrapper in the container passed to process. Global settings come from the "global" section
 * of the user config file and are placed under custom_pfiles/global_pfiles. Per-database settings
 * come from the container's parser for each prefix in its SID map and are placed under
 * custom_pfiles/<sid>. process stores the container in a field first, because all three helper
 * steps read it, and then hands the container to the next link in the chain.
 */
package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commonx.config.links.ziplinks.ZipContainer;
import oracle.commonx.config.links.ziplinks.ZipLink;
import oracle.commonx.config.links.ziplinks.ZipWrapper;
import oracle.commonx.helpers.ZipUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;

/**
 * Adds the global and per-database pfiles to the zip container.
 *
 */
public class ZipPFiles extends ZipLink<UpgradeSettingsGear, UpgradeSettings> {

    /**
     * Global pfile paths keyed by parameter name, filled by getGlobalPFiles and read by
     * addGlobalPfiles. Insertion order (add-after, add-during, del-during, del-after) decides the
     * order in which the global wrappers are queued.
     */
    private final Map<String, String> globalPfiles = new LinkedHashMap<>();
    private final String ROOT_PFILE_DIR = "custom_pfiles";
    private final String ROOT_GLOBAL_PFILE_DIR = "global_pfiles";
    /**
     * Zip folder for global pfiles, e.g. custom_pfiles/global_pfiles/ where the separator is "/".
     */
    private final String ABS_GLOBAL_PFILE_DIR = ROOT_PFILE_DIR +
            Constants.FILE_SEP + ROOT_GLOBAL_PFILE_DIR + Constants.FILE_SEP;
    private ZipContainer<UpgradeSettingsGear, UpgradeSettings> zipContainer;
    private final Language lang = Language.getInstance();

    @Override
    public void process(ZipContainer<UpgradeSettingsGear, UpgradeSettings> zipContainer) {
        // Must be stored before the helpers run, since each of them reads this field.
        this.zipContainer = zipContainer;

        getGlobalPFiles();
        addGlobalPfiles();
        setLocalPfiles();

        nextLink(zipContainer);
    }

    private void getGlobalPFiles(){
        try{
            FileParser fileParser = FileParser.
                    newInstanceWithNormalizedKeys(zipContainer.getGear().getUserConfigFile());
            // Only the global section is read here; a parameter absent from it yields null and is
            // left out of the map.
            String addAfterUpg = fileParser.getPropertyValue("global",
                    UpgradeConfigParameters.addAfterUpg.getName());
            if (addAfterUpg != null){
                globalPfiles.put(UpgradeConfigParameters.addAfterUpg.getName(), addAfterUpg);
            }
            String addDuringUpg = fileParser.getPropertyValue("global",
                    UpgradeConfigParameters.addDuringUpg.getName());
            if (addDuringUpg != null){
                globalPfiles.put(UpgradeConfigParameters.addDuringUpg.getName(), addDuringUpg);
            }
            String delDuringUpg = fileParser.getPropertyValue("global",
                    UpgradeConfigParameters.delDuringUpg.getName());
            if (delDuringUpg != null){
                globalPfiles.put(UpgradeConfigParameters.delDuringUpg.getName(), delDuringUpg);
            }
            String delAfterUpg = fileParser.getPropertyValue("global",
                    UpgradeConfigParameters.delAfterUpg.getName());
            if (delAfterUpg != null){
                globalPfiles.put(UpgradeConfigParameters.delAfterUpg.getName(), delAfterUpg);
            }
        } catch (IOException e) {
            // A failure reading the user config file aborts processing as a configuration error
            // carrying the I/O message.
            throw new ConfigurationError(lang.txt("UNEXPECTED_IOERR", e.getMessage()));
        }
    }

    private void addGlobalPfiles(){
        List<String> listPfiles = Arrays.asList(UpgradeConfigParameters.delDuringUpg.getName(),
                UpgradeConfigParameters.addDuringUpg.getName(),
                UpgradeConfigParameters.delAfterUpg.getName(),
                UpgradeConfigParameters.addAfterUpg.getName());
        // Each stored key is one of the four names in listPfiles, so each entry matches exactly
        // once and yields at most one wrapper.
        for (Map.Entry<String, String> entry: globalPfiles.entrySet()) {
            for (String parameter: listPfiles) {
                if (entry.getKey().equals(parameter)){
                    ZipWrapper globPFilesWrapper = new ZipWrapper();
                    String absPFilePath = entry.getValue();
                    File pfile = new File(absPFilePath);
                    // Paths that do not exist are skipped silently rather than reported.
                    if (pfile.exists()) {
                        String choppedOffFile =
                                ZipUtils.removeLastWord(pfile.getAbsolutePath());
                        globPFilesWrapper.addToWrapper(absPFilePath, choppedOffFile);
                        globPFilesWrapper.setNameRootDir(ABS_GLOBAL_PFILE_DIR);
                        zipContainer.addZipWrapperToList(globPFilesWrapper);
                    }
                }
            }

        }
    }

    /**
     * For each prefix/SID pair of the container, the four pfile parameters are looked up under
     * that prefix and handed with the SID to getPfileValue.
     */
    private void setLocalPfiles(){
        final FileParser parser = zipContainer.getParser();
        for (Map.Entry<String, String> e : zipContainer.getSidMap().entrySet()) {
            String prefix = e.getKey();
            String sid = e.getValue();
            getPfileValue(parser.getPropertyValue(prefix, UpgradeConfigParameters.delDuringUpg.getName()), sid);
            getPfileValue(parser.getPropertyValue(prefix, UpgradeConfigParameters.addDuringUpg.getName()), sid);
            getPfileValue(parser.getPropertyValue(prefix, UpgradeConfigParameters.delAfterUpg.getName()), sid);
            getPfileValue(parser.getPropertyValue(prefix, UpgradeConfigParameters.addAfterUpg.getName()), sid);
        }
    }


    /**
     * Null means the parameter is not set for that database, and a path that does not exist is
     * also skipped. Each existing path is queued under custom_pfiles/<sid>/, e.g.
     * custom_pfiles/db1/ for SID db1.
     */
    private void getPfileValue(String pfilePath, String sid){
        if (pfilePath != null) {
            ZipWrapper pfileSidWrapper = new ZipWrapper();
            File pfile = new File(pfilePath);
            if (pfile.exists()) {
                String choppedOffFile =
                        ZipUtils.removeLastWord(pfile.getAbsolutePath());
                pfileSidWrapper.addToWrapper(pfilePath, choppedOffFile);
                pfileSidWrapper.setNameRootDir( ROOT_PFILE_DIR +
                        Constants.FILE_SEP + sid + Constants.FILE_SEP);
                zipContainer.addZipWrapperToList(pfileSidWrapper);
            }
        }
    }

}
