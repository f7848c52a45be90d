/*
 * Reports memory parameters whose values are below the minimum carried by their Parameter object,
 * and in the fixup raises them in both pfiles. checkCode and fixUpCode walk the same nine
 * parameters from getMemParams and skip defaulted ones, except processes. Each pass first adds a
 * parameter missing from the during-upgrade pfile and then compares its values with the minimum.
 * For sga_target and memory_target, the paired max parameter (sga_max_size or memory_max_target)
 * is examined through analyzeMaxParameter or fixupMaxParam, which both rely on isDefaultMaxParam
 * and getMaxParamValues. The report is the C_ORACLE_VERSION_REPORT value followed by
 * "marker#name#current#minimum" rows.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check for parameter values less than minimum.
 * 
 * DB memory parameters should be set to minimal values
 */
@CheckInfo(
    contact = "rroe",
    fixable = true,
    lastModified = "01/11/19")
public class parameter_min_val extends UpgradeCheck
{
  /**
   * The constants name the two targets and their max partners, which are matched
   * case-insensitively.
   */
  private Language lang = Language.getInstance();
  private final static String SGA_TARGET = "sga_target";
  private final static String SGA_MAX_SIZE = "sga_max_size";
  private final static String MEMORY_TARGET = "memory_target";
  private final static String MEMORY_MAX_TARGET = "memory_max_target";

  /**
   * Marks the check as fixable with warning severity at the prechecks stage, with
   * introducedInRelease set to V122. Fixups run serially.
   */
  public parameter_min_val(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = false;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V122;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
    serialFixUp = true;
  }

  @Override public Action checkCode(String oh, String conName) throws Exception
  {
    List<String> minValueParams = new ArrayList<>();
    //Get all memorySettings of interest
    for (Parameter cParam : getMemParams()) {
      StringBuilder buffer = new StringBuilder();
      // processes is examined even when it has its default value. Every other defaulted parameter
      // is skipped.
      boolean isDefault = engine.parameterIsDefault(cParam.getName());
      boolean isNotProcesses = !cParam.getName().equalsIgnoreCase("processes");
      if (isDefault && isNotProcesses)
        continue;
      String paramValueStr = cParam.getValue();
      long pValue;
      if (paramValueStr != null) {
        // A null memory value counts as 0. Any other value must parse as a long.
        pValue = Long.parseLong(paramValueStr);
      } else {
    	pValue = 0L;
      }
      // Adding the current value before the comparison gives memParamValue below a pfile entry to
      // read.
      if(engine.getParamFromPFile(cParam.getName(), PFileScope.DURING_UPGRADE) == null){ 
        logger.info(lang.entxt("DBUI_MSG1", cParam.getName()));
        engine.fixUpPfile(cParam.getName(), cParam.getValue(), PFileOperation.ADD, PFileScope.DURING_UPGRADE);
      }
      // A NumberFormatException anywhere in this block skips the parameter silently.
      try {
        long paramValueInPFile = memParamValue(cParam.getName());
        // A parameter is reported only when it has a positive minimum and both its memory value
        // and its pfile value are below that minimum. For example, minimum 100, memory 80 and
        // pfile 120 is not reported.
        if (cParam.getMinValue() > 0 && pValue < cParam.getMinValue() && paramValueInPFile < cParam.getMinValue()) {
          buffer.append(addAsterisk(isNotProcesses));
          minValueParams.add(addBuffer(buffer, cParam));
          //Analyze sga_max_size, sga_target, memory_max_target, memory_target
          analyzeMaxParameter(conName, cParam, isNotProcesses, minValueParams);
        }
      } catch (java.lang.NumberFormatException e) {
        // non-numerical values are not checked
      }
    }
    if (minValueParams.size() == 0) {
      return Action.newJavaResult("SUCCESS");
    }

    return Action.newJavaResult(
        engine.val("C_ORACLE_VERSION_REPORT") + "#" + engine.serializeTable(minValueParams, "#", "#Parameter#Currently#minimum"));
  }

  private String addAsterisk(boolean isNotProcesses)
  {
    // The marker column is "*" outside a CDB for any parameter except processes, and a blank
    // otherwise.
    return !uc.isCdb() && isNotProcesses ? "*#" : " #";
  }

