/*
 * Plays the game end to end through Phone, which starts the MIDlet in a headless emulator and
 * reads and sets the game's statics by reflection. Each test starts a Phone, usually fresh on a
 * wiped record store, moves through screens by key presses and polls with await until
 * MainCanvas.screenState or a game flag reaches the expected value before it asserts. The screen
 * numbers the tests wait for are 1 title, 2 main menu, 3 level list or continue choice, 5 best
 * times, 6 help, 7 about, 8 settings, 9 exit question, 10 play and 11 languages. Tests that check
 * what survives a restart stop the Phone and start it again without wiping the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * One test for each job of the game, played through the MIDlet as GMidlet starts it. Level 1
 * (see the lvl data) is a row of floor from the start (4,15) to the exit (19,15): Balls at 5 and
 * 6, Counters at 7 and 10 and above the path at (18,14), a Sentry at (5,14), a Monster at (8,13),
 * a Chaser at (11,14), a Smoke at (13,16).
 */
public class JobsTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        // The null check covers a test that fails before its Phone exists and job15, which clears
        // phone after the MIDlet has ended on its own.
        if (phone != null) phone.stop();
    }

    @Test
    public void job01StartShowsSplashTitleThenMenu() throws Exception {
        phone = Phone.fresh();
        assertEquals(1, phone.state());
        phone.toMenu();
        // The menu has seven rows because MIDlet-Info-URL is set, which adds the extra row at
        // index 1 that job16 opens, so Exit sits at row 6.
        final String[] items = phone.labels("menuLabels");
        assertEquals(phone.text(72), items[0]);
        assertEquals(phone.text(107), items[1]);
        assertEquals(phone.text(77), items[6]);
    }

    @Test
    public void job02NewGameShowsStoryObjectiveThenPlay() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.choose(0);
        phone.await("level list", () -> phone.state() == 3);
        // On a fresh record store only the first level is listed.
        assertEquals(1, phone.labels("menuLabels").length);
        phone.press(Phone.FIRE);
        // Only level 0 opens with the story dialog; playLevel skips this step for every other
        // level.
        phone.await("story", () -> phone.loaded() && phone.bool(phone.game(), "showingDialog"));
        assertEquals(phone.text(101), phone.shown());
        phone.press(Phone.FIRE);
        phone.await("objective", () -> phone.bool("GameCanvas2", "menuActive"));
        assertTrue(phone.shown().startsWith(phone.text(86) + " " + phone.text(89)));
        phone.press(Phone.FIRE);
        phone.await("play", () -> !phone.bool("GameCanvas2", "menuActive"));
        assertEquals(10, phone.state());
        assertEquals(4, phone.cell()[0]);
        // The menu music is no longer started once play begins.
        assertFalse(phone.musicPlays());
        // A level is read whole and counted: a resource exactly as long as the buffer.
        assertEquals(Integer.valueOf(3072), phone.call("MainCanvas", "readResource", new byte[3072], "lvl", Integer.valueOf(0)));
    }

    @Test
    public void job03CollectingEveryItemAndReachingTheExitCompletesTheLevel() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.playLevel(0);
        phone.finishLevelOne();
        phone.await("result", () -> phone.bool(phone.game(), "showingResult"));
        // The result entry for an ordinary level is text 80; job18 checks that the last level
        // shows text 79 instead.
        assertEquals(phone.text(80), phone.labelText(phone.get("GameCanvas2", "currentEntry")));
        // Finishing level 0 unlocks index 1 and stores a nonzero best time in slot 0.
        assertEquals(1, phone.intOf("GameCanvas2", "unlockedLevel"));
        assertTrue(phone.intAt("MainCanvas", "bestTimes", 0) > 0);
        assertTrue(phone.labelText(phone.get("GameCanvas2", "resultEntry")).startsWith(phone.text(22)));
        phone.press(Phone.SOFT_LEFT);
        phone.await("plane part", () -> phone.bool(phone.game(), "showingPart"));
        assertEquals(phone.text(99) + " " + phone.text(89) + "!", phone.shown());
        phone.press(Phone.SOFT_LEFT);
        // SOFT_LEFT on the plane-part screen moves straight on to the next level.
        phone.await("next level", () -> phone.intOf("GameCanvas2", "levelIndex") == 1);
    }

    @Test
    public void job04FallingCostsALifeAndTheExitWithoutEveryItemFails() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.playLevel(0);
        // (9,14), below and right of the Monster: it lunges and pushes the player into the water.
        phone.hop(Phone.RIGHT, 5);
        // With n = 0, hop only turns to face up. The hop itself is a raw press, because hop(UP, 1)
        // would wait for a landing on a new cell, and a fall never gives one.
        phone.hop(Phone.UP, 0);
        phone.press(Phone.UP);
        phone.await("a fall", () -> phone.intOf("Level", "lives") == 2);
        // Level.state of 1 or less means the player stands again, here back on the start column 4.
        phone.await("the respawn", () -> phone.intOf("Level", "state") <= 1);
        assertEquals(4, phone.cell()[0]);
        // Fifteen hops lead from column 4 to the exit at 19 and pick up the items on the row, but
        // they skip the Counter above the path at (18,14), so the level fails.
        phone.hop(Phone.RIGHT, 15);
        phone.await("failed", () -> phone.bool(phone.game(), "showingFailed"));
        assertEquals(phone.text(78), Phone.labelText(phone.get("GameCanvas2", "currentEntry")));
        assertEquals(phone.text(102), phone.shown());
        // FIRE closes the failure text, and SOFT_LEFT then picks retry, which reloads level 0 with
        // three lives.
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_LEFT);
        phone.await("the retry", () -> !phone.bool(phone.game(), "showingFailed") && !phone.bool(phone.game(), "loading"));
        assertEquals(0, phone.intOf("GameCanvas2", "levelIndex"));
        assertEquals(3, phone.intOf("Level", "lives"));
        // The Enemy's cell while it splashes (code -1, as Enemy.tick sets it) is water to step on.
        phone.call("BackgroundView", "setTile", Integer.valueOf(468), Integer.valueOf(420), Byte.valueOf((byte)-1));
        assertEquals(Boolean.FALSE, phone.call("BackgroundView", "isSolid", Integer.valueOf(468), Integer.valueOf(420)));
    }

    @Test
    public void job05AThrownStoneKillsTheMonsterAndDrivesOffTheChaser() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.playLevel(0);
        // Four hops reach (8,15), right below the Monster at (8,13). The podCount of 2 here drops
        // to 0 after both throws.
        phone.hop(Phone.RIGHT, 4);
        assertEquals(2, phone.intOf("Level", "podCount"));
        final Object monster = phone.entityAt(8, 13);
        phone.hop(Phone.UP, 0);
        // Facing up and pressing FIRE throws the stone. A Monster state of 5 or more counts as
        // dead.
        phone.press(Phone.FIRE);
        phone.await("the Monster to die", () -> Phone.intOf(monster, "state") >= 5);
        // Three more hops reach (11,15), right below the Chaser at (11,14). Retreat is judged by
        // its leaving column 11.
        phone.hop(Phone.RIGHT, 3);
        final Object chaser = phone.entityAt(11, 14);
        phone.hop(Phone.UP, 0);
        phone.press(Phone.FIRE);
        phone.await("the Chaser to retreat", () -> (Phone.intOf(chaser, "posX") >> 16) / 24 != 11);
        assertEquals(0, phone.intOf("Level", "podCount"));
    }

    @Test
    public void job06TheSmokeCarriesItsRider() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.playLevel(0);
        // Nine hops reach (13,15), just above the Smoke at (13,16), and one hop down puts the
        // player on it, which makes it Level.held.
        phone.hop(Phone.RIGHT, 9);
        final Object smoke = phone.entityAt(13, 16);
        phone.hop(Phone.DOWN, 1);
        assertTrue(phone.get("Level", "held") == smoke);
        // The Smoke drifts sideways along row 16 and carries the player past column 13.
        phone.await("the drift", () -> phone.cell()[0] > 13);
        assertEquals(16, phone.cell()[1]);
        // Paused, the Smoke's start plays each of its frames for 120 ms, not one tick.
        phone.press(Phone.SOFT_RIGHT);
        phone.await("pause", () -> phone.bool(phone.game(), "showingPause"));
        smoke.getClass().getMethod("begin").invoke(smoke);
        smoke.getClass().getMethod("tick", int.class).invoke(smoke, Integer.valueOf(121));
        // The 121 ms tick crosses one 120 ms frame, and the later 1 ms tick does not cross
        // another, so frame ends at 1.
        smoke.getClass().getMethod("tick", int.class).invoke(smoke, Integer.valueOf(1));
        assertEquals(1, Phone.intOf(smoke, "frame"));
    }

    @Test
    public void job07TheSentryGivesItsHint() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.playLevel(0);
        phone.hop(Phone.UP, 1);
        // After one hop up to (4,14), hop with n = 0 only turns right, to face the Sentry at
        // (5,14). Facing it brings up the hint, text 31.
        phone.hop(Phone.RIGHT, 0);
        phone.await("the hint", () -> phone.bool("GameCanvas2", "menuActive"));
        assertEquals(phone.text(31), phone.shown());
    }

    @Test
    public void job08FreeLookScrollsTheViewAndReturns() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.playLevel(0);
        final int x = phone.intOf("BackgroundView", "cameraX");
        phone.press(Phone.KEY_0);
        // KEY_0 switches GameCanvas2.phase to 1, free look. Holding RIGHT for 1.5 s then scrolls
        // cameraX past its start.
        phone.await("free look", () -> phone.intOf("GameCanvas2", "phase") == 1);
        phone.hold(Phone.RIGHT, 1500);
        assertTrue(phone.intOf("BackgroundView", "cameraX") > x);
        phone.press(Phone.KEY_0);
        // A second KEY_0 returns phase to 0, and the camera is expected to settle on exactly the
        // cameraX it had before.
        phone.await("the view back on the player", () -> phone.intOf("GameCanvas2", "phase") == 0
                && phone.intOf("BackgroundView", "cameraX") == x);
    }

    @Test
    public void job09PauseSavesAndContinueRestores() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.playLevel(0);
        phone.hop(Phone.RIGHT, 3);
        phone.press(Phone.SOFT_RIGHT);
        phone.await("pause", () -> phone.bool(phone.game(), "showingPause"));
        // The first pause is resumed with SOFT_LEFT. The second pause is then left with
        // SOFT_RIGHT, which saves the game and returns to the menu.
        phone.press(Phone.SOFT_LEFT);
        phone.await("resume", () -> !phone.bool(phone.game(), "showingPause"));
        phone.press(Phone.SOFT_RIGHT);
        phone.await("pause", () -> phone.bool(phone.game(), "showingPause"));
        final long time = ((Long)phone.get("GameCanvas2", "elapsedMs")).longValue();
        phone.press(Phone.SOFT_RIGHT);
        phone.await("menu", () -> phone.state() == 2);
        assertEquals(0, phone.intOf("MainCanvas", "savedLevel"));
        assertNotNull(phone.get("MainCanvas", "savedGame"));
        phone.choose(0);
        phone.await("continue or new game", () -> phone.state() == 3);
        // With a saved game, New game leads to a choice between Continue (text 84) and New game
        // (text 83).
        assertEquals(phone.text(84), phone.labels("menuLabels")[0]);
        assertEquals(phone.text(83), phone.labels("menuLabels")[1]);
        phone.choose(0);
        phone.await("the restored level", () -> phone.state() == 10 && phone.loaded());
        assertEquals(7, phone.cell()[0]);
        // The restored elapsed time continues from the saved value and does not restart from zero.
        assertTrue(((Long)phone.get("GameCanvas2", "elapsedMs")).longValue() >= time);
        assertEquals(2, phone.intOf("Level", "podCount"));
        // Dropping the save with New game also drops its collected item from the fresh level.
        assertEquals(1, phone.intOf("Counter", "count"));
        // Two SOFT_RIGHT presses in one call first pause the game and then leave it for the menu.
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        phone.await("menu", () -> phone.state() == 2);
        phone.choose(0);
        phone.await("continue or new game", () -> phone.state() == 3);
        phone.choose(1);
        // Choosing New game here drops the saved game before the level list appears.
        phone.await("level list", () -> phone.get("MainCanvas", "savedGame") == null);
        phone.choose(0);
        phone.await("the fresh level", () -> phone.state() == 10 && phone.loaded());
        assertEquals(0, phone.intOf("Counter", "count"));
    }

    @Test
    public void job10BestTimesListsEachLevelAndTheTotal() throws Exception {
        phone = Phone.fresh();
        // Best times are in seconds, one per level for ten levels. 75 gives 01:15 and 0 gives
        // --:--. Entry 10 is the total, 75 + 3600 = 3675, shown as 01:01:15 under label text 8.
        phone.set("MainCanvas", "bestTimes", new int[] { 75, 0, 0, 0, 0, 0, 0, 0, 0, 3600 });
        phone.toMenu();
        phone.choose(2);
        phone.await("best times", () -> phone.state() == 5);
        final String[] times = (String[])phone.get("MainCanvas", "listItems");
        assertEquals("01:15", times[0]);
        assertEquals("--:--", times[1]);
        assertEquals("01:01:15", times[10]);
        assertEquals(phone.text(8), ((String[])phone.get("MainCanvas", "listLabels"))[10]);
    }

    @Test
    public void job11HelpShowsTheHelpTextInPages() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.choose(3);
        phone.await("help", () -> phone.state() == 6);
        assertEquals(phone.text(27), phone.shown());
        phone.press(Phone.DOWN);
        // DOWN turns to the next page of the help text by raising scrollOffset.
        phone.await("the next page", () -> phone.intOf("MainCanvas", "scrollOffset") > 0);
        phone.press(Phone.SOFT_RIGHT);
        phone.await("menu", () -> phone.state() == 2);
    }

    @Test
    public void job12AboutShowsCreditsAndVersion() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.choose(4);
        phone.await("about", () -> phone.state() == 7);
        // The version in the about text comes from the MIDlet-Version property of the test jad,
        // read by GMidlet.
        assertEquals(phone.text(71) + " " + phone.text(29) + " 1.0.0 " + phone.text(1), phone.shown());
    }

    @Test
    public void job13SoundToggleIsSavedAtOnce() throws Exception {
        phone = Phone.fresh().toMenu();
        assertTrue(phone.musicPlays());
        phone.choose(5);
        phone.await("settings", () -> phone.state() == 8);
        // Settings row 0 toggles sound. The first choice turns it off and stops the music, and the
        // row's label becomes text 12.
        phone.choose(0);
        phone.await("sound off", () -> !phone.bool("SceneManager", "soundEnabled"));
        assertFalse(phone.musicPlays());
        assertEquals(phone.text(12), Phone.labelText(((Object[][])phone.get("MainCanvas", "menuGrid"))[0][0]));
        phone.choose(0);
        phone.await("sound on", () -> phone.musicPlays());
        // A third toggle leaves sound off. Stopping the Phone saves the settings, so the restart
        // reads sound as off.
        phone.choose(0);
        phone.stop();
        phone = Phone.start();
        assertFalse(phone.bool("SceneManager", "soundEnabled"));
    }

    @Test
    public void job14LanguageChangesEveryTextAndIsSaved() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.choose(5);
        phone.await("settings", () -> phone.state() == 8);
        phone.choose(1);
        phone.await("languages", () -> phone.state() == 11);
        // Row 1 of the language list has to differ from the English text for the test to pass. The
        // menu labels change to it at once, and the language outlasts a restart.
        phone.choose(1);
        phone.await("settings again", () -> phone.state() == 8);
        final String german = phone.text(72);
        assertFalse(german.equals("New game"));
        phone.press(Phone.SOFT_RIGHT);
        phone.await("menu", () -> phone.state() == 2);
        assertEquals(german, phone.labels("menuLabels")[0]);
        phone.stop();
        phone = Phone.start();
        assertEquals(german, phone.text(72));
    }

    @Test
    public void job15ExitEndsTheMidlet() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.choose(6);
        phone.await("exit question", () -> phone.state() == 9);
        assertEquals(phone.text(30), phone.shown());
        // SOFT_LEFT confirms the exit question. phone is then cleared, because the MIDlet has
        // already ended and @After must not stop it again.
        phone.press(Phone.SOFT_LEFT);
        phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        phone = null;
    }

    @Test
    public void job16ExtraItemOpensTheInfoUrl() throws Exception {
        final List urls = new ArrayList();
        // The emulator reports the platformRequest for MIDlet-Info-URL through Message listeners,
        // so the listener records its text in urls.
        Message.addListener(new MessageListener() {
            public void showMessage(final int level, final String title, final String text, final Throwable thrown) {
                urls.add(text);
            }
        });
        phone = Phone.fresh().toMenu();
        phone.choose(1);
        phone.await("menu again", () -> phone.state() == 2 && !urls.isEmpty());
        assertTrue(urls.get(0).toString().endsWith("http://localhost/"));
        // exitRequested holds the result of platformRequest, and it stays false here because the
        // platform did not ask the MIDlet to close.
        assertFalse(phone.bool("MainCanvas", "exitRequested"));
    }

    @Test
    public void job17SettingsAndSavedGameSurviveARestart() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.playLevel(0);
        // Two hops reach (6,15). Pausing and leaving saves that position, and the sound toggle
        // that follows is saved at the same time, so both survive the restart.
        phone.hop(Phone.RIGHT, 2);
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        phone.await("menu", () -> phone.state() == 2);
        phone.choose(5);
        phone.await("settings", () -> phone.state() == 8);
        phone.choose(0);
        phone.stop();
        phone = Phone.start();
        assertFalse(phone.bool("SceneManager", "soundEnabled"));
        phone.toMenu();
        phone.choose(0);
        phone.await("continue or new game", () -> phone.state() == 3);
        phone.choose(0);
        phone.await("the restored level", () -> phone.state() == 10 && phone.loaded());
        assertEquals(6, phone.cell()[0]);
    }

    @Test
    public void job18CompletingLevelTenShowsTheEnding() throws Exception {
        phone = Phone.fresh();
        // Setting unlockedLevel to 9 lets the list offer row 9, the tenth level, which playLevel
        // then opens without a story dialog.
        phone.set("GameCanvas2", "unlockedLevel", Integer.valueOf(9));
        phone.toMenu();
        phone.playLevel(9);
        phone.hop(Phone.RIGHT, 8);
        phone.hop(Phone.DOWN, 4);
        phone.await("result", () -> phone.bool(phone.game(), "showingResult"));
        // The last level's result entry is text 79, and the plane-part screen is followed by the
        // ending, text 100, instead of a next level.
        assertEquals(phone.text(79), Phone.labelText(phone.get("GameCanvas2", "currentEntry")));
        phone.press(Phone.SOFT_LEFT);
        phone.await("plane part", () -> phone.bool(phone.game(), "showingPart"));
        phone.press(Phone.SOFT_LEFT);
        phone.await("ending", () -> phone.bool(phone.game(), "showingEnding"));
        assertEquals(phone.text(100), phone.shown());
        phone.press(Phone.SOFT_RIGHT);
        phone.await("menu", () -> phone.state() == 2);
    }

    @Test
    public void job19HidingTheCanvasPausesTheGame() throws Exception {
        phone = Phone.fresh().toMenu();
        phone.playLevel(0);
        // The phone shows another screen over the game, as for a call, then the game again.
        final Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        // The test waits for the canvas's paused flag and also checks that the game put its pause
        // screen up. Showing the canvas again clears paused.
        phone.await("paused", () -> Phone.bool(phone.canvas(), "paused"));
        assertTrue(phone.bool(phone.game(), "showingPause"));
        display.setCurrent((Displayable)phone.canvas());
        phone.await("resumed", () -> !Phone.bool(phone.canvas(), "paused"));
    }
}
