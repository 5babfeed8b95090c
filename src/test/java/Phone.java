import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet jar in MicroEmulator's headless launcher, in this JVM, with a file record store
 * under user.home. The game's classes come from the emulator's MIDlet class loader, so their
 * statics are read by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_0 = 48;

    final MIDlet midlet;
    final ClassLoader loader;

    private Phone(final MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** A first start: the record store is wiped. */
    static Phone fresh() throws Exception {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    /** Starts the MIDlet on what the record store holds, and waits for the title screen. */
    static Phone start() throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", "file", "--classpath", System.getProperty("game.jar"),
                "--propertiesjad", System.getProperty("game.jad"), "GMidlet" });
        final long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before || !"GMidlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        final Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.await("title screen", () -> phone.intOf("MainCanvas", "screenState") == 1);
        return phone;
    }

    /** Ends the game the way its own exit does: the main loop stops and saves the settings. */
    void stop() throws Exception {
        set("MainCanvas", "screenState", Integer.valueOf(-1));
        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Any key on the title screen, once its prompt is up: the main menu. */
    Phone toMenu() throws Exception {
        Thread.sleep(3200);
        press(FIRE);
        await("main menu", () -> state() == 2);
        return this;
    }

    /** Each key pressed and released, held long enough for the game's frames to see it. */
    void press(final int... keys) throws Exception {
        for (int i = 0; i < keys.length; ++i) hold(keys[i], 170);
    }

    void hold(final int key, final long ms) throws Exception {
        final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(170);
    }

    /** Moves the menu cursor to row n from the top, then confirms. */
    void choose(final int n) throws Exception {
        while (intOf("MainCanvas", "selectedIndex") > n) press(UP);
        while (intOf("MainCanvas", "selectedIndex") < n) press(DOWN);
        press(FIRE);
    }

    int state() throws Exception {
        return intOf("MainCanvas", "screenState");
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void await(final String what, final Check check) throws Exception {
        final long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** From the main menu through New game and level row n to play, past the texts before it. */
    void playLevel(final int n) throws Exception {
        choose(0);
        await("level list", () -> state() == 3);
        choose(n);
        await("level loaded", () -> loaded());
        if (n == 0) {
            await("the story", () -> bool(game(), "showingDialog"));
            press(FIRE);
            await("the story to close", () -> !bool(game(), "showingDialog"));
        }
        await("the objective", () -> bool("GameCanvas2", "menuActive"));
        press(FIRE);
        await("the objective to close", () -> !bool("GameCanvas2", "menuActive"));
    }

    /** A level is built and in play (GameCanvas2.run has finished). */
    boolean loaded() throws Exception {
        return game() != null && get("GameCanvas2", "player") != null && !bool(game(), "loading");
    }

    /** The player's 24-px cell as {column, row}. */
    int[] cell() throws Exception {
        final Object player = get("Level", "current");
        return new int[] { (intOf(player, "posX") >> 16) / 24, (intOf(player, "posY") >> 16) / 24 };
    }

    /** Turns to the direction of key if needed, then hops n cells, waiting for each landing. */
    void hop(final int key, final int n) throws Exception {
        final int direction = key == UP ? 0 : key == DOWN ? 1 : key == LEFT ? 2 : 3;
        await("the player to stand", () -> intOf("Level", "state") <= 1);
        if (intOf("Level", "direction") != direction) {
            press(key);
            await("a turn", () -> intOf("Level", "direction") == direction);
        }
        for (int i = 0; i < n; ++i) {
            final int[] from = cell();
            press(key);
            await("a hop", () -> {
                final int[] now = cell();
                return (now[0] != from[0] || now[1] != from[1]) && intOf("Level", "state") <= 1;
            });
        }
    }

    /** Level 1 from its start: along the row of floor, up for the item above it, on to the exit. */
    void finishLevelOne() throws Exception {
        hop(RIGHT, 14);
        hop(UP, 1);
        hop(DOWN, 1);
        hop(RIGHT, 1);
    }

    /** The entity list of SaveState, in draw order. */
    java.util.Vector entities() throws Exception {
        return (java.util.Vector)get("SaveState", "entities");
    }

    /** The first entity other than the player standing in cell (column, row). */
    Object entityAt(final int column, final int row) throws Exception {
        final java.util.Vector all = entities();
        for (int i = 0; i < all.size(); ++i) {
            final Object e = all.elementAt(i);
            if (e != get("Level", "current") && (intOf(e, "posX") >> 16) / 24 == column && (intOf(e, "posY") >> 16) / 24 == row) return e;
        }
        throw new AssertionError("nothing at " + column + "," + row);
    }

    /** The MainCanvas that GMidlet shows. */
    Object canvas() throws Exception {
        return field(midlet.getClass(), "canvas").get(midlet);
    }

    /** The menu music's player exists and is started. */
    boolean musicPlays() throws Exception {
        final Player music = (Player)((Object[])get("SceneManager", "players"))[0];
        return music != null && music.getState() == Player.STARTED;
    }

    /** The running GameCanvas2. */
    Object game() throws Exception {
        return get("GameCanvas2", "instance");
    }

    /** The texts of a Label[] static of MainCanvas. */
    String[] labels(final String name) throws Exception {
        final Object[] labels = (Object[])get("MainCanvas", name);
        final String[] texts = new String[labels.length];
        for (int i = 0; i < labels.length; ++i) texts[i] = labelText(labels[i]);
        return texts;
    }

    static String labelText(final Object label) throws Exception {
        return (String)field(label.getClass(), "text").get(label);
    }

    /** The message on screen (MainCanvas.textLabels), its wrapped lines joined by single spaces. */
    String shown() throws Exception {
        final String[] lines = labels("textLabels");
        final StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) all.append(i > 0 ? " " : "").append(lines[i].trim());
        return all.toString();
    }

    /** A text as shown wrapped: line breaks and runs of spaces become single spaces. */
    static String flat(final String s) {
        return s.replace('\n', ' ').replaceAll(" +", " ").trim();
    }

    String text(final int index) throws Exception {
        return flat(((String[])get("Localization", "strings"))[index]);
    }

    Class type(final String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    Object get(final String cls, final String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    void set(final String cls, final String name, final Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    int intOf(final String cls, final String name) throws Exception {
        return ((Number)get(cls, name)).intValue();
    }

    static int intOf(final Object obj, final String name) throws Exception {
        return ((Number)field(obj.getClass(), name).get(obj)).intValue();
    }

    boolean bool(final String cls, final String name) throws Exception {
        return ((Boolean)get(cls, name)).booleanValue();
    }

    static boolean bool(final Object obj, final String name) throws Exception {
        return ((Boolean)field(obj.getClass(), name).get(obj)).booleanValue();
    }

    int intAt(final String cls, final String name, final int i) throws Exception {
        return Array.getInt(get(cls, name), i);
    }

    Object call(final String cls, final String name, final Object... args) throws Exception {
        for (Class c = type(cls); c != null; c = c.getSuperclass()) {
            final Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; ++i) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    static Field field(final Class cls, final String name) throws Exception {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException ex) {}
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }

    private static void deleteTree(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; ++i) deleteTree(children[i]);
        }
        file.delete();
    }
}