  /**
   * Both overloads append name#value#minimum after the marker already in the buffer. The second
   * overload is used for the max partner rows.
   */
  private String addBuffer(StringBuilder buffer, Parameter cParam)
  {
    buffer.append(cParam.getName()).append("#");
    buffer.append(cParam.getValue()).append("#");
    buffer.append(cParam.getMinValue());
    return buffer.toString();
  }

  private String addBuffer(StringBuilder buffer, String stcParamName, String stcParamValue, long stcParamMinValue)
  {
    buffer.append(stcParamName).append("#");
    buffer.append(stcParamValue).append("#");
    buffer.append(stcParamMinValue);
    return buffer.toString();
  }

  private List<Parameter> getMemParams()
  {
    // Both checkCode and fixUpCode walk this fixed list of nine parameters in this order.
    Parameter db_cache_size           = engine.getAllParameters().get("db_cache_size");
    Parameter java_pool_size          = engine.getAllParameters().get("java_pool_size");
    Parameter shared_pool_size        = engine.getAllParameters().get("shared_pool_size");
    Parameter large_pool_size         = engine.getAllParameters().get("large_pool_size");
    Parameter streams_pool_size       = engine.getAllParameters().get("streams_pool_size");
    Parameter pga_aggregate_target    = engine.getAllParameters().get("pga_aggregate_target");
    Parameter sga_target              = engine.getAllParameters().get(SGA_TARGET);
    Parameter memory_target           = engine.getAllParameters().get(MEMORY_TARGET);
    Parameter processes               = engine.getAllParameters().get("processes");
    return Arrays.asList(db_cache_size, java_pool_size, shared_pool_size, large_pool_size, streams_pool_size, pga_aggregate_target,
                         sga_target, memory_target, processes);
  }

