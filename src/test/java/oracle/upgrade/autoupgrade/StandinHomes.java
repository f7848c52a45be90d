package oracle.upgrade.autoupgrade;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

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
        final Path stubs = Path.of("stubs", "dbhome").toAbsolutePath();
        final Path db = Files.createDirectories(dir.resolve("db"));
        for (final String home : homes) {
            final Path h = dir.resolve(home.substring(0, home.indexOf(':')));
            try (Stream<Path> files = Files.walk(stubs)) {
                for (final Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    final Path copy = h.resolve(stubs.relativize(f).toString());
                    if (!copy.startsWith(h.resolve("db"))) {
                        Files.createDirectories(copy.getParent());
                        Files.copy(f, copy, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
            }
            Files.createSymbolicLink(h.resolve("db"), db);
            Files.writeString(h.resolve("version"), home.substring(home.indexOf(':') + 1));
            Files.createDirectories(h.resolve("network").resolve("admin"));
        }
        return db;
    }

    /**
     * The test description of the database name written into db, as the function changes it.
     */
    public static void description(final Path db, final String name, final UnaryOperator<String> change)
            throws IOException {
        try (InputStream in = StandinHomes.class.getResourceAsStream("/standin/" + name + ".json")) {
            Files.writeString(db.resolve(name + ".json"), change.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }
}
