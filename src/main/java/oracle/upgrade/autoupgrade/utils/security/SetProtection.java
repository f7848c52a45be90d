package oracle.upgrade.autoupgrade.utils.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import oracle.commons.pojo.Directory;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.commons.context.Constants;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class to set protection on the relevant AutoUpgrade files and directories.
 *
 */
public final class SetProtection {
    /**
     * Paths per job. The null key holds the global paths set by the constructors, which a HashMap
     * allows. All reads and writes go through the synchronized getJobPaths, except the
     * constructors' own put.
     */
    private final Map<UpgradeJob, List<Path>> pathsToProtect = new HashMap<>();
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    /**
     * POSIX file permissions
     */
    private static final int OWNER_RW = 0600;
    /**
     * Files get 0600 (owner read and write only). Directories get 0700, because execute is needed
     * to enter them.
     */
    private static final int OWNER_RWX = 0700;


    /**
     * Constructor that will set the relevant properties for the setting of permissions to the paths used by the
     * tool.
     *
     * @param logger          The logger to use
     */
    public SetProtection(final UpgLogger logger) {
        this.logger = logger;
        // The global list is built once, here, and stored under the null key. Under DBUA on
        // Windows that list is empty.
        this.logger.info(lang.entxt("JMX_1"));

        //base path
        this.pathsToProtect.put(null, this.findGlobalPaths());
    }

    /**
     * Constructor that will set the relevant properties for the setting of permissions to the given paths.
     *
     * @param paths          The list of paths to protect
     * @param logger         The logger to use
     */
    public SetProtection(final List<Path> paths, final UpgLogger logger) {
        this.logger = logger;
        // The list is stored as given, not copied. Later addPath calls with a null job append to
        // this same list.
        this.pathsToProtect.put(null, paths);
    }

    /**
     * Static Method to protect a given path immediately
     *
     * @param path   The path to protect
     * @param logger The logger to use
     */
    public static void protectPathNow(final Path path, final UpgLogger logger) {
        // Builds a one-off instance for a single path and walks it at once. No job paths are
        // involved.
        SetProtection protection = new SetProtection(Collections.singletonList(path), logger);
        protection.setGlobalProtections();
    }

    /**
     * Static Method to restrict a given file or folder to its owner alone, immediately
     *
     * @param path   The path to protect
     * @param logger The logger to use
     * @throws IOException If the permissions cannot be set
     */
    public static void protectOwnerPathNow(final Path path, final UpgLogger logger) throws IOException {
        SetProtection protection = new SetProtection(Collections.singletonList(path), logger);
        if (Constants.IS_WINDOWS) {
            Files.getFileAttributeView(path, AclFileAttributeView.class).setAcl(
                    Collections.singletonList(protection.createACLEntry(Files.getOwner(path), AclEntryType.ALLOW)));
        } else {
            protection.setPermissionsPosix(Files.isDirectory(path) ? OWNER_RWX : OWNER_RW, path);
        }
    }

    /**
     * Try to add a new path that needs to be set the permissions to
     *
     * @param job     The job
     * @param newPath The path that needs to be protected
     *
     */
    public void addPath(final UpgradeJob job, final Path newPath) {
        // Under DBUA on Windows no path is recorded, so later protection calls have nothing to do.
        if (this.skipForDBUA()) {
            return;
        }
        // On the first call for a job, this computes the job's own directories before newPath is
        // appended. An unknown SID throws from here.
        this.getJobPaths(job).add(newPath);
    }