  private long memParamValue(String paramName) throws Exception
  {
    // One pair of surrounding single quotes is removed before conversion, so a quoted value and
    // its unquoted form give the same byte count.
    String pfileValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE).trim();
    Pattern numbers = Pattern.compile("^'(.+)'$");
    Matcher matcher = numbers.matcher(pfileValue);
    if(matcher.find()) {
      return engine.convertToBytes(matcher.group(1));
    } else{
      return engine.convertToBytes(pfileValue);
    }
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception
  {
    // When run is false, nothing is changed and an empty fix action is returned.
    if (!run)
    return Action.newJavaFix();
    for (Parameter cParam : getMemParams()) {
      boolean isDefault = engine.parameterIsDefault(cParam.getName());
      boolean isProcesses = cParam.getName().equalsIgnoreCase("processes");
      if (isDefault && !isProcesses)
      continue;
      String paramValueStr = cParam.getValue();
      long pValue;
      if (paramValueStr != null) {
        pValue = Long.parseLong(paramValueStr);
      } else {
      pValue = 0L;
      }
      if(engine.getParamFromPFile(cParam.getName(), PFileScope.DURING_UPGRADE) == null){
        logger.info(lang.entxt("DBUI_MSG1",cParam.getName())); 
        engine.fixUpPfile(cParam.getName(), cParam.getValue(), PFileOperation.ADD, PFileScope.DURING_UPGRADE);
      }
      // Unlike checkCode, the fixup also adds the current value to the after-upgrade pfile when it
      // is missing there.
      if (engine.getParamFromPFile(cParam.getName(), PFileScope.AFTER_UPGRADE) == null) {
        engine.fixUpPfile(cParam.getName(), cParam.getValue(), PFileOperation.ADD, PFileScope.AFTER_UPGRADE);
      }
      // Only the memory value is tested here, without the positive-minimum and pfile conditions
      // that checkCode applies.
      if (pValue < cParam.getMinValue()) {
        String parameter = cParam.getName();
        String value;
        if (isProcesses) {
          // processes gets a 10% margin, rounded up. A minimum of 300 becomes 330, and a minimum
          // of 155 becomes ceil(170.5), which is 171.
          value = String.valueOf((int) Math.ceil(cParam.getMinValue()*(1 + 10.0/100)));
        } else {
          value = String.valueOf(cParam.getMinValue());
        }
        // The max partner is adjusted before the target. The target is then written to both scopes
        // with UPDATE_IF_GREATER.
        fixupMaxParam(conName, cParam);
        engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_IF_GREATER, PFileScope.DURING_UPGRADE);
        engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_IF_GREATER, PFileScope.AFTER_UPGRADE);
      }
      
    }
    return Action.newJavaFix();
  }

  private void analyzeMaxParameter(String conName, Parameter cParam, boolean isNotProcesses, List<String> minValueParams) throws Exception
  {
    if (cParam.getName().equalsIgnoreCase(SGA_TARGET) || cParam.getName().equalsIgnoreCase(MEMORY_TARGET)) {
      // The outer condition guarantees that one of the two names matches, so maxParamName is never
      // the empty fallback.
      String maxParamName = cParam.getName().equalsIgnoreCase(SGA_TARGET) ? SGA_MAX_SIZE : cParam.getName().equalsIgnoreCase(MEMORY_TARGET) ? MEMORY_MAX_TARGET : "";
      // A defaulted max parameter is left alone. Only an explicitly set one below the minimum adds
      // a row.
      if (!isDefaultMaxParam(conName, maxParamName)) {
        StringBuilder maxParamBuffer = new StringBuilder().append(addAsterisk(isNotProcesses));
        String maxParamValue = getMaxParamValues(conName, maxParamName, cParam.getMinValue());
        if (maxParamValue != null) {
          // Logs the max value parsed as a long next to the target's name and minimum before the
          // row is added.
          logger.info(lang.entxt("PMV_EXAMINE_PAR", maxParamName, Long.parseLong(maxParamValue),cParam.getName(), cParam.getMinValue()),lang.txt("PMV_EXAMINE_PAR", 
        		  maxParamName, Long.parseLong(maxParamValue), cParam.getName(), cParam.getMinValue()));
          minValueParams.add(addBuffer(maxParamBuffer, maxParamName, maxParamValue, cParam.getMinValue()));
        }
      }
    }
  }

  private void fixupMaxParam(String conName, Parameter cParam) throws Exception
  {
    if (cParam.getName().equalsIgnoreCase(SGA_TARGET) || cParam.getName().equalsIgnoreCase(MEMORY_TARGET)) {
      String maxParamName = cParam.getName().equalsIgnoreCase(SGA_TARGET) ? SGA_MAX_SIZE : cParam.getName().equalsIgnoreCase(MEMORY_TARGET) ? MEMORY_MAX_TARGET : "";
      if (!isDefaultMaxParam(conName, maxParamName)) {
        String fixupMaxParam = getMaxParamValues(conName, maxParamName, cParam.getMinValue());
        if (fixupMaxParam != null) {
          logger.info(lang.entxt("PMV_UPDATE_PAR", maxParamName, cParam.getName(), cParam.getMinValue()), lang.txt("PMV_UPDATE_PAR", maxParamName, cParam.getName(), cParam.getMinValue()));
          // The max parameter is set to exactly the target's minimum in both pfiles with
          // UPDATE_OR_ADD.
          engine.fixUpPfile(maxParamName, String.valueOf(cParam.getMinValue()), PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
          engine.fixUpPfile(maxParamName, String.valueOf(cParam.getMinValue()), PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
        }
      }
    }
  }

  private boolean isDefaultMaxParam(String conName, String maxParamName) throws SQLException {
    // Reads isdefault from the first row for the name. A null value counts as not default.
    String checkCode = engine.assemble("select isdefault from sys.v$parameter where name='" + maxParamName + "';");
    String isParamDefault = sql.quickSQL(conName, checkCode).get(0);
    return isParamDefault != null && isParamDefault.equalsIgnoreCase("TRUE") ? true : false;
  }

  /**
   * Prefers the during-upgrade pfile value over memory. Returns the value only when it is below
   * the minimum, otherwise null. For example, min 2147483648 and max 1073741824 returns
   * 1073741824. A pfile value is converted to a byte count before the comparison.
   */
  private String getMaxParamValues(String conName, String maxParamName, long cParamMinValue) throws Exception
  {
    String maxParamValue, getValueQuery;
    if (engine.getParamFromPFile(maxParamName, PFileScope.DURING_UPGRADE) == null) {
      getValueQuery = engine.assemble("select value FROM sys.v$parameter WHERE name='" + maxParamName + "';");
      maxParamValue = sql.quickSQL(conName, getValueQuery).get(0);
    } else {
      maxParamValue = String.valueOf(memParamValue(maxParamName));
    }
    // The value must parse as a long, whether it came from memory or from memParamValue.
    return cParamMinValue > Long.parseLong(maxParamValue) ? maxParamValue : null;
  }
  
  
  
  
} // class
