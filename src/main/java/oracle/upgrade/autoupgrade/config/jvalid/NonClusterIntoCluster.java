package oracle.upgrade.autoupgrade.config.jvalid;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This Validator is applied when a database is converted into a clustered target. It validates the copy locations and
 * provides user feedback.
 */
public class NonClusterIntoCluster implements Validable<UpgradeConfig> {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private String message;
  private String messageEN;

  private NonClusterIntoCluster(UpgLogger logger) {
    this.logger = logger;
  }

  public static NonClusterIntoCluster newInstance(UpgLogger logger) {
    return new NonClusterIntoCluster(logger);
  }

  @Override
  public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
    boolean conversion = uc.getWorkOption() != WorkOption.normal;
    // Applies only off Windows, for conversion work options, when the target is clusterware
    // managed. The single ampersand still evaluates both operands but yields the same result.
    return !(Constants.IS_WINDOWS) & conversion && uc.getTargetCluster().isClusterwareResource();
  }

  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
    logger.info(lang.entxt("START"));
    // A clusterware source whose database type can have shared storage needs no copy location
    // checks.
    if (uc.getRACInfo().isClusterwareResource() && uc.getRACInfo().getDbType().canHaveSharedStorage()) {
      logger.info(lang.entxt("NCIR_M12"));
      return true;
    }
    final ExecuteSql targetSql = ExecuteSql.execFromTargetCDB(logger, uc);
    final ExecuteSql sourceSql = ExecuteSql.execFromSource(logger, uc);

    // Work options not listed here pass without checks.
    switch (uc.getWorkOption()) {
      case sameverpdb -> {
        return validateNonCDB(uc, targetSql, sourceSql);
      }
      case unplugPlug -> {
        return validatePDBs(uc, targetSql, sourceSql);
      }
      case noncdb2pdb -> {
        return validateNonCDB(uc, targetSql, sourceSql);
      }
      case noncdb20 -> {
        return validateNonCDB(uc, targetSql, sourceSql);
      }
    }
    return true;
  }

  private boolean validateNonCDB(UpgradeConfig uc, ExecuteSql targetSql, ExecuteSql sourceSql) {
    logger.info(lang.entxt("START"));
    Optional<Container> maybeContainer = uc.getContainer(uc.getSID());
    if (!maybeContainer.isPresent()) {
      // configuration is missing copy options completely
      messageEN = lang.entxt("NCIR_M2", uc.getSID(), uc.getTargetCdb());
      message = lang.txt("NCIR_M2", uc.getSID(), uc.getTargetCdb());
      return false;
    }
    return reviewContainer(maybeContainer.get(), uc, targetSql, sourceSql);
  }

  private boolean reviewContainer(Container container, UpgradeConfig uc, ExecuteSql targetSql, ExecuteSql sourceSql) {
    logger.info(lang.entxt("START"));
    PDBOptions options = uc.getPdbOptions(container);

    // NOCOPY gives no copy locations to validate, so it is reported the same way as missing copy
    // options.
    if (options.getConversionOption().getBaseOption() == PdbConversionOption.BaseOption.NOCOPY) {
      // copy not defined
      messageEN = lang.entxt("NCIR_M2", container.getName(), uc.getTargetCdb());
      message = lang.txt("NCIR_M2", container.getName(), uc.getTargetCdb());
      return false;
    }

    Optional<List<PdbConversionOption.CRecord>> opc = options.getConversionOption().getCopyRecords();
    if (!opc.isPresent()) {
      // configuration is missing copy options completely
      messageEN = lang.entxt("NCIR_M2", container.getName(), uc.getTargetCdb());
      message = lang.txt("NCIR_M2", container.getName(), uc.getTargetCdb());
      return false;
    }

    List<String> datafilePaths = getCommonFilesystemPath(targetSql);

    for (String datafilePath : datafilePaths) {
      logger.info(lang.txt("NCIR_M15", datafilePath));
    }

    boolean targetUsesOMF = cdbIsOMF(targetSql);
    boolean sourceUsesOMF = cdbIsOMF(sourceSql);

    List<PdbConversionOption.CRecord> copyOptions = opc.get();
    List<String> pathsWithInvalidCopyPath = new ArrayList<>();

    for (PdbConversionOption.CRecord record : copyOptions) {
      // Every record is checked even after a failure, but only the last failing record's message
      // stays in message and messageEN.
      if (!isUnderValidPath(uc, record, datafilePaths, targetUsesOMF, sourceUsesOMF, container)) {
        pathsWithInvalidCopyPath.add(record.toString());
      }
    }

    return pathsWithInvalidCopyPath.size() == 0;
  }

  private boolean validatePDBs(UpgradeConfig uc, ExecuteSql targetSql, ExecuteSql sourceSql) {
    logger.info(lang.entxt("START"));
    List<String> containersWithInvalidConf = new ArrayList<>();
    List<String> conErrorEn = new ArrayList<>();
    List<String> conError = new ArrayList<>();

    // reviewContainer overwrites message and messageEN, so they are captured right after each
    // failing container before the next one runs.
    for (Container con : uc.getPdbList()) {
      if (!reviewContainer(con, uc, targetSql, sourceSql)) {
        containersWithInvalidConf.add(con.getName());
        conErrorEn.add(messageEN);
        conError.add(message);
      }
    }

    if (containersWithInvalidConf.size() == 0) {
      return true;
    }

    // The combined text lists the failing container names first, then one detail message per
    // container, in the same order.
    messageEN = lang.entxt("NCIR_M6", containersWithInvalidConf.toString()) + Constants.NEW_LINE
        + String.join(Constants.NEW_LINE, conErrorEn);
    message = lang.txt("NCIR_M6", containersWithInvalidConf.toString()) + Constants.NEW_LINE
        + String.join(Constants.NEW_LINE, conError);

    return false;
  }

  private boolean isUnderValidPath(UpgradeConfig uc, PdbConversionOption.CRecord record, List<String> datafilePaths,
      boolean targetUsesOMF, boolean sourceUsesOMF, Container container) {
    logger.info(lang.entxt("START"));

    String newName = record.getNewName();
    RACPojo targetCluster = uc.getTargetCluster();
    if (!targetCluster.isClusterwareResource()) {
      // this check should have been caught before
      return false;
    }

    // ASM disk groups are checked first; a definite ASM answer for newName ends the check,
    // otherwise checking falls through to the filesystem rules.
    Optional<String> opcDiskGroupsTarget = targetCluster.getDiskGroups();
    if (opcDiskGroupsTarget.isPresent()) {
      Optional<Boolean> checkASMTarget =
          checkASMDiskgroups(opcDiskGroupsTarget.get(), newName, uc, targetUsesOMF);
      if (checkASMTarget.isPresent()) {
        return checkASMTarget.get();
      }
    } else {
      logger.info(lang.entxt("NCIR_M8", container.getName()));
    }

    String oldName = record.getOldName();
    Optional<String> opcDiskGroupsSource = uc.getSourceCluster().getDiskGroups();
    if (opcDiskGroupsSource.isPresent()) {
      Optional<Boolean> checkASMSource =
          checkASMDiskgroups(opcDiskGroupsSource.get(), oldName, uc, sourceUsesOMF);
      if (checkASMSource.isPresent() && !checkASMSource.get()) {
        return false;
      }
    } else {
      // old name is on a filesystem, needs to exist and be actual folder
      File sourceDirectory = new File(oldName);
      if (!sourceDirectory.isAbsolute() || !sourceDirectory.isDirectory()) {
        logger.info(lang.entxt("NCIR_M7", container.getName(), oldName));
        messageEN = lang.entxt("NCIR_M7", container.getName(), oldName);
        message = lang.txt("NCIR_M7", container.getName(), oldName);
        return false;
      }
    }
    // the top-most folder of newName needs to exist
    File targetDirectory = new File(newName);
    // Walks up to the root of newName, so for an absolute path only the filesystem root is tested
    // for existence.
    while (targetDirectory.getParentFile() != null) {
      targetDirectory = targetDirectory.getParentFile();
    }
    if (!targetDirectory.exists()) {
      logger.info(lang.entxt("NCIR_M7", container.getName(), newName));
      messageEN = lang.entxt("NCIR_M7", container.getName(), newName);
      message = lang.txt("NCIR_M7", container.getName(), newName);
      return false;
    }

    Optional<String> opcMountPoints = targetCluster.getMountPointPaths();
    if (opcMountPoints.isPresent()) {
      String csvData = opcMountPoints.get().trim();
      // Mount points that do not prefix newName are skipped; the first matching one decides.
      for (String mountPoint : csvData.split(",")) {
        final String cMountPoint = mountPoint.trim();
        if (!newName.startsWith(cMountPoint)) {
          // ok, this is not as expected, newName does not include the
          // MountPointPath
          continue;
        }
        // Without OMF a prefix match on the mount point is enough; with OMF newName must equal the
        // mount point exactly.
        if (!targetUsesOMF) {
          // based on filesystem directory wise, all is ok, it matches
          // the mount point
          return true;
        }

        // if we are in here, means target uses OMF
        if (newName.equals(cMountPoint)) {
          // ok nice, that guy is in the root of the mount point, that's
          // ok
          return true;
        } else {
          messageEN = lang.entxt("NCIR_M5", container.getName(), newName);
          message = lang.txt("NCIR_M5", container.getName(), newName);
          return false;
        }
      }
    } else {
      logger.info(lang.entxt("NCIR_M9", container.getName()));
    }

    // this is last check, if not matched, this will return false anyways
    // it can also return true when user made file system, and new CDB is
    // getting data files in same mount point, but PDB mapping is on
    // different filesystem
    for (String fsPath : datafilePaths) {
      // Prefix match against the common roots of the target CDB data files, e.g. "/oradata/x"
      // matches root "/oradata/".
      if (newName.startsWith(fsPath)) {
        return true;
      }
    }

    // newName is not under any path used by the CDB data files
    messageEN = lang.entxt("NCIR_M3", record.toString(), container.getName());
    message = lang.txt("NCIR_M3", record.toString(), container.getName());
    logger.info(lang.entxt("NCIR_M10", container.getName()));
    return false;
  }

  private Optional<Boolean> checkASMDiskgroups(String opcDiskGroups, String name, UpgradeConfig uc, boolean usesOMF) {
    // is in ASM diskgroups
    logger.info(lang.txt("NCIR_M13"));
    // Whitespace is removed so that "DATA, RECO" splits into "DATA" and "RECO".
    final String csvData = opcDiskGroups.replaceAll("\\s+", "").trim();
    logger.info(lang.txt("NCIR_M14", csvData));
    for (String diskgroup : csvData.split(",")) {
      // The "+" is stripped so that "+DATA/pdb" compares as "DATA/pdb" against disk group names.
      final String cPath = name.replaceAll("\\+", "");
      if (!cPath.startsWith(diskgroup)) {
        // not matching, keep checking
        continue;
      }
      if (!usesOMF) {
        // ok, diskgroup matches, and not in omf, this is valid for
        // internal purposes
        return Optional.of(true);
      }
      if (cPath.equals(diskgroup)) {
        // ok, diskgroup matches, and in omf, with root path matching
        // exactly, this is good enough
        return Optional.of(true);
      }
      // ok, we matched the path, but this is in omf, and they want to control files individually, and not the big
      // picture, this is not valid...
      messageEN = lang.entxt("NCIR_M4", uc.getSID(), name);
      message = lang.txt("NCIR_M4", uc.getSID(), name);
      return Optional.of(false);
    }
    // Empty means the name is not in any listed disk group, so the caller goes on to the
    // filesystem checks.
    return Optional.empty();
  }

  /**
   * Extract the common root path for datafiles. It goes till the first separator found. so for example, if files are in +DATAC4/<dbName>/DATAFILE/data1.xyz.f, it
   * will return +DATAC4/ or for filesystem /oradata/oracle/<DBNAME>/datafile/xyz.f it will return just /oradata
   */
  private List<String> getCommonFilesystemPath(ExecuteSql sql) {
    try {
      // 92 and 47 are the character codes of the backslash and slash separators; INSTR starting at
      // position 2 skips the leading separator, so the result keeps everything up to the second
      // one.
      int character = Constants.IS_WINDOWS ? 92 : 47;
      String query = String
          .format("select distinct(SUBSTR(FILE_NAME,1,INSTR(FILE_NAME, chr('%d'),2))) from dba_data_files;", character);
      return sql.quickSQL("CDB$ROOT", query);
    } catch (SQLException e) {
      // Query failures yield no paths, so the final data file path check cannot match.
      return Collections.emptyList();
    }
  }

  private boolean cdbIsOMF(ExecuteSql sql) {
    try {
      List<String> list = sql
          .quickSQL("CDB$ROOT", "select value from v$parameter where name = 'db_create_file_dest';");
      // Any returned row counts as OMF; a failing query is treated as non-OMF.
      return !list.isEmpty();
    } catch (SQLException e) {
      return false;
    }
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    return Optional.ofNullable(message);
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.ofNullable(messageEN);
  }

  @Override
  public String validationSummary() {
    return lang.entxt("NCIR_M1");
  }
}
