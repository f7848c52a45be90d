package oracle.commonx.config.links.ziplinks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.parser.FileParser;
import oracle.commons.helpers.Utilities;
import oracle.commonx.helpers.ZipUtils;
import oracle.commonx.utils.pojos.ConfigParameter;

/**
 * this class adds the log directory of each SID to the Zip
 *
 */
public class ZipSID<GEAR extends CommonGear<?, ?, ?, ?>,
					 SETTINGS extends CommonSettings<?, ?, ?>>extends ZipLink<GEAR, SETTINGS>{
  /**
   * various constants for 
   * parsing of datapatch log files
   * and apply rollback autoupgrade files
   */
  private final String DATAPATCH_UPGRADE_LOG = "datapatch_upgrade.log";
  private final String DATAPATCH_NORMAL_LOG = "datapatch_normal.log";
  private final String DATAPATCH_APPLY_LOG = "applyautoupgrade";
  private final String DATAPATCH_ROLLBACK_LOG = "rollbackautoupgrade";
  
  /**
   * the store for all the needed parameters.
   */
  private final Map<String,String> sidOracleHome = new HashMap<>();
  private final Map<String,String> sidLogDir = new HashMap<>();
  private final Map<String,String> targetCDBSID = new HashMap<>();
  
  /**
   * zipcontainer instance.
   */
  private ZipContainer<GEAR,SETTINGS> zipContainer;
  
  /**
   * this method retrieves all the files under log directory.
   * all datapatch related files are additionally collected in
   * the datapatch upgrade and normal file lists of the ZipContainer.
   */
  @Override
  public void process(ZipContainer<GEAR,SETTINGS> zipContainer) {
    this.zipContainer = zipContainer;
    // Must run first, since it fills sidLogDir, sidOracleHome and targetCDBSID used below.
    setupBaseDirForEachSid();
    for(final Map.Entry<String,String> sid : sidLogDir.entrySet()) {
    	final ZipWrapper SidWrapper = new ZipWrapper();
    	final String sidPath = sid.getValue();
    	// The wrapper gets the SID log path together with that path after ZipUtils.removeLastWord.
    	final String choppedOffFile = ZipUtils.removeLastWord(sidPath);
    	SidWrapper.addToWrapper(sidPath, choppedOffFile);
    	// Four filters run over the same file list. Apply files join the upgrade list and rollback
    	// files join the normal list, which ZipDatapatch reads from the container.
    	final List<String> datapatchUpgradeFiles = getDatapatchFiles(SidWrapper.getAbsoluteListOfFiles(), DATAPATCH_UPGRADE_LOG);
    	final List<String> datapatchNormalFiles = getDatapatchFiles(SidWrapper.getAbsoluteListOfFiles(), DATAPATCH_NORMAL_LOG);
    	final List<String> applyFiles = getDatapatchFiles(SidWrapper.getAbsoluteListOfFiles(), DATAPATCH_APPLY_LOG);
    	final List<String> rollbackFiles = getDatapatchFiles(SidWrapper.getAbsoluteListOfFiles(), DATAPATCH_ROLLBACK_LOG);
    	zipContainer.addZipWrapperToList(SidWrapper);
    	zipContainer.addDatapatchUpgradeFiles(datapatchUpgradeFiles);
    	zipContainer.addDatapatchNormalFiles(datapatchNormalFiles);
    	zipContainer.addDatapatchUpgradeFiles(applyFiles);
    	zipContainer.addDatapatchNormalFiles(rollbackFiles);
    	}
    // The maps are handed over after the loop, complete for every SID.
    zipContainer.setSIDOracleHome(this.sidOracleHome);
    zipContainer.setSIDLogDirParam(this.sidLogDir);
    zipContainer.setTargetsCDB(this.targetCDBSID);
    nextLink(zipContainer);
}
  
  /**
   * this method will return only the datapatch files from the getAllSIDFiles list
   * @param getAllSIDFiles - all the files under a given SID
   * @param datapatchLog - the datapatch log identifier
   * @return the only datapatch files from the getAllSIDFiles list
   */
  private List<String> getDatapatchFiles(List<String> getAllSIDFiles, String datapatchLog){
    List<String> datapatchFiles = new LinkedList<>();
    for(String path : getAllSIDFiles) {
      // Case-sensitive substring test on the whole path, so a directory name containing the
      // identifier also matches.
      if(path.contains(datapatchLog)) {
        datapatchFiles.add(path);
      }
    }
    return datapatchFiles;
  }
  
  /**
   * this method sets up the log directory for each SID.
   * the directory is made of the extracted parameters from the config file
   * and will be used in SID level filtering.
   * the log directories are stored in the sidLogDir map, keyed by SID.
   */
  private void setupBaseDirForEachSid() {
    //getting the parameters needed from the zipcontainer
	final FileParser parser = zipContainer.getParser();
	final String global_log_dir = zipContainer.getGear().getGlobalLogsBase();
	for(Map.Entry<String,String> e : zipContainer.getSidMap().entrySet()) {
	  final String prefix = e.getKey();
	  final String sid = e.getValue();

	  final String log_dir = ZipUtils.parameterizedCheck(
			 /* starting from the top hierarchy.*/
			   CommonConfigParameters.globalLogDir, 
			   parser.getPropertyValue(prefix, CommonConfigParameters.logsDirectory.getName()),
			   global_log_dir
			);
      // Called before the "N/A" check, so a prefix without a sid can still add its paired
      // create-home log path.
      addCreateHomePath(prefix,log_dir,global_log_dir);
      // Without a sid, no home, target CDB or own log directory is recorded.
      if(sid.equals("N/A"))continue;
	  final String sourceHome =
	    parser.getPropertyValue(CommonConfigParameters.sourceHome.getLocalKey(prefix));
	  
	  final String globalTargetHome =
		  parser.getPropertyValue(CommonConfigParameters.targetHome.getGlobalKey());
	  // The local target home overrides the global one; both may be absent, giving null.
	  final String targetHome = 
		  parser.getOrDefault(CommonConfigParameters.targetHome.getLocalKey(prefix), globalTargetHome );
	  /* if source home is present, the oracle home variable will bear its value, otherwise the target home will bear the oracle_home value. */
	  final String oracleHome = sourceHome != null ? sourceHome : targetHome; 
	  // The lookup happens only when the gear names a target CDB parameter; otherwise nothing is
	  // recorded.
	  final String targetCdbParamName = zipContainer.getGear().getTargetCdbConfigParam().map(
	    ConfigParameter::getName
	  ).orElse(null);
	  final String targetCBD = targetCdbParamName != null ? parser.getPropertyValue(prefix, targetCdbParamName) : null;
	  if(targetCBD != null) {
	    // Keyed by the target CDB value; the stored target home may be null.
	    targetCDBSID.put(targetCBD, targetHome);
	  }
	  if(oracleHome != null) {
	    sidOracleHome.put(sid, oracleHome);
	  }
	  final String currentSIDPath = ZipUtils.getSIDPath(log_dir, global_log_dir, sid);
	  // Keyed by sid, so two prefixes with the same sid keep only the path of the one iterated
	  // last.
	  sidLogDir.put(sid,currentSIDPath);
	}	
}
  
  /**
   * this method will include the log path of the create home sid paired with the given prefix
   * in sidLogDir, if that path exists.
   * @param prefix the prefix which is paired with a create home prefix.
   * @param log_dir the log_dir value
   * @param global_log_dir the global_log_dir value
   */
  private void addCreateHomePath(String prefix, String log_dir, String global_log_dir) {
    Set<String> prefixes = zipContainer.getSidMap().keySet();
	final Optional<String> altSidO = Utilities.getCreateHomePrefix(prefixes, prefix);
	// Without a paired prefix, nothing is added.
	if(!altSidO.isPresent())return;
	final String altSid = altSidO.get();
	final Path logPath = 
	  Paths.get(
		ZipUtils.getSIDPath(log_dir, global_log_dir, altSid)
	  );
	// Added only when the path exists on disk. It is keyed by the value getCreateHomePrefix
	// returned and may overwrite an entry with that key.
	if(Files.exists(logPath)) sidLogDir.put(altSid, logPath.toString());
  }
}
