package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check if deprecated parameters are present in PFile
 * <p>
 * For each non-default, deprecated and not obsoleted parameter, check if it exists in the parameter file:
 * <p>
 * -not found: success
 * <p>
 * -found in the during upgrade or the after upgrade pfile: the parameter is reported
 **/
@CheckInfo(
    contact = "rroe",
    fixable = false,
    lastModified = "01/07/19")
public class parameter_deprecated extends UpgradeCheck
{
  /** Project constructor. */
  public parameter_deprecated(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V122;
    stage = Stage.PRECHECKS;
    severity = Severity.INFO; 
    serialFixUp = true;
  }

  /**
   * Lists non-default, deprecated, non-obsoleted parameters that appear in the during-upgrade or
   * after-upgrade pfile. Returns SUCCESS when there are none.
   */
  @Override public Action checkCode(String oh, String conName) throws Exception
  {
    List<String> deprecatedParams = new ArrayList<>();

    for(String parameter: engine.getAllParameters().keySet())
    {
      Parameter param = engine.getAllParameters().get(parameter);

      // do not process parameters that have default values, are not deprecated or are obsolete
      if(param.isDefault() || !param.isDeprecated() || param.isObsoleted())
        continue;

      // do not process parameters that are found in neither pfile
      boolean isIncludedInPfile = false;
      // Presence in either scope is enough to report the parameter.
      if(engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null)
        isIncludedInPfile = true;
      if(engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null)
        isIncludedInPfile = true;
      if(!isIncludedInPfile)
        continue;

      deprecatedParams.add(param.getName());
    }

    // if nothing to report then return success
    if(deprecatedParams.size() == 0)
      return Action.newJavaResult("SUCCESS");

    // One-column table headed Parameter, with # as the separator.
    return Action.newJavaResult(engine.serializeTable(deprecatedParams, "#", "Parameter"));
  }
} // class
