/*
 * Copies the network configuration files listener.ora, tnsnames.ora and sqlnet.ora from the source
 * database's TNS admin directory to the target's, as a post-upgrade step. executeStep runs
 * copyNetworkFiles, which handles each file in its own try block and stores a status and exception
 * per file in fields that getDetails and getENDetails later read; until the step runs they report
 * PENDING. tnsnames.ora first passes through processIFile, which writes a temporary copy in the
 * target directory, rewriting IFILE lines and copying included files up to three levels deep.
 * copyFile then either copies that temporary file to tnsnames.ora or, when one already exists, has
 * mergeTnsFiles append the source entries the target lacks.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import static oracle.upgrade.commons.context.AppContext.lang;
import static oracle.commons.context.Constants.ERROR1505;
import static oracle.commons.context.Constants.ERROR1506;
import static oracle.commons.context.Constants.ERROR1507;
import static oracle.commons.context.Constants.NEW_LINE;
import static oracle.upgrade.commons.helpers.Utilities.readFileToAry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class NetworkFiles implements PostUpgradeStep {

    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final Path sourceTnsDir;
    private final Path targetTnsDir;
    /**
     * Each status/exception pair starts as PENDING/null and is set together by copyNetworkFiles,
     * so an exception is non-null only when its status is FAILURE, which the detail methods rely
     * on before calling toString.
     */
    private PostStatus listenerStatus = PostStatus.PENDING;
    private IOException listenerException = null;
    private PostStatus tnsnamesStatus = PostStatus.PENDING;
    private IOException tnsnamesException = null;
    private PostStatus sqlnetStatus = PostStatus.PENDING;
    private IOException sqlnetrException = null;

    /**
     * "N/A" is treated as "no TNS admin directory configured" and falls back to the home's
     * network/admin folder, e.g. target home /u01/db19 gives /u01/db19/network/admin.
     */
    public NetworkFiles(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        if (!upgcfg.getSourceTnsAdminDir().equals("N/A")) {
            this.sourceTnsDir = Paths.get(upgcfg.getSourceTnsAdminDir());
        } else {
            this.sourceTnsDir = Paths.get(upgcfg.getSourceHome(), "network", "admin");
        }
        if (!upgcfg.getTargetTnsAdminDir().equals("N/A")) {
            this.targetTnsDir = Paths.get(upgcfg.getTargetTnsAdminDir());
        } else {
            this.targetTnsDir = Paths.get(upgcfg.getTargetHome(), "network", "admin");
        }
    }

    /**
     * When several files fail, the checks below run in order listener, tnsnames, sqlnet, so only
     * the first failure's error code is thrown; the per-file detail remains available through
     * getDetails.
     */
    private void copyNetworkFiles() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("NETWORKFILES_COPY"));
        // We handle each file independently. A failure on one file
        // does not stop the processing of the others. At the end we
        // indicate whether any file failed to copy (or to merge).

        // listener.ora No Merge - Copy File
        try {
            copyFile(sourceTnsDir, targetTnsDir, "listener.ora");
            listenerStatus = PostStatus.SUCCESS;
        } catch (IOException e) {
            listenerStatus = PostStatus.FAILURE;
            listenerException = e;
        }
        // tnsnames.ora Merge
        String networkFileName = "tnsnames.ora";
        // The temp file lives in the target directory and is deleted first because processIFile
        // creates it with createNewFile, which fails if the file is already there and would make
        // the step throw.
        Path tempFile = targetTnsDir.resolve(networkFileName + ".tmp");
        try {
            Files.deleteIfExists(tempFile);
            // Starts at level 0 so the top-level file counts as level 1 of the three allowed. If
            // the source tnsnames.ora is missing, no temp file is created, copyFile then finds no
            // source, logs that, and the status still ends as SUCCESS.
            processIFile(sourceTnsDir.resolve(networkFileName), tempFile, 0);
            // The temp file is the copy source and tnsnames.ora the target name, so a missing
            // target gets a plain copy and an existing one goes through mergeTnsFiles.
            copyFile(targetTnsDir, targetTnsDir, tempFile.toString(), networkFileName);
            tnsnamesStatus = PostStatus.SUCCESS;
        } catch (IOException e) {
            tnsnamesStatus = PostStatus.FAILURE;
            tnsnamesException = e;
        }

        // sqlnet.ora No Merge - Copy File
        try {
            copyFile(sourceTnsDir, targetTnsDir, "sqlnet.ora");
            sqlnetStatus = PostStatus.SUCCESS;
        } catch (IOException e) {
            sqlnetStatus = PostStatus.FAILURE;
            sqlnetrException = e;
        }
        // Now we analyze status for each file, if any of them failed, we raise an exception
        if (listenerStatus == PostStatus.FAILURE) {
            throw new AutoUpgException(ERROR1505);
        }
        if (tnsnamesStatus == PostStatus.FAILURE) {
            throw new AutoUpgException(ERROR1506);
        }
        if (sqlnetStatus == PostStatus.FAILURE) {
            throw new AutoUpgException(ERROR1507);
        }
        logger.info(lang.entxt("END") + lang.entxt("NETWORKFILES_COPY"));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Level is raised before the check, so calls arriving with level 0, 1 or 2 do work and a call
     * arriving with 3 returns at once; a missing source file is only logged and leaves no target
     * file behind.
     */
    private void processIFile(Path sourceFile, Path targetFile, int level) throws IOException {
        Path sourceDir = sourceFile.getParent();
        Path targetDir = targetFile.getParent();
        level += 1;
        if (level > 3) {
            return;
        }
        if (!Files.exists(sourceFile)) {
            logger.info(lang.entxt("NETWORKFILES_IFILE_NOT_FOUND", sourceFile),
                    lang.txt("NETWORKFILES_IFILE_NOT_FOUND", sourceFile));
            return;
        }
        if (targetFile.toFile().createNewFile()) {
            logger.info(lang.entxt("NETWORKFILES_IFILE_CREATING_TMP_FILE", targetFile.toString()),
                    lang.txt("NETWORKFILES_IFILE_CREATING_TMP_FILE", targetFile.toString()));
            try (BufferedReader reader = Files.newBufferedReader(sourceFile, Charset.forName("UTF-8"));
                    BufferedWriter writer = Files.newBufferedWriter(targetFile, Charset.forName("UTF-8"))) {
                String currentLine;
                while ((currentLine = reader.readLine()) != null) {
                    // Only lines that begin exactly with uppercase "IFILE" are treated as
                    // includes; the value is everything after the first "=", untrimmed, e.g.
                    // "IFILE=/u01/net/extra.ora" gives "/u01/net/extra.ora".
                    if (currentLine.startsWith("IFILE")) {
                        String ifilename = currentLine.substring(currentLine.indexOf("=") + 1);
                        logger.info(lang.entxt("NETWORKFILES_PROCESS_IFILE", ifilename),
                                lang.txt("NETWORKFILES_PROCESS_IFILE", ifilename));
                        // CHECK PATH TYPE
                        Pattern absPath = Constants.IS_WINDOWS ? Pattern.compile("^[a-zA-Z]{1,11}:\\\\(((?![<>:\"/\\\\|?*]).)+((?<![ .])\\\\)?)*$"): Pattern.compile("^(/[^/ ]*)+/?$");
                        // On non-Windows systems the absolute pattern needs one or more
                        // "/"-started segments without spaces, so a value with a leading space
                        // falls through to the relative check.
                        Matcher matcher = absPath.matcher(ifilename);
                        if (matcher.matches()) {
                            Path sourceIFile = Paths.get(ifilename);
                            // Absolute Path
                            if (Files.exists(sourceIFile)) {
                                // Path.startsWith compares whole path components; an include under
                                // the source directory is copied flat into the target directory by
                                // file name only, e.g. source dir /s/admin and
                                // IFILE=/s/admin/sub/x.ora yield /t/admin/x.ora and the line is
                                // rewritten to that path.
                                if (sourceIFile.startsWith(sourceDir)) {
                                    // Referring to source directory, must be merge
                                    Path targetIFile = targetDir.resolve(sourceIFile.getFileName().toString());
                                    // An include already present in the target is neither
                                    // overwritten nor reprocessed, which also keeps one include
                                    // referenced twice from being copied twice.
                                    if (!Files.exists(targetIFile)) {
                                        processIFile(sourceIFile, targetIFile, level);
                                    }
                                    writer.write("IFILE=" + targetIFile.toString());
                                } else {
                                    // Absolute includes outside the source directory are kept
                                    // verbatim and their files are not copied.
                                    writer.write(currentLine);
                                }
                            } else {
                                // A missing absolute include is logged and its line is not
                                // written, leaving only the newline added below.
                                logger.info(lang.entxt("NETWORKFILES_IFILE_NOT_FOUND", ifilename),
                                        lang.txt("NETWORKFILES_IFILE_NOT_FOUND", ifilename));
                            }
                        } else {
                            Pattern relativePath = Constants.IS_WINDOWS ? Pattern.compile("^(((?![<>:\"/\\\\|?*]).)+((?<![ .])\\\\)?)*$"):Pattern.compile("^[^/].*");
                            matcher = relativePath.matcher(ifilename);
                            // Relative includes are copied to the same relative location under the
                            // target directory, so the original line still fits and is kept
                            // unchanged; a value matching neither pattern is logged and its line
                            // omitted.
                            if (matcher.matches()) {
                                // relative path
                                Path sourceIFile = sourceDir.resolve(ifilename);
                                Path targetIFile = targetDir.resolve(ifilename);
                                if (!Files.exists(targetIFile)) {
                                    processIFile(sourceIFile, targetIFile, level);
                                }
                                writer.write(currentLine);
                            } else {
                                // not matching anything we know.
                                logger.info(lang.entxt("NETWORKFILES_IFILE_NOT_FOUND", ifilename),
                                        lang.txt("NETWORKFILES_IFILE_NOT_FOUND", ifilename));
                            }
                        }
                    } else {
                        writer.write(currentLine);
                    }
                    // Runs for every input line, including omitted IFILE lines, which therefore
                    // become blank lines in the output.
                    writer.newLine();
                }
            } catch (IOException e) {
                // The partly written temp file stays in place; the exception is rethrown so
                // copyNetworkFiles marks tnsnames.ora as FAILURE.
                logger.info(lang.entxt("NETWORKFILES_IFILE_FAIL"), lang.txt("NETWORKFILES_IFILE_FAIL"));
                logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
                throw e;
            }
        } else {
            // createNewFile returns false when the file already exists, which is reported here as
            // an I/O failure.
            logger.info(lang.entxt("NETWORKFILES_IFILE_FAILED_TMP_FILE", targetFile.toString()),
                    lang.txt("NETWORKFILES_IFILE_FAILED_TMP_FILE", targetFile.toString()));
            throw new IOException(lang.txt("CREATE_FILE_ERROR", targetFile.toString()));
        }
    }

    /**
     * Builds a map from alias to entry text: a header line is a non-blank, non-comment, non-IFILE
     * line not starting with a space or "(", and the following lines that start with either are
     * appended to its entry.
     */
    private Map<String, String> generateTnsHash(Path file) {
        Map<String, String> hash = new HashMap<>();
        try {
            String tnsName = "";
            StringBuilder tnsValue = new StringBuilder();
            // readFileToAry signals errors with UpgException, which is swallowed below, so an
            // unreadable file yields whatever was collected, possibly an empty map, and the merge
            // then treats every source alias as new.
            List<String> lines = readFileToAry(file.toString());
            for (String line : lines) {
                if (line.length() != 0 && !line.startsWith("#") && !line.startsWith("IFILE")) {
                    if (!line.startsWith(" ") && !line.startsWith("(")) {
                        // Completed reading one entry in tnsnames.ora
                        tnsValue.append(NEW_LINE);
                        if (tnsValue.length() != 0) {
                            hash.put(tnsName, tnsValue.toString());
                        }
                        if (line.contains("=")) {
                            // The key is the raw text before the first "=", so "ORCL = (..." gives
                            // "ORCL " with a trailing space; the merge compares keys exactly, so
                            // "ORCL=" and "ORCL =" count as different aliases.
                            tnsName = line.substring(0, line.indexOf("="));
                            tnsValue.append(NEW_LINE);
                        } else {
                            tnsValue.append(NEW_LINE);
                            tnsName = line;
                        }
                        // Each stored value ends up as two line separators, the header line and
                        // its continuation lines, so appended entries stay separated from the text
                        // already in the target file.
                        tnsValue.setLength(0);
                        tnsValue.append(NEW_LINE);
                        tnsValue.append(NEW_LINE);
                        tnsValue.append(line);
                        tnsValue.append(NEW_LINE);
                    } else {
                        tnsValue.append(line);
                        tnsValue.append(NEW_LINE);
                    }
                }
            }
            // The last entry has no later header to close it, so it is stored after the loop.
            if (tnsValue.length() != 0) {
                hash.put(tnsName, tnsValue.toString());
            }
        } catch (UpgException ignored) {
        }
        return hash;
    }

    /**
     * Only adds aliases missing from the target and never changes existing entries; because it
     * iterates a HashMap, the order of appended entries is not that of the source file.
     */
    public void mergeTnsFiles(Path sourceFile, Path targetFile) throws IOException {
        Path targetDir = targetFile.getParent();
        Map<String, String> sourceTnsHash = generateTnsHash(sourceFile);
        Map<String, String> targetTnsHash = generateTnsHash(targetFile);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        // Backup to restore network files
        Path backupFile = targetDir.resolve("tnsnames-" + dateFormat.format(new Date()) + ".bak");
        Files.copy(targetFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
        try (BufferedWriter writer = Files.newBufferedWriter(targetFile, Charset.forName("UTF-8"), StandardOpenOption.APPEND)) {
            logger.info(lang.entxt("NETWORKFILES_MERGE", sourceFile, targetFile, targetFile),
                    lang.txt("NETWORKFILES_MERGE", sourceFile, targetFile, targetFile));
            for (Map.Entry<String, String> entry : sourceTnsHash.entrySet()) {
                if (targetTnsHash.get(entry.getKey()) == null) {
                    writer.write(entry.getValue());
                }
            }
        }

    }

    /**
     * Copies under the same file name in both directories.
     */
    private void copyFile(Path sourceDir, Path targetDir, String sourceFileName) throws IOException {
        copyFile(sourceDir, targetDir, sourceFileName, sourceFileName);
    }

    /**
     * Never overwrites an existing target: an existing tnsnames.ora is merged and any other
     * existing file is left untouched. A missing source is only logged and the method returns
     * normally, so the caller records SUCCESS for it.
     */
    private void copyFile(Path sourceDir, Path targetDir, String sourceFileName, String targetFileName) throws IOException {
        Path sourceFile = sourceDir.resolve(sourceFileName);
        Path targetFile = targetDir.resolve(targetFileName);
        try {
            if (Files.exists(sourceFile)) {
                if (!Files.isReadable(sourceFile)) {
                    logger.warn(lang.entxt("FILE_NOT_READABLE", sourceFile), lang.txt("FILE_NOT_READABLE", sourceFile));
                    throw new IOException(lang.txt("FILE_NOT_READABLE", sourceFile));
                }
                if (!Files.exists(targetDir)) {
                    logger.info(lang.entxt(lang.entxt("MKDIR", targetDir)));
                    Files.createDirectories(targetDir);
                }
                if (!Files.exists(targetFile)) {
                    if (!Files.isWritable(targetDir)) {
                        logger.warn(lang.entxt("DIR_NOT_WRITABLE", targetDir), lang.txt("DIR_NOT_WRITABLE", targetDir));
                        throw new IOException(lang.txt("DIR_NOT_WRITABLE", targetDir));
                    }
                    // The message uses the configured TNS directories, not this call's arguments,
                    // so for the temp-file copy it still names the source and target admin
                    // directories.
                    logger.info(lang.entxt("NETWORKFILE_COPY_DETAIL", sourceFileName, sourceTnsDir, targetTnsDir),
                            lang.txt("NETWORKFILE_COPY_DETAIL", sourceFileName, sourceTnsDir, targetTnsDir));
                    Files.copy(sourceFile, targetFile, StandardCopyOption.COPY_ATTRIBUTES);
                    logger.info(lang.entxt("NETWORKFILES_COPY_SUCCEED", sourceFileName), lang.txt("NETWORKFILES_COPY_SUCCEED", sourceFileName));
                } else {
                    // File already exists. The only one we merge is tnsnames.ora
                    if (targetFile.toFile().getName().equals("tnsnames.ora")) {
                        mergeTnsFiles(sourceFile, targetFile);
                    }
                }
            } else {
                logger.info(lang.entxt("FILE_DOES_NOT_EXIST", sourceFile));
            }
        } catch (IOException e) {
            // The failure is logged and rethrown so copyNetworkFiles can record the exception for
            // the report.
            logger.error(lang.entxt("NETWORKFILES_COPY_FAIL", sourceFileName),
                    lang.txt("NETWORKFILES_COPY_FAIL", sourceFileName));
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
            throw e;
        } finally {
            // Runs on success, on failure and when the source is absent.
            logger.info(lang.entxt("NETWORKFILES_COPY_END", sourceFileName),
                    lang.txt("NETWORKFILES_COPY_END", sourceFileName));
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // All status fields are written here, so details are meaningful only after this call.
        copyNetworkFiles();
    }

    @Override
    public String getMessage() {
        return lang.txt("NETWORKFILES_MSG");
    }

    @Override
    public String getDetails() {
        // Status names double as message keys, and a FAILURE status pairs with the stored
        // exception's text while any other status shows the localized NONE text.
        String tnsnamesExceptionDetails = tnsnamesStatus == PostStatus.FAILURE ?
                tnsnamesException.toString() : lang.txt("NONE");
        String listenerExceptionDetails = listenerStatus == PostStatus.FAILURE ?
                listenerException.toString() : lang.txt("NONE");
        String sqlnetExceptionDetails = sqlnetStatus == PostStatus.FAILURE ?
                sqlnetrException.toString() : lang.txt("NONE");
        return lang.txt(
                "NETWORKFILES_DETAILS",
                upgcfg.getDbName(),
                targetTnsDir.resolve("tnsnames.ora").toString(),
                lang.txt(tnsnamesStatus.name()),
                tnsnamesExceptionDetails,
                targetTnsDir.resolve("listener.ora").toString(),
                lang.txt(listenerStatus.name()),
                listenerExceptionDetails,
                targetTnsDir.resolve("sqlnet.ora").toString(),
                lang.txt(sqlnetStatus.name()),
                sqlnetExceptionDetails
        );
    }

    @Override
    public String getENDetails() {
        // Same report as getDetails but built with the English text lookups.
        String tnsnamesExceptionDetails = tnsnamesStatus == PostStatus.FAILURE ?
                tnsnamesException.toString() : lang.entxt("NONE");
        String listenerExceptionDetails = listenerStatus == PostStatus.FAILURE ?
                listenerException.toString() : lang.entxt("NONE");
        String sqlnetExceptionDetails = sqlnetStatus == PostStatus.FAILURE ?
                sqlnetrException.toString() : lang.entxt("NONE");
        return lang.entxt(
                "NETWORKFILES_DETAILS",
                upgcfg.getDbName(),
                targetTnsDir.resolve("tnsnames.ora").toString(),
                lang.entxt(tnsnamesStatus.name()),
                tnsnamesExceptionDetails,
                targetTnsDir.resolve("listener.ora").toString(),
                lang.entxt(listenerStatus.name()),
                listenerExceptionDetails,
                targetTnsDir.resolve("sqlnet.ora").toString(),
                lang.entxt(sqlnetStatus.name()),
                sqlnetExceptionDetails
        );
    }
}
