/*
 * Derives a fixed set of release-dependent strings from one version string and hands them out as a
 * name-to-value map. The constructor pads the version to five dot-separated parts and builds the
 * full and truncated version forms. It then runs the lookup methods, each of which keys on the
 * bare major number. Order matters here: each lookup reads fields assigned earlier in the
 * constructor, so moving a line above the fields it reads makes it see null. getReleaseConstants
 * builds a new HashMap on each call, keyed by the field names.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.HashMap;
import java.util.Map;

import oracle.commons.helpers.Utilities;

class ReleaseConstants {

  private final String C_ORACLE_HIGH_VERSION_4_DOTS;
  private final String C_ORACLE_HIGH_VERSION_3_DOTS;
  private final String C_ORACLE_HIGH_VERSION_2_DOTS;
  private final String C_ORACLE_HIGH_VERSION_1_DOT;
  private final String C_ORACLE_HIGH_VERSION_0_DOTS;
  private final String C_ORACLE_HIGH_VERSIONFULL;
  private final String C_ORACLE_HIGH_MAJ;
  private final String C_ORACLE_HIGH_RU;
  private final String C_ORACLE_HIGH_RUR;
  private final String C_ORACLE_HIGH_INC;
  private final String C_ORACLE_HIGH_NEXT;
  private final String C_APEX_VERSION_4_DOTS;
  private final String C_LTZ_CONTENT_VER;
  private final String C_UPGRADABLE_VERSIONS;
  private final String C_DEFAULT_PROCESSES;
  private final String C_MINIMUM_COMPATIBLE;
  private final String C_MAXIMUM_COMPATIBLE;
  private final String C_MIN_OPEN_CURSORS;

  ReleaseConstants(String version) {
    // Example: "19.3" gets one ".0" appended per missing dot, giving "19.3.0.0.0" and the parts
    // [19, 3, 0, 0, 0].
    String[] C_ORACLE_HIGH_VERSION = calculateOracleHighVersionFullArray(version);
    C_ORACLE_HIGH_MAJ = C_ORACLE_HIGH_VERSION[0];
    C_ORACLE_HIGH_RU = C_ORACLE_HIGH_VERSION[1];
    C_ORACLE_HIGH_RUR = C_ORACLE_HIGH_VERSION[2];
    C_ORACLE_HIGH_INC = C_ORACLE_HIGH_VERSION[3];
    C_ORACLE_HIGH_NEXT = C_ORACLE_HIGH_VERSION[4];
    // Rebuilt only from the first five parts, so any parts beyond the fifth in the input are
    // dropped.
    C_ORACLE_HIGH_VERSIONFULL = C_ORACLE_HIGH_MAJ + "." + C_ORACLE_HIGH_RU + "." + C_ORACLE_HIGH_RUR + "." + C_ORACLE_HIGH_INC + "." + C_ORACLE_HIGH_NEXT;
    C_ORACLE_HIGH_VERSION_4_DOTS = calculateOracleHighVersion4();
    C_ORACLE_HIGH_VERSION_3_DOTS = C_ORACLE_HIGH_VERSION_4_DOTS.substring(0, C_ORACLE_HIGH_VERSION_4_DOTS.lastIndexOf("."));
    C_ORACLE_HIGH_VERSION_2_DOTS = C_ORACLE_HIGH_VERSION_3_DOTS.substring(0, C_ORACLE_HIGH_VERSION_3_DOTS.lastIndexOf("."));
    C_ORACLE_HIGH_VERSION_1_DOT = C_ORACLE_HIGH_VERSION_2_DOTS.substring(0, C_ORACLE_HIGH_VERSION_2_DOTS.lastIndexOf("."));
    C_ORACLE_HIGH_VERSION_0_DOTS = C_ORACLE_HIGH_VERSION_1_DOT.substring(0, C_ORACLE_HIGH_VERSION_1_DOT.lastIndexOf("."));
    // The lookups below switch on the major-only value, so they must run after it is assigned.
    C_APEX_VERSION_4_DOTS = calculateAPEX();
    C_LTZ_CONTENT_VER = calculateLTZ();
    C_UPGRADABLE_VERSIONS = calculateUpgradeVersions();
    C_DEFAULT_PROCESSES = calculateDefaultProcesses();
    C_MINIMUM_COMPATIBLE = calculateMinimumCompatible();
    C_MAXIMUM_COMPATIBLE = calculateMaximumCompatible();
    C_MIN_OPEN_CURSORS = calculateMinOpenCursors();
  }

  /**
   * Versions without a table entry still get every key here, with empty strings as values.
   */
  Map<String, String> getReleaseConstants() {
    Map<String, String> releaseConstants = new HashMap<String, String>();
    releaseConstants.put("C_ORACLE_HIGH_VERSIONFULL", C_ORACLE_HIGH_VERSIONFULL);
    releaseConstants.put("C_ORACLE_HIGH_MAJ", C_ORACLE_HIGH_MAJ);
    releaseConstants.put("C_ORACLE_HIGH_RU", C_ORACLE_HIGH_RU);
    releaseConstants.put("C_ORACLE_HIGH_RUR", C_ORACLE_HIGH_RUR);
    releaseConstants.put("C_ORACLE_HIGH_INC", C_ORACLE_HIGH_INC);
    releaseConstants.put("C_ORACLE_HIGH_NEXT", C_ORACLE_HIGH_NEXT);
    releaseConstants.put("C_ORACLE_HIGH_VERSION_4_DOTS", C_ORACLE_HIGH_VERSION_4_DOTS);
    releaseConstants.put("C_ORACLE_HIGH_VERSION_3_DOTS", C_ORACLE_HIGH_VERSION_3_DOTS);
    releaseConstants.put("C_ORACLE_HIGH_VERSION_2_DOTS", C_ORACLE_HIGH_VERSION_2_DOTS);
    releaseConstants.put("C_ORACLE_HIGH_VERSION_1_DOT", C_ORACLE_HIGH_VERSION_1_DOT);
    releaseConstants.put("C_ORACLE_HIGH_VERSION_0_DOTS", C_ORACLE_HIGH_VERSION_0_DOTS);
    releaseConstants.put("C_APEX_VERSION_4_DOTS", C_APEX_VERSION_4_DOTS);
    releaseConstants.put("C_LTZ_CONTENT_VER", C_LTZ_CONTENT_VER);
    releaseConstants.put("C_UPGRADABLE_VERSIONS", C_UPGRADABLE_VERSIONS);
    releaseConstants.put("C_DEFAULT_PROCESSES", C_DEFAULT_PROCESSES);
    releaseConstants.put("C_MINIMUM_COMPATIBLE", C_MINIMUM_COMPATIBLE);
    releaseConstants.put("C_MAXIMUM_COMPATIBLE", C_MAXIMUM_COMPATIBLE);
    releaseConstants.put("C_MIN_OPEN_CURSORS", C_MIN_OPEN_CURSORS);
    return releaseConstants;
  }

  /**
   * Pads with ".0" from the count Utilities.occurs gives for '.' up to four, so that indices 0 to
   * 4 exist for the constructor.
   */
  private String[] calculateOracleHighVersionFullArray(String version) {
    int occurs = Utilities.occurs(version, '.');
    for (int i = occurs; i < 4; i++) {
      version = version + ".0";
    }
    return version.split("\\.");
  }

  /**
   * From major 18 up, only the major is kept and the rest zeroed, e.g. 19.3.0.0.0 gives
   * "19.0.0.0.0". Below 18 the first four parts are kept and the fifth is zeroed, e.g. 12.2.0.1.5
   * gives "12.2.0.1.0". A non-numeric major throws NumberFormatException.
   */
  private String calculateOracleHighVersion4() {
    if (Integer.parseInt(C_ORACLE_HIGH_MAJ) >= 18) {
      return C_ORACLE_HIGH_MAJ + ".0.0.0.0";
    }
    return C_ORACLE_HIGH_MAJ + "." + C_ORACLE_HIGH_RU + "." + C_ORACLE_HIGH_RUR
            + "." + C_ORACLE_HIGH_INC + ".0";
  }

  /**
   * Any major outside 12, 18, 19, 20, 21 and 23 yields an empty string here and in the lookups below.
   */
  private String calculateAPEX() {
    switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
      case "12":
        return "5.0.4.00.12";
      case "18":
        return "5.1.3.00.05";
      // Majors 19 and 20 map to the same value.
      case "19":
        return "18.2.0.00.12";
      case "20":
        return "18.2.0.00.12";
      case "21":
        return "20.2.0.00.20";
      case "23":
        return "23.2.0.00.00";
      default:
        return "";
    }
  }

  private String calculateLTZ() {
    switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
      case "12":
        return "26";
      case "18":
        return "31";
      case "19":
        return "32";
      case "20":
        return "33";
      case "21":
        return "35";
      case "23":
        return "42";
      default:
        return "";
    }
  }

  /**
   * The result is a comma-separated list with no spaces; releases from 18 on are listed by major
   * only.
   */
  private String calculateUpgradeVersions() {
    switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
      case "12":
        return "11.2.0.3,11.2.0.4,12.1.0.1,12.1.0.2";
      case "18":
        return "11.2.0.3,11.2.0.4,12.1.0.1,12.1.0.2,12.2.0.1";
      case "19":
        return "11.2.0.4,12.1.0.2,12.2.0.1,18";
      case "20":
        return "12.1.0.2,12.2.0.1,18,19";
      case "21":
        return "12.2.0.1,18,19";
      case "23":
        return "19,21";
      default:
        return "";
    }
  }

  /**
   * This value is the same for every version.
   */
  private String calculateDefaultProcesses() {
    return "300";
  }

  private String calculateMinimumCompatible() {
    switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
      case "12":
        return "11.2.0";
      case "18":
        return "11.2.0";
      case "19":
        return "11.2.0";
      case "20":
        return "12.2.0";
      case "21":
        return "12.2.0";
      case "23":
        return "19.0.0";
      default:
        return "";
    }
  }

  /**
   * From major 18 on, the maximum is the bare major itself.
   */
  private String calculateMaximumCompatible() {
    switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
      case "12":
        return "12.2.0";
      case "18":
        return "18";
      case "19":
        return "19";
      case "20":
        return "20";
      case "21":
        return "21";
      case "23":
        return "23";
      default:
        return "";
    }
  }

  /**
   * This value is the same for every version.
   */
  private String calculateMinOpenCursors() {
    return "150";
  }

}