    /**
     * Method that will find the paths that need to be set.
     *
     * @return The paths.
     */
    private List<Path> findGlobalPaths() {
        // An empty list means setGlobalProtections walks nothing.
        if (this.skipForDBUA()) {
            this.logger.info(this.lang.entxt("JM_16"));
            return Collections.emptyList();
        }

        // Wrapped so that single add and forEach calls synchronize on the list.
        final List<Path> globalPaths = Collections.synchronizedList(new ArrayList<>());

        final String glbLogs = UpgradeSettings.getInstance().getGlobalLogsBase();
        if (glbLogs != null && ! glbLogs.isEmpty()) {
            // A base of "/u01/base" gives /u01/base/cfgtoollogs/upgrade/auto. A null or empty base
            // adds nothing.
            final Path globalPath = Paths.get(glbLogs, "cfgtoollogs", "upgrade", "auto");
            globalPaths.add(globalPath);
        }

        // The keystore directory is added only when one is present.
        KeyStore.getInstance()
                .getKeyStoreDir()
                .ifPresent(globalPaths::add);

        return globalPaths;
    }

    /**
     * Method that will find the paths that need to be set.
     *
     * @param job The job to consider
     *
     * @return The paths.
     */
    private List<Path> findJobPaths(final UpgradeJob job) {
        if (this.skipForDBUA()) {
            return Collections.emptyList();
        }

        // An SID with no matching configuration throws IllegalArgumentException with the SID as
        // its message. Nothing is stored, so the next call looks it up again.
        final UpgradeConfig uc = UpgradeSettings.getInstance()
                .findOptionalConfigFromSID(job.getOracleSid())
                .orElseThrow(() -> {
                    this.lang.entxt("JM_SETPROT_5", job.getOracleSid());
                    return new IllegalArgumentException(job.getOracleSid());
                });

        final List<Path> jobPaths = Collections.synchronizedList(new ArrayList<>());

        // Only the job directory and the temp directory are protected per job. Each one is walked
        // recursively later.
        jobPaths.add(uc.path(Directory.JOB_DIRECTORY));
        jobPaths.add(uc.path(Directory.TEMP_DIR));

        return jobPaths;
    }

    /**
     * Method that will set the permissions on the global list of paths
     */
    public void setGlobalProtections() {
        this.logger.info(this.lang.entxt("JMX_5"));
        this.logger.info(this.lang.entxt("JMX_2"));

        // The null key selects the global list.
        this.getJobPaths(null).forEach(this::protectPath);
    }

    /**
     * Method that will set the permissions on the list of paths of the given job
     */
    public void setJobProtections(final UpgradeJob job) {
        this.logger.info(this.lang.entxt("JMX_5"));
        this.logger.info(this.lang.entxt("JMX_3"));

        // The job's paths are computed on first use if addPath was never called for this job.
        this.getJobPaths(job).forEach(this::protectPath);
    }

    /**
     * Set permissions on filesystem paths to enhance security.
     *
     * @param path The root path to walk and protect
     */
    private void protectPath(final Path path) {
        this.logger.info(this.lang.entxt("START"));
        this.logger.info(this.lang.entxt("JMX_11", path));
        this.logger.debug("Path           = " + path);

        LocalDateTime start = LocalDateTime.now();

        // Files.walk includes the root path itself. An I/O error during the walk, including a root
        // that does not exist, ends this path only. Nothing is propagated, so the caller goes on
        // with its next path.
        try (Stream<Path> paths = Files.walk(path)) {
            try {
                paths.forEach(p -> {
                    LocalDateTime startOp = LocalDateTime.now();
                    // An entry may disappear between being listed and being changed. Such entries
                    // are skipped.
                    if (Files.exists(p.toAbsolutePath())) {
                        this.logger.debug("Setting protection on = " + p.toString());

                        this.setOwner(p.toAbsolutePath());
                    }
                    LocalDateTime endOp = LocalDateTime.now();
                    final long operElapsed = startOp.until(endOp, ChronoUnit.MILLIS);
                    // Only entries taking over one second are logged, with their time in
                    // milliseconds.
                    if (operElapsed > 1000) {
                        this.logger.info(this.lang.entxt("JMX_13", operElapsed, p.toString()));
                    }
                });
            } catch (UncheckedIOException e) {
            }
        } catch (Exception e) {
        }

        LocalDateTime end = LocalDateTime.now();
        // Whole seconds, truncated: a 1.9 s walk reports 1.
        final long elapsed = start.until(end, ChronoUnit.SECONDS);
        this.logger.info(this.lang.entxt("JMX_12", elapsed));
        this.logger.info(this.lang.entxt("END"));
    }

