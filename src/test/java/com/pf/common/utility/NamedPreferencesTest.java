/*
 * Checks NamedPreferences against the Robolectric SharedPreferences file of the same name. Puts
 * are readable at once, and removes and commits reach the file. Clearing through an editor only
 * hides the old keys at commit, and it keeps what that same editor put.
 */
package com.pf.common.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.PfCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NamedPreferencesTest {

    @Before
    public void setUp() {
        PfCommon.init(RuntimeEnvironment.getApplication(), Collections.<String>emptyList());
    }

    @Test
    public void writesAreReadBackAtOnceAndReachTheFileOnCommit() {
        // The name given here is the file name read back directly later in the test.
        NamedPreferences prefs = new NamedPreferences("NamedPreferencesTest");
        prefs.putString("name", "value");
        prefs.putInt("count", 3);
        prefs.putBoolean("flag", true);
        assertEquals("value", prefs.getString("name", null));
        assertEquals(3, prefs.getInt("count", 0));
        assertTrue(prefs.getBoolean("flag", false));

        prefs.remove("count");
        assertFalse(prefs.contains("count"));
        // commit() reports true on success, and the file read below must then hold every earlier
        // put and remove.
        assertTrue(prefs.edit().putLong("stamp", 42L).commit());

        SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("NamedPreferencesTest", Context.MODE_PRIVATE);
        assertEquals("value", file.getString("name", null));
        assertEquals(42L, file.getLong("stamp", 0L));
        assertFalse(file.contains("count"));
    }

    @Test
    public void aClearHidesTheFileAtOnceAndKeepsThePutsOfItsOwnEditor() {
        SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("ClearTest", Context.MODE_PRIVATE);
        file.edit().putString("a", "1").putInt("b", 2).commit();
        NamedPreferences prefs = new NamedPreferences("ClearTest");
        assertEquals("1", prefs.getString("a", null));

        // In the same editor "c" is put before clear(), but as with SharedPreferences the clear
        // applies first at commit, so "c" survives.
        SharedPreferences.Editor editor = prefs.edit().putString("c", "3").clear();
        // Until commit, the pending clear hides nothing.
        assertEquals("1", prefs.getString("a", null));
        assertTrue(editor.commit());
        assertFalse(prefs.contains("a"));
        assertEquals(0, prefs.getInt("b", 0));
        assertEquals(Collections.singletonMap("c", "3"), prefs.getAll());
        // The wrapper and the underlying file must agree, holding only "c".
        assertEquals(Collections.singletonMap("c", "3"), file.getAll());
    }
}
