/*
 * Tests that drive the running MIDlet through the Phone helper. Phone reaches classes, fields and
 * methods by name, and it presses keys and waits on conditions. The tests check several rules:
 * saved entities reload in the same cells, a fall with no lives fails the level and drops the
 * save, a slower finish keeps the best time, settings survive the record store, and language files
 * load. Each test keeps its Phone in the shared field so that the teardown can stop it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on, checked in the running MIDlet. */
public class RulesTest {
    /**
     * Set by each test so the teardown can stop that instance.
     */
    Phone phone;

    @After
    public void stop() throws Exception {
        // The field stays null if a test fails before Phone.fresh returns, so there is nothing to
        // stop.
        if (phone != null) phone.stop();
    }

    /** Kind and cell of each listed entity, leaving out the Flag and the given ones. */
    List snapshot(final List leaveOut) throws Exception {
        // Each row reads as "kind@x,y", and rows keep the order of the entity Vector, so two
        // snapshots compare equal only if both the order and the cells match.
        final List rows = new ArrayList();
        final Vector all = phone.entities();
        for (int i = 0; i < all.size(); ++i) {
            final Object e = all.elementAt(i);
            // leaveOut.contains matches by equals, so the left-out objects must be the very
            // instances in the list.
            if (Phone.intOf(e, "kind") != 10 && !leaveOut.contains(e)) {
                rows.add(Phone.intOf(e, "kind") + "@" + Phone.intOf(e, "posX") + "," + Phone.intOf(e, "posY"));
            }
        }
        return rows;
    }