    /**
     * Set permissions to path paths to restrict access from other operating system accounts.
     *
     * @param path Path pointing to a specific file or folder on the file system to set permissions to.
     */
    private void setOwner(final Path path) {
        this.logger.debug(this.lang.entxt("JM_SETPROT_FILE", path.toString()));
        try {
            // On Windows the whole ACL is replaced. Elsewhere only the POSIX mode bits are set.
            if (Constants.IS_WINDOWS) {
                this.setPermissionsWindows(path);
            } else {
                // Set different permissions dependent on whether the path is a file or a directory.
                if (Files.isDirectory(path)) {
                    this.setPermissionsPosix(OWNER_RWX, path);
                } else {
                    this.setPermissionsPosix(OWNER_RW, path);
                }
            }
        } catch (NoSuchFileException e) {
        } catch (Exception e) {
            // Failures are logged at debug level only. The walk continues with the next entry.
            this.logger.debug(this.lang.entxt("JM_SETPROT_ERROR", path.toString(), e.getMessage()), e);
        }
    }

    /**
     * Sets POSIX permissions on path file. Octal file permissions are used to determine the permissions to apply,
     * translates them to the corresponding Java NIO PosixFilePermission values, and then applies the permissions to
     * the specified target file.
     *
     * @param filePermissions The octal file permissions to set on the targetFile. The value is masked with 07777.
     * @param targetFile      The Path to the file on which the permissions should be set.
     * @throws IOException If an I/O error occurs while manipulating the file.
     */
    private void setPermissionsPosix(final int filePermissions, final Path targetFile) throws IOException {

        // Ensure that the file_permissions value is within the valid range
        final int permissions = filePermissions & 07777;

        // Create an empty set to store the PosixFilePermission values
        final Set<PosixFilePermission> perms = new HashSet<>();

        // Owner permissions
        if ((permissions & 0400) != 0) {
            // Example: 0600 gives OWNER_READ and OWNER_WRITE, and 0700 adds OWNER_EXECUTE. Bits
            // above 0777 survive the mask but have no PosixFilePermission, so they are dropped.
            // The resulting set replaces every permission bit, so unlisted bits are cleared.
            perms.add(PosixFilePermission.OWNER_READ);
        }
        if ((permissions & 0200) != 0) {
            perms.add(PosixFilePermission.OWNER_WRITE);
        }
        if ((permissions & 0100) != 0) {
            perms.add(PosixFilePermission.OWNER_EXECUTE);
        }

        // Group permissions
        if ((permissions & 040) != 0) {
            perms.add(PosixFilePermission.GROUP_READ);
        }
        if ((permissions & 020) != 0) {
            perms.add(PosixFilePermission.GROUP_WRITE);
        }
        if ((permissions & 010) != 0) {
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        }

        // Other permissions
        if ((permissions & 04) != 0) {
            perms.add(PosixFilePermission.OTHERS_READ);
        }
        if ((permissions & 02) != 0) {
            perms.add(PosixFilePermission.OTHERS_WRITE);
        }
        if ((permissions & 01) != 0) {
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        }

        // Set the permissions on targetFile using the Files.setPosixFilePermissions() method
        Files.setPosixFilePermissions(targetFile, perms);
    }

