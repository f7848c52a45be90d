/*
 * Tests the version helpers of Utilities and Version: numeric comparison of dotted versions with
 * and without a precision, and cutting or padding a version to a given number of dots.
 */
package oracle.commons.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import oracle.commons.context.Version;

class UtilitiesTest {

    @Test
    void cmpVersionsComparesNumbers() {
        // numbers, not text: 12.2 is below 12.10; a missing number counts as 0
        assertEquals(-1, Utilities.cmpVersions("12.2.0.1", "12.10"));
        assertEquals(0, Utilities.cmpVersions("19", "19.0.0.0.0"));
        assertEquals(1, Utilities.cmpVersions("19.13.0.0.0", Version.V19_12.val()));
        assertEquals(-1, Utilities.cmpVersions(Version.V12101, "12.1.0.2"));
        // with a precision only the first dots + 1 numbers count
        assertEquals(0, Utilities.cmpVersions("19.3.2", "19.3", 1));
        // Precision 0 compares only the first number, so 18 is below 19 whatever follows.
        assertEquals(-1, Utilities.cmpVersions("18.14", Version.V19, 0));
    }

    @Test
    void convertVersionToNDotsCutsAndPads() {
        // Four dots means five numbers: "12.2" is padded with zeros, while zero dots leaves only
        // "18".
        assertEquals("12.2.0.0.0", Utilities.convert_version_to_n_dots("12.2", 4));
        assertEquals("18", Utilities.convert_version_to_n_dots("18.3.0.0.0", 0));
        assertEquals("12.1.0.1.0", Version.V12101.to4DotVal());
        // The file suffix is an underscore followed by the first number of the version.
        assertEquals("_19", Utilities.getFileSuffix("19.3.0.0.0"));
    }
}