    @Test
    public void serializedEntitiesOfEveryKindReadBackInPlace() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.playLevel(0);
        phone.hop(Phone.RIGHT, 3);
        phone.press(Phone.SOFT_RIGHT);
        phone.await("pause", () -> phone.bool(phone.game(), "showingPause"));
        // A Counter built with a negative index has no icon; saved first, it must not stop the rest.
        final java.lang.reflect.Constructor counter = phone.type("Counter").getDeclaredConstructor(int.class, int.class, int.class);
        counter.setAccessible(true);
        final Object iconless = counter.newInstance(0, 0, -1);
        // If the constructor already listed the Counter, this removes it so it appears only once;
        // otherwise removeElement does nothing.
        phone.entities().removeElement(iconless);
        phone.entities().insertElementAt(iconless, 0);
        final List before = snapshot(new ArrayList());
        final byte[] saved = (byte[])phone.call("SaveState", "serialize");
        // Reset before loading so that the state read back can only come from the saved bytes.
        phone.call("SaveState", "reset");
        phone.set("MainCanvas", "savedGame", saved);
        phone.set("MainCanvas", "savedLevel", Integer.valueOf(0));
        // The saved bytes and level number are placed where loadSavedLevel reads them, and then
        // level 0 is reloaded.
        phone.call("BackgroundView", "loadSavedLevel", Integer.valueOf(0));
        // Level.load rebuilds the stones the player holds as new Balls.
        final List after = snapshot(Arrays.asList((Object[])phone.get("Level", "pods")));
        assertEquals(before, after);
        // The save must have held at least one entity of each kind from 0 to 9, or the round trip
        // proves little.
        for (int kind = 0; kind <= 9; ++kind) assertTrue("kind " + kind, before.toString().contains(kind + "@"));
        assertEquals(2, phone.intOf("Level", "podCount"));
        assertEquals(7, phone.cell()[0]);
    }

    @Test
    public void aFallWithNoLifeLeftFailsTheLevel() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.playLevel(0);
        phone.set("Level", "lives", Integer.valueOf(0));
        phone.hop(Phone.RIGHT, 5);
        // A hop of 0 steps appears to only turn the player to face up before the press.
        phone.hop(Phone.UP, 0);
        phone.press(Phone.UP);
        phone.await("failed", () -> phone.bool(phone.game(), "showingFailed"));
        assertEquals(phone.text(78), Phone.labelText(phone.get("GameCanvas2", "currentEntry")));
        // The level must end as failed rather than as a death.
        assertFalse(phone.bool("Level", "died"));
        // The save is cleared to -1 after the failed screen shows, so the test waits for it.
        phone.await("the save dropped", () -> phone.intOf("MainCanvas", "savedLevel") == -1);
    }

    @Test
    public void aSlowerTimeKeepsTheRecord() throws Exception {
        phone = Phone.fresh();
        // Slot 0 is given a record of 1 before the menu loads, so a slower finish must leave 1 in
        // place.
        phone.set("MainCanvas", "bestTimes", new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        phone.toMenu();
        phone.playLevel(0);
        phone.finishLevelOne();
        phone.await("result", () -> phone.bool(phone.game(), "showingResult"));
        assertEquals(1, phone.intAt("MainCanvas", "bestTimes", 0));
        // The result entry shows the kept record, formatted here as 00:01.
        assertEquals(phone.text(23) + " 00:01", Phone.labelText(phone.get("GameCanvas2", "resultEntry")));
    }

    @Test
    public void settingsAndProgressRoundTripThroughTheRecordStore() throws Exception {
        phone = Phone.fresh();
        final int[] times = { 30, 45, 0, 0, 0, 0, 0, 0, 0, 0 };
        final byte[] game = { 1, 2, 3 };
        // A clone is stored so that the original array stays untouched for the later comparison.
        phone.set("MainCanvas", "bestTimes", times.clone());
        phone.set("MainCanvas", "savedGame", game);
        phone.set("MainCanvas", "savedLevel", Integer.valueOf(1));
        phone.set("MainCanvas", "savedTime", Long.valueOf(61000));
        phone.set("MainCanvas", "selectedLanguage", Integer.valueOf(3));
        phone.set("GameCanvas2", "unlockedLevel", Integer.valueOf(2));
        phone.call("SceneManager", "soundOff");
        phone.call("MainCanvas", "saveParams");
        // Each saved value is overwritten, and sound is flipped back on, so loadParams alone must
        // restore them.
        phone.set("MainCanvas", "bestTimes", new int[10]);
        phone.set("MainCanvas", "savedGame", null);
        phone.set("GameCanvas2", "unlockedLevel", Integer.valueOf(0));
        phone.call("SceneManager", "soundOn");
        phone.call("MainCanvas", "loadParams");
        assertArrayEquals(times, (int[])phone.get("MainCanvas", "bestTimes"));
        assertArrayEquals(game, (byte[])phone.get("MainCanvas", "savedGame"));
        assertEquals(1, phone.intOf("MainCanvas", "savedLevel"));
        // savedTime is read as an int, which holds 61000 without loss.
        assertEquals(61000, phone.intOf("MainCanvas", "savedTime"));
        assertEquals(3, phone.intOf("MainCanvas", "selectedLanguage"));
        assertEquals(2, phone.intOf("GameCanvas2", "unlockedLevel"));
        assertFalse(phone.bool("SceneManager", "soundEnabled"));
    }

    @Test
    public void everyLanguageFileLoadsAndAMissingOneKeepsTheTexts() throws Exception {
        phone = Phone.fresh();
        final List unused = Arrays.asList(new Integer[] { 7, 10, 14, 15, 16, 18, 24, 25, 28, 81, 85, 103, 105 });
        String[] previous = null;
        // Files lng0 to lng4 must each give 109 strings, empty exactly at the unused indices.
        for (int n = 0; n < 5; ++n) {
            phone.call("Localization", "load", "lng" + n);
            final String[] strings = (String[])phone.get("Localization", "strings");
            assertEquals(109, strings.length);
            for (int i = 0; i < strings.length; ++i) {
                assertEquals("lng" + n + " #" + i, unused.contains(Integer.valueOf(i)), strings[i].length() == 0);
            }
            assertTrue(strings[27].indexOf('\n') > 0);
            // On the first pass previous is null, and Arrays.equals with null gives false; later
            // passes require each file to differ from the one before.
            assertFalse(Arrays.equals(previous, strings));
            previous = strings;
        }
        try {
            phone.call("Localization", "load", "lng5");
            fail("a missing file loaded");
        }
        catch (InvocationTargetException ex) {
            assertTrue(ex.getCause() instanceof java.io.IOException);
        }
        // After the failed load, the same array instance must still be in place.
        assertTrue(previous == phone.get("Localization", "strings"));
    }

    @Test
    public void aFreshStartFollowsTheDeviceLocale() throws Exception {
        final java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.ITALY);
        try {
            phone = Phone.fresh();
        }
        finally {
            // The default locale is restored even if start-up fails, so other tests are
            // unaffected.
            java.util.Locale.setDefault(locale);
        }
        // -1 means no language is stored, so the texts come from the locale alone.
        assertEquals(-1, phone.intOf("MainCanvas", "selectedLanguage"));
        final String[] italian = (String[])phone.get("Localization", "strings");
        phone.call("Localization", "load", "lng4");
        // The Italian locale must pick the same texts as lng4.
        assertArrayEquals(italian, (String[])phone.get("Localization", "strings"));
    }
}
