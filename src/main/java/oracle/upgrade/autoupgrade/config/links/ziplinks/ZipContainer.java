/*
 * A mutable holder shared by the links of the zip chain. Setters load the gear, parser, SID maps,
 * prefixes and settings, and links such as ZipAlertLogs read getSIDs, getSIDOracleHome,
 * getTargetsCDB and getSettings, then append ZipWrapper entries through addZipWrapperToList.
 * Getters return the stored collections themselves, so a link that mutates one changes what later
 * links see. Setters replace the stored reference, while the add methods append to the existing
 * collection.
 */
package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.commons.config.parser.FileParser;

/**
 * {@link ZipContainer} is container pattern to transfer gathered data between the few links of chain
 * that collects data for the -zip commands.
 */
public final class ZipContainer
{
  /**
   * Accumulates one wrapper per collected file in insertion order; ZipAlertLogs adds one for each
   * alert log it finds.
   */
  private List<ZipWrapper> zipWrapperList = new LinkedList<ZipWrapper>();
  /**
   * Starts empty, so getSIDs returns an empty list rather than null until setListOfSIDs replaces
   * it.
   */
  private List<String> listOfSIDs = new LinkedList<String>();


  private SettingsGear gear;

  /** Parser **/
  private FileParser parser = null;

  /** Names and Prefixes **/
  private String zipName = null;
  /**
   * Stays null until its setter is called, and so does prefixes; their getters return null before
   * that.
   */
  private String zipDirectoryPlusName = null;
  private List<String> prefixes = null;

  /** SIDs and OracleHomes **/
  private Map<String, String> SIDOracleHome = new HashMap<String, String>();
  /**
   * ZipAlertLogs looks up a SID here to build the path of the before-upgrade pfile under that log
   * dir's temp directory.
   */
  private Map<String, String> SIDLogDirParam = new HashMap<String, String>();

  /** CDB targets **/
  private Map<String, String> targetCDBSids = new HashMap<String, String>();

  /** Verbosity **/
  private boolean verbosity = false;

  /** Avoid duplicates **/
  private Set<String> listOfFiles = new LinkedHashSet<String>();

   /** Datapatch Files **/
  private List<String> datapatchUpgradeFiles = new LinkedList<String>();
  /**
   * Only grows: addDatapatchNormalFiles appends a whole list and nothing removes entries, so
   * adding the same names twice keeps both copies.
   */
  private List<String> datapatchNormalFiles = new LinkedList<String>();
  /** UniqueSqlInventoryFiles **/
  private Set<String> uniqueSqlInvFiles = new HashSet<String>();

  /**
   * Returns true only the first time a given path is offered, because LinkedHashSet.add returns
   * false for an element already present; first-seen order is kept.
   */
  public boolean avoidDuplicateEntry(String file) {
    return listOfFiles.add(file);
  }

  /** List of SIDs to get from the various loops **/
  public List<String> getRequiredSID() {
    return requiredSID;
  }

  public void setRequiredSID(List<String> requiredSID) {
    this.requiredSID = requiredSID;
  }

  /**
   * Field initializers run before the constructor body wherever they are declared, so
   * getRequiredSID returns an empty list by default.
   */
  private List<String> requiredSID = new LinkedList<String>();

  /**
   * ZipAlertLogs treats null as no settings and then finds each alert log through the oracle base
   * instead of a trace dir.
   */
  private Settings settings = null;

  public Settings getSettings() {
    return settings;
  }

  public void setSettings(Settings settings) {
    this.settings = settings;
  }

  public Set<String> getUniqueSqlInvFiles() {
    return uniqueSqlInvFiles;
  }

  /**
   * Adds to a HashSet, so a repeated name is stored once and insertion order is not kept.
   */
  public void addSetSqlInvFiles(String uniqueSqlInvFiles) {
    this.uniqueSqlInvFiles.add(uniqueSqlInvFiles);
  }

  public void addZipWrapperToList(ZipWrapper zipWrapper) {
    zipWrapperList.add(zipWrapper);
  }

  public List<ZipWrapper> getZipWrapperList() {
    return zipWrapperList;
  }

  public List<String> getDatapatchUpgradeFiles() {
    return datapatchUpgradeFiles;
  }

  public void addDatapatchUpgradeFiles(List<String> datapatchUpgradeFiles) {
    this.datapatchUpgradeFiles.addAll(datapatchUpgradeFiles);
  }

  public List<String> getDatapatchNormalFiles() {
    return datapatchNormalFiles;
  }

  public void addDatapatchNormalFiles(List<String> datapatchNormalFiles) {
    this.datapatchNormalFiles.addAll(datapatchNormalFiles);
  }

  /**
   * ZipAlertLogs throws a ConfigurationError for any SID in getSIDs that has no home in this map.
   */
  public void setSIDOracleHome(Map<String, String> SIDOracleHome) {
    this.SIDOracleHome = SIDOracleHome;
  }

  public Map<String, String> getSIDOracleHome() {
    return SIDOracleHome;
  }

  public Map<String, String> getSIDLogDirParam()
  {
    return this.SIDLogDirParam;
  }
  public void setSIDLogDirParam(Map<String, String> SIDLogDirParam) {
    this.SIDLogDirParam = SIDLogDirParam;
  }

  /**
   * Maps each target CDB SID to its Oracle home; ZipAlertLogs collects these alert logs before
   * those of getSIDs.
   */
  public void setTargetsCDB(Map<String, String> targetCDBSID) {
    this.targetCDBSids = targetCDBSID;
  }

  public Map<String, String> getTargetsCDB() {
    return targetCDBSids;
  }

  public List<String> getSIDs() {
    return listOfSIDs;
  }

  public void setListOfSIDs(List<String> listOfSIDs) {
    this.listOfSIDs = listOfSIDs;
  }

  public boolean isVerbosity() {
    return verbosity;
  }

  public void setVerbosity(boolean verbosity) {
    this.verbosity = verbosity;
  }

  public ZipContainer(SettingsGear gear)
  {
    this.gear = gear;
  }

  public SettingsGear getGear()
  {
    return gear;
  }

  private void setGear(SettingsGear gear)
  {
    this.gear = gear;
  }

  public FileParser getParser()
  {
    return parser;
  }

  public void setParser(FileParser parser)
  {
    this.parser = parser;
  }

  public void setZipName(String zipName)
  {
    this.zipName = zipName;
  }

  public String getZipName()
  {
    return this.zipName;
  }

  public void setPrefixes(List<String> prefixes) {
    this.prefixes = prefixes;
  }

  public List<String> getPrefixes() {
    return prefixes;
  }

  public void setZipDirectoryPlusName(String zipDirectoryPlusName) {
    this.zipDirectoryPlusName = zipDirectoryPlusName;
  }

  public String getZipDirectoryPlusName() {
    return zipDirectoryPlusName;
  }


}
