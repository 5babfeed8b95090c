/*
 * Runs the menus, settings and game shell of a 128x160 game on one thread. `run()` loops about
 * every 75 ms: it derives `justPressed` and `justReleased` from the key bit masks, then calls
 * `updateState()` for the current `screenState`, then repaints through `drawCurrentScreen()` when
 * something changed. `setState()` builds the labels for a screen and switches to it.
 * `returnToMenu()` leads back to the main menu, state 2, and state 10 hands input and drawing to
 * `GameCanvas2`. Settings, best times and a saved game live in one record of the store "lant3", so
 * `readParams()` and `writeParams()` must keep the same field order. Images are byte slices of
 * packed resource files, and only one file is held in memory at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * All state except `paused`, `menuItems` and `stateTimer` is static and shared by every instance.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Indexed by the packed file number passed to `loadImage()`; each entry sets how many bytes
     * are allocated and read for the file "d" + index.
     */
    private static final int[] resourceSizes = { 33079, 35446, 30231, 27277, 11122, 121 };
    /**
     * Key bits that went down since the previous frame, recomputed from `keyState` and
     * `prevKeyState` once per frame.
     */
    private static int justPressed;
    private static int justReleased;
    /**
     * Bit mask of the key currently held, as given by `keyToMask()`. A press replaces it rather
     * than adding to it, so it holds one bit or zero.
     */
    private static int keyState;
    private static int prevKeyState;
    /**
     * Bits of keys released before any frame had seen them pressed. When non-zero, `keyState` is
     * cleared right after the next edge detection, so a quick tap still counts as one press.
     */
    private static int pendingKeys;
    /**
     * While above zero, `keyPressed()` and `keyRepeated()` ignore input; `run()` counts it down by
     * one per loop.
     */
    private static int keysConsumed;
    /**
     * Selects the screen for update and drawing. -1 ends the run loop. 0 and 1 show the two
     * opening images, 2 is the main menu and 10 is gameplay; the other values are the menu's
     * sub-screens built in `setState()`.
     */
    private static int screenState;
    /**
     * Step within the current screen. In state 2, a value of 0 makes `updateMainMenu()` rebuild
     * the menu labels, and `drawMainMenu()` draws nothing until then.
     */
    private static int subState;
    /**
     * While true, `run()` skips updates and `paint()` draws nothing.
     */
    boolean paused;
    /**
     * Set by any handler that changed what is shown; `run()` repaints only if it is set after the
     * update step.
     */
    static boolean needsRepaint;
    private static String titleText;
    private static String subtitleText;
    /**
     * While set, `pause()` and `resume()` leave sound alone, `drawDialog()` draws a box over the
     * screen, and any new key press dismisses it.
     */
    static boolean dialogShown;
    /**
     * Whole contents of the packed file last loaded by `loadImage()`. `loadedImageIndex` says
     * which one and starts at -1, so the first call always reads.
     */
    private static byte[] imageBuffer;
    private static int loadedImageIndex;
    /**
     * Main menu texts. Allocated once with 7 entries when `GMidlet.extendedMenu` is set, otherwise
     * 6.
     */
    String[] menuItems;
    static Font font;
    static int fontHeight;
    /**
     * Vertical gap between menu rows, a third of the line height of label font 0.
     */
    static final int itemSpacing;
    /**
     * Row pitch, line height plus `itemSpacing`. Recomputed by every list draw.
     */
    static int itemStep;
    /**
     * Advance of '0' in label font 1.
     */
    static final int digitWidth;
    /**
     * Width available to wrapped message text: the screen width minus four digit widths.
     */
    static final int wrapWidth;
    /**
     * Set when leaving the title screen and on each return to the menu. The confirm tests ignore a
     * touch only while it is set.
     */
    public static boolean transitioning;
    /**
     * Created on the first game start and reused afterwards through `startLevel()`.
     */
    static GameCanvas2 gameScreen;
    static String[] listItems;
    static String[] listLabels;
    public static final int lineHeight;
    static Image bg;
    static Image selectorImage;
    private static Image bannerImage;
    static Image tileImage;
    static Image scrollArrow;
    int stateTimer;
    static Label titleLabel;
    static Label subtitleLabel;
    /**
     * Height reserved for the title bar row at the bottom of the screen.
     */
    public static final int rowHeight;
    /**
     * Cycles 0..3 and picks which 11-pixel-wide frame of `selectorImage` shows.
     */
    static int animFrame;
    /**
     * Ten best times in seconds, one per level, with zero meaning none recorded. `initLanguage()`
     * allocates it before `readParams()` fills it.
     */
    static int[] bestTimes;
    static String playerName;
    static String playerNameKey;
    /**
     * Indexed as `menuGrid[column][row]`. `columnX` and `columnAlign` hold the x position and
     * anchor of each column.
     */
    static Label[][] menuGrid;
    static int[] columnX;
    static int[] columnAlign;
    /**
     * Number of rows that fit in the last `drawLabelGrid()` call; paged navigation steps by this
     * amount.
     */
    static int pageSize;
    /**
     * -1 means no saved game, -2 is set when the record store was empty, and 0 or more makes
     * screen 3 offer to continue that level.
     */
    public static int savedLevel;
    public static long savedTime;
    public static byte[] savedGame;
    /**
     * Position i matches the resource "lng" + i loaded by `Localization.load()`.
     */
    private static String[] languageNames;
    private static int splashCountdown;
    private static int frameCounter;
    private static int itemPadding;
    static int listMargin;
    /**
     * -1 means no choice has been saved, so `initLanguage()` follows the device locale.
     */
    private static int selectedLanguage;
    static int menuTop;
    static int menuBottom;
    public static boolean exitRequested;
    /**
     * When present, narrows the wrap width and shifts the scroll arrows right by half its width.
     */
    public static Image sideIcon;
    static Label hintLabel;
    /**
     * Shared cursor for both `menuLabels` and `menuGrid`, whichever the current screen uses.
     */
    static int selectedIndex;
    static Label[] menuLabels;
    static Label[] textLabels;
    static int scrollOffset;
    /**
     * Rows per page of `textLabels`. Zero makes the next paged draw compute it from the available
     * height.
     */
    static int pageItemCount;
    
    MainCanvas() {
        // Passing false to `GameCanvas` keeps the key event callbacks below in use.
        super(false);
        this.stateTimer = 0;
        this.setFullScreenMode(true);
        this.paused = false;
        // Reads the record store and loads strings before any frame runs, so saved settings are in
        // place from the first screen.
        initLanguage();
    }
    
    /**
     * Called by the platform when the canvas leaves the display.
     */
    protected final void hideNotify() {
        this.pause();
    }
    
    /**
     * Called by the platform when the canvas is shown again.
     */
    protected final void showNotify() {
        this.resume();
    }
    
    public final void resume() {
    	if(paused){
        	paused = false;
        	needsRepaint = true;
      	}     
    	// Sound restarts only when it is enabled and the screen is neither the splash (state 0)
    	// nor gameplay (state 10), and never while the dialog is up.
    	if(SceneManager.isSoundOn() && screenState >= 1 && screenState != 10) {
            if (MainCanvas.dialogShown) { 
                return;
            }
            SceneManager.resumeAll();
        }
        if (MainCanvas.dialogShown) {
            return;
        }
    }
    
    /**
     * While the dialog is showing, nothing is paused. Otherwise all sound is stopped and released
     * before the paused flag is set, and gameplay shows its pause screen.
     */
    public final void pause() {
    	if(!paused){
    		if (MainCanvas.dialogShown) {
   		     return;
   			}
    		// Sounds are stopped before their resources are released.
    		SceneManager.stopAll();
   			SceneManager.release();   		
   			paused = true;
    		// Acts only during gameplay.
    		pauseGameScreen();
    	}
    }
    
    public static void clearRepaint() {
        needsRepaint = false;
    }
    
    /**
     * Maps a key code to one bit. Game actions are tried first; if `getGameAction()` throws or
     * gives none of these, the raw code is looked up. On a device where a digit key has a game
     * action, that digit yields the direction bit, not its own bit, which is why several handlers
     * test a direction bit and a digit bit together.
     */
    private int keyToMask(final int keyCode) {
        try {
            switch (this.getGameAction(keyCode)) {
                case UP: {
                    return 1;
                }
                case DOWN: {
                    return 2;
                }
                case LEFT: {
                    return 4;
                }
                case RIGHT: {
                    return 8;
                }
                case FIRE: {
                    return 128;
                }
            }
        }
        catch (Exception ex) {}
        // Raw codes map as follows: -1 to -4 give the direction bits 1, 2, 4 and 8; -5 gives 128;
        // -6 gives 16; -7 and -666 give 32; -10 gives 64. Digits 1 to 9 give 256 to 65536, 0 gives
        // 131072, '*' gives 262144 and '#' gives 524288.
        switch (keyCode) {
            case -1: {
                return 1;
            }
            case -2: {
                return 2;
            }
            case -3: {
                return 4;
            }
            case -4: {
                return 8;
            }
            case -5: {
                return 128;
            }
            case -6: {
                return 16;
            }
            case -7:
            case -666: {
                return 32;
            }
            case -10: {
                return 64;
            }
            case KEY_STAR: {
                return 262144;
            }
            case KEY_POUND: {
                return 524288;
            }
            case KEY_NUM0: {
                return 131072;
            }
            case KEY_NUM1: {
                return 256;
            }
            case KEY_NUM2: {
                return 512;
            }
            case KEY_NUM3: {
                return 1024;
            }
            case KEY_NUM4: {
                return 2048;
            }
            case KEY_NUM5: {
                return 4096;
            }
            case KEY_NUM6: {
                return 8192;
            }
            case KEY_NUM7: {
                return 16384;
            }
            case KEY_NUM8: {
                return 32768;
            }
            case KEY_NUM9: {
                return 65536;
            }
            default: {
                return 0;
            }
        }
    }
    
    protected final void keyPressed(final int keyCode) {
        System.out.println("Нажата клавиша" + keyCode);
        if (MainCanvas.keysConsumed > 0) {
            return;
        }
        MainCanvas.keyState = this.keyToMask(keyCode);
        // Re-pressing a key with bit 16 or 32 that was still marked held clears the edge history.
        // The next frame then reports it as a fresh press even if its release was never seen.
        if ((MainCanvas.keyState & (MainCanvas.prevKeyState & 0x30)) != 0x0) {
            MainCanvas.justPressed = 0;
            MainCanvas.prevKeyState = 0;
        }
        
    }
    
    protected final void keyRepeated(final int keyCode) {
        System.out.println("Нажата клавиша" + keyCode);
        if (MainCanvas.keysConsumed > 0) {
            return;
        }
        // A repeat of the held key leaves `keyState` unchanged, so it produces no new edge.
        MainCanvas.keyState = this.keyToMask(keyCode);
    }
    
    protected final void keyReleased(final int keyCode) {
        // A key that a frame has already seen is cleared at once. Otherwise its bit goes to
        // `pendingKeys`, so the press survives until one frame has reported it. Example: a press
        // and release within one 75 ms frame still gives one `justPressed` edge.
        if ((MainCanvas.prevKeyState & this.keyToMask(keyCode)) != 0x0) {
            MainCanvas.keyState &= ~this.keyToMask(keyCode);
        }
        else {
            MainCanvas.pendingKeys |= this.keyToMask(keyCode);
        }
    }
    
    private void updateDialog() {
        if (MainCanvas.dialogShown) {
            // `~0` masks nothing out, so any newly pressed key dismisses the dialog.
            if (((MainCanvas.justPressed & ~0) != 0x0) || isConfirmed()) {
                MainCanvas.dialogShown = false;
                this.resume();
                // Yields repeatedly so other threads can run after `resume()` before track 0 is
                // started.
                for (int i = 0; i < 50; ++i) {
                    Thread.yield();
                }
                if (SceneManager.isSoundOn() && MainCanvas.screenState >= 1 && MainCanvas.screenState != 10) {
                    SceneManager.play(0);
                }
                // All key state is cleared so the press that closed the dialog does not also act
                // on the screen underneath.
                MainCanvas.keyState = 0;
                MainCanvas.justReleased = 0;
                MainCanvas.justPressed = 0;
            }
            MainCanvas.needsRepaint = true;
        }
    }
    
    private static void drawDialog(final Graphics graphics) {
        if (MainCanvas.dialogShown) {
            // The box is centred on y 80 and is two text lines plus 16 pixels high. String 17 sits
            // just above the centre (BOTTOM|HCENTER) and string 0 just below it (TOP|HCENTER).
            graphics.setClip(0, 0, 128, 160);
            final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            final int height = font.getHeight();
            graphics.setColor(16777215);
            final int boxHeight = height * 2 + 16;
            final int boxTop = 80 - boxHeight / 2;
            graphics.fillRoundRect(4, boxTop, 128 - 8, boxHeight, 8, 8);
            graphics.setColor(8066);
            graphics.drawRoundRect(4, boxTop, 128 - 8, boxHeight, 8, 8);
            graphics.setFont(font);
            graphics.setColor(16569093);
            graphics.drawString(Localization.strings[17], 64, 80, 33);
            graphics.setColor(8066);
            graphics.drawString(Localization.strings[0], 64, 82, 17);
        }
    }
    
    public final void run() {
        MainCanvas.screenState = 0;
        MainCanvas.subState = 0;
        long lastTime = System.currentTimeMillis();
        while (MainCanvas.screenState != -1) {
            // Counts down the input lockout once per loop, whether or not paused.
            if (MainCanvas.keysConsumed > 0) {
                --MainCanvas.keysConsumed;
            }
            // `frameTime` is the full time since the previous loop started and is passed on as dt,
            // the elapsed milliseconds.
            final long frameTime = System.currentTimeMillis() - lastTime;
            lastTime = System.currentTimeMillis();
            if (!paused) {
                // Cleared so only requests made during this update trigger a repaint.
                MainCanvas.needsRepaint = false;
                this.updateDialog();
                this.updateState((int)frameTime);
                // When a repaint is served, `paint()` does the edge detection. Otherwise it is
                // done here, so either way `justPressed` and `justReleased` advance exactly once
                // per frame.
                if (MainCanvas.needsRepaint) {
                    MainCanvas.needsRepaint = false;
                    this.repaint();
                    this.serviceRepaints();
                }
                else {
                    MainCanvas.justPressed = (MainCanvas.keyState & ~MainCanvas.prevKeyState);
                    MainCanvas.justReleased = (MainCanvas.prevKeyState & ~MainCanvas.keyState);
                    MainCanvas.prevKeyState = MainCanvas.keyState;
                    // A key released before being seen is dropped now that one frame has reported
                    // its press.
                    if (MainCanvas.pendingKeys != 0) {
                        MainCanvas.keyState = 0;
                    }
                    MainCanvas.pendingKeys = 0;
                }
                Thread.yield();
                try {
                    final long frameSpent;
                    // `frameSpent` measures update plus paint since the loop began and is padded
                    // to 75 ms. Example: 20 ms of work sleeps 55 ms.
                    if ((frameSpent = System.currentTimeMillis() - lastTime) < 75L) {
                        Thread.sleep(75L - frameSpent);
                    }
                    else {
                        Thread.yield();
                    }
                }
                catch (Exception ex) {}
            }
            else {
                Thread.yield();
            }
        }
        // Reached once a handler sets `screenState` to -1. Settings are saved before the MIDlet is
        // destroyed.
        saveParams();
        Thread.yield();
        GMidlet.midlet.destroyApp(true);
    }
    
    /**
     * Splits s into lines no wider than maxWidth pixels in the given font. A line breaks at
     * '\n', otherwise at the last space, otherwise at the overflowing character. Null input gives
     * null and an empty string gives an empty array. maxWidth must be at least the width of 'W',
     * or the capacity estimate divides by zero.
     */
    private static String[] wrapText(final String s, final int maxWidth, final Font font) {
        if (s == null) {
            return null;
        }
        // Initial capacity estimates characters per line from the width of 'W'. Example: 100
        // characters, maxWidth 92 and a 'W' 9 wide give 92 / 9 = 10 per line, so capacity 100 / 10
        // = 10.
        final Vector vector = new Vector(s.length() / (maxWidth / font.charWidth('W')), 10);
        int lineWidth = 0;
        int lineStart = 0;
        int breakAt = 0;
        int pos = 0;
        final char[] charArray;
        final byte[] widths = new byte[(charArray = s.toCharArray()).length];
        // Indexed by the high byte of a char, with each 256-entry row created on first use. A zero
        // entry means not measured yet, so zero-width characters are measured again each time.
        final byte[][] widthCache = new byte[256][];
        // char widths are cached in a two-level table
        for (int i = 0; i < charArray.length; ++i) {
            final int high = charArray[i] >> 8;
            final int low = charArray[i] & 0xFF;
            byte[] widthRow;
            if ((widthRow = widthCache[high]) == null) {
                widthRow = (widthCache[high] = new byte[256]);
            }
            if (widthRow[low] == 0) {
                widthRow[low] = (byte)font.charWidth(charArray[i]);
            }
            widths[i] = widthRow[low];
        }
        // Example with every char 1 wide and maxWidth 4 on "ab cd": the space at 2 becomes
        // `breakAt`, 'c' brings the width to 4, "ab" is emitted and the line restarts at 3. The
        // tail "cd" is added after the loop.
        while (pos < charArray.length) {
            if (charArray[pos] == '\n') {
                vector.addElement(new String(charArray, lineStart, pos - lineStart));
                // The '\n' itself is dropped; the next line starts after it, and a width of zero
                // starts a fresh count.
                lineStart = (breakAt = ++pos);
                lineWidth = 0;
            }
            else {
                if (charArray[pos] == ' ') {
                    breakAt = pos;
                }
                if ((lineWidth += widths[pos]) >= maxWidth) {
                    // The break candidate breakAt equals lineStart when no space has been seen
                    // on this line. A line ending at a space drops that space and starts after it.
                    if (breakAt != lineStart) {
                        vector.addElement(new String(charArray, lineStart, breakAt - lineStart));
                        lineStart = ++breakAt;
                    }
                    else {
                        // With no space to break at, one of . , ! ? ) ; : that is not the last
                        // character may overhang the limit. `pos` moves on without a break and the
                        // next character is tested against the still-growing width.
                        if (pos + 1 < charArray.length) {
                            if (charArray[pos] == '.') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == ',') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == '!') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == '?') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == ')') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == ';') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == ':') {
                                ++pos;
                                continue;
                            }
                        }
                        // Emits the line up to but not including the overflowing character, which
                        // starts the next line.
                        vector.addElement(new String(charArray, lineStart, pos - lineStart));
                        lineStart = pos;
                        breakAt = pos;
                    }
                    // The width is recounted from the new line start up to `pos`, because
                    // characters between the break point and `pos` already belong to the new line.
                    lineWidth = 0;
                    for (int j = lineStart; j <= pos; ++j) {
                        lineWidth += widths[j];
                    }
                }
                ++pos;
            }
        }
        // Emits the unfinished last line. Text ending in '\n' leaves `lineStart` at the length, so
        // no trailing empty line is added.
        if (lineStart < s.length()) {
            vector.addElement(new String(charArray, lineStart, charArray.length - lineStart));
        }
        // Copies the `Vector` into an array of exactly the line count.
        final String[] lines = new String[vector.size()];
        for (int k = 0; k < lines.length; ++k) {
            lines[k] = (String)vector.elementAt(k);
        }
        vector.removeAllElements();
        return lines;
    }
    
    /**
     * This works the same way as wrapText, but widths come from Label.charAdvance for font, and
     * the capacity estimate uses the width of '0'. maxWidth must be at least that width.
     */
    public static String[] wrapTextByFont(final String s, final int maxWidth, final int font) {
        if (s == null) {
            return null;
        }
        // A `Label` font index is used here instead of a `Font` object; font 1 is what
        // `showMessage()` passes.
        final Vector vector = new Vector(s.length() / (maxWidth / Label.charAdvance('0', font)), 10);
        int lineWidth = 0;
        int lineStart = 0;
        int breakAt = 0;
        int pos = 0;
        final char[] charArray;
        final byte[] widths = new byte[(charArray = s.toCharArray()).length];
        final byte[][] widthCache = new byte[256][];
        // char widths are cached in a two-level table
        for (int i = 0; i < charArray.length; ++i) {
            final int high = charArray[i] >> 8;
            final int low = charArray[i] & 0xFF;
            byte[] widthRow;
            if ((widthRow = widthCache[high]) == null) {
                widthRow = (widthCache[high] = new byte[256]);
            }
            if (widthRow[low] == 0) {
                widthRow[low] = (byte)Label.charAdvance(charArray[i], font);
            }
            widths[i] = widthRow[low];
        }
        while (pos < charArray.length) {
            if (charArray[pos] == '\n') {
                vector.addElement(new String(charArray, lineStart, pos - lineStart));
                lineStart = (breakAt = ++pos);
                lineWidth = 0;
            }
            else {
                if (charArray[pos] == ' ') {
                    breakAt = pos;
                }
                // Breaks follow the same rules as `wrapText()`: last space first, else the
                // overflowing character, with the same punctuation overhang.
                if ((lineWidth += widths[pos]) >= maxWidth) {
                    if (breakAt != lineStart) {
                        vector.addElement(new String(charArray, lineStart, breakAt - lineStart));
                        lineStart = ++breakAt;
                    }
                    else {
                        if (pos + 1 < charArray.length) {
                            if (charArray[pos] == '.') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == ',') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == '!') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == '?') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == ')') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == ';') {
                                ++pos;
                                continue;
                            }
                            if (charArray[pos] == ':') {
                                ++pos;
                                continue;
                            }
                        }
                        vector.addElement(new String(charArray, lineStart, pos - lineStart));
                        lineStart = pos;
                        breakAt = pos;
                    }
                    lineWidth = 0;
                    for (int j = lineStart; j <= pos; ++j) {
                        lineWidth += widths[j];
                    }
                }
                ++pos;
            }
        }
        if (lineStart < s.length()) {
            vector.addElement(new String(charArray, lineStart, charArray.length - lineStart));
        }
        final String[] lines = new String[vector.size()];
        for (int k = 0; k < lines.length; ++k) {
            lines[k] = (String)vector.elementAt(k);
        }
        vector.removeAllElements();
        return lines;
    }
    
    public final void paint(final Graphics graphics) {
        // A served repaint advances the key edges here, and `run()` skips its own edge step for
        // that frame.
        MainCanvas.justPressed = (MainCanvas.keyState & ~MainCanvas.prevKeyState);
        MainCanvas.justReleased = (MainCanvas.prevKeyState & ~MainCanvas.keyState);
        MainCanvas.prevKeyState = MainCanvas.keyState;
        if (graphics != null) {
            // The clip is reset each paint because drawing helpers leave narrow clips behind.
            graphics.setClip(0, 0, 128, 160);
            graphics.clipRect(0, 0, 128, 160);
            if (!this.paused) {
                this.drawCurrentScreen(graphics);
                // Drawn after the screen so the dialog stays on top.
                drawDialog(graphics);
            }
        }
        // Same rule as in `run()`: a tapped key is dropped once one frame has reported it.
        if (MainCanvas.pendingKeys != 0) {
            MainCanvas.keyState = 0;
        }
        MainCanvas.pendingKeys = 0;
    }
    
    /**
     * Reads the settings record if one exists. An empty store marks savedLevel as -2. In both
     * cases the settings are then written straight back, so a fresh install ends up with a
     * complete record. Errors are logged and the current values are kept.
     */
    private static final void loadParams() {
        System.out.println("loadParams");
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("lant3", true)) != null && recordStore.getNumRecords() > 0) {
                // Record 1 is the only record `saveParams()` ever writes.
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                // `getRecord()` has already copied the bytes, so the store can be closed before
                // parsing.
                recordStore.closeRecordStore();
                readParams(dataInputStream);
                dataInputStream.close();
            }
            else {
                System.out.println(" empty RecordStore");
                savedLevel = -2;
                recordStore.closeRecordStore();
            }
            // Rewrites the record straight after reading it.
            saveParams();
            return;
        }
        catch (Exception ex) {
            System.out.println("E:loadParams" + ex.getMessage());
            return;
        }
    }
    
    /**
     * Serialises all settings into memory first, so a failure in `writeParams()` leaves the stored
     * record untouched.
     */
    public static final void saveParams() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            writeParams(dataOutputStream);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            try {
                // Deleting and recreating the store keeps exactly one record with id 1. A failed
                // delete, such as a missing store, is ignored.
                RecordStore.deleteRecordStore("lant3");
            }
            catch (Exception ex) {}
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("lant3", true)) != null) {
                // Reached with records present only if the delete failed; record 1 is then
                // overwritten in place.
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, byteArray, 0, byteArray.length);
                }
                else {
                    recordStore.addRecord(byteArray, 0, byteArray.length);
                }
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            System.out.println("E:saveParams" + ex.getMessage());
            return;
        }
    }
    
    /**
     * Used only for its side effect of filling the buffer; the boolean result is not checked by
     * `loadImage()`.
     */
    private static boolean hasResource(final byte[] buffer, final String name) {
        return readResource(buffer, name, 0) >= 0;
    }
    
    /**
     * Skips skip bytes, then reads the resource "/" + name into buffer and returns the number of
     * bytes read. Any exception, including a missing resource, returns -1. The name is resolved
     * from the jar root because of the leading slash.
     */
    public static int readResource(final byte[] buffer, final String name, int skip) {
        try {
            // `name.getClass()` is `String.class`, and the leading "/" makes the name absolute.
            final InputStream resourceAsStream = name.getClass().getResourceAsStream("/" + name);
            while (skip > 0) {
                // `skip()` may skip fewer bytes than asked, so it repeats until the full offset is
                // consumed.
                skip = (int)(skip - resourceAsStream.skip(skip));
            }
            int offset = 0;
            int count;
            // Reads until the buffer is full or the stream ends, so the returned count can be less
            // than `buffer.length`.
            for (; offset < buffer.length && (count = resourceAsStream.read(buffer, offset, buffer.length - offset)) >= 0; offset += count) {
            }
            resourceAsStream.close();
            return offset;
        }
        catch (Exception ex) {
            return -1;
        }
    }
    
    /**
     * Images are slices of the packed resource file "d" + file. offset is the byte offset and
     * length the byte length of the encoded image inside it. Only one file stays buffered at a
     * time, so alternating between files reloads each one. Returns null if the image cannot be
     * decoded.
     */
    public static final Image loadImage(final int offset, final int length, final int file) {
        if (loadedImageIndex != file) {
            // The old buffer is released before the new one is allocated, so two packed files are
            // never referenced at once.
            imageBuffer = null;
            imageBuffer = new byte[resourceSizes[file]];
            // A read that fails leaves zeros in the buffer, and the `createImage()` below then
            // fails and returns null.
            hasResource(imageBuffer, "d" + file);
            loadedImageIndex = file;
        }
        try {
            System.out.println("file:" + file + " loadImage2: " + offset + "|" + length + "MEM+FREE:" + Runtime.getRuntime().freeMemory());
            return Image.createImage(imageBuffer, offset, length);
        }
        catch (Exception ex) {
            System.out.println("E loadImage2: " + offset + "|" + length + ex);
            return null;
        }
    }
    
    public static int getRowHeight() {
        return rowHeight;
    }
    
    private static void initLanguage() {
        // `bestTimes` must exist before `loadParams()`, because `readParams()` writes into it.
        bestTimes = new int[10];
        savedLevel = -1;
        savedTime = 0L;
        try {
            loadParams();
            // A saved language choice overrides the device locale.
            if (selectedLanguage > -1) {
                Localization.load("lng" + selectedLanguage);
                return;
            }
            final String property = System.getProperty("microedition.locale");
            System.out.println("Locale = " + property);
            // Only the first two locale letters count: "en", missing or too short gives lng0, then
            // de, fr, es and it give lng1 to lng4, and anything else falls back to lng0. The order
            // matches `languageNames`.
            if (property == null || property.length() < 2 || property.substring(0, 2).equals("en")) {
                Localization.load("lng0");
                return;
            }
            if (property.substring(0, 2).equals("de")) {
                Localization.load("lng1");
                return;
            }
            if (property.substring(0, 2).equals("fr")) {
                Localization.load("lng2");
                return;
            }
            if (property.substring(0, 2).equals("es")) {
                Localization.load("lng3");
                return;
            }
            if (property.substring(0, 2).equals("it")) {
                Localization.load("lng4");
            }
            else {
                Localization.load("lng0");
            }
        }
        catch (Exception ex) {
            // On failure no language file is loaded and the error is only printed.
            ex.printStackTrace();
            return;
        }
    }
    
    private static void pauseGameScreen() {
        if (MainCanvas.screenState == 10 && MainCanvas.gameScreen != null) {
            MainCanvas.gameScreen.showPause();
        }
    }
    
    /**
     * The slices sit back to back in packed file 1: 0+274=274, 274+1091=1365, 1365+165=1530 and
     * 1530+150=1680, where `returnToMenu()` loads the next slice.
     */
    private static void loadMenuImages() {
        System.out.println("==loadImgMenu==");
        MainCanvas.selectorImage = loadImage(0, 274, 1);
        MainCanvas.bannerImage = loadImage(274, 1091, 1);
        if (MainCanvas.bannerImage == null) {
            System.out.println("==loadImgMenu == null !!!");
        }
        MainCanvas.tileImage = loadImage(1365, 165, 1);
        // The scroll arrow is loaded once and kept across menu reloads.
        if (MainCanvas.scrollArrow == null) {
            MainCanvas.scrollArrow = loadImage(1530, 150, 1);
        }
    }
    
    /**
     * Per-frame state machine. dt is the milliseconds since the previous frame. Gameplay (state 10)
     * hands all input to gameScreen and always repaints.
     */
    private final void updateState(final int dt) {
        MainCanvas.needsRepaint = false;
        if (MainCanvas.screenState == 10) {
            MainCanvas.gameScreen.handleKeys(MainCanvas.justPressed, MainCanvas.keyState, MainCanvas.justReleased, dt);
            MainCanvas.needsRepaint = true;
            return;
        }
        switch (MainCanvas.screenState) {
            case 0: {
                if (MainCanvas.bg == null) {
                	// The first frame in state 0 loads the splash slice and starts a 1000 ms
                	// countdown; later frames count it down.
                	MainCanvas.bg = loadImage(0, 603, 0);
                    MainCanvas.splashCountdown = 1000;
                    MainCanvas.needsRepaint = true;
                    break;
                }
                MainCanvas.splashCountdown -= dt;
                // Leaves once the countdown has run out and more than three frames have passed.
                // With 75 ms frames that takes 14 frames.
                if (++MainCanvas.frameCounter > 3 && MainCanvas.splashCountdown <= 0) {
                    setState(1);
                    break;
                }
                break;
            }
            case 1: {
                if (MainCanvas.bg != null) {
                    // Counts real time when the title image loaded, otherwise a fixed 75 ms per
                    // frame, so the prompt still appears.
                    this.stateTimer += dt;
                }
                else {
                    this.stateTimer += 75;
                }
                // Input is accepted only after three seconds, and any newly pressed key leaves the
                // title.
                if (this.stateTimer > 3000) {
                    MainCanvas.needsRepaint = true;
                    ++MainCanvas.frameCounter;
                    if ((MainCanvas.justPressed & ~0) != 0x0 || isConfirmed()) {
                        MainCanvas.transitioning = true;
                        // The title image is dropped and garbage collected before the menu images
                        // are decoded from another packed file.
                        MainCanvas.bg = null;
                        System.gc();
                        loadMenuImages();
                        // Set directly rather than through `setState()`, so `subState` 0 makes
                        // `updateMainMenu()` build the labels on the next frame.
                        MainCanvas.screenState = 2;
                        MainCanvas.subState = 0;
                        MainCanvas.showTitle(Localization.strings[4], null);
                        MainCanvas.needsRepaint = true;
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                updateMainMenu(dt);
                break;
            }
            case 3: {
                if (MainCanvas.savedLevel > -1) {
                    this.stateTimer += dt;
                    if (this.stateTimer > 120) {
                        this.stateTimer %= 120;
                        // Every 120 ms the selector animation advances one of its four frames; the
                        // remainder carries over to the next tick.
                        MainCanvas.animFrame = (++MainCanvas.animFrame & 0x3);
                        MainCanvas.needsRepaint = true;
                    }
                    updateMenuSelection();
                    // 0x1090 covers bits 16, 128 and 4096, so confirming works with mask 16, with
                    // fire or with key 5.
                    if ((MainCanvas.justPressed & 0x1090) != 0x0 || (isTouchActive() && !MainCanvas.transitioning)) {
                        if (MainCanvas.selectedIndex == 0) {
                            MainCanvas.needsRepaint = true;
                            SceneManager.stopAll();
                            if (MainCanvas.gameScreen != null) {
                                // An existing game screen is reused, with the saved level and
                                // elapsed time copied in before it restarts.
                                GameCanvas2.levelIndex = MainCanvas.savedLevel;
                                GameCanvas2.elapsedMs = savedTime;
                                MainCanvas.gameScreen.startLevel();
                            }
                            else {
                            	MainCanvas.gameScreen = new GameCanvas2(MainCanvas.savedLevel);
                            }
                            MainCanvas.screenState = 10;
                            MainCanvas.subState = 0;
                            break;
                        }
                        if (MainCanvas.selectedIndex == 1) {
                            // Discards the saved game and rebuilds this screen, which then lists
                            // levels instead of the continue and new options.
                            MainCanvas.savedLevel = -1;
                            MainCanvas.savedGame = null;
                            Counter.count = 0;
                            setState(3);
                            break;
                        }
                        break;
                    }
                    else {
                        if (checkReturnToMenu()) {
                            break;
                        }
                        break;
                    }
                }
                else {
                    this.stateTimer += dt;
                    if (this.stateTimer > 120) {
                        this.stateTimer %= 120;
                        MainCanvas.animFrame = (++MainCanvas.animFrame & 0x3);
                        MainCanvas.needsRepaint = true;
                    }
                    updateMenuSelection();
                    if ((MainCanvas.justPressed & 0x1090) != 0x0 || (isTouchActive() && !MainCanvas.transitioning)) {
                        MainCanvas.needsRepaint = true;
                        SceneManager.stopAll();
                        if (MainCanvas.gameScreen != null) {
                            // List row i is level i, since `setState(3)` builds rows 0 through
                            // `unlockedLevel`.
                            GameCanvas2.levelIndex = MainCanvas.selectedIndex;
                            MainCanvas.gameScreen.startLevel();
                        }
                        else {
                        	MainCanvas.gameScreen = new GameCanvas2(MainCanvas.selectedIndex);
                        }
                        MainCanvas.screenState = 10;
                        MainCanvas.subState = 0;
                        break;
                    }
                    else if (checkReturnToMenu()) {
                        break;
                    }
                    break;
                }
            }
            case 5: {
                // The best-times table pages a screenful at a time.
                handleMenuNav(true);
                if (checkReturnToMenu()) {
                    break;
                }
                break;
            }
            case 6: {
                scrollLabels(MainCanvas.textLabels, MainCanvas.pageItemCount);
                if (checkReturnToMenu()) {
                    break;
                }
                break;
            }
            case 7: {
                scrollLabels(MainCanvas.textLabels, MainCanvas.pageItemCount);
                if (checkReturnToMenu()) {
                    break;
                }
                break;
            }
            case 8: {
                this.stateTimer += dt;
                if (this.stateTimer > 120) {
                    this.stateTimer %= 120;
                    MainCanvas.animFrame = (++MainCanvas.animFrame & 0x3);
                    MainCanvas.needsRepaint = true;
                }
                handleMenuNav(false);
                if ((MainCanvas.justPressed & 0x1090) != 0x0 || (isTouchActive() && !MainCanvas.transitioning)) {
                    if (MainCanvas.selectedIndex == 0) {
                        // The new label shows the state just switched to, matching `setState(8)`,
                        // which picks string 11 when sound is on and 12 when it is off.
                        int soundLabel;
                        if (SceneManager.isSoundOn()) {
                            SceneManager.soundOff();
                            soundLabel = 12;
                        }
                        else {
                            SceneManager.soundOn();
                            SceneManager.play(0);
                            soundLabel = 11;
                        }
                        // Saved straight away so the sound choice survives even if the game is
                        // killed.
                        saveParams();
                        MainCanvas.menuGrid[0][0] = new Label(Localization.strings[soundLabel], 1);
                        MainCanvas.needsRepaint = true;
                    }
                    else if (MainCanvas.selectedIndex == 1) {
                        setState(11);
                    }
                }
                if (checkReturnToMenu()) {
                    break;
                }
                break;
            }
            case 9: {
                if (checkReturnToMenu()) {
                    break;
                }
                // Bit 16 ends the run loop, which then saves and destroys the MIDlet.
                if ((MainCanvas.justPressed & 0x10) != 0x0 || isTouchActive()) {
                    SceneManager.stopAll();
                    MainCanvas.screenState = -1;
                    break;
                }
                break;
            }
            case 11: {
                this.stateTimer += dt;
                if (this.stateTimer > 120) {
                    this.stateTimer %= 120;
                    MainCanvas.animFrame = (++MainCanvas.animFrame & 0x3);
                    MainCanvas.needsRepaint = true;
                }
                handleMenuNav(false);
                if ((MainCanvas.justPressed & 0x1090) != 0x0 || (isTouchActive() && !MainCanvas.transitioning)) {
                    try {
                    	MainCanvas.selectedLanguage = MainCanvas.selectedIndex;
                        // An `IOException` leaves the previous strings loaded, while the choice is
                        // still stored.
                        Localization.load("lng" + MainCanvas.selectedLanguage);
                    }
                    catch (IOException ex) {}
                    saveParams();
                    // Rebuilds the main menu texts so they appear in the new language.
                    this.buildMenuItems();
                    MainCanvas.subState = 0;
                    setState(8);
                }
                // `checkReturnToMenu()` has already switched to the main menu, and `setState(8)`
                // then overrides that, so backing out of the language list lands on the settings
                // screen.
                if (checkReturnToMenu()) {
                    setState(8);
                    break;
                }
                break;
            }
            case 12: {
                updateExitPrompt();
                break;
            }
        }
    }
    
    /**
     * Builds the content for screen state and then switches to it. The switch always resets
     * subState and requests a repaint. Screens not listed here switch without building anything.
     */
    private static void setState(final int state) {
        switch (state) {
            case 8: {
                int soundLabel;
                if (SceneManager.isSoundOn()) {
                    soundLabel = 11;
                }
                else {
                    soundLabel = 12;
                }
                // One column with two rows (sound toggle, language) centred at x 64; anchor 1 is
                // HCENTER.
                final String[][] columns = new String[1][];
                columns[0] = new String[2];
                columns[0] [0] = new String(Localization.strings[soundLabel]);
                columns[0] [1] = new String(Localization.strings[106]);
                final int[] columnXs = new int[1];
                columnXs[0] = 64;
                final int[] anchors = new int[1];
                anchors[0] = 1;
                setMenu(columns, columnXs, anchors, 0);
                hintLabel = new Label(Localization.strings[76], 0);
                showTitle(Localization.strings[9], Localization.strings[5]);
                break;
            }
            case 3: {
                MainCanvas.scrollOffset = 0;
                MainCanvas.listItems = null;
                // With a saved game the list offers strings 84 and 83. Otherwise it lists
                // `unlockedLevel` + 1 levels; for example, `unlockedLevel` 2 gives three rows
                // numbered 1 to 3.
                if (MainCanvas.savedLevel > -1) {
                    MainCanvas.listItems = new String[2];
                    MainCanvas.listItems[0] = Localization.strings[84];
                    MainCanvas.listItems[1] = Localization.strings[83];
                }
                else {
                    MainCanvas.listItems = new String[GameCanvas2.unlockedLevel + 1];
                    for (int j = 0; j < GameCanvas2.unlockedLevel + 1; ++j) {
                        MainCanvas.listItems[j] = Localization.strings[6] + " " + (j + 1);
                    }
                }
                setLabels(MainCanvas.listItems, 0);
                showTitle(Localization.strings[4], Localization.strings[5]);
                break;
            }
            case 5: {
                showTitle(null, Localization.strings[5]);
                MainCanvas.scrollOffset = 0;
                MainCanvas.listItems = null;
                MainCanvas.listLabels = null;
                MainCanvas.listItems = new String[MainCanvas.bestTimes.length + 1];
                MainCanvas.listLabels = new String[MainCanvas.bestTimes.length + 1];
                // Eleven rows: one per level, showing "--:--" where no time is stored, plus a
                // total row formatted with hours. Example: 65 and 70 seconds give "01:05", "01:10"
                // and a total of "00:02:15".
                int totalTime = 0;
                for (int k = 0; k < MainCanvas.bestTimes.length; ++k) {
                    totalTime += MainCanvas.bestTimes[k];
                    if (MainCanvas.bestTimes[k] != 0) {
                        MainCanvas.listItems[k] = formatTime(MainCanvas.bestTimes[k], false);
                    }
                    else {
                        MainCanvas.listItems[k] = "--:--";
                    }
                    MainCanvas.listLabels[k] = Localization.strings[6] + " " + (k + 1);
                }
                MainCanvas.listItems[MainCanvas.bestTimes.length] = formatTime(totalTime, true);
                MainCanvas.listLabels[MainCanvas.bestTimes.length] = Localization.strings[8];
                final String[][] columns = new String[2][];
                columns[0] = MainCanvas.listLabels;
                columns[1] = MainCanvas.listItems;
                final int[] columnXs = new int[2];
                // Labels are left-anchored at x 14 (LEFT is 4) and times right-anchored at x 113
                // (RIGHT is 8).
                columnXs[0] = 14;
                columnXs[1] = 113;
                final int[] anchors = new int[2];
                anchors[0] = 4;
                anchors[1] = 8;
                setMenu(columns, columnXs, anchors, 0);
                break;
            }
            case 6: {
                MainCanvas.scrollOffset = 0;
                MainCanvas.listItems = null;
                showMessage(null, Localization.strings[27]);
                showTitle(null, Localization.strings[5]);
                break;
            }
            case 7: {
                MainCanvas.scrollOffset = 0;
                MainCanvas.listItems = null;
                // The same text is wrapped here into `listItems`, and again through
                // `showMessage()` into `textLabels`, which the paged drawing uses.
                MainCanvas.listItems = wrapText(Localization.strings[71] + "\n" + Localization.strings[29] + " " + GMidlet.appVersion + "\n"
                		+ Localization.strings[1], 92, MainCanvas.font);
                showMessage(null, Localization.strings[71] + "\n" + Localization.strings[29] + " " + GMidlet.appVersion + "\n"  + Localization.strings[1]);
                showTitle(null, Localization.strings[5]);
                break;
            }
            case 1: {
                MainCanvas.bg = null;
                // The title image is the slice right after the splash slice in packed file 0,
                // which ends at byte 603.
                MainCanvas.bg = loadImage(603, 14809, 0);
                MainCanvas.hintLabel = new Label(Localization.strings[0], 1);
                MainCanvas.needsRepaint = true;
                new BackgroundView();
                // Settings are read again here before sound is initialised and track 0 starts.
                loadParams();
                SceneManager.init();
                SceneManager.play(0);
                break;
            }
            case 11: {
                final String[][] columns = new String[1][];
                columns[0] = new String[MainCanvas.languageNames.length];
                for (int l = 0; l < MainCanvas.languageNames.length; ++l) {
                    columns[0] [l] = MainCanvas.languageNames[l];
                }
                final int[] columnXs = new int[1];
                columnXs[0] = 64;
                final int[] anchors = new int[1];
                anchors[0] = 1;
                setMenu(columns, columnXs, anchors, 0);
                break;
            }
            case 9: {
                showMessage(null, Localization.strings[30]);
                showTitle(Localization.strings[2], Localization.strings[3]);
                break;
            }
        }
        MainCanvas.screenState = state;
        MainCanvas.subState = 0;
        MainCanvas.needsRepaint = true;
    }
    
    static boolean checkReturnToMenu() {
        return returnToMenu(false);
    }
    
    private static boolean returnToMenu(final boolean force) {
        // Without `force`, it proceeds only on a fresh press of bit 32, since `isLoading()` is
        // false here.
        if (!force && (MainCanvas.justPressed & 0x20) == 0x0 && (!isLoading() || MainCanvas.transitioning)) {
            return false;
        }
        MainCanvas.transitioning = true;
        // Each value matches the index of the screen left in the non-extended main menu;
        // `updateMainMenu()` itself only tells 0 apart from the rest.
        switch (MainCanvas.screenState) {
            case 12: {
                MainCanvas.subState = 0;
                break;
            }
            case 3: {
                MainCanvas.subState = 0;
                break;
            }
            case 5: {
                MainCanvas.subState = 1;
                break;
            }
            case 6: {
                MainCanvas.subState = 2;
                break;
            }
            case 7: {
                MainCanvas.subState = 3;
                break;
            }
            case 9: {
                MainCanvas.subState = 5;
                break;
            }
            case 10: {
                break;
            }
            case 11: {
                MainCanvas.subState = 0;
                break;
            }
            case 8: {
                MainCanvas.subState = 4;
                break;
            }
            default: {
                MainCanvas.subState = 0;
                break;
            }
        }
        MainCanvas.screenState = 2;
        // Drops the hint and text labels of the screen being left.
        clearLabels();
        showTitle(Localization.strings[4], null);
        MainCanvas.needsRepaint = true;
        SceneManager.play(0);
        // When `GameCanvas2.suppressInput` is set, the running game is written to the record store
        // on the way out.
        if (GameCanvas2.suppressInput) {
            saveGameState();
        }
        if (GameCanvas2.artSet != 0x0) {
        	// The background tile is reloaded from packed file 1 whenever `GameCanvas2.artSet` is
        	// non-zero.
        	BackgroundView.tileImage = loadImage(1680, 3457, 1);
        }
        return true;
    }
    
    /**
     * The level and elapsed time are copied into savedLevel and savedTime because those are the
     * fields writeParams persists. Screen 3 copies them back into GameCanvas2 when the game is
     * continued.
     */
    private static void saveGameState() {
    	System.out.println("saving");
        savedLevel = GameCanvas2.levelIndex;
        savedTime = GameCanvas2.elapsedMs;
        // Stored by `writeParams()` as a length-prefixed block that `readParams()` restores.
        savedGame = SaveState.serialize();
        saveParams();
    }
    
    /**
     * GMidlet.midlet.openInfoUrl() is called with exitRequested cleared first. If it does not set
     * the flag, the menu comes back at once. If it does, a scrollable message is shown in the next
     * substate.
     */
    private static void updateExitPrompt() {
        switch (MainCanvas.subState) {
            case 0: {
            	MainCanvas.exitRequested = false;
                // Sound stops before the external call.
                SceneManager.stopAll();
                
                GMidlet.midlet.openInfoUrl();
                
                if (!MainCanvas.exitRequested) {
                    returnToMenu(true);
                    break;
                }
                showMessage(null, Localization.strings[108]);
                showTitle(null, Localization.strings[5]);
                ++MainCanvas.subState;
                MainCanvas.needsRepaint = true;
                break;
            }
            case 1: {
                scrollLabels(MainCanvas.textLabels, MainCanvas.pageItemCount);
                checkReturnToMenu();
                break;
            }
        }
    }
    
    private final void drawExitPromptScreen(final Graphics graphics) {
        // A screen value above -1 makes `drawScreenFrame()` draw the hint label, if any.
        drawScreenFrame(graphics, 7);
        drawPagedList(graphics, 64, 10, 160 - getRowHeight() * 2, 1);
    }
    
    private void buildMenuItems() {
        // The array is allocated once, and the texts are refilled on every call so a language
        // change shows up.
        if (this.menuItems == null) {
        	if(GMidlet.extendedMenu){
        		this.menuItems = new String[7];
        	} else {
        		this.menuItems = new String[6];
        	}                  
        }
        int n = 0;
        this.menuItems[n++] = Localization.strings[72];
        // With `extendedMenu`, string 107 is inserted at index 1 and every later item moves down
        // one. `updateMainMenu()` has a matching index map for each layout.
        if(GMidlet.extendedMenu){
        	this.menuItems[n++] = Localization.strings[107];
        }
        this.menuItems[n++] = Localization.strings[73];
        this.menuItems[n++] = Localization.strings[74];
        this.menuItems[n++] = Localization.strings[75];
        this.menuItems[n++] = Localization.strings[76];
        this.menuItems[n] = Localization.strings[77];
        setLabels(this.menuItems, 0);
    }
    
    private final void updateMainMenu(final int dt) {
        if (MainCanvas.subState == 0) {
            buildMenuItems();
            ++MainCanvas.subState;
        }
        this.stateTimer += dt;
        if (this.stateTimer > 120) {
            this.stateTimer %= 120;
            MainCanvas.animFrame = (++MainCanvas.animFrame & 0x3);
            MainCanvas.needsRepaint = true;
        }
        updateMenuSelection();
        // `isTouchActive()` is false here, so only the confirm key bits lead past this check.
        final boolean confirmed = (MainCanvas.justPressed & 0x1090) != 0x0 || (isTouchActive() && !MainCanvas.transitioning);
        if (!confirmed) {
            if (!isTouchActive()) {
                return;
            }
            if (MainCanvas.transitioning) {
                return;
            }
        }
        final int selectedIndex = MainCanvas.selectedIndex;
        // The hint is assigned after `setState()` so it replaces any hint that call set. The
        // extended entry leading to state 12 gets none.
        MainCanvas.hintLabel = null;	
        if(GMidlet.extendedMenu){
        	switch (selectedIndex) {
        	case 0: {
                setState(3);
                MainCanvas.hintLabel = new Label(Localization.strings[72], 0);
                break;
            }
        case 1: {
            setState(12);
            
            break;
        }
        case 2: {
            setState(5);
            MainCanvas.hintLabel = new Label(Localization.strings[73], 0);
            break;
        }
        case 3: {
            setState(6);
            MainCanvas.hintLabel = new Label(Localization.strings[74], 0);
            break;
        }
        case 4: {
            setState(7);
            MainCanvas.hintLabel = new Label(Localization.strings[75], 0);
            break;
        }
        case 5: {
            setState(8);
            MainCanvas.hintLabel = new Label(Localization.strings[76], 0);
            break;
        }
        case 6: {
            setState(9);
            MainCanvas.hintLabel = new Label(Localization.strings[77], 0);
            break;
        }
    }
        } else {
        switch (selectedIndex) {
            case 0: {
                setState(3);
                MainCanvas.hintLabel = new Label(Localization.strings[72], 0);
                break;
            }
            case 1: {
                setState(5);
                MainCanvas.hintLabel = new Label(Localization.strings[73], 0);
                break;
            }
            case 2: {
                setState(6);
                MainCanvas.hintLabel = new Label(Localization.strings[74], 0);
                break;
            }
            case 3: {
                setState(7);
                MainCanvas.hintLabel = new Label(Localization.strings[75], 0);
                break;
            }
            case 4: {
                setState(8);
                MainCanvas.hintLabel = new Label(Localization.strings[76], 0);
                break;
            }
            case 5: {
                setState(9);
                MainCanvas.hintLabel = new Label(Localization.strings[77], 0);
                break;
            }
        }
    }
        MainCanvas.needsRepaint = true;
    }
    
    private final void drawMainMenu(final Graphics graphics) {
        // Nothing is drawn until `updateMainMenu()` has built the labels for this visit.
        if (MainCanvas.subState == 0) {
            return;
        }
        drawScreenFrame(graphics, -1);
        // The list starts half a line from the top and ends two title rows above the bottom, plus
        // two pixels.
        drawMenuColumnAt(graphics, Label.lineHeightFor(0) / 2, 160 - getRowHeight() * 2 + 2);
    }
    
    private static void drawMenuColumnAt(final Graphics graphics, final int top, final int bottom) {
        drawMenuList(graphics, top, bottom);
    }
    
    /**
     * Draws as many menu labels as fit between y top and y bottom, vertically centred. The window
     * keeps the selection in the middle, clamped to the list ends. Example: 6 labels, 4 visible,
     * selection 5 gives start max(0, 5 - 2) = 3, and 3 + 4 >= 6 clamps it to 2.
     */
    private static void drawMenuList(final Graphics graphics, final int top, final int bottom) {
        if (MainCanvas.menuLabels == null) {
            return;
        }
        MainCanvas.itemStep = MainCanvas.menuLabels[0].getLineHeight() + MainCanvas.itemSpacing;
        int rows;
        // Rows that fit: the height plus one gap, divided by the pitch. Example: top 5, bottom
        // 130, gap 4 and pitch 16 give 129 / 16 = 8 rows, capped at the label count.
        if ((rows = (bottom - top + MainCanvas.itemSpacing) / MainCanvas.itemStep) > MainCanvas.menuLabels.length) {
            rows = MainCanvas.menuLabels.length;
        }
        // Centres the block of rows: the free height minus the block height, which has one gap
        // fewer than rows, is halved.
        int i = top + ((bottom - top) - (MainCanvas.itemStep * rows - MainCanvas.itemSpacing)) / 2;
        int first;
        if ((first = Math.max(0, MainCanvas.selectedIndex - rows / 2)) + rows >= MainCanvas.menuLabels.length) {
            first = MainCanvas.menuLabels.length - rows;
        }
        for (int j = 0; j < rows; ++j) {
            MainCanvas.menuLabels[j + first].draw(graphics, 64, i, 17);
            if (j + first == MainCanvas.selectedIndex && MainCanvas.selectorImage != null) {
                // The selector sits 11 pixels left of the centred text and is vertically centred
                // on the line.
                final int selectorX = 64 - MainCanvas.menuLabels[j + first].getTextWidth() / 2 - 11;
                final int selectorY = MainCanvas.menuLabels[j + first].getLineHeight() / 2 - 5;
                graphics.setClip(selectorX, i + selectorY, 11, MainCanvas.selectorImage.getHeight());
                // Shifting the strip left by `animFrame` × 11 puts one frame inside the 11-pixel
                // clip.
                graphics.drawImage(MainCanvas.selectorImage, selectorX - MainCanvas.animFrame * 11, i + selectorY, 20);
            }
            i += MainCanvas.itemStep;
        }
        drawScrollArrows(graphics, first > 0, first >= 0 && first < MainCanvas.menuLabels.length - rows, 0);
    }
    
    private static void setMenu(final String[][] columns, final int[] columnXs, final int[] anchors, final int selectedIndex) {
        // Old rows and columns are nulled before the new grid replaces them.
        if (MainCanvas.menuGrid != null) {
            for (int i = 0; i < MainCanvas.menuGrid.length; ++i) {
                for (int j = 0; j < MainCanvas.menuGrid[i].length; ++j) {
                    MainCanvas.menuGrid[i] [j] = null;
                }
                MainCanvas.menuGrid[i] = null;
            }
            MainCanvas.menuGrid = null;
        }
        MainCanvas.menuGrid = new Label[columns.length][];
        for (int k = 0; k < MainCanvas.menuGrid.length; ++k) {
            MainCanvas.menuGrid[k] = new Label[columns[k].length];
            for (int l = 0; l < MainCanvas.menuGrid[k].length; ++l) {
                // Every cell uses label font 1.
                MainCanvas.menuGrid[k] [l] = new Label(columns[k] [l], 1);
            }
        }
        MainCanvas.columnX = new int[columnXs.length];
        System.arraycopy(columnXs, 0, MainCanvas.columnX, 0, columnXs.length);
        MainCanvas.columnAlign = new int[anchors.length];
        System.arraycopy(anchors, 0, MainCanvas.columnAlign, 0, anchors.length);
        MainCanvas.selectedIndex = selectedIndex;
    }
    
    /**
     * With paged set, the cursor moves a page at a time and stands for the middle of the visible
     * page. It starts at pageSize / 2 instead of 0. An out-of-range index is reset to 0 first.
     */
    private static void handleMenuNav(final boolean paged) {
        if (MainCanvas.menuGrid == null || MainCanvas.menuGrid [0] == null) {
            return;
        }
        if (MainCanvas.selectedIndex < 0 || MainCanvas.selectedIndex >= MainCanvas.menuGrid [0].length) {
            MainCanvas.selectedIndex = 0;
        }
        if (MainCanvas.selectedIndex <= 0 && paged) {
            MainCanvas.selectedIndex = MainCanvas.pageSize / 2;
        }
        // 0x201 is the up bit or key 2, and 0x8002 is the down bit or key 8. Up wins when both are
        // pressed in one frame.
        if ((MainCanvas.justPressed & 0x201) != 0x0) {
            moveSelectionUp(paged);
            return;
        }
        if ((MainCanvas.justPressed & 0x8002) != 0x0) {
            moveSelectionDown(paged);
        }
    }
    
    private static void moveSelectionDown(final boolean paged) {
        if (paged) {
            // Paged moves stop at the last row. Example: 11 rows with `pageSize` 6 move the cursor
            // 3 → 9 → 10.
            MainCanvas.selectedIndex += MainCanvas.pageSize;
            if (MainCanvas.selectedIndex > MainCanvas.menuGrid [0].length - 1) {
                MainCanvas.selectedIndex = MainCanvas.menuGrid [0].length - 1;
            }
        }
        else {
            // Single steps wrap from the last row to the first.
            ++MainCanvas.selectedIndex;
            if (MainCanvas.selectedIndex > MainCanvas.menuGrid [0].length - 1) {
                MainCanvas.selectedIndex = 0;
            }
        }
        MainCanvas.needsRepaint = true;
    }
    
    private static void moveSelectionUp(final boolean paged) {
        if (paged) {
            MainCanvas.selectedIndex -= MainCanvas.pageSize;
            if (MainCanvas.selectedIndex < 0) {
                // Going above the top puts the cursor back at the middle of the first page, capped
                // by the row count.
                MainCanvas.selectedIndex = Math.min(MainCanvas.pageSize / 2, MainCanvas.menuGrid [0].length);
            }
        }
        else {
            --MainCanvas.selectedIndex;
            if (MainCanvas.selectedIndex < 0) {
                // Single steps wrap from the first row to the last.
                MainCanvas.selectedIndex = MainCanvas.menuGrid [0].length - 1;
            }
        }
        MainCanvas.needsRepaint = true;
    }
    
    private static void drawMenuGrid(final Graphics graphics, final int top, final int bottom, final int n3, final boolean selector) {
        // Draws the stored grid with its stored columns and anchors, menu row spacing and no row
        // image.
        drawLabelGrid(graphics, MainCanvas.menuGrid, MainCanvas.columnX, MainCanvas.columnAlign, top, bottom, MainCanvas.itemSpacing, null, selector);
    }
    
    /**
     * Draws a table where columns[k] is column k and columns[0].length is the row count. Column k
     * is drawn at x columnXs[k] with anchor anchors[k] plus TOP. It also stores pageSize, menuTop
     * and menuBottom, which navigation and other screens read afterwards, so paging uses the size
     * from the last draw.
     */
    private static void drawLabelGrid(final Graphics graphics, final Label[][] columns, final int[] columnXs, final int[] anchors, final int top, final int bottom, final int spacing, final Image image, final boolean selector) {
        if (columns == null) {
            return;
        }
        int height;
        if (image != null) {
            height = image.getHeight();
        }
        else {
            // Without a row image, the pitch comes from the first label's line height.
            height = columns[0] [0].getLineHeight();
        }
        MainCanvas.itemStep = height + spacing;
        // `pageSize` keeps the full capacity; `rows` is then capped by the real row count.
        MainCanvas.pageSize = (bottom - top + spacing) / MainCanvas.itemStep;
        int rows = MainCanvas.pageSize;
        if (rows > columns[0].length) {
            rows = columns[0].length;
        }
        int i = top + ((bottom - top) - (MainCanvas.itemStep * rows - spacing)) / 2;
        int first;
        // Keeps the selection in the middle of the window, clamped at both ends, as in
        // `drawMenuList()`.
        if ((first = Math.max(0, MainCanvas.selectedIndex - rows / 2)) + rows >= columns[0].length) {
            first = columns[0].length - rows;
        }
        MainCanvas.menuTop = i;
        MainCanvas.menuBottom = i + MainCanvas.itemStep * rows;
        graphics.setClip(0, 0, 128, 160);
        for (int j = 0; j < rows; ++j) {
            if (image != null) {
                // A row image is centred horizontally on x 64 and vertically on the row's text.
                graphics.drawImage(image, 64, i - (height - columns[0] [j + first].getLineHeight()) / 2, 17);
            }
            for (int k = 0; k < columns.length; ++k) {
                // Each cell gets its column anchor plus TOP (0x10).
                columns[k] [j + first].draw(graphics, columnXs[k], i, anchors[k] | 0x10);
            }
            if (selector && j + first == MainCanvas.selectedIndex) {
                int selectorX = columnXs[0] - 11;
                // The selector starts 11 pixels left of column 0's text: half the text width
                // further left for HCENTER (1), the full width for RIGHT (8).
                if ((anchors[0] & 0x1) != 0x0) {
                    selectorX -= columns[0] [j + first].getTextWidth() / 2;
                }
                else if ((anchors[0] & 0x8) != 0x0) {
                    selectorX -= columns[0] [j + first].getTextWidth();
                }
                if (MainCanvas.selectorImage != null) {
                    final int selectorY = columns[0] [j + first].getLineHeight() / 2 - MainCanvas.selectorImage.getHeight();
                    graphics.setClip(selectorX, i + selectorY, 11, MainCanvas.selectorImage.getHeight());
                    graphics.drawImage(MainCanvas.selectorImage, selectorX - MainCanvas.animFrame * 11, i + selectorY, 20);
                }
            }
            i += MainCanvas.itemStep;
        }
        // Arrow visibility is judged from `menuGrid` and `pageSize`, not from the `columns`
        // argument.
        drawScrollArrows(graphics, first > 0, first < MainCanvas.menuGrid[0].length - MainCanvas.pageSize, 0);
    }
    
    /**
     * scrollArrow holds the up arrow in its top half and the down arrow in its bottom half.
     * hasAbove means earlier rows exist and hasBelow means later rows exist. When only one holds,
     * the image is clipped to one half and shifted so that half lands in the same place.
     */
    private static void drawScrollArrows(final Graphics graphics, final boolean hasAbove, final boolean hasBelow, final int lift) {
        graphics.setClip(0, 0, 128, 160);
        if ((!hasAbove && !hasBelow) || MainCanvas.scrollArrow == null) {
            return;
        }
        int shiftX = 0;
        if(sideIcon != null){
        	shiftX  = MainCanvas.sideIcon.getWidth() >> 1;
        }
        final int halfHeight = MainCanvas.scrollArrow.getHeight() / 2;
        final int width = MainCanvas.scrollArrow.getWidth();
        // The arrows sit just above the bottom title row, raised by lift pixels, and are shifted
        // right by half the width of sideIcon when there is one.
        final int arrowY = 160 - MainCanvas.scrollArrow.getHeight() - getRowHeight() - 1 - lift;
        if (hasAbove && hasBelow) {
            graphics.drawImage(MainCanvas.scrollArrow, 64 + shiftX, arrowY, 17);
        }
        else {
            graphics.setClip(64 + shiftX - width / 2, arrowY + halfHeight / 2, width, halfHeight);
            graphics.drawImage(MainCanvas.scrollArrow, 64 + shiftX - width / 2, arrowY - (hasBelow ? halfHeight : 0) + halfHeight / 2, 20);
            graphics.setClip(0, 0, 128, 160);
        }
    }
    
    /**
     * Same drawing as `drawScrollArrows()`; `drawPagedListOffset()` uses this one.
     */
    private static void drawScrollHint(final Graphics graphics, final boolean hasAbove, final boolean hasBelow, final int lift) {
        graphics.setClip(0, 0, 128, 160);
        if ((!hasAbove && !hasBelow) || MainCanvas.scrollArrow == null) {
            return;
        }
        int shiftX = 0;
        if(sideIcon != null){
        	shiftX = MainCanvas.sideIcon.getWidth() >> 1;
        }
        final int halfHeight = MainCanvas.scrollArrow.getHeight() / 2;
        final int width = MainCanvas.scrollArrow.getWidth();
        final int arrowY = 160 - MainCanvas.scrollArrow.getHeight() - getRowHeight() - 1 - lift;
        if (hasAbove && hasBelow) {
            graphics.drawImage(MainCanvas.scrollArrow, 64 + shiftX, arrowY, 17);
        }
        else {
            graphics.setClip(64 + shiftX - width / 2, arrowY + halfHeight / 2, width, halfHeight);
            graphics.drawImage(MainCanvas.scrollArrow, 64 + shiftX - width / 2, arrowY - (hasBelow ? halfHeight : 0) + halfHeight / 2, 20);
            graphics.setClip(0, 0, 128, 160);
        }
    }
    
    private final void drawCurrentScreen(final Graphics graphics) {
        if (graphics == null) {
            return;
        }
        if (MainCanvas.screenState == 10) {
            // Gameplay draws itself first, and the title bars go on top.
            MainCanvas.gameScreen.paint(graphics);
            drawTitleBars(graphics);
            return;
        }
        switch (MainCanvas.screenState) {
            case 2: {
                this.drawMainMenu(graphics);
                return;
            }
            case 3: {
                this.drawLevelListScreen(graphics);
                return;
            }
            case 5: {
                this.drawBestTimesScreen(graphics);
                return;
            }
            case 6: {
                this.drawHelpScreen(graphics);
                return;
            }
            case 7: {
                this.drawAboutScreen(graphics);
                return;
            }
            case 8: {
                this.drawSettingsScreen(graphics);
                return;
            }
            case 11: {
                this.drawLanguageScreen(graphics);
                return;
            }
            case 12: {
                this.drawExitPromptScreen(graphics);
                return;
            }
            case 9: {
                this.drawQuitScreen(graphics);
                break;
            }
            case 0: {
                // The splash is drawn on a white screen, centred by anchor 3 (VCENTER|HCENTER).
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
                if (MainCanvas.bg != null) {
                    graphics.drawImage(MainCanvas.bg, 64, 80, 3);
                    
                    return;
                }
                break;
            }
            case 1: {
                final int promptTop = 160 - Label.lineHeightFor(1) * 5 / 2;
                if (MainCanvas.bg != null) {
                    graphics.drawImage(MainCanvas.bg, 0, 0, 20);
                }
                // After the three-second wait, the prompt band blinks, shown for 5 frames of every
                // 10. It is two lines high and sits above the bottom.
                if (this.stateTimer > 3000 && MainCanvas.frameCounter % 10 < 5) {
                    graphics.setColor(85);
                    graphics.fillRect(0, promptTop, 128, Label.lineHeightFor(1) * 2);
                    MainCanvas.hintLabel.draw(graphics, 64, 160 - Label.lineHeightFor(1) * 2, 17);
                    return;
                }
                break;
            }
        }
    }
    
    public static void showTitle(final String title, final String subtitle) {
        // Old labels are cleared before being replaced. A null text leaves that side of the title
        // bar empty.
        if (MainCanvas.titleLabel != null) {
        	MainCanvas.titleLabel.clear();
        }
        MainCanvas.titleLabel = null;
        if (MainCanvas.subtitleLabel != null) {
        	MainCanvas.subtitleLabel.clear();
        }
        MainCanvas.subtitleLabel = null;
        MainCanvas.titleText = title;
        MainCanvas.subtitleText = subtitle;
        if (MainCanvas.titleText != null) {
        	MainCanvas.titleLabel = new Label(MainCanvas.titleText, 1);
        }
        if (MainCanvas.subtitleText != null) {
        	MainCanvas.subtitleLabel = new Label(MainCanvas.subtitleText, 1);
        }
        MainCanvas.needsRepaint = true;
    }
    
    private void drawScreenFrame(final Graphics graphics, final int screen) {
    	// Layers are background, border, optional hint, then title bars. A negative screen value,
    	// as the main menu passes, skips the hint.
    	BackgroundView.drawBackground(graphics);
        drawBorder(graphics);
        if (screen > -1) {
            if (MainCanvas.hintLabel != null) {
            	MainCanvas.hintLabel.draw(graphics, 64, 2, 17);
            }
        }
        drawTitleBars(graphics);
        graphics.setClip(0, 0, 128, 160);
    }
    
    private static void drawBorder(final Graphics graphics) {
        // Vertical edges are 6-pixel-wide strips at x 10 and x 112, tiled every 13 pixels, with
        // the clip stopping them at y 158.
        for (int i = 2; i < 158; i += 13) {
            graphics.setClip(10, i, 6, 13);
            graphics.clipRect(0, 0, 128, 158);
            graphics.drawImage(MainCanvas.tileImage, 10, i, 20);
            graphics.setClip(112, i, 6, 13);
            graphics.clipRect(0, 0, 128, 158);
            graphics.drawImage(MainCanvas.tileImage, 112, i, 20);
        }
        for (int j = 2; j < 126; j += 13) {
            graphics.setClip(j, 10, 13, 6);
            graphics.clipRect(0, 0, 126, 160);
            // Transform 4, `Sprite.TRANS_MIRROR_ROT270`, turns the 6x13 tile region into a 13x6
            // strip for the top and bottom edges at y 10 and y 144.
            graphics.drawRegion(MainCanvas.tileImage, 0, 0, 6, 13, 4, j, 10, 20);
            graphics.setClip(j, 144, 13, 6);
            graphics.clipRect(0, 0, 126, 160);
            graphics.drawRegion(MainCanvas.tileImage, 0, 0, 6, 13, 4, j, 144, 20);
        }
        // The four corners are 6x6 clips into the tile image, shifted so a different part of the
        // image shows.
        graphics.setClip(10, 11, 6, 6);
        graphics.drawImage(MainCanvas.tileImage, 10, -2, 20);
        graphics.setClip(112, 11, 6, 6);
        graphics.drawImage(MainCanvas.tileImage, 112, -2, 20);
        graphics.setClip(10, 145, 6, 6);
        graphics.drawImage(MainCanvas.tileImage, 10, 132, 20);
        graphics.setClip(112, 145, 6, 6);
        graphics.drawImage(MainCanvas.tileImage, 112, 132, 20);
        graphics.setClip(0, 0, 128, 160);
    }
    
    private void drawLevelListScreen(final Graphics graphics) {
        drawScreenFrame(graphics, 3);
        graphics.setClip(0, 0, 128, 160);
        int top = 10;
        if (MainCanvas.hintLabel != null) {
            // The list starts below the hint label when there is one.
            top = 10 + MainCanvas.hintLabel.getLineHeight();
        }
        drawMenuColumnAt(graphics, top, 160 - getRowHeight() * 2 + 2);
    }
    
    private void drawBestTimesScreen(final Graphics graphics) {
        drawTextList(graphics);
    }
    
    private void drawTextList(final Graphics graphics) {
        drawScreenFrame(graphics, 4);
        MainCanvas.menuTop = 10;
        if (MainCanvas.hintLabel != null) {
            MainCanvas.menuTop += MainCanvas.hintLabel.getLineHeight();
        }
        // Without a selector, the table may extend down to just above one title row.
        MainCanvas.menuBottom = 160 - getRowHeight();
        drawMenuGrid(graphics, MainCanvas.menuTop, MainCanvas.menuBottom, MainCanvas.digitWidth, false);
    }
    
    private void drawHelpScreen(final Graphics graphics) {
        drawScreenFrame(graphics, 6);
        // `hintLabel` must be set here; `updateMainMenu()` sets it when this screen is chosen.
        drawPagedList(graphics, 64, 10 + MainCanvas.hintLabel.getLineHeight(), 160 - getRowHeight() * 2, 1);
    }
    
    public static void drawPagedList(final Graphics graphics, final int x, int top, final int bottom, final int anchor) {
        if (MainCanvas.textLabels == null || MainCanvas.textLabels [0] == null) {
            return;
        }
        final int rowStep = MainCanvas.textLabels [0].getLineHeight() + MainCanvas.itemPadding;
        if (MainCanvas.pageItemCount == 0) {
            // Computed once per message, because `showMessage()` resets it to zero.
            MainCanvas.pageItemCount = (bottom - top + MainCanvas.itemPadding) / rowStep;
        }
        // Centres the page vertically. Example: a height of 120, 7 rows with a pitch of 16 and
        // padding 1 give (120 − 112 + 1) >> 1 = 4.
        top += (bottom - top - MainCanvas.pageItemCount * rowStep + MainCanvas.itemPadding >> 1);
        if (MainCanvas.textLabels.length < MainCanvas.pageItemCount) {
            // A message shorter than a page is pushed down by half the height of its missing rows.
            top += (MainCanvas.pageItemCount - MainCanvas.textLabels.length) * rowStep / 2;
        }
        int row = MainCanvas.scrollOffset;
        int shown = 0;
        while (row < MainCanvas.textLabels.length && shown < MainCanvas.pageItemCount) {
            if (MainCanvas.textLabels [row] != null) {
            	// 0xD keeps only the horizontal anchor bits (1, 4, 8), and TOP is added.
            	MainCanvas.textLabels[row].draw(graphics, x, top, 0x10 | (0xD & anchor));
            }
            top += rowStep;
            ++row;
            ++shown;
        }
        drawScrollArrows(graphics, MainCanvas.scrollOffset > 0, MainCanvas.scrollOffset + MainCanvas.pageItemCount < MainCanvas.textLabels.length, 0);
    }
    
    public static void drawPagedListOffset(final Graphics graphics, final int x, int top, final int bottom, final int anchor) {
        if (MainCanvas.textLabels == null || MainCanvas.textLabels [0] == null) {
            return;
        }
        final int rowStep = MainCanvas.textLabels [0].getLineHeight() + MainCanvas.itemPadding;
        if (MainCanvas.pageItemCount == 0) {
            // Unlike `drawPagedList()`, the page is not centred; `listMargin` is reserved above
            // and below the rows.
            MainCanvas.pageItemCount = (bottom - top + MainCanvas.itemPadding - 2 * MainCanvas.listMargin) / rowStep;
        }
        top += MainCanvas.listMargin;
        if (MainCanvas.textLabels.length < MainCanvas.pageItemCount) {
            top += (MainCanvas.pageItemCount - MainCanvas.textLabels.length) * rowStep / 2;
        }
        int row = MainCanvas.scrollOffset;
        int shown = 0;
        while (row < MainCanvas.textLabels.length && shown < MainCanvas.pageItemCount) {
            if (MainCanvas.textLabels [row] != null) {
            	MainCanvas.textLabels[row].draw(graphics, x, top, 0x10 | (0xD & anchor));
            }
            top += rowStep;
            ++row;
            ++shown;
        }
        drawScrollHint(graphics, MainCanvas.scrollOffset > 0, MainCanvas.scrollOffset + MainCanvas.pageItemCount < MainCanvas.textLabels.length, 0);
    }
    
    /**
     * Splits time as seconds. With withHours set the result is HH:MM:SS, for example 3725 gives
     * "01:02:05". Otherwise it is MM:SS with minutes not wrapped at an hour, for example 125 gives
     * "02:05".
     */
    static String formatTime(final int time, final boolean withHours) {
        String s = "";
        if (withHours) {
            final int seconds = time % 60;
            final int hours = time / 3600;
            final int minutes = time % 3600 / 60;
            s = s + hours / 10 + hours % 10 + ":" + minutes / 10 + minutes % 10 + ":" + seconds / 10 + seconds % 10;
        }
        else {
            final int seconds = time % 60;
            // Minutes are not wrapped at an hour, so 6000 seconds gives minutes 100 and the string
            // "100:00".
            final int minutes = time / 60;
            s = s + minutes / 10 + minutes % 10 + ":" + seconds / 10 + seconds % 10;
        }
        return s;
    }
    
    private void drawAboutScreen(final Graphics graphics) {
        drawScreenFrame(graphics, 7);
        // Uses the same layout as the help screen, so `hintLabel` must be set.
        drawPagedList(graphics, 64, 10 + MainCanvas.hintLabel.getLineHeight(), 160 - getRowHeight() * 2, 1);
    }
    
    private void drawSettingsScreen(final Graphics graphics) {
        drawScreenFrame(graphics, 8);
        MainCanvas.menuTop = 10;
        if (MainCanvas.hintLabel != null) {
            MainCanvas.menuTop += MainCanvas.hintLabel.getLineHeight();
        }
        MainCanvas.menuBottom = 160 - getRowHeight() * 2;
        // Same layout as the language screen, with the animated selector beside the current row.
        drawMenuGrid(graphics, MainCanvas.menuTop, MainCanvas.menuBottom, MainCanvas.digitWidth, true);
    }
    
    private void drawLanguageScreen(final Graphics graphics) {
        drawScreenFrame(graphics, 8);
        MainCanvas.menuTop = 10;
        if (MainCanvas.hintLabel != null) {
            MainCanvas.menuTop += MainCanvas.hintLabel.getLineHeight();
        }
        MainCanvas.menuBottom = 160 - getRowHeight() * 2;
        drawMenuGrid(graphics, MainCanvas.menuTop, MainCanvas.menuBottom, MainCanvas.digitWidth, true);
    }
    
    private void drawQuitScreen(final Graphics graphics) {
        drawScreenFrame(graphics, 9);
        // Text runs from y 10 to one title row above the bottom. Anchor 3 reduces to HCENTER once
        // `drawPagedList()` masks it.
        drawPagedList(graphics, 64, 10, 160 - getRowHeight(), 3);
    }
    
    private static void drawTitleBars(final Graphics graphics) {
        int left = 0;
        int width;
        int height;
        if (MainCanvas.bannerImage != null) {
            // `width` is half the banner width, and `height` is the margin that centres a line of
            // label font 1 inside the banner height.
            width = MainCanvas.bannerImage.getWidth() / 2;
            height = (MainCanvas.bannerImage.getHeight() - Label.lineHeightFor(1)) / 2;
        }
        else {
            width = 1;
            height = 1;
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setFont(MainCanvas.font);
        if (MainCanvas.titleText != null && MainCanvas.titleLabel != null) {
            if (MainCanvas.bannerImage != null) {
                // The title sits on the banner at the bottom-left: centred on it when narrower
                // than the banner, otherwise left-aligned at the screen edge.
                graphics.drawImage(MainCanvas.bannerImage, 0, 160, 36);
                if (MainCanvas.bannerImage.getWidth() > MainCanvas.titleLabel.getTextWidth()) {
                    MainCanvas.titleLabel.draw(graphics, left + width, 160 - height, 33);
                }
                else {
                    MainCanvas.titleLabel.draw(graphics, 0, 160 - height, 36);
                }
            }
            else {
                MainCanvas.titleLabel.draw(graphics, width, 160 - height, 36);
            }
        }
        if (MainCanvas.subtitleText == null || MainCanvas.subtitleLabel == null) {
            return;
        }
        if (MainCanvas.bannerImage != null) {
            // Transform 2, `Sprite.TRANS_MIRROR`, draws a mirrored banner at the bottom-right for
            // the subtitle.
            graphics.drawRegion(MainCanvas.bannerImage, 0, 0, MainCanvas.bannerImage.getWidth(), MainCanvas.bannerImage.getHeight(), 2, 128, 160, 40);
        }
        if (MainCanvas.bannerImage != null) {
            if (MainCanvas.bannerImage.getWidth() > MainCanvas.subtitleLabel.getTextWidth()) {
                MainCanvas.subtitleLabel.draw(graphics, 128 - width, 160 - height, 33);
                return;
            }
            MainCanvas.subtitleLabel.draw(graphics, 128, 160 - height, 40);
            return;
        }
        else {
            MainCanvas.subtitleLabel.draw(graphics, 128, 160 - height, 40);
        }
    }
    
    static final void drawShadowText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        graphics.setFont(MainCanvas.font);
        // The shadow is drawn one pixel right and one pixel right-and-down before the main text
        // goes on top.
        graphics.setColor(1196809);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, anchor);
    }
    
    private static void readParams(final DataInputStream dataInputStream) throws IOException {
        // The field order is fixed and must match `writeParams()`: sound flag, level, time, save
        // block, counter, unlocked level, ten times, two strings, language, then `Plane` data.
        if (dataInputStream.readBoolean()) {
            SceneManager.soundOn();
        }
        else {
            SceneManager.soundOff();
        }
        MainCanvas.savedLevel = dataInputStream.readInt();
        MainCanvas.savedTime = dataInputStream.readLong();
        int length;
        // A length of zero means no save block, and then `savedGame` keeps its current value.
        if ((length = dataInputStream.readInt()) > 0) {
            MainCanvas.savedGame = null;
            MainCanvas.savedGame = new byte[length];
            dataInputStream.readFully(MainCanvas.savedGame);
        }
        Counter.count = dataInputStream.readInt();
        GameCanvas2.unlockedLevel = dataInputStream.readInt();
        // The number of times read comes from the current array length, so changing `bestTimes`
        // makes older records misread.
        for (int i = 0; i < MainCanvas.bestTimes.length; ++i) {
            MainCanvas.bestTimes[i] = dataInputStream.readInt();
        }
        MainCanvas.playerName = dataInputStream.readUTF();
        MainCanvas.playerNameKey = dataInputStream.readUTF();
        selectedLanguage = dataInputStream.readInt();
        Plane.readVisibility(dataInputStream);
    }
    
    private static void writeParams(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeBoolean(SceneManager.isSoundOn());
        dataOutputStream.writeInt(MainCanvas.savedLevel);
        dataOutputStream.writeLong(MainCanvas.savedTime);
        // A null or empty save is written as length 0 with no bytes.
        if (MainCanvas.savedGame != null && MainCanvas.savedGame.length > 0) {
            dataOutputStream.writeInt(MainCanvas.savedGame.length);
            dataOutputStream.write(MainCanvas.savedGame);
        }
        else {
            dataOutputStream.writeInt(0);
        }
        dataOutputStream.writeInt(Counter.count);
        dataOutputStream.writeInt(GameCanvas2.unlockedLevel);
        for (int i = 0; i < MainCanvas.bestTimes.length; ++i) {
            dataOutputStream.writeInt(MainCanvas.bestTimes[i]);
        }
        dataOutputStream.writeUTF(MainCanvas.playerName);
        dataOutputStream.writeUTF(MainCanvas.playerNameKey);
        dataOutputStream.writeInt(selectedLanguage);
        Plane.writeVisibility(dataOutputStream);
    }
    
    /**
     * Always false here, so every touch branch in the handlers stays inactive.
     */
    static boolean isTouchActive() {
        return false;
    }
    
    /**
     * Always false, so `returnToMenu()` reacts only to bit 32 or to `force`.
     */
    static boolean isLoading() {
        return false;
    }
    
    /**
     * Always false, so only key edges confirm or dismiss.
     */
    private static boolean isConfirmed() {
        return false;
    }
    
    private static void setLabels(final String[] texts, final int selectedIndex) {
        if (MainCanvas.menuLabels != null) {
            for (int i = 0; i < MainCanvas.menuLabels.length; ++i) {
            	MainCanvas.menuLabels[i] = null;
            }
            MainCanvas.menuLabels = null;
        }
        MainCanvas.menuLabels = new Label[texts.length];
        for (int j = 0; j < MainCanvas.menuLabels.length; ++j) {            
            // Menu labels use label font 0.
            MainCanvas.menuLabels[j] = new Label(texts[j], 0);
        }
        MainCanvas.selectedIndex = selectedIndex;
    }
    
    private static void clearLabels() {
    	MainCanvas.hintLabel = null;
        if (MainCanvas.textLabels != null) {
            for (int i = 0; i < MainCanvas.textLabels.length; ++i) {
            	MainCanvas.textLabels[i] = null;
            }
            MainCanvas.textLabels = null;
        }
    }
    
    public static void showMessage(final String title, final String body) {
        clearLabels();
        if (title != null) {
            MainCanvas.hintLabel = new Label(title, 0);
        }
        // The wrap width shrinks by the width of `sideIcon` when present, and lines are measured
        // in label font 1.
        final String[] lines = wrapTextByFont(body, MainCanvas.wrapWidth - ((MainCanvas.sideIcon != null) ? MainCanvas.sideIcon.getWidth() : 0), 1);
        MainCanvas.textLabels = new Label[lines.length];
        for (int i = 0; i < MainCanvas.textLabels.length; ++i) {
        	MainCanvas.textLabels[i] = new Label(lines[i], 1);
        }
        // Starts at the top, and a zero page size makes the next paged draw recompute rows per
        // page.
        MainCanvas.pageItemCount = (MainCanvas.scrollOffset = 0);
    }
    
    private static void updateMenuSelection() {
        if (MainCanvas.menuLabels == null) {
            return;
        }
        // An out-of-range cursor, left over from another screen's list, is reset to 0 first.
        if (MainCanvas.selectedIndex < 0 || MainCanvas.selectedIndex >= MainCanvas.menuLabels.length) {
            MainCanvas.selectedIndex = 0;
        }
        // Up (bit 1 or key 2) and down (bit 2 or key 8) wrap around both ends.
        if ((MainCanvas.justPressed & 0x201) != 0x0) {
            --MainCanvas.selectedIndex;
            if (MainCanvas.selectedIndex < 0) {
            	MainCanvas.selectedIndex = MainCanvas.menuLabels.length - 1;
            }
            MainCanvas.needsRepaint = true;
            return;
        }
        if ((MainCanvas.justPressed & 0x8002) != 0x0) {
            ++MainCanvas.selectedIndex;
            if (MainCanvas.selectedIndex > MainCanvas.menuLabels.length - 1) {
            	MainCanvas.selectedIndex = 0;
            }
            MainCanvas.needsRepaint = true;
        }
    }
    
    /**
     * Scrolls a page of pageRows rows. It does nothing when everything fits on the first page.
     * Moving up clamps at 0, and moving down only happens while rows remain beyond the page.
     */
    static void scrollLabels(final Label[] labels, final int pageRows) {
        if (labels == null) {
            return;
        }
        // A list that fits on the first page ignores scroll keys.
        if (MainCanvas.scrollOffset == 0 && MainCanvas.scrollOffset + pageRows >= labels.length) {
            return;
        }
        if ((MainCanvas.justPressed & 0x201) != 0x0) {
        	MainCanvas.scrollOffset -= pageRows;
            if (MainCanvas.scrollOffset < 0) {
            	MainCanvas.scrollOffset = 0;
            }
            MainCanvas.needsRepaint = true;
        }
        else if ((MainCanvas.justPressed & 0x8002) != 0x0 && MainCanvas.scrollOffset + pageRows < labels.length) {
        	MainCanvas.scrollOffset += pageRows;
        	MainCanvas.needsRepaint = true;
        }
    }
    
    /**
     * Same paging as `scrollLabels()`, applied to `textLabels` and `pageItemCount`.
     */
    static void scrollTextLines() {
        if (MainCanvas.textLabels == null) {
            return;
        }
        if (MainCanvas.scrollOffset == 0 && MainCanvas.scrollOffset + MainCanvas.pageItemCount >= MainCanvas.textLabels.length) {
            return;
        }
        if ((MainCanvas.justPressed & 0x201) != 0x0) {
        	MainCanvas.scrollOffset -= MainCanvas.pageItemCount;
            if (MainCanvas.scrollOffset < 0) {
            	MainCanvas.scrollOffset = 0;
            }
            MainCanvas.needsRepaint = true;
        }
        else if ((MainCanvas.justPressed & 0x8002) != 0x0 && MainCanvas.scrollOffset + MainCanvas.pageItemCount < MainCanvas.textLabels.length) {
        	MainCanvas.scrollOffset += MainCanvas.pageItemCount;
        	MainCanvas.needsRepaint = true;
        }
    }
    
    static {
    	MainCanvas.justPressed = 0;
    	MainCanvas.justReleased = 0;
    	MainCanvas.keyState = 0;
    	MainCanvas.prevKeyState = 0;
    	MainCanvas.pendingKeys = 0;
    	MainCanvas.keysConsumed = 0;
    	MainCanvas.screenState = 0;
    	MainCanvas.subState = 0;
    	MainCanvas.loadedImageIndex = -1;
    	// Order matters: `fontHeight` comes before `lineHeight` and `rowHeight`, `itemSpacing`
    	// before `itemStep`, and `digitWidth` before `wrapWidth`. Example: a line height of 12
    	// gives a spacing of 4 and a step of 16.
    	MainCanvas.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    	MainCanvas.fontHeight = MainCanvas.font.getHeight();
    	itemSpacing = Label.lineHeightFor(0) / 3;
    	MainCanvas.itemStep = Label.lineHeightFor(0) + MainCanvas.itemSpacing;
    	digitWidth = Label.charAdvance('0', 1);
    	// Example: a digit width of 6 gives 128 − 24 = 104 pixels.
    	wrapWidth = 128 - 4 * MainCanvas.digitWidth;
    	MainCanvas.transitioning = false;
    	lineHeight = MainCanvas.fontHeight + 2;
    	MainCanvas.bg = null;
    	rowHeight = MainCanvas.fontHeight + 2;
    	MainCanvas.animFrame = 0;
    	MainCanvas.playerName = "";
    	// `writeUTF()` needs both strings non-null, so they start as real strings.
    	MainCanvas.playerNameKey = "name";
    	MainCanvas.languageNames = new String[] { "English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano" };
    	MainCanvas.splashCountdown = 0;
    	MainCanvas.frameCounter = 0;
    	MainCanvas.exitRequested = false;
    	// The padding is an eighth and the list margin half of the label font 1 line height.
    	MainCanvas.itemPadding = Label.lineHeightFor(1) * 1 / 8;
    	MainCanvas.listMargin = Label.lineHeightFor(1) / 2;
    	MainCanvas.selectedLanguage = -1;
    	MainCanvas.menuTop = 0;
    	// Defaults span the whole screen until a list draw sets real bounds.
    	MainCanvas.menuBottom = 160;
    	MainCanvas.scrollOffset = 0;
    	MainCanvas.pageItemCount = 0;
    }
}
