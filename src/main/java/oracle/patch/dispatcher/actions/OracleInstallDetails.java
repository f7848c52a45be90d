/*
 * Reads installation details from two files: the inventory location and install group from
 * key=value lines of an oraInst-style file, and seven OS group names from #define lines of a C
 * source file. The constructor throws PATCH107 naming the file whenever any value is missing, so a
 * built instance always has every field set. toString prints all fields.
 */
package oracle.patch.dispatcher.actions;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.patch.utils.errors.PATCH107;

class OracleInstallDetails {
  final String inventoryLocation;
  final String installGroup;
  final String dbaGroup;
  final String operGroup;
  final String asmGroup;
  final String bkpGroup;
  final String dgdGroup;
  final String kmtGroup;
  final String racGroup;

  /**
   * MULTILINE lets ^ and $ match at each line; the inventory value takes the rest of the line,
   * while the group must be word characters only, so a value with a hyphen or trailing space fails
   * to match.
   */
  private static final Pattern inventoryPattern = Pattern.compile("^inventory_loc=(.+)$", Pattern.MULTILINE);
  private static final Pattern groupPattern = Pattern.compile("^inst_group=(\\w+)$", Pattern.MULTILINE);

  public OracleInstallDetails(Path oraInst, Path configC) throws PATCH107, COM103 {
    String oraInstContent = Utilities.readFile(oraInst.toString());
    Matcher inventoryMatcher = inventoryPattern.matcher(oraInstContent);
    if (inventoryMatcher.find()) {
      inventoryLocation = inventoryMatcher.group(1);
    } else {
      throw new PATCH107(oraInst);
    }
    Matcher groupMatcher = groupPattern.matcher(oraInstContent);
    if (groupMatcher.find()) {
      installGroup = groupMatcher.group(1);
    } else {
      throw new PATCH107(oraInst);
    }

    // Each group lookup below compiles its own pattern over this same text and throws at the first
    // missing name.
    String configCContent = Utilities.readFile(configC.toString());

    dbaGroup = getConfigGroup(configC, configCContent, "SS_DBA_GRP");
    operGroup = getConfigGroup(configC, configCContent, "SS_OPER_GRP");
    asmGroup = getConfigGroup(configC, configCContent, "SS_ASM_GRP");
    bkpGroup = getConfigGroup(configC, configCContent, "SS_BKP_GRP");
    dgdGroup = getConfigGroup(configC, configCContent, "SS_DGD_GRP");
    kmtGroup = getConfigGroup(configC, configCContent, "SS_KMT_GRP");
    racGroup = getConfigGroup(configC, configCContent, "SS_RAC_GRP");
  }

  private String getConfigGroup(Path configC, String configCContent, String groupName) throws PATCH107 {
    // The quoted value may be empty since it is \w*, and #define SS_DBA_GRP "dba" gives "dba";
    // groupName goes into the regex unescaped, so only names without regex symbols work.
    String patternTemplate = "#define %s \"(\\w*)\"";
    Pattern groupPattern = Pattern.compile(String.format(patternTemplate, groupName));
    Matcher groupMatcher = groupPattern.matcher(configCContent);
    if (groupMatcher.find()) {
      return groupMatcher.group(1);
    } else {
      throw new PATCH107(configC);
    }
  }

  @Override
  public String toString() {
    return "OracleInstallDetails{" +
      "inventoryLocation='" + inventoryLocation + '\'' +
      ", installGroup='" + installGroup + '\'' +
      ", dbaGroup='" + dbaGroup + '\'' +
      ", operGroup='" + operGroup + '\'' +
      ", asmGroup='" + asmGroup + '\'' +
      ", bkpGroup='" + bkpGroup + '\'' +
      ", dgdGroup='" + dgdGroup + '\'' +
      ", kmtGroup='" + kmtGroup + '\'' +
      ", racGroup='" + racGroup + '\'' +
      '}';
  }
}
