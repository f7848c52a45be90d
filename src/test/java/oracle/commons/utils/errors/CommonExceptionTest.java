/*
 * Tests the error classes. One test builds a GRP107, checks its code and filled message, and
 * checks that conversion to AutoUpgException keeps both. Another scans the compiled classes of
 * four error packages, instantiates each concrete CommonException subclass by reflection, and
 * compares its annotation message with the errors_en bundle entry under its key. The last lists
 * errors by code through a Language instance reset before and after.
 */
package oracle.commons.utils.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.annotations.SkipExceptionMsg;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

class CommonExceptionTest {

    @Test
    void messageComesFromTheClassAnnotationFilledWithTheValues() {
        // "RP1" fills the placeholder in the message of the class annotation.
        final GRP107 e = new GRP107("RP1");
        assertEquals("GRP-107", e.getError());
        assertEquals("The guaranteed restore point RP1 does not exist", e.getCustomCause(true));

        final AutoUpgException converted = AutoUpgException.convertToUpgrade(e);
        assertEquals("GRP-107", converted.getError());
        assertEquals(e.getCustomCause(true), converted.getCustomCause(true));
    }

    /**
     * Every error class carries a message (or is marked as having none), and the error bundle holds
     * that message under the key of the class.
     */
    @Test
    void errorBundleHoldsTheMessageOfEveryErrorClass() throws Exception {
        final Properties bundle = new Properties();
        // If the bundle is not on the class path, getResourceAsStream returns null and load throws
        // NullPointerException.
        try (InputStream is = getClass().getResourceAsStream("/resources/common/error_mgtm/errors_en.properties")) {
            bundle.load(is);
        }
        // The class files are listed from the code source location, so this works only when
        // classes sit in a directory, not in a jar.
        final Path classes = Paths.get(CommonException.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final List<String> packages = Arrays.asList("oracle/commons/utils/errors", "oracle/upgrade/autoupgrade/utils/errors",
                "oracle/commonx/errors", "oracle/patch/utils/errors");
        int checked = 0;
        for (String pkg : packages) {
            final List<Path> files;
            try (Stream<Path> s = Files.list(classes.resolve(pkg))) {
                // Files containing $ are nested or anonymous classes and are skipped.
                files = s.filter(f -> f.toString().endsWith(".class") && !f.toString().contains("$")).collect(Collectors.toList());
            }
            for (Path f : files) {
                // Turns "oracle/commons/utils/errors/GRP107.class" into the class name
                // "oracle.commons.utils.errors.GRP107".
                final String name = classes.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                final Class<?> c = Class.forName(name);
                if (!CommonException.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())
                        || c.isAnnotationPresent(SkipExceptionMsg.class)) {
                    continue;
                }
                final AutoUpgExceptionMsg msg = c.getAnnotation(AutoUpgExceptionMsg.class);
                assertNotNull(msg, name);
                // The key comes from a real instance, so the constructor must set it.
                assertEquals(msg.msg(), bundle.getProperty(newInstance(c).key), name);
                checked++;
            }
        }
        // Requires at least 91 checked classes, so a wrong path or empty packages cannot pass by
        // checking nothing.
        assertTrue(checked > 90);
    }

    @Test
    void errorCodeListing() {
        // A fresh instance holding the default bundles, dropped again afterwards.
        Language.reset();
        try {
            final Language lang = Language.getInstanceWithDefaultResources();
            // The lower-case code still finds UPG-1002; the result is the error line, the cause
            // line and an empty line.
            final List<String> lines = lang.createErrorList("upg-1002");
            assertEquals(Arrays.asList("ERROR1002.ERROR  = UPG-1002",
                    "ERROR1002.CAUSE  = Copying file from [{0}] to [{1}] failed", ""), lines);
            assertTrue(lang.createErrorList("UPG-9999").isEmpty());
            assertFalse(lang.createErrorList(null).isEmpty());
        } finally {
            Language.reset();
        }
    }

    private static CommonException newInstance(final Class<?> c) throws Exception {
        // Takes the first declared constructor; Java does not fix the order of
        // getDeclaredConstructors, so a class with several gets whichever comes first.
        final Constructor<?> ctor = c.getDeclaredConstructors()[0];
        ctor.setAccessible(true);
        // Each argument is chosen by type: Throwable gets an Exception, long gets 0, Object[] gets
        // {"v"}, Path gets "v", and anything else gets the string "v", which newInstance rejects
        // if the type does not accept a String.
        final Object[] args = Arrays.stream(ctor.getParameterTypes()).map(t ->
                t == Throwable.class ? new Exception("cause")
                        : t == long.class ? (Object) 0L
                        : t == Object[].class ? new Object[]{"v"}
                        : t == Path.class ? Paths.get("v")
                        : "v").toArray();
        return (CommonException) ctor.newInstance(args);
    }
}
