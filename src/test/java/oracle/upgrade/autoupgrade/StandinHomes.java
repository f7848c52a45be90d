package oracle.upgrade.autoupgrade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;

/**
 * Homes of the database stand-in for the tests that run the upgrade utility on it.
 */
public final class StandinHomes {

    private StandinHomes() {
    }

    /**
     * Copies of the stand-in home under dir, one per "name:release", each with its file version and
     * network/admin, sharing the folder of descriptions dir/db.
     *
     * @return that folder
     */
    public static Path homes(final Path dir, final String... homes) throws IOException {
        // Shared by every home through its db link, so all homes read the same descriptions.
        final Path db = Files.createDirectories(dir.resolve("db"));
        for (final String home : homes) {
            // Text before the first ':' names the folder; text after it is the release. An entry
            // without ':' makes substring(0, -1) throw StringIndexOutOfBoundsException.
            final Path h = dir.resolve(home.substring(0, home.indexOf(':')));
            // Path.startsWith compares whole name elements, so db and its contents are skipped
            // while a name like dbx is not.
            copy(Path.of("stubs", "dbhome"), h, f -> !f.startsWith("db"));
            Files.createSymbolicLink(h.resolve("db"), db);
            Files.writeString(h.resolve("version"), home.substring(home.indexOf(':') + 1));
            Files.createDirectories(h.resolve("network").resolve("admin"));
        }
        return db;
    }

    /**
     * A database home of the stand-in whose databases are HEALTHY and BROKEN of the test resources.
     */
    public static Path home(final Path dir) throws IOException {
        // Absolute, so the links resolve wherever the home lives.
        final Path stubs = Path.of("stubs", "dbhome", "bin").toAbsolutePath();
        final Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("db"));
        for (final String program : List.of("sqlplus", "oracle")) {
            Files.createSymbolicLink(home.resolve("bin").resolve(program), stubs.resolve(program));
        }
        for (final String db : List.of("HEALTHY", "BROKEN")) {
            description(home.resolve("db"), db, UnaryOperator.identity());
        }
        return home;
    }

    /**
     * Copies a folder with the modes of its files, those whose path relative to it the filter takes.
     */
    public static void copy(final Path from, final Path to, final Predicate<Path> take) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields a folder before its contents, so each target folder exists before
            // files are copied in. The filter must also accept the parents of every file it
            // accepts, or Files.copy fails for want of the parent.
            for (final Path file : (Iterable<Path>) files.filter(f -> take.test(from.relativize(f)))::iterator) {
                // Resolved from the string, so the target may belong to another file system, as
                // the zip image does; resolving the Path itself there throws
                // ProviderMismatchException.
                final Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // There is no REPLACE_EXISTING, so an existing target throws. The target must
                    // support POSIX permissions.
                    Files.copy(file, target);
                    Files.setPosixFilePermissions(target, Files.getPosixFilePermissions(file));
                }
            }
        }
    }

    /**
     * The job logs (autoupgrade_N.log) under a folder, joined.
     */
    public static String logs(final Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            final StringBuilder sb = new StringBuilder();
            // Joined in walk order, which is not numeric order.
            for (final Path f : (Iterable<Path>) files.filter(f -> f.getFileName().toString()
                    .matches("autoupgrade_\\d+\\.log"))::iterator) {
                sb.append(Files.readString(f));
            }
            return sb.toString();
        }
    }

    /**
     * A jar whose manifest starts the upgrade utility over the test's class path; with the classes of
     * the build inside when asked (a run that copies its own jar elsewhere).
     */
    public static Path jar(final Path jar, final boolean withClasses) throws IOException {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, AutoUpgradeMain.class.getName());
        // Class-Path takes space-separated URLs. toUri gives absolute file URLs, and folders that
        // exist end in '/', which the class loader needs to read them as folders.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Stream.of(System.getProperty("java.class.path")
                .split(File.pathSeparator)).map(p -> Path.of(p).toUri().toString()).collect(Collectors.joining(" ")));
        final Path classes = Path.of(AutoUpgradeMain.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(Files.createDirectories(jar.getParent())
                .resolve(jar.getFileName())), manifest); Stream<Path> files = Files.walk(classes)) {
            // With withClasses false no file passes, and the jar holds only the manifest.
            for (final Path f : (Iterable<Path>) files.filter(f -> withClasses && Files.isRegularFile(f))::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(f).toString()));
                Files.copy(f, out);
                out.closeEntry();
            }
        }
        return jar;
    }

    /**
     * A recovery catalog rcat@catdb made by the home's rman, its owner's password in an auto-login
     * keystore (the folder keystore) as the RMAN entry of the database, typed into the keystore console
     * (-load_password) of the upgrade utility, or of the one the leading arguments start, in a child
     * JVM, each line once the console prompts.
     */
    public static void recoveryCatalog(final Path keystore, final Path home, final String sid,
            final Map<String, String> env, final String... leading) throws IOException, InterruptedException {
        // The config and its logs sit beside the keystore folder. Source and target are the same
        // home.
        final Path cfg = Files.write(Files.createDirectories(keystore).resolveSibling("keystore.cfg"), List.of(
                "global.global_log_dir=" + keystore.resolveSibling("keystore_logs"), "global.keystore=" + keystore,
                "upg1.sid=" + sid, "upg1.source_home=" + home, "upg1.target_home=" + home));
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AutoUpgradeMain.class.getName()));
        command.addAll(List.of(leading));
        command.addAll(List.of("-config", cfg.toString(), "-load_password"));
        final Process console = process(env, command.toArray(String[]::new));
        // Order matters: the keystore password twice, then the group, the add, the owner's
        // password twice, save, and the confirmation.
        for (final String line : List.of("Welcome_1", "Welcome_1", "group RMAN", "add " + sid + " -user rcat", "Rcat_pw1",
                "Rcat_pw1", "save", "yes")) {
            final StringBuilder seen = new StringBuilder();
            // Reads one byte at a time until the output ends in a prompt ending. (?s) lets earlier
            // lines take part in the match. Bytes are taken as chars, so only ASCII prompts match.
            // At end of stream the loop stops, and the following write may throw.
            for (int c; !seen.toString().matches("(?s).*(: |> |] )") && (c = console.getInputStream().read()) >= 0; ) {
                seen.append((char) c);
            }
            console.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            console.getOutputStream().flush();
        }
        // rman runs while the console may still be working; the two are not ordered beyond this
        // point.
        final Process rman = process(env, home.resolve("bin/rman").toString());
        rman.getOutputStream().write("CONNECT CATALOG rcat/Rcat_pw1@catdb\nCREATE CATALOG;\n".getBytes(StandardCharsets.UTF_8));
        // Closing stdin ends each child's input. Draining the output before waitFor keeps a full
        // pipe from blocking the child.
        for (final Process process : List.of(console, rman)) {
            process.getOutputStream().close();
            process.getInputStream().transferTo(OutputStream.nullOutputStream());
            process.waitFor();
        }
    }

    private static Process process(final Map<String, String> env, final String... command) throws IOException {
        // stderr is merged so one stream carries all output and a single drain empties it.
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env);
        return builder.start();
    }

    /**
     * The test description of the database name written into db, as the function changes it.
     */
    public static void description(final Path db, final String name, final UnaryOperator<String> change)
            throws IOException {
        // A missing resource gives null and fails at readAllBytes. An existing description file is
        // overwritten.
        try (InputStream in = StandinHomes.class.getResourceAsStream("/standin/" + name + ".json")) {
            Files.writeString(db.resolve(name + ".json"), change.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }
}
