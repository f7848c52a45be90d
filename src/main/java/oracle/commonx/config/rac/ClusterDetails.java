/*
 * Builds a RACPojo describing a database's cluster setup by parsing text and rows supplied by a
 * SrvctlScannable. buildPojo is the entry point. It first calls setStrDetails to fill
 * srvctlConfigOut, which the regex helpers then read, and it calls setStrEnvVars before the
 * environment-variable getters that need strEnvVars. A failed fetch is logged and stored as null,
 * and the helpers then answer with null, "N/A" or a default type instead of throwing. Node rows
 * are split on "@" into Instance objects, and for a RACOneNode database the list is widened to one
 * entry per candidate server.
 */
package oracle.commonx.config.rac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class ClusterDetails {
    private final Language lang = Language.getInstance();
    private final SrvctlScannable srvctlConfig;
    private final UpgLogger logger;
    /**
     * Raw srvctl config text, filled by setStrDetails at the start of buildPojo; null after a
     * failed fetch, which the parsers treat as having no data.
     */
    private String srvctlConfigOut;
    /**
     * Status text, filled only by allInstancesRunning and only for cluster databases.
     */
    private String instanceRunning;
    /**
     * getenv text, fetched only on the full buildPojo path; read by getEnvUnqName, getEnvTnsAdmin
     * and the crsUpgrade flag.
     */
    private String strEnvVars;

    public ClusterDetails(UpgLogger logger, SrvctlScannable srvctlConfig) {
        this.logger = logger;
        this.srvctlConfig = srvctlConfig;
    }

    /**
     * Catches NullPointerException as well as CommonException, so a missing source or a failed
     * command leaves the field null rather than aborting buildPojo.
     */
    private void setStrDetails() {
        logger.info(lang.entxt("START"));
        try {
            srvctlConfigOut = srvctlConfig.getSrvctlConfigOutput();
        } catch (NullPointerException | CommonException e) {
            srvctlConfigOut = null;
            logger.info(lang.txt("UCM_52", e));
        }
        logger.info(lang.entxt("END"));
    }

    private void setInstancesRunning() {
        try {
            instanceRunning = srvctlConfig.getInstancesStatus();
        } catch (NullPointerException | CommonException e) {
            instanceRunning = null;
            logger.info(lang.txt("UCM_62", e));
        }
    }

    private void setStrEnvVars() {
        try {
            strEnvVars = srvctlConfig.getEnvVarsInSrvctl();
        } catch (NullPointerException | CommonException e) {
            strEnvVars = null;
            logger.info(lang.txt("UCM_53", e));
        }
    }

    /**
     * MULTILINE makes ^ anchor at the start of every line of the multi-line output, so a label is
     * found on any line, not only the first.
     */
    private Matcher regexInfo(String regex, String what) {
        Pattern pattern;
        pattern = Pattern.compile(regex, Pattern.MULTILINE);
        return pattern.matcher(what);
    }

    /**
     * Uses only the first match, removes the label prefix and trims the rest. For example, the
     * line "Type: RAC" with prefix "^Type:\\s" gives "RAC". A label followed by nothing gives
     * null, just as no match does.
     */
    private String findWhat(Matcher m, String regex) {
        if (!m.find()) {
            return null;
        }
        String clean = m
                .group(0)
                .replaceAll(regex, "")
                .trim();
        if (clean.length() == 0) {
            return null;
        }
        return clean;
    }

    /**
     * No output gives STANDALONE and output without a Type line gives SINGLE. Otherwise the text
     * must spell an enum constant exactly, because valueOf is case-sensitive; for example,
     * "RACOneNode" maps to RACOneNode.
     */
    private DBType getDBType() {
        if (srvctlConfigOut == null) {
            return DBType.STANDALONE;
        }
        Matcher m = regexInfo("^Type:\\s.*", srvctlConfigOut);
        String clusterType = findWhat(m,"^Type:\\s");

        if (clusterType == null) {
            return DBType.SINGLE;
        }
        try {
           return DBType.valueOf(clusterType);
        } catch (IllegalArgumentException iae) {
            logger.warn("clusterType " + clusterType + "->" + iae.getMessage());
            // Types without a matching constant (e.g. "Single Instance") fall back to RAC
            return DBType.RAC;
        }

    }

    /**
     * Only cluster databases query srvctl status. A null status result is reported as not all
     * instances running.
     */
    private boolean allInstancesRunning(boolean clusterDatabase) {
        if (!clusterDatabase) {
            return true;
        }
        setInstancesRunning();
        // Any occurrence of "not running" anywhere in the status text, such as a line for one
        // stopped instance, makes the result false.
        return instanceRunning != null && !instanceRunning.contains("not running");
    }

    /**
     * Value of the "Mount point paths:" line, or null when the line is absent or blank; buildPojo
     * combines it with diskGroups to choose the StorageType.
     */
    private String mountPoints() {
        if (srvctlConfigOut == null) {
            return null;
        }
        Matcher m = regexInfo("^Mount\\s+point\\s+paths:\\s.*", srvctlConfigOut);
        String mountPoints = findWhat(m,"^Mount\\s+point\\s+paths:\\s");
        if (mountPoints == null) {
            return null;
        }
        String mountPointsClean = mountPoints.trim();
        if (mountPointsClean.length() == 0) {
            return null;
        }
        return mountPointsClean;
    }

    /**
     * Value of the "Disk Groups:" line, or null when the line is absent or blank; a non-null value
     * makes buildPojo report ASM.
     */
    private String diskGroups() {
        if (srvctlConfigOut == null) {
            return null;
        }
        Matcher m = regexInfo("^Disk\\s+Groups:\\s.*", srvctlConfigOut);
        String diskGroups = findWhat(m,"^Disk\\s+Groups:\\s");
        if (diskGroups == null) {
            return null;
        }

        String diskGroupsClean = diskGroups.trim();
        if (diskGroupsClean.length() == 0) {
            return null;
        }
        return diskGroupsClean;
    }

    /**
     * Returns null when there is no srvctl output.
     */
    private String getPwFile() {
        if (srvctlConfigOut == null) {
            return null;
        }
        Matcher m = regexInfo("^Password\\sfile:.*", srvctlConfigOut);
        String pwfile = findWhat(m,"^Password\\sfile:\\s");
        // A Password file line with no value after the label also yields null here, as findWhat
        // does.
        logger.info("Password file: " + pwfile);
        return pwfile;
    }

    /**
     * Prefers the Spfile line from srvctl and falls back to the query only when that line is
     * missing or there is no output. If both are null it throws ConfigurationError, which ends
     * buildPojo before any pojo is built. The fallback return skips the END log line.
     */
    private String getSpfileLoc() {
        logger.info(lang.entxt("START"));
        Matcher matcher = srvctlConfigOut == null ? null : regexInfo("^Spfile:.*", srvctlConfigOut);
        String spfileSrvctl = matcher == null ? null : findWhat(matcher,"^Spfile:\\s");
        logger.info(lang.entxt("RACD_M2", spfileSrvctl));
        if (spfileSrvctl == null) {
            String spfileGVInstance = srvctlConfig.getSpfileLocationFromQuery();
            logger.info(lang.entxt("RACD_M3", spfileGVInstance));
            if (spfileGVInstance == null) {
                throw new ConfigurationError(lang.txt("SPFILE_ERROR"));
            }
            // let's assume this is the spfile
            return spfileGVInstance;
        }

        logger.info(lang.entxt("END"));
        return spfileSrvctl;
    }

    private String getSpfileDetails(String spfileLocation) {
        /* Rows pointing at spfileLocation (or with no spfile at all)
         * are rewritten to use spfileLocation
         */
        logger.info(lang.entxt("SPFILE_QUERY"));
        logger.info(lang.entxt("RACD_M1", spfileLocation));
        // Each row is "instance@spfile"; a row with no "@" is treated as using spfileLocation.
        List<String> list = srvctlConfig.getSpfileLocation();
        List<String> processedRows = new ArrayList<>();
        for (String row: list) {
            logger.info("row " + row);
            String[] parts = row.split("@");
            String instanceID = parts[0];
            String spfile;
            if (parts.length == 1) {
                spfile = spfileLocation;
            } else {
                spfile = parts[1];
            }
            // The match ignores case, and the rewritten row takes spfileLocation's spelling; rows
            // naming another spfile are kept verbatim.
            if (spfile.equalsIgnoreCase(spfileLocation)) {
               processedRows.add(String.join("@", instanceID, spfileLocation));
            } else {
               processedRows.add(row);
            }
        }
        // Example: rows "db1@+DATA/SP.ORA" and "db2" with spfileLocation "+data/sp.ora" give
        // "db1@+data/sp.ora,db2@+data/sp.ora".
        return String.join(",", processedRows);
    }

    /**
     * Returns "N/A" when either text is missing, but null when the getenv text has no
     * ORACLE_UNQNAME line; buildPojo maps that null to "N/A" as well.
     */
    private String getEnvUnqName() {
        if (srvctlConfigOut == null || strEnvVars == null) {
            return "N/A";
        }
        Matcher m = regexInfo("^ORACLE_UNQNAME=.*", strEnvVars);
        String unqName = findWhat(m,"^ORACLE_UNQNAME=");
        logger.info(lang.entxt("UCM_58", unqName));
        return unqName;
    }

    /**
     * Same contract as getEnvUnqName: "N/A" when there is no text, null when the TNS_ADMIN line is
     * absent, which buildPojo then turns into "N/A".
     */
    private String getEnvTnsAdmin() {
        if (srvctlConfigOut == null || strEnvVars == null) {
            return "N/A";
        }
        Matcher m = regexInfo("^TNS_ADMIN=.*", strEnvVars);
        String tnsAdmin = findWhat(m,"^TNS_ADMIN=");
        logger.info(lang.entxt("UCM_59", tnsAdmin));
        return tnsAdmin;
    }

    private List<Instance> getNodeInstanceInfos(String spfileLocationFromSrvctl) {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("RD_M1", spfileLocationFromSrvctl));
        List<Instance> instanceList = new ArrayList<>();

        List<String> nodeInfo = srvctlConfig.getNodeInstanceInfo();

        if (nodeInfo == null || nodeInfo.isEmpty()) {
            logger.error(lang.txt("UCM_54"));
            // An empty or null row list yields a single placeholder instance instead of an empty
            // list.
            return Collections.singletonList(new Instance("N/A", "N/A", "null"));
        }

        logger.info(lang.entxt("RD_M2", nodeInfo.toString()));
        logger.info(lang.entxt("RD_M3"));

        for (String row : nodeInfo) {
            logger.info(lang.entxt("RD_M4", row));
            // <instance_name>@<host_name>@<spfile_location>
            String[] part = row.split("@");
            String instanceName = part[0];
            String hostName = part[1];
            String spfile = part[2];

            if (spfileLocationFromSrvctl == null) {
                // No spfile location from srvctl, so use the instance,
                //         host and spfile as reported for each row
                logger.info("Creating Instance A[" + instanceName + "|" + hostName + "|" + spfile + "]");
                instanceList.add(new Instance(instanceName, hostName, spfile));
                continue;
            }

            // Because the comparison ignores case, branch B stores the srvctl spelling; for
            // example, a row reporting "+DATA/X.ORA" against "+data/x.ora" is stored as
            // "+data/x.ora".
            if (spfile.equalsIgnoreCase(spfileLocationFromSrvctl)) {
                // instance uses the spfile registered in srvctl
                logger.info("Creating Instance B[" + instanceName + "|" + hostName + "|" + spfileLocationFromSrvctl + "]");
                instanceList.add(new Instance(instanceName, hostName, spfileLocationFromSrvctl));
            } else {
                // instance uses its own spfile
                logger.info("Creating Instance C[" + instanceName + "|" + hostName + "|" + spfile + "]");
                instanceList.add(new Instance(instanceName, hostName, spfile));
            }
        }

        logger.info(lang.entxt("RD_M5"));

        // getDBType re-parses srvctlConfigOut here; only RACOneNode databases get the expanded
        // candidate list.
        if (getDBType() != DBType.RACOneNode) {
            return instanceList;
        }
        return generateRacOneList(instanceList);
    }

    /**
     * Returns the input unchanged when there are no candidate servers or when every candidate
     * already has an instance. Otherwise it keeps the current instance and adds one synthesized
     * instance for each other candidate.
     */
    private List<Instance> generateRacOneList(List<Instance> instanceList) {
        logger.info(lang.entxt("RD_M6"));
        // In a RAC One configuration, we will fill all the nodes
        // and we will flag the current one + instance as per that
        List<String> candidates = getCandidateServers();
        logger.info(lang.entxt("RD_M7", candidates.toString()));
        if (candidates.isEmpty()) {
            logger.info(lang.entxt("RD_M17", instanceList.toString()));
            return instanceList;
        }
        List<Instance> finalInstances = new ArrayList<>();
        // Every candidate already has an instance
        if (candidates.size() == instanceList.size()) {
            return instanceList;
        }
        // We will grab the current candidate:
        Instance currentInstance = findCurrentInstance(candidates, instanceList);

        logger.info(lang.entxt("RD_M8", currentInstance.getInstanceName(),
                currentInstance.getHostName(), currentInstance.getSpfile()));
        finalInstances.add(currentInstance);

        for (String candidate: candidates) {
            // Exact comparison against the current host, which findCurrentInstance has already set
            // to the candidate name itself.
            if (candidate.compareTo(currentInstance.getHostName()) == 0) {
                logger.info(lang.entxt("RD_M9", candidate));
                continue;
            }
            logger.info(lang.entxt("RD_M10", candidate));
            // Derive the candidate's instance name and spfile from the current one
            String spfile = currentInstance.getSpfile();
            // The trimmed lower-case name must be at least two characters long for substring to
            // succeed.
            String iName = currentInstance.getInstanceName().toLowerCase(Locale.ENGLISH).trim();
            int startIdx = iName.length() - 2;
            logger.info(lang.entxt("RD_M11", iName));
            String candidateInstanceName;
            // Suffix swap: "ORCL_1" ends in "_1" and becomes "ORCL_2", and any other name, such as
            // "ORCL_2", becomes "ORCL_1". replace changes every occurrence of the suffix text in
            // the name, not only the last one.
            if (iName.substring(startIdx).compareToIgnoreCase("_1") == 0) {
                logger.info(lang.entxt("RD_M12"));
                candidateInstanceName = currentInstance.getInstanceName().replace("_1", "_2");
            } else {
                logger.info(lang.entxt("RD_M13"));
                candidateInstanceName = currentInstance.getInstanceName().replace("_2", "_1");
            }

            logger.info(lang.entxt("RD_M14", candidateInstanceName));
            String candidateSpFile;
            if (spfile.startsWith("+")) {
                // ASM path, shared by all instances
                candidateSpFile = spfile;
            } else {
                // local spfile named after the instance
                candidateSpFile = spfile.replace(currentInstance.getInstanceName(), candidateInstanceName);
            }

            logger.info(lang.entxt("RD_M15", candidateInstanceName, candidate, candidateSpFile));
            finalInstances.add(new Instance(candidateInstanceName, candidate, candidateSpFile));
        }

        logger.info(lang.entxt("RD_M16", finalInstances.toString()));
        logger.info(lang.entxt("END"));
        return finalInstances;
    }

    /**
     * Walks the candidates in order and picks the first one contained as a substring in some
     * instance's host name. The result carries the candidate as its host name. If no candidate
     * matches any host, it throws IllegalStateException.
     */
    private Instance findCurrentInstance(List<String> candidates, List<Instance> instanceList) {
        Instance currentInstance = null;
        boolean found = false;
        for (String candidate: candidates) {
            for (Instance instance: instanceList) {
                if (instance.getHostName().contains(candidate)) {
                    currentInstance = new Instance(instance.getInstanceName(), candidate, instance.getSpfile());
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        if (currentInstance == null) {
            throw new IllegalStateException();
        }
        return currentInstance;
    }

    private List<String> getCandidateServers() {
        logger.info(lang.entxt("START"));
        Matcher candidatesMatcher = regexInfo("^Candidate\\s+servers:.*", srvctlConfigOut);
        // The prefix requires whitespace after the colon. The names are split on "," without
        // trimming, so "node1,node2" gives ["node1","node2"] in a fixed-size list.
        String candidateServers = findWhat(candidatesMatcher, "^Candidate\\s+servers:\\s+");
        logger.info(lang.entxt("UCM_61", candidateServers));
        if (candidateServers != null) {
            return Arrays.asList(candidateServers.split(","));
        }
        return Collections.emptyList();
    }

    /**
     * Call order matters: the srvctl text is fetched before any parsing, the environment variables
     * before their getters, and getSpfileLoc before the node and spfile details that take its
     * result.
     */
    public RACPojo buildPojo() {
        setStrDetails();
        boolean isClusterDatabase = srvctlConfig.isClusterDatabase();

        // && binds tighter than ||, so the short path runs when there is no output on a
        // non-cluster database, or always on Windows. That path fills only the nodes, the type and
        // "N/A" defaults.
        if (srvctlConfigOut == null && !isClusterDatabase || Constants.IS_WINDOWS) {
            logger.info(lang.entxt("DBV_M2"));
            List<Instance> instance = getNodeInstanceInfos(null);
            return new RACPojo.RACPojoBuilder()
                    .nodes(instance)
                    .dbType(getDBType())
                    .tnsRAC("N/A")
                    .oracleUnqName("N/A")
                    .build();
        }

        setStrEnvVars();

        boolean instRunning = allInstancesRunning(isClusterDatabase);
        String unqName = getEnvUnqName();
        String tnsAdmin = getEnvTnsAdmin();

        // May throw ConfigurationError, so nothing after this line runs when no spfile can be
        // found.
        String spfileLocation = getSpfileLoc();
        List<Instance> instance = getNodeInstanceInfos(spfileLocation);
        String tnsRAC = tnsAdmin != null ? tnsAdmin : "N/A";

        String oracleName = unqName != null ? unqName : "N/A";

        String mountPoints = mountPoints();
        String diskGroups = diskGroups();

        DBType type = getDBType();

        String spFileDetails = getSpfileDetails(spfileLocation);

        // True whenever getenv produced any text.
        boolean crsUpgrade = !Objects.isNull(strEnvVars);

        StorageType storageType;
        // No mount points and no disk groups gives NFS, mount points alone give ACFS, and any disk
        // groups give ASM whether or not mount points are present.
        if (mountPoints == null && diskGroups == null) {
            // NFS
            storageType = StorageType.NFS;
        } else if (mountPoints != null && diskGroups == null) {
            // ACFS
            storageType = StorageType.ACFS;
        } else {
            // ASM
            storageType = StorageType.ASM;
        }

        return new RACPojo.RACPojoBuilder()
                .storageType(storageType)
                .nodes(instance)
                .pwFile(getPwFile())
                .mountPointPaths(mountPoints)
                .diskGroups(diskGroups)
                .spfile(spfileLocation)
                .dbType(type)
                .isClusterwareResource(isClusterDatabase)
                .crsUpgrade(crsUpgrade)
                .spfileDetails(spFileDetails)
                .tnsRAC(tnsRAC)
                .oracleUnqName(oracleName)
                .instancesRunning(instRunning)
                .build();
    }
}
