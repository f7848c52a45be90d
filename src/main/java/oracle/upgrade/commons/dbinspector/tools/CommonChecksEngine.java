package oracle.upgrade.commons.dbinspector.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.IO100;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.Parameter;

/**
 * What the checks of any utility ask of the database under inspection: the steady data loaded
 * for it, its parameters and components, and helpers to build statements and results.
 */
public class CommonChecksEngine<CONFIG extends CommonConfig,
                                STAGE extends Enum<STAGE> & StageMethods,
                                CONTEXT extends Enum<CONTEXT>,
                                JOB extends CommonJob<STAGE, CONTEXT, JOB>> {

  protected final CONFIG config;
  protected final SteadyData<CONFIG, STAGE> steadyData;
  protected final STAGE stage;
  protected final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;
  /**
   * unzipResourceToTemp creates this folder on each call, so it need not exist when the engine is
   * built.
   */
  protected final Path tempDir;
  protected final UpgLogger logger;

  public CommonChecksEngine(CONFIG config, SteadyData<CONFIG, STAGE> steadyData, STAGE stage,
                            IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils, Path tempDir,
                            UpgLogger logger) {
    this.config = config;
    this.steadyData = steadyData;
    this.stage = stage;
    this.dbiUtils = dbiUtils;
    this.tempDir = tempDir;
    this.logger = logger;
  }

  public CONFIG getConfig() {
    return config;
  }

  public STAGE getStage() {
    return stage;
  }

  public JOB getJob() {
    return dbiUtils.getJob();
  }

  public UpgLogger getAutoUpgLogger() {
    return logger;
  }

  public SteadyData<CONFIG, STAGE> getSteadyData() {
    return steadyData;
  }

  public CommonWorkOption getWorkOption() {
    return config.getCommonWorkOption();
  }

  /**
   * Joins the lines of a statement and puts the value of each steady-data constant in place of
   * its name, longer names first so that no name replaces part of another.
   *
   * @param lines the lines of the statement
   * @return the statement
   */
  public String assemble(String... lines) {
    String code = String.join(System.lineSeparator(), lines);
    // Ties in length keep no fixed order, which does not matter because two names of equal length
    // cannot be one inside the other unless they are equal.
    List<String> names = steadyData.getConstants().keySet().stream()
        .sorted(Comparator.comparing(String::length).reversed()).collect(Collectors.toList());
    for (String name : names) {
      // Each replacement works on the output of the one before, so a value that holds the name of
      // a constant later in the order is replaced in turn.
      code = code.replace(name, steadyData.getConstants().get(name));
    }
    return code;
  }

  /**
   * @param constant the name of a steady-data constant
   * @return its value, null when there is none
   */
  public String val(String constant) {
    return steadyData.getConstants().get(constant);
  }

  /**
   * Builds the table a message shows: "TT[" then the header and the rows, one per line, their
   * columns split by '|', then "]".
   *
   * @param rows the rows, their columns split by delimiter
   * @param delimiter the column delimiter of the rows and the header
   * @param header the column names
   * @return the table text
   */
  public String serializeTable(List<String> rows, String delimiter, String header) {
    // Quoting makes the delimiter literal, so '|' or '.' split as plain characters and not as a
    // regular expression.
    Pattern split = Pattern.compile(Pattern.quote(delimiter));
    StringBuilder sb = new StringBuilder("TT[").append(String.join("|", split.split(header)));
    for (String row : rows) {
      // Splitting drops trailing empty columns, so a row that ends with empty fields is written
      // with fewer columns than the header.
      sb.append('\n').append(String.join("|", split.split(row)));
    }
    return sb.append(']').toString();
  }

  /**
   * @param bytes a size in bytes
   * @return the size in the largest unit that keeps it at 1 or more, e.g. "1.5 GB"
   */
  public String displayBytes(long bytes) {
    Unit unit = Unit.Bytes;
    // The last unit, in declaration order, whose size bytes reaches is kept; when none is reached,
    // Bytes stays.
    for (Unit u : Unit.values()) {
      if (bytes >= u.bytes) {
        unit = u;
      }
    }
    return String.format("%.1f %s", convertUnits(Unit.Bytes, bytes, unit), unit.name());
  }

  public double convertUnits(Unit from, double value, Unit to) {
    // The multiplication runs in double before the division, e.g. 1536 bytes to a unit of 1024
    // bytes gives 1.5.
    return value * from.bytes / to.bytes;
  }

  public String db_log_mode() {
    return steadyData.get_db_log_mode();
  }

  /**
   * @return the undo_management value of a container, "AUTO" or "MANUAL"
   */
  public String db_undo(String conName) {
    Parameter undo = steadyData.getMyParameters(conName).get("undo_management");
    // A container with no undo_management entry is taken as AUTO.
    return undo == null ? "AUTO" : undo.getValue().toUpperCase();
  }

  /**
   * @return the parameters of the database: those of the root, or of the non-CDB
   */
  public Map<String, Parameter> getAllParameters() {
    return steadyData.getMyParameters(dbiUtils.configToConName());
  }

  /**
   * @return the value of a parameter of the database, null when it has none
   */
  public String getParameterValue(String name) {
    Parameter parameter = getAllParameters().get(name);
    return parameter == null ? null : parameter.getValue();
  }

  public MiscPdbInfo getPdbInfo(String conName) {
    return steadyData.getPdbInfo(conName);
  }

  public boolean isTdeInUse(String conName) {
    return getPdbInfo(conName).tdeUsage;
  }

  /**
   * @return whether the component is in the registry of the container
   */
  public boolean hasComponent(String conName, Component.CompId compId) {
    Component component = steadyData.getComponents(conName).get(compId.getCompId());
    // A registry entry that is present but not processed counts as absent.
    return component != null && component.isProcessed();
  }

  /**
   * Compares the free space the recovery area needs during the upgrade with what it has.
   *
   * @param diskSpace true to compare with the free disk space of its location, false with its
   *                  size limit
   * @return SUCCESS, or the location, the space needed and the space there, split by '#'
   */
  public String checkMinRecoveryAreaSize(boolean diskSpace) {
    // With no recovery area, or none to add, the check passes without touching the disk.
    if (!steadyData.isFraSet() || steadyData.getFraAdditionalSize() == 0) {
      return "SUCCESS";
    }
    String dest = steadyData.getFraDest();
    if (diskSpace) {
      // getUsableSpace gives 0 for a path that names no partition, so a missing location reports
      // as short of space.
      long usable = new File(dest).getUsableSpace();
      return usable >= steadyData.getFraAdditionalSize() ? "SUCCESS"
          : String.join("#", dest, displayBytes(steadyData.getFraAdditionalSize()), displayBytes(usable));
    }
    // This is reached only when the additional size is above 0, so with the limit it always
    // reports the new limit, then the current one.
    return String.join("#", dest, displayBytes(steadyData.getFraNewSpaceLimit()),
        displayBytes(steadyData.getFraSpaceLimit()));
  }

  /**
   * @return the folder of the bundled fixup scripts among the resources
   */
  public String getFixUpsFolder() {
    return "resources/common/fixups/";
  }

  /**
   * Copies a bundled resource into the temporary folder of the job.
   *
   * @param resourceName the resource
   * @param executable whether the copy must be executable
   * @return the path of the copy
   * @throws IO100 when the resource is missing or cannot be copied
   */
  public String unzipResourceToTemp(String resourceName, boolean executable) throws IO100 {
    // Only the file name is kept, so two resources with the same name in different folders write
    // over one copy.
    Path target = tempDir.resolve(Path.of(resourceName).getFileName());
    // The class loader resolves the name from the classpath root, so it takes no leading slash.
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourceName)) {
      if (in == null) {
        // A missing resource becomes an IOException, so it leaves as IO100 just like a copy
        // failure.
        throw new IOException(resourceName);
      }
      Files.createDirectories(tempDir);
      Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
      // With false, the owner execute bit of the copy is cleared, not just left as it was.
      target.toFile().setExecutable(executable);
    } catch (IOException e) {
      throw new IO100(e);
    }
    return target.toString();
  }
}
