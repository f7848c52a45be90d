package oracle.commons.helpers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonWriter;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.COM109;
import oracle.commons.utils.errors.COM116;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.UPDATER102;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.helpers.BasicUtilities;
import oracle.upgrade.commons.pojos.TuneSetting;

/**
 * Static helpers shared by every utility: versions, files, loggers, threads, keys and a few
 * configuration look-ups.
 */
public class Utilities extends BasicUtilities {

    /**
     * Highest Java feature release the utilities are known to run on.
     */
    private static final int MAX_SUPPORTED_JAVA_VERSION = 21;

    /**
     * Time zone data files of an Oracle home, e.g. timezlrg_42.dat.
     */
    private static final Pattern TZ_FILE = Pattern.compile("timezlrg_(\\d+)\\.dat");

    /**
     * Protected so the class can be extended; it holds only static helpers.
     */
    protected Utilities() {
    }

    /* ============================== versions ============================== */

    /**
     * Compares two dotted versions number by number, a missing number counting as 0, so "19" and
     * "19.0.0.0.0" are equal and "12.1.0.1" is below "12.2".
     *
     * @return -1, 0 or 1 as version1 is lower than, equal to or higher than version2
     */
    public static int cmpVersions(String version1, String version2) {
        // A part that is not a number, e.g. "19c", or an empty version throws
        // NumberFormatException.
        final String[] v1 = version1.trim().split("\\.");
        final String[] v2 = version2.trim().split("\\.");
        // Runs to the longer length so extra numbers still count: "12.2" against "12.2.1" gives -1
        // at the third number.
        for (int i = 0; i < Math.max(v1.length, v2.length); i++) {
            final int n1 = i < v1.length ? Integer.parseInt(v1[i].trim()) : 0;
            final int n2 = i < v2.length ? Integer.parseInt(v2[i].trim()) : 0;
            if (n1 != n2) {
                return n1 < n2 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Compares only the first dots + 1 numbers, e.g. with 1 "19.3" and "19.3.2" are equal.
     */
    public static int cmpVersions(String version1, String version2, int dots) {
        // dots counts the separators kept, so 0 compares only the first number.
        return cmpVersions(convert_version_to_n_dots(version1, dots), convert_version_to_n_dots(version2, dots));
    }

    public static int cmpVersions(String version1, Version version2) {
        return cmpVersions(version1, version2.val());
    }

    public static int cmpVersions(String version1, Version version2, int dots) {
        return cmpVersions(version1, version2.val(), dots);
    }

    public static int cmpVersions(Version version1, String version2) {
        return cmpVersions(version1.val(), version2);
    }

    /**
     * Cuts or pads (with ".0") a version to the given number of dots, e.g. "12.2" with 4 gives
     * "12.2.0.0.0" and "18.3.0.0.0" with 0 gives "18".
     */
    public static String convert_version_to_n_dots(String version, int dots) {
        final String[] parts = version.trim().split("\\.");
        // rangeClosed gives dots + 1 numbers; parts past them are dropped and missing ones become
        // "0".
        return IntStream.rangeClosed(0, dots)
                        .mapToObj(i -> i < parts.length ? parts[i] : "0")
                        .collect(Collectors.joining("."));
    }

    /**
     * @return the first number of the version, e.g. 12 for "12.2.0.1"
     */
    public static int getMajorVersion(String version) {
        return Integer.parseInt(convert_version_to_n_dots(version, 0).trim());
    }

    /**
     * Suffix of the version specific resource bundles, e.g. "_19" for "19.3.0.0.0".
     */
    public static String getFileSuffix(String version) {
        return "_" + getMajorVersion(version);
    }

    /**
     * @return how many times the character occurs in the text
     */
    public static int occurs(String text, char c) {
        return (int) text.chars().filter(ch -> ch == c).count();
    }

    /**
     * @return how many non-overlapping times sub occurs in text
     */
    public static int countMatches(String sub, String text) {
        // An empty sub would be found at the same index forever, so it counts as 0.
        if (sub.isEmpty()) {
            return 0;
        }
        int count = 0;
        int idx = text.indexOf(sub);
        while (idx != -1) {
            count++;
            // The search resumes after the match, so "aa" in "aaa" counts once.
            idx = text.indexOf(sub, idx + sub.length());
        }
        return count;
    }

    /**
     * @return the lines joined by the platform line separator
     */
    public static String list2text(List<String> lines) {
        return String.join(Constants.NEW_LINE, lines);
    }

    /**
     * @return an empty Optional for null and "N/A", else the value
     */
    public static Optional<String> getNotDefinedOptional(String value) {
        return value == null || value.equals(Constants.NOT_DEFINED) ? Optional.empty() : Optional.of(value);
    }

    /**
     * @return the current time in UTC, e.g. "2024-01-31T10:15:30Z"
     */
    public static String getUtcDate() {
        // A new format per call, as SimpleDateFormat must not be shared between threads.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static String genUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return the simple name of the class, e.g. "Check" for a.b.Check
     */
    public static String getClassName(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    /**
     * @return the text of an error for the user: its message, or for an error of the upgrade
     * utility that carries only its code's cause, that cause
     */
    public static String errorText(Throwable t) {
        return t instanceof AutoUpgException && t.getMessage() == null ? ((AutoUpgException) t).getAUCause(false)
                : t.getMessage();
    }

    /**
     * @return the stack trace of the throwable as text
     */
    public static String formatTrace(Throwable t) {
        final StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * @return the message of the innermost cause; for an error of the framework its cause text
     */
    public static String getRootMessage(Throwable t, boolean useEnglish) {
        Throwable root = t;
        // Stops at a throwable whose cause is itself.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root instanceof CommonException ? ((CommonException) root).getCustomCause(useEnglish) : root.getMessage();
    }

    /**
     * Splits the list into consecutive batches of the given size, the last one possibly smaller.
     */
    public static <T> Stream<List<T>> batches(List<T> list, int size) {
        // Rounds up: 10 items in size 4 give 3 batches of 4, 4 and 2. size must be positive, as 0
        // divides by zero; an empty list gives no batch.
        final int count = (list.size() + size - 1) / size;
        return IntStream.range(0, count)
                        .mapToObj(i -> list.subList(i * size, Math.min(list.size(), (i + 1) * size)));
    }

    /**
     * @return the values of the public static fields of the given type in holder, including the
     *         inherited ones, so a subclass lists its own constants and those of its base
     */
    public static <T> T[] getStaticFields(Class<?> holder, Class<T> type, IntFunction<T[]> generator) {
        final List<T> values = new ArrayList<>();
        // getFields gives only public fields, inherited ones included, in no fixed order.
        for (Field field : holder.getFields()) {
            // A field declared as a subtype of type is taken too.
            if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                try {
                    // get(null) reads the static field; a field holding null adds null.
                    values.add(type.cast(field.get(null)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // The empty array only gives the type; toArray makes one of the right size.
        return values.toArray(generator.apply(0));
    }

    /* ============================== environment ============================== */

    public static boolean isWindows() {
        return Constants.IS_WINDOWS;
    }

    /**
     * @return whether the program runs inside a development view (ADE_VIEW_ROOT set)
     */
    public static boolean isADE() {
        return System.getenv("ADE_VIEW_ROOT") != null;
    }

    public static String getEnv(String name) {
        return System.getenv(name);
    }

    public static int getMaxSupportedJavaVersion() {
        return MAX_SUPPORTED_JAVA_VERSION;
    }

    /**
     * @return the jar the class was loaded from, empty when it was not loaded from a jar
     */
    public static Optional<Path> runningInsideAU(Class<?> clazz) {
        // The code source can be null, e.g. for classes of the bootstrap loader.
        final CodeSource source = clazz.getProtectionDomain().getCodeSource();
        if (source == null) {
            return Optional.empty();
        }
        try {
            final Path location = Paths.get(source.getLocation().toURI());
            // Classes run from a directory give a directory location, hence empty.
            return Files.isRegularFile(location) && location.toString().endsWith(".jar") ? Optional.of(location) : Optional.empty();
        } catch (URISyntaxException e) {
            return Optional.empty();
        }
    }

    /**
     * @return the live threads of the process, in a list the caller may sort
     */
    public static List<Thread> getActiveThreads() {
        // A snapshot: a thread in it may end right after.
        return Thread.getAllStackTraces().keySet().stream().filter(Thread::isAlive).collect(Collectors.toList());
    }

    /**
     * @return a factory of daemon threads named prefix-1, prefix-2, ...
     */
    public static ThreadFactory threadPoolFactory(String prefix) {
        // One counter per factory, so each pool numbers its threads from 1.
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            final Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM running at exit.
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Asks the question on the console until one of the two answers (or nothing, for the
     * default) is typed.
     *
     * @return the answer given, or defaultValue on an empty line or at the end of the input
     */
    public static String usrConfirmation(String question, String defaultValue, String affirmative, String negative) {
        while (true) {
            System.out.print(String.format("%s [%s|%s] (%s): ", question, affirmative, negative, defaultValue));
            System.out.flush();
            final String answer;
            try {
                answer = readConsoleLine(System.in);
            } catch (IOException e) {
                // A console that cannot be read gives the default instead of an error.
                return defaultValue;
            }
            if (answer == null || answer.trim().isEmpty()) {
                return defaultValue;
            }
            // Case is ignored, but the answer comes back as typed, e.g. "Y" for affirmative "y",
            // so callers must ignore case too.
            if (answer.trim().equalsIgnoreCase(affirmative) || answer.trim().equalsIgnoreCase(negative)) {
                return answer.trim();
            }
        }
    }

    /**
     * Reads one line byte by byte, so nothing after it is taken from the stream.
     */
    private static String readConsoleLine(InputStream in) throws IOException {
        final StringBuilder sb = new StringBuilder();
        int c;
        // Each byte becomes one char, so the input is taken as single-byte text.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        // Null only at the end of input with nothing read; an empty line gives "".
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    /* ============================== loggers ============================== */

    /**
     * Writes the build information to the log, one entry a line, sorted by key.
     */
    public static void printBuildInfo(UpgLogger logger, Map<String, String> buildInfo) {
        // The TreeMap copy sorts by key and leaves the caller's map unchanged.
        new TreeMap<>(buildInfo).forEach((key, value) -> logger.info(key + " " + value));
    }

    /**
     * @return a logger that writes nowhere
     */
    public static UpgLogger getNoLoggingLogger() {
        return new UpgLoggerBuilder().create();
    }

    /**
     * Logger of a job started again: the job log, the user log and the error log of the utility
     * in the job directory, e.g. autoupgrade_1_user.log.
     */
    public static UpgLogger createJobLogger(CommonJob<?, ?, ?> job, CommonConfig config) {
        // Without a utility in BootSettings the files are named job_....
        final String name = BootSettings.getOptions().getUtility().map(Utility::getFilesystemName).orElse("job");
        return new UpgLoggerBuilder(config.getPath(Directory.JOB_DIRECTORY).toString())
                .newAppender(name + "_" + job.getLogExtension() + ".log")
                .newLocalAppender(name + "_" + job.getLogExtension() + "_user.log")
                .newIncidentsAppender(name + "_err.log")
                .debug(Settings.getInstance().isDebug())
                .create();
    }

    /* ============================== files ============================== */

    /**
     * @throws COM103 when the file cannot be read
     */
    public static List<String> readFileToAry(String file) throws COM103 {
        try {
            return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw new COM103(e, file);
        }
    }

    /**
     * @throws COM103 when the file cannot be read
     */
    public static String readFile(String file) throws COM103 {
        try {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw new COM103(e, file);
        }
    }

    /**
     * Writes the lines, each ended by the platform line separator, replacing the file.
     *
     * @throws COM109 when the file cannot be written
     */
    public static void writeAryToFile(List<String> lines, String file) throws COM109 {
        writeAryToFile(Paths.get(file), lines);
    }

    public static void writeAryToFile(Path file, List<String> lines) throws COM109 {
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                writer.write(Constants.NEW_LINE);
            }
        } catch (IOException e) {
            throw new COM109(e, file.toString());
        }
    }

    /**
     * @throws COM109 when the file cannot be written
     */
    public static void writeJsonToFile(Path file, JsonObject json, UpgLogger logger) throws COM109 {
        try (JsonWriter writer = Json.createWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8))) {
            writer.writeObject(json);
        } catch (IOException | RuntimeException e) {
            throw new COM109(e, file.toString());
        }
        logger.info(Language.getInstance().entxt("LOG_TWO_VALUES", file, json));
    }

    /**
     * Moves an existing file aside to file.yyyyMMddHHmmss, so a new run does not overwrite it.
     * A failure is only logged.
     */
    public static void backupFile(Path file, UpgLogger logger) {
        if (!Files.exists(file)) {
            return;
        }
        // Second precision: two backups in the same second share a name, and REPLACE_EXISTING lets
        // the later one win.
        final Path backup = file.resolveSibling(file.getFileName() + "." + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        try {
            Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
            logger.info(Language.getInstance().entxt("UTIL_BACKUP", file, backup));
        } catch (IOException e) {
            logger.warn(Language.getInstance().entxt("UNEXPECTED_ERR"), e);
        }
    }

    /**
     * @return the SHA-256 of the file as hex, or "N/A" when it cannot be read
     */
    public static String configFileChecksum(String file) {
        try {
            // The whole file is read into memory for the digest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(file))));
        } catch (IOException | NoSuchAlgorithmException e) {
            return Constants.NOT_DEFINED;
        }
    }

    /**
     * @return the MD5 of the text as hex
     */
    public static String md5Hash(String text) {
        try {
            // MD5 must be present on every Java platform, so the catch is not expected to run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The real path of an existing path; for a path still to be made, the real path of its
     * nearest existing parent with the rest appended.
     */
    public static Path getPathNoSymlinks(Path path) throws IOException {
        final Path absolute = path.toAbsolutePath().normalize();
        // Stops at the root, which has no parent; toRealPath throws if even it does not exist.
        if (Files.exists(absolute) || absolute.getParent() == null) {
            return absolute.toRealPath();
        }
        // Climbs to the nearest existing parent: /a/link/new with /a/link pointing to /b gives
        // /b/new.
        return getPathNoSymlinks(absolute.getParent()).resolve(absolute.getFileName());
    }

    /**
     * @return whether child is dir or lies under it, symbolic links resolved
     */
    public static boolean isSubDir(Path child, Path dir) throws IOException {
        // Path.startsWith compares whole names, so /data2 is not under /data.
        return getPathNoSymlinks(child).startsWith(getPathNoSymlinks(dir));
    }

    /**
     * @return the bytes free for this user on the file system of the path, or of its nearest
     *         existing parent
     */
    public static long getUsableSpace(CommonConfig config, String path, UpgLogger logger) throws IOException {
        File file = new File(path).getAbsoluteFile();
        // Climbs to an existing parent, as getUsableSpace gives 0 for a path that does not exist.
        while (!file.exists() && file.getParentFile() != null) {
            file = file.getParentFile();
        }
        final long space = file.getUsableSpace();
        logger.info(Language.getInstance().entxt("LOG_TWO_VALUES", file, space));
        return space;
    }

    /**
     * @param name the configuration parameter the file comes from, for the message
     * @return whether the file exists and can be read; otherwise the reason is logged
     */
    public static boolean checkFile(String file, String name, UpgLogger logger) {
        final Path path = Paths.get(file);
        if (Files.isRegularFile(path) && Files.isReadable(path)) {
            return true;
        }
        logger.errorBoth("UTIL_FILE_INVALID", name, file);
        return false;
    }

    /**
     * @return whether the directory exists; otherwise the reason is logged
     */
    public static boolean validateDirectory(String dir, String name, UpgLogger logger) {
        if (Files.isDirectory(Paths.get(dir))) {
            return true;
        }
        logger.errorBoth("UTIL_DIR_INVALID", name, dir);
        return false;
    }

    /**
     * @return whether the file can be executed; otherwise the reason is logged
     */
    public static boolean validateExecutable(String file, String name, UpgLogger logger) {
        final Path path = Paths.get(file);
        if (Files.isRegularFile(path) && Files.isExecutable(path)) {
            return true;
        }
        // Only a warning, unlike an unreadable file or a missing directory.
        logger.warnBoth("UTIL_FILE_NOT_EXECUTABLE", name, file);
        return false;
    }

    /* ============================== secrets and keys ============================== */

    /**
     * @throws UPDATER102 when no RSA key pair can be made
     */
    public static KeyPair createKeyPair() throws UPDATER102 {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit RSA keys from a new SecureRandom.
            generator.initialize(2048, new SecureRandom());
            return generator.generateKeyPair();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new UPDATER102(e);
        }
    }

    /**
     * @return the X.509 encoding of the key
     */
    public static byte[] getPublicKeyBytes(PublicKey key) {
        return key.getEncoded();
    }

    /**
     * @return the PKCS#8 encoding of the key
     */
    public static byte[] getPrivateKeyBytes(PrivateKey key) {
        return key.getEncoded();
    }

    /**
     * @return the bytes Base64 encoded
     */
    public static byte[] getEncodedBytes(byte[] bytes) {
        return Base64.getEncoder().encode(bytes);
    }

    /**
     * One char per byte, for ASCII content such as Base64; no String is made on the way.
     */
    public static char[] byteArrayToChar(byte[] bytes) {
        final char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The mask keeps bytes above 127 from becoming chars in the high range through sign
            // extension.
            chars[i] = (char) (bytes[i] & 0xff);
        }
        return chars;
    }

    public static int charArrayToInt(char[] chars) {
        // Spaces around the digits are trimmed; anything else throws NumberFormatException.
        return Integer.parseInt(new String(chars).trim());
    }

    public static char[] intToCharArray(int value) {
        return Integer.toString(value).toCharArray();
    }

    /**
     * Overwrites the chars, so a secret does not stay in memory.
     */
    public static void clearCharArray(char[] array) {
        if (array != null) {
            // Null is accepted, so callers can clear in a finally block without a check.
            Arrays.fill(array, '\0');
        }
    }

    /**
     * Overwrites the content and empties the builder, which can then be used again.
     */
    public static void clearStringBuilder(StringBuilder sb) {
        // setLength alone only shortens the builder, so the chars are overwritten first.
        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, '\0');
        }
        sb.setLength(0);
    }

    /* ============================== configuration ============================== */

    /**
     * @return the name of the guaranteed restore point the utility creates for the database,
     *         e.g. AUTOUPGRADE_9212_ORCL
     */
    public static String getGRPName(CommonConfig config) {
        // Upper case keeps the name the same whatever case the database name is configured in.
        return BootSettingConstants.GRP_PREFIX + config.getDbName().toUpperCase();
    }

    /**
     * @return the container the configuration runs its work in: CDB$ROOT for a CDB, the SID for a
     *         non-CDB
     */
    public static String configToConName(CommonConfig config, Enum<?> stage) {
        return config.isCdb() ? Constants.CDBROOT : config.getSid();
    }

    public static Optional<Container> getContainer(CommonConfig config, String conName) {
        return config.getContainer(conName);
    }

    /**
     * @return the application root of an application PDB, empty for any other container
     */
    public static Optional<Container> getRootContainer(Container container, CommonConfig config) {
        // A container without an application root id looks for CON_ID -1.
        final int rootId = container.getApplicationRootConID().orElse(-1);
        return config.getPdbList().stream().filter(c -> c.getConId() == rootId).findAny();
    }

    /**
     * @return the clone options of the container, empty when it is not a clone
     */
    public static Optional<ClonedDB> getClonedDB(Container container, CommonConfig config) {
        // A container with no clone options gives null from the map, hence ofNullable.
        return Optional.ofNullable(config.getCloneOptions().get(container));
    }

    /**
     * A "prefix" that also stands as "prefix_create_home" has a paired job that creates its target
     * home.
     *
     * @return the paired create-home prefix, if configured
     */
    public static Optional<String> getCreateHomePrefix(Set<String> prefixes, String prefix) {
        final String createHome = prefix + "_create_home";
        // Case is ignored; the prefix returned is spelled as configured.
        return prefixes.stream().filter(createHome::equalsIgnoreCase).findFirst();
    }

    /**
     * @return whether the target home is set and is a directory
     */
    public static boolean isTargetHomeAvailable(CommonConfig config) {
        final String home = config.getTargetHome();
        // N/A counts as not set, like null.
        return home != null && !home.equals(Constants.NOT_DEFINED) && Files.isDirectory(Paths.get(home));
    }

    public static boolean isProactiveFixups(CommonConfig config) {
        return config.getTuneSetting(TuneSetting.PROACTIVE_FIXUPS).isPresent();
    }

    /**
     * The Windows credential is local when the credential directory holds the file of this
     * database (&lt;sid&gt;.xml, as written by the credential loading).
     */
    public static boolean isWinCredLocal(CommonConfig config) {
        return Files.isRegularFile(Paths.get(config.getWinCredential(), config.getSid() + ".xml"));
    }

    /**
     * Without a credential, and with a home user that is not a virtual account, the service can
     * only be handled with sc.exe instead of oradim.
     */
    public static boolean isWinLegacyMethod(CommonConfig config) {
        // Both must hold: no credential set and a home user that is not a virtual account.
        return config.getWinCredential().equals(Constants.NOT_DEFINED) && !config.isWinHomeVirtualAccount();
    }

    /* ============================== database ============================== */

    /**
     * @return the version of the time zone file the container uses
     */
    public static String getTimeZone(UpgLogger logger, ExecuteSql sql, String conName) throws SQLException {
        final String tz = sql.simpleQuery(conName, "SELECT VERSION FROM SYS.V$TIMEZONE_FILE;").trim();
        logger.info(Language.getInstance().entxt("LOG_TWO_VALUES", conName, tz));
        return tz;
    }

    /**
     * @return the highest time zone file version shipped in the zoneinfo directory of a home, or
     *         defaultVersion when there is none
     */
    public static int getTimeZoneReleasedVersion(String zoneInfoDir, int defaultVersion, UpgLogger logger) {
        final File[] files = new File(zoneInfoDir).listFiles();
        // A missing or unreadable directory (listFiles gives null) or one with no matching file
        // leaves 0, which gives defaultVersion.
        int version = 0;
        if (files != null) {
            for (File file : files) {
                final Matcher m = TZ_FILE.matcher(file.getName());
                if (m.matches()) {
                    // Compared as numbers, so 9 is below 42 whatever order the files are listed
                    // in.
                    version = Math.max(version, Integer.parseInt(m.group(1)));
                }
            }
        }
        final int released = version == 0 ? defaultVersion : version;
        logger.info(Language.getInstance().entxt("LOG_TWO_VALUES", zoneInfoDir, released));
        return released;
    }

    /**
     * @return the CON_ID of the container, "0" for a non-CDB
     */
    public static String getConID(CommonConfig config, ExecuteSql sql, String conName) throws SQLException {
        // A non-CDB is not queried.
        if (!config.isCdb()) {
            return "0";
        }
        return sql.simpleQuery(conName, "SELECT SYS_CONTEXT('USERENV', 'CON_ID') FROM SYS.DUAL;").trim();
    }

    /**
     * @return ARCHIVELOG or NOARCHIVELOG
     */
    public static String getDBLogMode(UpgLogger logger, ExecuteSql sql) throws SQLException {
        final String mode = sql.simpleQuery("SELECT LOG_MODE FROM SYS.V$DATABASE;").trim();
        logger.info(Language.getInstance().entxt("LOG_ONE_VALUE", mode));
        return mode;
    }

    /**
     * @return "TRUE" when the container is open read only, else "FALSE"
     */
    public static String getDB_is_readonly(UpgLogger logger, ExecuteSql sql, String conName) throws SQLException {
        final String readOnly = sql.simpleQuery(conName,
                "SELECT DECODE(OPEN_MODE, 'READ ONLY', 'TRUE', 'FALSE') FROM SYS.V$DATABASE;").trim();
        logger.info(Language.getInstance().entxt("LOG_TWO_VALUES", conName, readOnly));
        return readOnly;
    }

    /**
     * Points the database target of the management agent at the upgraded home with emcli, and
     * ends the blackout named target + em_blackout_suffix when one is configured.
     *
     * @param updateHome   set the OracleHome property of the target
     * @param stopBlackout stop the blackout of the target
     * @throws CommonException when an emcli command fails
     */
    public static void modifyOemAgent(CommonConfig config, UpgLogger logger, boolean updateHome, boolean stopBlackout)
            throws CommonException {
        final String emcli = Paths.get(config.getEmcliPath(), isWindows() ? "emcli.bat" : "emcli").toString();
        final String target = config.getEmTargetName();
        // The environment has only the target Oracle home set.
        final ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getOracleHomeOnlyEnv(config.getTargetHome()), logger);
        final List<List<String>> commands = new ArrayList<>();
        if (updateHome) {
            commands.add(Arrays.asList(emcli, "modify_target", "-name=" + target, "-type=oracle_database",
                    "-properties=OracleHome:" + config.getTargetHome()));
        }
        // Without a suffix no blackout name is known, so no stop is run.
        if (stopBlackout && !config.getEmBlackoutSuffix().equals(Constants.NOT_DEFINED)) {
            commands.add(Arrays.asList(emcli, "stop_blackout", "-name=" + target + config.getEmBlackoutSuffix()));
        }
        // Runs in order and stops at the first failure, so the blackout is not ended when the home
        // update fails.
        for (List<String> command : commands) {
            logger.info(Language.getInstance().entxt("RUNNING_CMD", command.toString()));
            final ExecuteProcess.ProcessResult result = process.doCmds(command, null, null);
            if (!result.wasSuccessful()) {
                // command.get(1) is the emcli verb, e.g. modify_target.
                throw new COM116(Language.getInstance().entxt("UTIL_EMCLI_FAILED", command.get(1), result.getRawOutput()));
            }
        }
    }
}
