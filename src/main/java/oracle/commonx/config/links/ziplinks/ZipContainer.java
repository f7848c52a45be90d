/*
 * Carries the state shared by the zip chain's steps: the ordered file wrappers, exclusion
 * patterns, entry names already written, per-SID maps, datapatch file lists, settings, parser,
 * verbosity and the output zip path. Each step reads and adds to the one instance it is handed,
 * and ZipCreate reads the wrappers, patterns, verbosity and path last. Getters return the live
 * collections, so changes made through them show up for every later step. Map setters replace a
 * map outright rather than merging into it.
 */
package oracle.commonx.config.links.ziplinks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.parser.FileParser;

public final class ZipContainer<GEAR extends CommonGear<?, ?, ?, ?>, SETTINGS extends CommonSettings<?, ?, ?>> {

    /**
     * ZipCreate iterates this in insertion order, so the order in which steps add wrappers is the
     * order entries are written.
     */
    private final List<ZipWrapper> zipWrapperList = new LinkedList<>();
    private Map<String, String> sidPrefixMap = new HashMap<>();
    private GEAR gear;
    private List<String> zip_exclusion_list;

    private FileParser parser = null;

    private String zipName = null;
    private String zipDirectoryPlusName = null;
    private Map<String, String> SIDOracleHome = new HashMap<>();
    private Map<String, String> SIDLogDirParam = new HashMap<>();
    private Map<String, String> targetCDBSids = new HashMap<>();

    private boolean verbosity = false;

    /**
     * Names of entries already put in the archive, filled only through avoidDuplicateEntry.
     */
    private final Set<String> listOfFiles = new LinkedHashSet<>();

    private final List<String> datapatchUpgradeFiles = new LinkedList<>();
    private final List<String> datapatchNormalFiles = new LinkedList<>();

    private final Set<String> uniqueSqlInvFiles = new HashSet<>();

    private SETTINGS settings  = null;

    public ZipContainer(final GEAR gear) {
        this.gear = gear;
        // Starts with the gear's patterns; setExclusionList can replace them later.
        this.zip_exclusion_list = gear.getZipExclusionList();
    }

    /**
     * Records the name as a side effect: the first call for "a/b.log" returns true and a second
     * returns false, so call it once per entry, just before writing.
     */
    public boolean avoidDuplicateEntry(final String newEntry) {
        return listOfFiles.add(newEntry);
    }

    public Map<String, String> getSidMap() {
        return sidPrefixMap;
    }

    public void setSidPrefixMap(final Map<String, String> sidPrefixMap) {
        this.sidPrefixMap = sidPrefixMap;
    }

    public List<String> getExclusionList() {
        return zip_exclusion_list;
    }

    public void setExclusionList(final List<String> zip_exclusion_list) {
        this.zip_exclusion_list = zip_exclusion_list;
    }

    /**
     * Each pattern must match the whole path, not a part of it: ".*\.trc" matches "/logs/x.trc"
     * while "trc" does not. A null or empty list excludes nothing, and a pattern that is not valid
     * regex throws PatternSyntaxException. Patterns are compiled again on every call.
     */
    public static boolean isExcluded(final String file, final List<String> exclusionList) {
        if (exclusionList == null || exclusionList.isEmpty()) {
            return false;
        }

        for (String exclusion : exclusionList) {
            Pattern p = Pattern.compile(exclusion);
            Matcher m = p.matcher(file);

            if (m.matches()) {
                return true;
            }
        }
        return false;
    }

    public SETTINGS getSettings() {
        return settings;
    }

    public void setSettings(final SETTINGS settings) {
        this.settings = settings;
    }

    public Set<String> getUniqueSqlInvFiles() {
        return uniqueSqlInvFiles;
    }

    /**
     * Backed by a hash set, so adding the same name twice keeps one copy.
     */
    public void addSetSqlInvFiles(final String uniqueSqlInvFiles) {
        this.uniqueSqlInvFiles.add(uniqueSqlInvFiles);
    }

    public void addZipWrapperToList(final ZipWrapper zipWrapper) {
        zipWrapperList.add(zipWrapper);
    }

    public List<ZipWrapper> getZipWrapperList() {
        return zipWrapperList;
    }

    public List<String> getDatapatchUpgradeFiles() {
        return datapatchUpgradeFiles;
    }

    /**
     * Appends to what earlier calls added rather than replacing it.
     */
    public void addDatapatchUpgradeFiles(final List<String> datapatchUpgradeFiles) {
        this.datapatchUpgradeFiles.addAll(datapatchUpgradeFiles);
    }

    public List<String> getDatapatchNormalFiles() {
        return datapatchNormalFiles;
    }

    public void addDatapatchNormalFiles(List<String> datapatchNormalFiles) {
        this.datapatchNormalFiles.addAll(datapatchNormalFiles);
    }

    public void setSIDOracleHome(final Map<String, String> SIDOracleHome) {
        this.SIDOracleHome = SIDOracleHome;
    }

    public Map<String, String> getSIDOracleHome() {
        return SIDOracleHome;
    }

    public Map<String, String> getSIDLogDirParam() {
        return SIDLogDirParam;
    }

    public void setSIDLogDirParam(final Map<String, String> SIDLogDirParam) {
        this.SIDLogDirParam = SIDLogDirParam;
    }

    public void setTargetsCDB(final Map<String, String> targetCDBSID) {
        this.targetCDBSids = targetCDBSID;
    }

    public Map<String, String> getTargetsCDB() {
        return targetCDBSids;
    }

    /**
     * Builds a new list of the map's values minus the "N/A" marker; its order follows HashMap
     * iteration, which is not fixed.
     */
    public List<String> getSIDs() {
        return sidPrefixMap.values().stream()
                .filter(sid -> !sid.equals("N/A"))
                .collect(Collectors.toList());
    }

    public boolean isVerbosity() {
        return verbosity;
    }

    public void setVerbosity(boolean verbosity) {
        this.verbosity = verbosity;
    }

    public GEAR getGear() {
        return gear;
    }

    private void setGear(final GEAR gear) {
        this.gear = gear;
    }

    public FileParser getParser() {
        return parser;
    }

    public void setParser(final FileParser parser) {
        this.parser = parser;
    }

    public void setZipName(final String zipName) {
        this.zipName = zipName;
    }

    public String getZipName() {
        return this.zipName;
    }

    public void setZipDirectoryPlusName(final String zipDirectoryPlusName) {
        this.zipDirectoryPlusName = zipDirectoryPlusName;
    }

    public String getZipDirectoryPlusName() {
        return this.zipDirectoryPlusName;
    }
}
