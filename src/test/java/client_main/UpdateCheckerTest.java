/*
 * Covers Version parsing and ordering, and UpdateChecker.parseLauncherUpdate, which picks the
 * launcher's update from lines that start with a name and a version.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.Version;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** Version comparison and the launcher's update decision. */
class UpdateCheckerTest {

    @Test
    void versionsCompareNumericallyPartByPart() {
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        // Trailing zero parts compare as equal, and 1.8 is below 17 because parts compare as
        // numbers, not as text.
        assertEquals(0, new Version("1.0").compareTo(new Version("1.0.0")));
        assertTrue(new Version("1.8").compareTo(new Version("17")) < 0);
        for (String bad : new String[] {"", "1.", "v1", "1.0-beta", null})
            assertThrows(IllegalArgumentException.class, () -> new Version(bad), String.valueOf(bad));
    }

    @Test
    void onlyTheFirstLauncherEntryDecidesAndOnlyWhenNewer() {
        assertEquals(Optional.of(new UpdateChecker.LauncherUpdate("1.0.10", "u")),
                UpdateChecker.parseLauncherUpdate(List.of("Nim,9.0,x", "CG,1.0", "CG,1.0.10,u"), "1.0.9"));
        // Only the first CG line counts: 1.0.0 equals 1.0, so the newer 2.0 line after it is
        // ignored.
        assertEquals(Optional.empty(), UpdateChecker.parseLauncherUpdate(List.of("CG,1.0.0,u", "CG,2.0,v"), "1.0"));
        // An unparsable version on either side, or a null list, gives an empty result instead of
        // an exception.
        assertEquals(Optional.empty(), UpdateChecker.parseLauncherUpdate(List.of("CG,abc,u"), "1.0"));
        assertEquals(Optional.empty(), UpdateChecker.parseLauncherUpdate(List.of("CG,2.0,u"), "dev"));
        assertEquals(Optional.empty(), UpdateChecker.parseLauncherUpdate(null, "1.0"));
    }
}
