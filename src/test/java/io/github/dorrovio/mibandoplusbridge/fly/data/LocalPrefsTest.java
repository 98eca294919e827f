/*
 * Checks that a committed LocalPrefs edit is seen by a fresh open of the same store, that values
 * also read back with their types through plain SharedPreferences, and that a second editor can
 * drop one key and add another while the first key survives.
 */
package io.github.dorrovio.mibandoplusbridge.fly.data;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalPrefsTest {
    @Test
    public void committedEditIsSeenByANewOpenOfTheSameStore() {
        Application app = RuntimeEnvironment.getApplication();
        LocalPrefs.Editor first = LocalPrefs.open(app, "features").edit();
        first.putBoolean("sleepPauseMusic", true);
        first.putLong("sleepPauseArmedAt", 5L);
        assertTrue(first.commit());
        // a store is also read as plain SharedPreferences, so each value keeps its type
        assertEquals(5L, app.getSharedPreferences("features", 0).getLong("sleepPauseArmedAt", 0L));

        LocalPrefs.Editor second = LocalPrefs.open(app, "features").edit();
        // The removal goes straight to the editor's next JSON object, while the put on the next
        // line goes through put.
        second.next.remove("sleepPauseArmedAt");
        // put takes the value first and the key second: "preview" is stored under "pick", as the
        // getString below shows.
        second.put("preview", "pick");
        assertTrue(second.commit());

        LocalPrefs reopened = LocalPrefs.open(app, "features");
        assertTrue(reopened.json.optBoolean("sleepPauseMusic"));
        assertFalse(reopened.json.has("sleepPauseArmedAt"));
        // The boolean from the first commit survives the second editor, which touched only the
        // other two keys.
        assertEquals("preview", reopened.getString("pick", ""));
    }
}