    /**
     * Sets file or folder permissions for a Windows environment by replacing the Access Control List (ACL) for a given
     * file. The new ACL provides access to the SYSTEM user, the Administrator user, the ORA_DBA group
     * and the current user.
     *
     * @param targetFile The path to the file or folder for which to modify the ACL.
     * @throws IOException If there is an error accessing or modifying the ACL for the specified file.
     */
    private void setPermissionsWindows(final Path targetFile) throws IOException {

        // Get the AclFileAttributeView for the target file
        final AclFileAttributeView aclAttr = Files.getFileAttributeView(targetFile, AclFileAttributeView.class);

        // Get the UserPrincipalLookupService for the default file system
        final UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();

        // Look up the "Administrator" user principal
        final UserPrincipal userAdmin = lookupService.lookupPrincipalByName(Constants.WindowsUsers.Administrator.name());

        // Look up the "SYSTEM" user principal
        final UserPrincipal userSystem = lookupService.lookupPrincipalByName(Constants.WindowsUsers.SYSTEM.name());

        // Look up the current user principal
        final UserPrincipal userCurrent = lookupService.lookupPrincipalByName(Constants.USERNAME);

        // Look up the "ORA_DBA" group principal
        final GroupPrincipal userDba = lookupService.lookupPrincipalByGroupName(Constants.WindowsGroups.ORA_DBA.name());

        // Create ACL entries for each user
        final AclEntry aclAdmin = this.createACLEntry(userAdmin, AclEntryType.ALLOW);
        // This point is reached only if all four principals resolved. A failed lookup throws
        // before the ACL is touched, leaving it unchanged.
        final AclEntry aclSystem = this.createACLEntry(userSystem, AclEntryType.ALLOW);
        final AclEntry aclDba = this.createACLEntry(userDba, AclEntryType.ALLOW);
        final AclEntry aclUser = this.createACLEntry(userCurrent, AclEntryType.ALLOW);

        // Create a list of ACL entries
        final List<AclEntry> acl = new ArrayList<>();
        // setAcl replaces the whole list, so any entries not listed here are removed. All entries
        // are ALLOW with the same rights, so their order does not change the access granted.
        acl.add(aclSystem);
        acl.add(aclAdmin);
        acl.add(aclDba);
        acl.add(aclUser);

        // Set the ACL for the target file
        aclAttr.setAcl(acl);
    }

    /**
     * Method to create an ACL entry for the given principal with the required permissions,
     * inherited by files and directories.
     */
    private AclEntry createACLEntry(final UserPrincipal user, final AclEntryType setType) {
        // WRITE_ACL and WRITE_OWNER are left out, so none of these principals is granted the right
        // to change the ACL or the owner. The inherit flags pass the entry on to files and folders
        // created later inside a directory.
        return AclEntry.newBuilder()
                .setType(setType)
                .setPrincipal(user)
                .setPermissions(AclEntryPermission.DELETE_CHILD,
                        AclEntryPermission.WRITE_NAMED_ATTRS,
                        AclEntryPermission.EXECUTE,
                        AclEntryPermission.WRITE_DATA,
                        AclEntryPermission.WRITE_ATTRIBUTES,
                        AclEntryPermission.READ_ATTRIBUTES,
                        AclEntryPermission.APPEND_DATA,
                        AclEntryPermission.READ_DATA,
                        AclEntryPermission.READ_NAMED_ATTRS,
                        AclEntryPermission.READ_ACL,
                        AclEntryPermission.SYNCHRONIZE,
                        AclEntryPermission.DELETE)
                .setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
                .build();
    }

    /**
     * Method to get the paths associated with a job
     * @param job The job to retrieve the paths.
     * @return List of job paths.
     */
    private synchronized List<Path> getJobPaths(final UpgradeJob job) {
        // Synchronized so that two first calls for the same job compute its paths only once. A
        // null job is never computed; the global list is returned as stored.
        if (job != null && this.pathsToProtect.get(job) == null) {
            this.logger.info(this.lang.entxt("JMX_14", job.getJobId()));
            this.pathsToProtect.put(job, this.findJobPaths(job));
        }

        return this.pathsToProtect.get(job);
    }

    /**
     * This method checks whether we should skip setting the permissions.
     * They are skipped when running under DBUA on Windows.
     *
     * @return true if we should skip setting the permissions. Otherwise, false.
     */
    private boolean skipForDBUA() {
        // Skipped only when both hold. DBUA runs on other platforms are still protected.
        return StdUtil.isDbuaExecution() && Constants.IS_WINDOWS;
    }

}
