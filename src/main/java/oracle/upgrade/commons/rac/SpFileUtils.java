/*
 * Works out where a RAC database's spfile should go and runs CREATE SPFILE ... FROM PFILE for it
 * through a source- or target-side SQL executor, logging the statement and its output.
 * getSpFileFullPath picks an ASM disk-group prefix or a filesystem path. The choice rests on the
 * local node's spfile, the storage type and whether mount point paths exist. createSPfileForNFS
 * uses the cluster-level spfile instead. All node lookups go through the RAC info in the
 * UpgradeConfig.
 */
package oracle.upgrade.commons.rac;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commonx.config.rac.StorageType;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.errors.UPG1009;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class SpFileUtils {
    private SpFileUtils() {
    }

    /**
     * The lazy ".*?" and the optional "/" can both match nothing, so find() succeeds whenever a
     * plus sign occurs anywhere in the path. For example, "+DATA/DB1/spfile.ora" gives true and
     * "/u01/app/dbs/spfileDB1.ora" gives false.
     */
    public static boolean fileIsUnderASM(String path) {
        Pattern p = Pattern.compile("\\+.*?/?");
        Matcher m = p.matcher(path);
        return m.find();
    }

    public static String getSpfileDirLocation(String path) {
        return Paths.get(path).getParent().toString();
    }

    /**
     * Both values go between single quotes as given, e.g. ("+DATA", "/tmp/init.ora") gives CREATE
     * SPFILE='+DATA' FROM PFILE='/tmp/init.ora';.
     */
    public static String spfileCreation(String spfileDestiny, String sourcePfile) {
        return String.format("CREATE SPFILE='%s' FROM PFILE='%s';", spfileDestiny, sourcePfile);
    }

    /**
     * The destination comes from getSpFileFullPath(uc, logger), which passes source=false, so a
     * filesystem destination uses the target base config. isSource only picks which side's
     * executor runs the statement.
     */
    public static void createSPfileOnce(UpgradeConfig uc, UpgLogger logger, String pfile, boolean isSource) throws SQLException, UPG1009 {
        Language lang = Language.getInstance();
        logger.info(lang.entxt("CFS_M23"));
        Instance currentInstance = uc.getRACInfo().getLocalNode(uc);

        String spfileDestiny = getSpFileFullPath(uc, logger);
        final String sqlCode = spfileCreation(spfileDestiny, pfile);
        logger.info(sqlCode);
        ExecuteSql sql = isSource
                ? ExecuteSql.execFromSource(logger, uc)
                : ExecuteSql.execFromTarget(logger, uc);
        logger.info(lang.entxt("CFS_M1", currentInstance.getHostName(), sqlCode));
        // The statement executes inside this log call: quickSQL runs it and its output lines are
        // joined with newlines into the message, so dropping the line would also skip the
        // creation.
        logger.info(lang.entxt("CFS_M2", currentInstance.getHostName(),String.join(Constants.NEW_LINE, sql.quickSQL(sqlCode))));
    }

    public static void createSPfileForNFS(UpgradeConfig uc, UpgLogger logger, String pfile) throws SQLException {
        final Language lang = Language.getInstance();
        logger.info(lang.entxt("START"));

        boolean isRuInNormalMode = uc.isPatchingInNormalMode();
        final String spFileNew = uc.getRACInfo().getSpfile();
        logger.info(lang.entxt("LOG_TWO_VALUES", spFileNew, pfile));

        final String sqlCode = spfileCreation(spFileNew, pfile);
        logger.info(sqlCode);

        // In normal-mode patching the statement goes through the source-side executor, otherwise
        // through the target side.
        ExecuteSql sql = isRuInNormalMode
                ? ExecuteSql.execFromSource(logger, uc)
                : ExecuteSql.execFromTarget(logger, uc);

        Instance currentInstance = uc.getRACInfo().getLocalNode(uc);
        logger.info(lang.entxt("CFS_M1", currentInstance.getHostName(), sqlCode));
        logger.info(lang.entxt("CFS_M2", currentInstance.getHostName(),String.join(Constants.NEW_LINE, sql.quickSQL(sqlCode))));

        logger.info(lang.entxt("END"));
    }

    public static String getSpFileFullPath(UpgradeConfig uc, UpgLogger logger) throws UPG1009 {
        return getSpFileFullPath(uc, logger, false);
    }


    public static String getSpFileFullPath(UpgradeConfig uc, UpgLogger logger, boolean source) throws UPG1009 {
        final Language lang = Language.getInstance();
        Instance currentInstance = uc.getRACInfo().getLocalNode(uc);
        String cInstanceSpfile = currentInstance.getSpfile();

        boolean isAsm = SpFileUtils.isASM(uc, logger);
        logger.info(lang.entxt("CFS_M24", isAsm));
        if (isAsm) {
            logger.info(lang.entxt("CFS_M21"));
            boolean fileIsUnderASM = fileIsUnderASM(cInstanceSpfile);
            logger.info(lang.entxt("CFS_M28", fileIsUnderASM));
            if (fileIsUnderASM) {
                logger.info(lang.entxt("CFS_M25"));
                // Only the part before the first slash is kept, e.g. "+DATA/DB1/spfile.ora"
                // becomes "+DATA". A path with a plus sign but no slash gives indexOf -1, and
                // substring then throws.
                int indexOf = cInstanceSpfile.indexOf("/");
                return cInstanceSpfile.substring(0, indexOf);
            } else {
                return spFileFilesystemName(uc, logger, source);
            }
        } else {
            return spFileFilesystemName(uc, logger, source);
        }
    }

    /**
     * On NFS storage the local node's spfile is returned as is. Otherwise the node's spfile is
     * kept when mount point paths are present; in every other case the name is built from the
     * Oracle base config.
     */
    private static String spFileFilesystemName(UpgradeConfig uc, UpgLogger logger, boolean source) {
        final Language lang = Language.getInstance();
        Instance currentInstance = uc.getRACInfo().getLocalNode(uc);

        if (uc.getRACInfo().getStorageType() == StorageType.NFS) {
            logger.info(lang.entxt("CFS_M31", currentInstance.getSpfile()));
            return currentInstance.getSpfile();
        }

        // The database name is used as returned. For example, dbName "DB1" with base
        // "/u01/app/oracle" on a non-Windows host gives "/u01/app/oracle/dbs/spfileDB1.ora";
        // Windows uses "database" instead of "dbs".
        String spfileName = "spfile" + uc.getDbName() + ".ora";
        String cInstanceSpfile = currentInstance.getSpfile();
        String dir = Constants.IS_WINDOWS ? "database" : "dbs";
        String path;

        if (source) {
            path = uc.getSourceOracleBaseConfig();
        } else {
            path = uc.getTargetOracleBaseConfig();
        }
        logger.info(lang.entxt("CFS_M22"));
        boolean AcfsPresent = uc.getRACInfo().getMountPointPaths().isPresent();
        if (AcfsPresent) {
            logger.info(lang.entxt("CFS_M26"));
            return cInstanceSpfile;
        } else {
            logger.info(lang.entxt("CFS_M27"));
            return String.join(Constants.FILE_SEP, path, dir, spfileName);
        }
    }

    /**
     * The first node's spfile is the reference, and the loop stops at the first node that differs.
     * An empty or single-node list gives true, and a null spfile on a later node makes equals
     * throw.
     */
    public static boolean allNodesShareFilesystemSPfile(UpgradeConfig uc) {
        boolean allNodesShareFilesystemSPfile = true;
        String referenceSpfile = null;
        for (Instance instance : uc.getRACInfo().getNodes()) {
            if (referenceSpfile == null) {
                referenceSpfile = instance.getSpfile();
            } else if (!instance.getSpfile().equals(referenceSpfile)) {
                allNodesShareFilesystemSPfile = false;
                break;
            }
        }
        return allNodesShareFilesystemSPfile;
    }

    public static boolean isASM(UpgradeConfig uc, UpgLogger logger) throws UPG1009 {
        Language lang = Language.getInstance();
        Instance myInstance = getCurrentInstance(uc);
        String mySpFile = myInstance.getSpfile();
        boolean isASM = fileIsUnderASM(mySpFile);
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("LOG_TWO_VALUES", mySpFile, isASM));
        logger.info(lang.entxt("STOP"));
        return isASM;
    }

    public static boolean isASM(Instance instance) {
        return fileIsUnderASM(instance.getSpfile());
    }

    public static Instance getCurrentInstance(UpgradeConfig uc) throws UPG1009 {
        Language.getInstance();
        // The first lookup matches the configured instance name exactly. Only when none matches
        // does it fall back to the first node whose host name is contained in the upgrade node
        // value.
        Optional<Instance> cInstance = uc.getRACInfo().getNodes().stream().filter(i -> i.getInstanceName().equals(uc.getInstanceName())).findFirst();
        if (cInstance.isPresent()) {
            return cInstance.get();
        } else {
            Optional<Instance> cInstance2 = uc.getRACInfo().getNodes().stream().filter(i -> uc.getUpgradeNode().contains(i.getHostName())).findFirst();
            if (cInstance2.isPresent()) {
                return cInstance2.get();
            } else {
                throw new UPG1009(uc.getInstanceName(), uc.getUpgradeNode(), uc.getRACInfo().getNodes().toString());
            }


        }
    }
}
