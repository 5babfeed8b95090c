/*
 * Runs the game's full-screen MIDP canvas. A fixed-rate loop in run() turns key callbacks into
 * bitmasks, advances a screen state machine (splash, intro, main menu, sub-screens, gameplay) and
 * repaints only when an update asks for it. Key callbacks write keyState, and once per tick either
 * paint or the loop derives pressedKeys and releasedKeys from it; the next updateState call reads
 * those bits. Menu, table and paged-text screens share static buffers (menuEntries, menuRows,
 * pagedEntries) and a single selectedIndex, which setState fills before switching state and the
 * draw methods lay out. Settings, progress and language are stored as one record-store blob, and
 * readState and writeState must keep its fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is built with key-event suppression turned off, so the keyPressed, keyRepeated and
 * keyReleased callbacks deliver input. Nearly all screen and input state is static and shared by
 * every instance; paused, menuItems and animTimer are the only instance fields.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * All layout arithmetic assumes this fixed 320x240 surface. X_MID and Y_MID are its halves and
     * serve as the centre anchor for most drawing.
     */
    private static final int SCREEN_WIDTH = 320;
    private static final int SCREEN_HEIGHT = 240;
    private static final int X_MID = 160;
    private static final int Y_MID = 120;

    /**
     * Setting state to this value ends the while loop in run(), which then saves parameters and
     * destroys the MIDlet.
     */
    private static final int STATE_EXIT = -1;
    private static final int SCREEN_SPLASH = 0;
    private static final int SCREEN_INTRO = 1;
    private static final int SCREEN_MENU = 2;
    private static final int SCREEN_NEW_GAME = 3;
    private static final int SCREEN_HIGHSCORES = 5;
    private static final int SCREEN_INFO = 6;
    private static final int SCREEN_CREDITS = 7;
    private static final int SCREEN_SETTINGS = 8;
    private static final int SCREEN_EXIT = 9;
    private static final int SCREEN_GAMEPLAY = 10;
    private static final int SCREEN_LANGUAGE = 11;
    private static final int SCREEN_EXTRA = 12;

    // key bit masks produced by keyToMask
    private static final int KEY_UP = 1;
    /**
     * Each mask is a single bit, so held keys can be OR-ed into one int and edges found with
     * bitwise operations. keyToMask returns the other digits, '*' and '#' as literal bits that
     * have no named constant here.
     */
    private static final int KEY_DOWN = 2;
    private static final int KEY_LEFT = 4;
    private static final int KEY_RIGHT = 8;
    private static final int KEY_SOFT_LEFT = 16;
    private static final int KEY_SOFT_RIGHT = 32;
    private static final int KEY_FIRE = 128;
    private static final int KEY_NUM2 = 512;
    private static final int KEY_NUM5 = 4096;
    private static final int KEY_NUM8 = 32768;

    /**
     * Byte sizes of the packed files "d0" to "d5", indexed by loadImage's idx. loadImage allocates
     * a buffer of exactly this size, and readResource stops when the buffer is full, so each entry
     * caps how much of its file is read.
     */
    private static final int[] resourceSizes = {55991, 73499, 41406, 53470, 11122, 121};
    /**
     * Bits that went down between the last two edge computations. Update code reads them as
     * one-shot key presses.
     */
    private static int pressedKeys = 0;
    /**
     * Bits that went up between the last two edge computations.
     */
    private static int releasedKeys = 0;
    /**
     * Keys currently held, written by the key callbacks. keyPressed replaces the whole mask, so
     * only the most recently pressed key is tracked.
     */
    private static int keyState = 0;
    /**
     * Snapshot of keyState from the previous edge computation. Comparing it with keyState yields
     * pressedKeys and releasedKeys.
     */
    private static int prevKeyState = 0;
    /**
     * Keys released before any edge computation saw them held. keyState is kept set for one more
     * computation so that a quick tap still yields a press, then it is cleared.
     */
    private static int pendingKeys = 0;
    /**
     * While positive, keyPressed and keyRepeated ignore input. The run loop decrements it once per
     * tick.
     */
    private static int inputLockTicks = 0;
    private static int state = 0;
    /**
     * Per-screen step counter. In the main menu, 0 means the entries must be rebuilt (which resets
     * the selection) and drawing is skipped; any other value keeps the current entries.
     */
    private static int subState = 0;
    /**
     * Set by pause() when the canvas is hidden. While it is set, run() skips updates and paint()
     * draws nothing.
     */
    boolean paused = false;
    /**
     * Raised by any update that changes what is on screen. run() repaints only when it is set, and
     * clears it before each update.
     */
    static boolean redrawNeeded = false;
    /**
     * Texts for the bottom-left and bottom-right labels drawn by drawTitleLabels. Null leaves that
     * corner empty.
     */
    private static String titleText = null;
    private static String subtitleText = null;
    /**
     * While set, updateState freezes screen logic except for dismissal, pause() does nothing, and
     * a message box is drawn over the screen.
     */
    static boolean overlayVisible = false;
    /**
     * Holds one whole packed file so several images can be cut from it. loadedResourceIndex
     * records which file it holds, and -1 means none.
     */
    private static byte[] imageBuffer;
    private static int loadedResourceIndex = -1;
    /**
     * Main menu labels, sized once at 6 or 7 entries and refilled by buildMenu.
     */
    String[] menuItems;
    static Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
    static int fontHeight = font.getHeight();
    /**
     * Vertical gap between list rows: a third of the height of bitmap font 0.
     */
    static final int itemSpacing = BitmapText.fontHeight( 0 ) / 3;
    /**
     * Row pitch for list drawing. drawScrollColumn and drawMenuRows recompute it from the actual
     * entry height on every draw.
     */
    static int rowHeight = BitmapText.fontHeight( 0 ) + itemSpacing;
    static final int digitWidth = BitmapText.charWidth( '0', 1 );
    /**
     * Wrap width for paged text: screen width less four digit widths of bitmap font 1.
     */
    static final int textWidth = SCREEN_WIDTH - 4 * digitWidth;
    public static boolean busy = false;
    static GameView gameView;
    static String[] menuLabels;
    static String[] menuValues;
    public static final int lineHeight = fontHeight + 2;
    static Image titleImage = null;
    static Image selectionMarker;
    private static Image menuBanner;
    static Image borderTile;
    static Image scrollArrow;
    private int animTimer = 0;
    static BitmapText titleLabel;
    static BitmapText subtitleLabel;
    /**
     * Height reserved for the bottom label bar. Draw methods subtract one or two of these from the
     * screen height to keep lists clear of it.
     */
    public static final int menuRowHeight = fontHeight + 2;
    /**
     * Animation frame 0 to 3 of the selection marker, advanced every 120 ms by the menu updates.
     * It selects a 15-pixel-wide frame from the selectionMarker strip.
     */
    static int spinnerFrame = 0;
    /**
     * Best time in seconds for each of 10 levels; 0 means no time recorded. It is allocated in
     * initLanguage before loadParams reads into it.
     */
    static int[] slotTimes;
    static String playerName = "";
    static String defaultName = "name";
    /**
     * Table cells indexed as menuRows[column][row]. Every column must have as many rows as column
     * 0, because drawing indexes all columns with column 0's row range.
     */
    static BitmapText[][] menuRows;
    /**
     * x anchor position of each table column. columnWidths holds each column's Graphics anchor
     * flags, not a width.
     */
    static int[] columnX;
    static int[] columnWidths;
    /**
     * Number of table rows that fit on screen, recorded by drawMenuRows and used for page jumps in
     * navigateMenu.
     */
    static int pageSize;
    /**
     * -1 when there is no saved game, -2 after loadParams finds an empty store, and a value above
     * -1 when a saved game can be continued.
     */
    public static int currentLevel;
    public static long elapsedTime;
    public static byte[] savedState;
    /**
     * Position in this array matches the "lng" + index language resource and the stored
     * languageIndex.
     */
    private static String[] languageNames = {"English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano"};
    private static int splashTimer = 0;
    private static int tickCount = 0;
    public static boolean quitConfirmed = false;
    /**
     * Extra gap between paged text lines: one eighth of the height of bitmap font 1.
     */
    private static int pageLineGap = BitmapText.fontHeight( 1 ) * 1 / 8;
    static int halfLineHeight = BitmapText.fontHeight( 1 ) / 2;
    /**
     * -1 until the player picks a language; initLanguage then chooses one from the device locale.
     */
    private static int languageIndex = -1;
    /**
     * Top and bottom of the last table block drawn by drawMenuRows, or set by the screen draw
     * methods just before they draw.
     */
    static int listTop = 0;
    static int listBottom = SCREEN_HEIGHT;
    public static Image logoImage;
    static BitmapText headerLabel;
    /**
     * Selection shared by the single-column menuEntries lists and the menuRows tables. Each setter
     * resets it.
     */
    static int selectedIndex;
    /**
     * Single-column list entries rendered in bitmap font 0.
     */
    static BitmapText[] menuEntries;
    /**
     * Wrapped lines of the current paged text, rendered in bitmap font 1.
     */
    static BitmapText[] pagedEntries;
    /**
     * Index of the first visible paged line. pageCapacity is the number of lines per page, and 0
     * means drawPagedText will recompute it on the next draw.
     */
    static int scrollOffset = 0;
    static int pageCapacity = 0;

    static {
        int[] tabStops = { 0, 37, 97, 135, 181, 241, 275 };
        String[] languageTitles = {"Select Language", "Sprache w\u00e4hlen", "Choisir langue", "Elegir idioma", "Scegli lingua"};
    }

    /**
     * initLanguage runs here so that the saved parameters, including the stored language, are
     * loaded before any screen text is built.
     */
    GameScreen() {
        super( false );
        // Full-screen mode gives the canvas the whole 320x240 area that the layout constants
        // assume.
        setFullScreenMode( true );
        paused = false;
        initLanguage();
    }

    /**
     * When the platform hides the canvas (for example, another screen takes over), sound is
     * stopped and the loop is suspended.
     */
    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        resume();
    }

    /**
     * Clears the pause and forces a full redraw. Music restarts only on screens from the intro
     * onwards, never during gameplay, and not while the overlay is up.
     */
    public final void resume() {
        if ( paused ) {
            paused = false;
            redrawNeeded = true;
        }

        if ( Sound.isEnabled() && state >= SCREEN_INTRO && state != SCREEN_GAMEPLAY ) {
            if ( overlayVisible ) return;
            Sound.resume();
        }
        if ( overlayVisible ) return;
    }

    /**
     * Does nothing if already paused or if the overlay is showing. Otherwise it stops and suspends
     * sound before setting the flag, and finally lets the game view pause itself during gameplay.
     */
    public final void pause() {
        if ( paused ) {
            return;
        }
        if ( overlayVisible ) {
            return;
        }
        Sound.stop();
        Sound.suspend();
        paused = true;

        updateGameView();
    }

    public static void clearRedraw() {
        redrawNeeded = false;
    }

    /**
     * Maps a raw key code to one mask bit. The device's game-action mapping is tried first, so a
     * key the device reports as a game action yields the direction or fire bit instead of any
     * digit bit. getGameAction can throw for codes it does not know; the exception is swallowed
     * and the raw-code switch decides instead. Unknown codes give 0.
     */
    private int keyToMask( final int keys ) {
        try {
            switch ( this.getGameAction( keys ) ) {
            case UP:
                return KEY_UP;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case DOWN:
                return KEY_DOWN;
            case FIRE:
                return KEY_FIRE;
            default:
                break;
            }
        } catch ( final Exception ex ) {
        }
        // Negative codes are device-specific soft and navigation keys. 48 to 57 are the ASCII
        // codes of '0' to '9', and each digit gets its own bit. Both -666 and -7 map to the right
        // soft key.
        switch ( keys ) {
        case -666:
            return KEY_SOFT_RIGHT;
        case -10:
            return 64;
        case -7:
            return KEY_SOFT_RIGHT;
        case -6:
            return KEY_SOFT_LEFT;
        case -5:
            return KEY_FIRE;
        case -4:
            return KEY_RIGHT;
        case -3:
            return KEY_LEFT;
        case -2:
            return KEY_DOWN;
        case -1:
            return KEY_UP;
        case 35: // '#'
            return 524288;
        case 42: // '*'
            return 262144;
        case 48:
            return 131072;
        case 49:
            return 256;
        case 50:
            return KEY_NUM2;
        case 51:
            return 1024;
        case 52:
            return 2048;
        case 53:
            return KEY_NUM5;
        case 54:
            return 8192;
        case 55:
            return 16384;
        case 56:
            return KEY_NUM8;
        case 57:
            return 65536;
        default:
            return 0;
        }
    }

    /**
     * Replaces keyState with just this key's mask, so pressing a second key drops the first one
     * from the held set.
     */
    protected final void keyPressed( final int keys ) {
        System.out.println( "Нажата клавиша" + keys );
        if ( inputLockTicks > 0 ) {
            return;
        }
        keyState = keyToMask( keys );

        // a soft key pressed again while still held resets the key state
        if ( ( keyState & ( prevKeyState & ( KEY_SOFT_LEFT | KEY_SOFT_RIGHT ) ) ) != 0 ) {
            pressedKeys = 0;
            prevKeyState = 0;
        }
    }

    /**
     * Repeats set the same mask as the held key, so the edge computation sees no change and
     * produces no new press bit.
     */
    protected final void keyRepeated( final int keys ) {
        System.out.println( "Нажата клавиша" + keys );
        if ( inputLockTicks > 0 ) {
            return;
        }
        keyState = keyToMask( keys );
    }

    /**
     * If the loop has already seen the key held, the key is dropped from keyState at once.
     * Otherwise the press and release both fell within one tick, so the bit stays in keyState and
     * is recorded in pendingKeys; the next edge computation then reports the press and clears
     * keyState afterwards.
     */
    protected final void keyReleased( final int key ) {
        if ( ( prevKeyState & keyToMask( key ) ) != 0 ) {
            keyState &= ~keyToMask( key );
        } else {
            pendingKeys |= keyToMask( key );
        }
    }

    /**
     * Any fresh key press dismisses the overlay. isAnyKeyPending always returns false, so
     * pressedKeys alone decides.
     */
    private void updateOverlay() {
        if ( overlayVisible ) {
            if ( pressedKeys != 0 || isAnyKeyPending() ) {
                overlayVisible = false;

                resume();
                // Yields repeatedly so other threads, such as audio, can run after resume() before
                // music is started again.
                for ( int i = 0; i < 50; ++i ) {
                    Thread.yield();
                }

                if ( Sound.isEnabled() && state >= SCREEN_INTRO && state != SCREEN_GAMEPLAY ) {
                    Sound.play( 0 );
                }

                // Clears every key mask so the key that dismissed the overlay is not acted on by
                // the screen underneath.
                keyState = 0;
                releasedKeys = 0;
                pressedKeys = 0;
            }
            redrawNeeded = true;
        }
    }

    /**
     * Draws a centred rounded box two font lines plus 16 pixels tall, with text 17 above the
     * vertical centre and text 0 below it. For example, a font height of 14 gives a height of 44,
     * and the box starts at y = 120 - 22 = 98.
     */
    private static void drawOverlay( final Graphics g ) {
        if ( overlayVisible ) {
            g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
            final Font f = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
            final int h = f.getHeight();
            g.setColor( 0xffffff );
            final int rh = h * 2 + 16;
            final int ry = Y_MID - rh / 2;
            g.fillRoundRect( 4, ry, SCREEN_WIDTH - 8, rh, 8, 8 );
            g.setColor( 0x1f82 );
            g.drawRoundRect( 4, ry, SCREEN_WIDTH - 8, rh, 8, 8 );
            g.setFont( f );
            g.setColor( 0xFCD305 );
            g.drawString( Lang.text[17], X_MID, Y_MID, Graphics.BOTTOM | Graphics.HCENTER );
            g.setColor( 0x1f82 );
            g.drawString( Lang.text[0], X_MID, Y_MID + 2, Graphics.TOP | Graphics.HCENTER );
        }
    }

    /**
     * Main loop. Each tick updates once, then either repaints (paint derives the key edges) or
     * derives the edges here, so pressedKeys is computed exactly once per tick and read by the
     * next tick's update.
     */
    public final void run() {
        state = SCREEN_SPLASH;
        subState = 0;
        long lastTime = System.currentTimeMillis();
        while ( state != STATE_EXIT ) {
            if ( inputLockTicks > 0 ) {
                --inputLockTicks;
            }
            // Elapsed time since the previous tick began, including that tick's sleep, so it is
            // about 75 ms at the capped frame rate.
            final long frameTime = System.currentTimeMillis() - lastTime;
            lastTime = System.currentTimeMillis();

            if ( !paused ) {
                // Cleared before the update so that only this tick's changes request a repaint.
                redrawNeeded = false;

                updateOverlay();

                updateState( (int) frameTime );

                if ( redrawNeeded ) {
                    redrawNeeded = false;
                    // serviceRepaints makes the repaint synchronous, so paint, and the edge
                    // computation inside it, finishes before the frame timing below is measured.
                    this.repaint();
                    this.serviceRepaints();
                } else {
                    // Edge detection: with UP held last tick (prev = 1) and LEFT held now
                    // (keyState = 4), pressedKeys = 4 and releasedKeys = 1.
                    pressedKeys = ~prevKeyState & keyState;
                    releasedKeys = prevKeyState & ~keyState;
                    prevKeyState = keyState;
                    // A pending quick tap has now been reported as a press, so the held state is
                    // cleared and the key does not appear held on later ticks.
                    if ( pendingKeys != 0 ) {
                        keyState = 0;
                    }
                    pendingKeys = 0;
                }
                Thread.yield();
                try {
                    final long spent = System.currentTimeMillis() - lastTime;
                    // Caps the loop at one tick per 75 ms. Work taking 20 ms leads to a 55 ms
                    // sleep; work taking 75 ms or more only yields.
                    if ( spent < 75L ) {
                        Thread.sleep( 75L - spent );
                    } else {
                        Thread.yield();
                    }
                } catch ( final Exception ex ) {
                }
            } else {
                // While paused the loop spins with yields only, without sleeping.
                Thread.yield();
            }
        }
        // The loop has left on STATE_EXIT, so settings are persisted before the MIDlet is
        // destroyed.
        saveParams();
        Thread.yield();
        GMidlet.instance.destroyApp( true );
    }

    /**
     * Splits text into lines that fit into the given width, measured with a system font.
     */
    private static String[] wrapTextWithFont( final String source, final int maxWidth, final Font font ) {
        // Null input gives null; an empty string gives an empty array. A trailing newline does not
        // add an empty final line.
        if ( source == null ) {
            return null;
        }
        // The initial capacity estimates the line count as length divided by the number of 'W'
        // characters that fit in a line. For example, 300 chars, maxWidth 284 and a 'W' width of
        // 10 give 300 / 28 = 10. maxWidth must be at least one 'W' wide, or the divisor is zero.
        final Vector buffer = new Vector( source.length() / ( maxWidth / font.charWidth( 'W' ) ), 10 );
        final char[] chars = source.toCharArray();
        int lineWidth = 0;
        int startIndex = 0;
        int wordBreak = 0;
        int i = 0;
        // Each distinct character is measured once and cached in a 256x256 table keyed by its high
        // and low byte. A cached 0 counts as not yet measured.
        final byte[] widths = new byte[chars.length];
        final byte[][] cache = new byte[256][];
        for ( i = 0; i < chars.length; ++i ) {
            final char ch = chars[i];
            final int hi = ch >> 8, lo = ch & 0xff;
            byte[] page = cache[hi];
            if ( page == null ) {
                cache[hi] = page = new byte[256];
            }
            if ( page[lo] == 0 ) {
                page[lo] = (byte) font.charWidth( ch );
            }
            widths[i] = page[lo];
        }
        i = 0;
        // Invariants: startIndex is the first char of the current line, wordBreak is the last
        // space seen (startIndex if none), and lineWidth is the width of chars from startIndex to
        // i.
        while ( i < chars.length ) {
            final char ch2;
            // A newline ends the current line without being included in it, and the next line
            // starts just after it.
            if ( ( ch2 = chars[i] ) == '\n' ) {
                buffer.addElement( new String( chars, startIndex, i - startIndex ) );
                wordBreak = ++i;
                startIndex = wordBreak;
                lineWidth = 0;
            } else {
                if ( ch2 == ' ' ) {
                    wordBreak = i;
                }
                lineWidth += widths[i];
                // Uses >=, so a line that exactly reaches maxWidth also breaks.
                if ( lineWidth >= maxWidth ) {
                    // Breaks at the last space and drops that space. For "ab cd" with 10-pixel
                    // chars and maxWidth 40, reaching 'c' gives 40, so "ab" is emitted and the
                    // next line starts at 'c'.
                    if ( wordBreak != startIndex ) {
                        buffer.addElement( new String( chars, startIndex, wordBreak - startIndex ) );
                        startIndex = wordBreak + 1;
                        wordBreak = startIndex;
                    } else {
                        // punctuation stays on the current line
                        if ( i + 1 < chars.length ) {
                            // The punctuation mark that caused the overflow is stepped past
                            // without breaking, so it stays at the end of the line. The next char
                            // still overflows and triggers the break. The last char of the text is
                            // never treated this way.
                            if ( chars[i] == '.' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == ',' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == '!' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == '?' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == ')' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == ';' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == ':' ) {
                                ++i;
                                continue;
                            }
                        }
                        // Hard break for a word with no space: the line ends just before char i,
                        // and char i starts the next line.
                        buffer.addElement( new String( chars, startIndex, i - startIndex ) );
                        startIndex = i;
                        wordBreak = i;
                    }
                    // Recomputes the new line's width from startIndex through i, because i is
                    // included in the new line before being stepped past.
                    int pos = startIndex;
                    lineWidth = 0;
                    while ( pos <= i ) {
                        lineWidth += widths[pos];
                        ++pos;
                    }
                    ++i;
                } else {
                    ++i;
                }
            }
        }
        // Appends whatever text follows the last break as the final line.
        if ( startIndex < source.length() ) {
            buffer.addElement( new String( chars, startIndex, chars.length - startIndex ) );
        }
        final String[] result = new String[buffer.size()];
        for ( int j = 0; j < result.length; ++j ) {
            result[j] = (String) buffer.elementAt( j );
        }
        buffer.removeAllElements();
        return result;
    }

    /**
     * Splits text into lines that fit into the given width, measured with a bitmap font.
     */
    public static String[] wrapTextIndexed( final String source, final int maxWidth, final int fontSize ) {
        // Same wrapping rules as wrapTextWithFont, but widths come from the bitmap font of the
        // given size. The capacity estimate uses the width of '0' instead of 'W', so maxWidth must
        // be at least one '0' wide.
        if ( source == null ) {
            return null;
        }
        final Vector buffer = new Vector( source.length() / ( maxWidth / BitmapText.charWidth( '0', fontSize ) ), 10 );
        final char[] chars = source.toCharArray();
        int lineWidth = 0;
        int startIndex = 0;
        int wordBreak = 0;
        int i = 0;
        final byte[] widths = new byte[chars.length];
        final byte[][] cache = new byte[256][];
        for ( i = 0; i < chars.length; ++i ) {
            final char ch = chars[i];
            final int hi = ch >> 8, lo = ch & 0xff;
            byte[] page = cache[hi];
            if ( page == null ) {
                cache[hi] = page = new byte[256];
            }
            if ( page[lo] == 0 ) {
                // Widths come from BitmapText for the requested size, and the cache is per call,
                // so different sizes never share entries.
                page[lo] = (byte) BitmapText.charWidth( ch, fontSize );
            }
            widths[i] = page[lo];
        }
        i = 0;
        while ( i < chars.length ) {
            final char ch2;
            if ( ( ch2 = chars[i] ) == '\n' ) {
                buffer.addElement( new String( chars, startIndex, i - startIndex ) );
                wordBreak = ++i;
                startIndex = wordBreak;
                lineWidth = 0;
            } else {
                if ( ch2 == ' ' ) {
                    wordBreak = i;
                }
                lineWidth += widths[i];
                if ( lineWidth >= maxWidth ) {
                    if ( wordBreak != startIndex ) {
                        buffer.addElement( new String( chars, startIndex, wordBreak - startIndex ) );
                        startIndex = wordBreak + 1;
                        wordBreak = startIndex;
                    } else {
                        // punctuation stays on the current line
                        if ( i + 1 < chars.length ) {
                            if ( chars[i] == '.' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == ',' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == '!' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == '?' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == ')' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == ';' ) {
                                ++i;
                                continue;
                            }
                            if ( chars[i] == ':' ) {
                                ++i;
                                continue;
                            }
                        }
                        buffer.addElement( new String( chars, startIndex, i - startIndex ) );
                        startIndex = i;
                        wordBreak = i;
                    }
                    int pos = startIndex;
                    lineWidth = 0;
                    while ( pos <= i ) {
                        lineWidth += widths[pos];
                        ++pos;
                    }
                    ++i;
                } else {
                    ++i;
                }
            }
        }
        if ( startIndex < source.length() ) {
            buffer.addElement( new String( chars, startIndex, chars.length - startIndex ) );
        }
        final String[] result = new String[buffer.size()];
        for ( int j = 0; j < result.length; ++j ) {
            result[j] = (String) buffer.elementAt( j );
        }
        buffer.removeAllElements();
        return result;
    }

    /**
     * Derives the key edges for this tick, as the else branch of run() does when no repaint is
     * made. The update on the next tick reads them.
     */
    public final void paint( final Graphics g ) {
        pressedKeys = ~prevKeyState & keyState;
        releasedKeys = prevKeyState & ~keyState;
        prevKeyState = keyState;

        if ( g != null ) {
            g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
            g.clipRect( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
            // Nothing is drawn while paused, but the key edges above are still updated.
            if ( !paused ) {
                drawScreen( g );
                drawOverlay( g );
            }
        }
        // Clears the held state after a pending quick tap has been reported, matching run().
        if ( pendingKeys != 0 ) {
            keyState = 0;
        }
        pendingKeys = 0;
    }

    /**
     * The whole state lives in record 1 of the "lant3" store. The store is closed before parsing,
     * because the bytes have already been copied out by getRecord.
     */
    private static final void loadParams() {
        System.out.println( "loadParams" );
        try {
            DataInputStream dis;
            RecordStore rs;
            if ( ( rs = RecordStore.openRecordStore( "lant3", true ) ) != null && rs.getNumRecords() > 0 ) {
                dis = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
                rs.closeRecordStore();
                readState( dis );
                dis.close();
            } else {
                // No saved data yet: currentLevel becomes -2, and the saveParams call below writes
                // the defaults so that record 1 exists afterwards.
                System.out.println( " empty RecordStore" );
                currentLevel = -2;
                rs.closeRecordStore();
            }
            // Runs on both paths, so a successful load is immediately written back in the current
            // layout.
            saveParams();
        } catch ( final Exception E ) {
            System.out.println( "E:loadParams" + E.getMessage() );
        }
    }

    /**
     * Serialises first, then deletes and recreates the store, so record 1 is normally added fresh.
     * setRecord is used only when deletion failed and the old record still exists.
     */
    public static final void saveParams() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream( baos );
        try {
            RecordStore rs;
            writeState( dos );
            final byte[] myData = baos.toByteArray();
            dos.close();
            try {
                RecordStore.deleteRecordStore( "lant3" );
            } catch ( final Exception ex ) {
            }
            if ( ( rs = RecordStore.openRecordStore( "lant3", true ) ) != null ) {
                if ( rs.getNumRecords() > 0 ) {
                    rs.setRecord( 1, myData, 0, myData.length );
                } else {
                    rs.addRecord( myData, 0, myData.length );
                }
                rs.closeRecordStore();
            }
        } catch ( final Exception E ) {
            System.out.println( "E:saveParams" + E.getMessage() );
        }
    }

    /**
     * Reports success for any non-failing read, even when the file is shorter than the buffer.
     */
    private static boolean tryLoadResource( final byte[] Data, final String name ) {
        return readResource( Data, name, 0 ) >= 0;
    }

    /**
     * Reads a resource into the given array, skipping the first bytes.
     *
     * @return bytes read, or -1 on failure
     */
    public static int readResource( final byte[] Data, final String fname, int skipBytes ) {
        // A missing resource gives a null stream. The first use of it throws, and the catch turns
        // that into -1.
        try {
            // The leading "/" resolves the name from the root of the application's resources
            // instead of relative to a package.
            final InputStream is = fname.getClass().getResourceAsStream( "/" + fname );
            while ( skipBytes > 0 ) {
                // skip may skip fewer bytes than asked, so it loops until the full offset is
                // consumed.
                skipBytes -= (int) is.skip( skipBytes );
            }
            int total = 0;
            int read;
            // Reads until the buffer is full or the stream ends (-1), and returns the number of
            // bytes filled, which can be less than Data.length.
            while ( total < Data.length && ( read = is.read( Data, total, Data.length - total ) ) >= 0 ) {
                total += read;
            }
            is.close();
            return total;
        } catch ( final Exception e ) {
            return -1;
        }
    }

    /**
     * Creates an image from a part of the packed resource file "d" + idx.
     */
    public static final Image loadImage( final int offset, final int length, final int idx ) {
        // Only one packed file is cached at a time, so mixing indexes reloads the buffer on every
        // switch. Calls with the same idx reuse it.
        if ( loadedResourceIndex != idx ) {
            // Dropping the old reference before allocating lets the previous buffer be collected,
            // so two files need not be held at once.
            imageBuffer = null;
            imageBuffer = new byte[resourceSizes[idx]];
            tryLoadResource( imageBuffer, "d" + idx );
            loadedResourceIndex = idx;
        }
        try {
            System.out.println( "file:" + idx + " loadImage2: " + offset + "|" + length + "MEM+FREE:" + Runtime.getRuntime().freeMemory() );
            // offset and length select one encoded image inside the packed file.
            return Image.createImage( imageBuffer, offset, length );
        } catch ( final Exception Ex ) {
            System.out.println( "E loadImage2: " + offset + "|" + length + Ex );
        }
        return null;
    }

    public static int getMenuRowHeight() {
        return menuRowHeight;
    }

    /**
     * Defaults are set before loadParams, so they stand when the store is empty or unreadable;
     * slotTimes must exist before readState fills it.
     */
    private static void initLanguage() {
        slotTimes = new int[10];
        currentLevel = -1;
        elapsedTime = 0L;
        try {
            loadParams();
            if ( languageIndex > -1 ) {
                Lang.load( "lng" + languageIndex );
            } else {
                // Only the first two letters of the locale are compared. For example, "de-DE"
                // selects lng1, while null, a string shorter than two chars or an unlisted
                // language selects lng0.
                final String s = System.getProperty( "microedition.locale" );
                System.out.println( "Locale = " + s );
                if ( s == null || s.length() < 2 || s.substring( 0, 2 ).equals( "en" ) ) {
                    Lang.load( "lng0" );
                } else if ( s.substring( 0, 2 ).equals( "de" ) ) {
                    Lang.load( "lng1" );
                } else if ( s.substring( 0, 2 ).equals( "fr" ) ) {
                    Lang.load( "lng2" );
                } else if ( s.substring( 0, 2 ).equals( "es" ) ) {
                    Lang.load( "lng3" );
                } else if ( s.substring( 0, 2 ).equals( "it" ) ) {
                    Lang.load( "lng4" );
                } else {
                    Lang.load( "lng0" );
                }
            }
        } catch ( final Exception ex ) {
            ex.printStackTrace();
        }
    }

    private static void updateGameView() {
        if ( state == SCREEN_GAMEPLAY && gameView != null ) {
            gameView.pause();
        }
    }

    /**
     * The four images lie back to back in file "d1": 0+679=679, 679+344=1023 and 1023+219=1242.
     * The arrow ends at 1242+150=1392, where the background image starts.
     */
    private static void loadMenuImages() {
        System.out.println( "==loadImgMenu==" );
        selectionMarker = loadImage( 0, 679, 1 );
        menuBanner = loadImage( 679, 344, 1 );
        if ( menuBanner == null ) {
            System.out.println( "==loadImgMenu == null !!!" );
        }
        borderTile = loadImage( 1023, 219, 1 );
        // The scroll arrow is loaded only once and then kept for the rest of the run.
        if ( scrollArrow == null ) {
            scrollArrow = loadImage( 1242, 150, 1 );
        }
    }

    /**
     * Gameplay takes the whole update and always redraws. Otherwise, while the overlay is up, only
     * fire or 5 are checked, to dismiss it.
     */
    private final void updateState( final int dt ) {
        redrawNeeded = false;
        if ( state == SCREEN_GAMEPLAY ) {
            gameView.update( pressedKeys, keyState, releasedKeys, dt );
            redrawNeeded = true;
            return;
        }
        if ( overlayVisible ) {
            if ( ( pressedKeys & ( KEY_NUM5 | KEY_FIRE ) ) != 0 ) {
                overlayVisible = false;
                resume();
                for ( int i = 0; i < 50; ++i ) {
                    Thread.yield();
                }
                Sound.play( 0 );
            }
            return;
        }
        switch ( state ) {
        // The first tick loads the splash image and arms a 1000 ms timer. The splash stays until
        // more than 3 ticks have passed and the timer has run out, which takes about 14 ticks at
        // 75 ms.
        case SCREEN_SPLASH: {
            if ( titleImage == null ) {
                titleImage = loadImage( 0, 603, 0 );
                splashTimer = 1000;
                redrawNeeded = true;
                return;
            }
            splashTimer -= dt;
            if ( ++tickCount > 3 && splashTimer <= 0 ) {
                setState( SCREEN_INTRO );
                return;
            }
            break;
        }
        case SCREEN_INTRO: {
            // Without an image, the timer advances by a fixed 75 per tick, so the 3000 ms
            // threshold takes 40 ticks whatever the real frame time.
            if ( titleImage != null ) {
                animTimer += dt;
            } else {
                animTimer += 75;
            }
            // After 3 s the screen redraws every tick, and tickCount drives the blinking prompt in
            // drawScreen. Any fresh key press then leaves the intro.
            if ( animTimer > 3000 ) {
                redrawNeeded = true;
                ++tickCount;
                if ( pressedKeys == 0 && !isAnyKeyPending() ) {
                    break;
                }
                busy = true;
                // The intro image is released and the collector is asked to run before the menu
                // images are loaded.
                titleImage = null;
                System.gc();
                loadMenuImages();
                // Switches directly instead of through setState. With subState 0, updateMainMenu
                // builds the entries on the next tick.
                state = SCREEN_MENU;
                subState = 0;
                setTitle( Lang.text[4], null );
                redrawNeeded = true;
                return;
            }
            break;
        }
        case SCREEN_MENU: {
            updateMainMenu( dt );
            return;
        }
        case SCREEN_NEW_GAME: {
            // A saved game exists, so the list has two entries (continue, start over), built by
            // setState.
            if ( currentLevel > -1 ) {
                // a saved game exists: continue or start over
                animTimer += dt;
                if ( animTimer > 120 ) {
                    animTimer %= 120;
                    spinnerFrame = ( spinnerFrame + 1 ) & 0x3;
                    redrawNeeded = true;
                }
                navigateIndex();
                // isTapPending always returns false, so only soft-left, fire or 5 count as
                // confirmation. Without one, a back press is checked and the tick ends either way.
                if ( ( pressedKeys & ( KEY_SOFT_LEFT | KEY_FIRE | KEY_NUM5 ) ) == 0
                     && ( !isTapPending() || busy ) ) {
                    returnToMenu();
                    return;
                }
                // Continue: the saved level and time are restored into GameView, and an existing
                // view is restarted rather than recreated.
                if ( selectedIndex == 0 ) {
                    redrawNeeded = true;
                    Sound.stop();
                    if ( gameView != null ) {
                        GameView.level = currentLevel;
                        GameView.playTime = elapsedTime;
                        gameView.start();
                    } else {
                        gameView = new GameView( currentLevel );
                    }
                    state = SCREEN_GAMEPLAY;
                    subState = 0;
                    return;
                }
                // Start over: the save is discarded and this screen is rebuilt, now as the level
                // list, because currentLevel is -1.
                if ( selectedIndex == 1 ) {
                    currentLevel = -1;
                    savedState = null;
                    setState( SCREEN_NEW_GAME );
                    return;
                }
                break;
            }
            animTimer += dt;
            if ( animTimer > 120 ) {
                animTimer %= 120;
                spinnerFrame = ( spinnerFrame + 1 ) & 0x3;
                redrawNeeded = true;
            }
            navigateIndex();
            if ( ( pressedKeys & ( KEY_SOFT_LEFT | KEY_FIRE | KEY_NUM5 ) ) == 0
                 && ( !isTapPending() || busy ) ) {
                if ( returnToMenu() ) {
                    return;
                }
                break;
            }
            redrawNeeded = true;
            Sound.stop();
            if ( gameView != null ) {
                // In the level list, the 0-based selected index is the level to start.
                GameView.level = selectedIndex;
                gameView.start();
            } else {
                gameView = new GameView( selectedIndex );
            }
            state = SCREEN_GAMEPLAY;
            subState = 0;
            return;
        }
        case SCREEN_HIGHSCORES: {
            // Table screen in page-jump mode: up and down move the selection by a whole page.
            navigateMenu( true );
            if ( returnToMenu() ) {
                return;
            }
            break;
        }
        case SCREEN_INFO:
            // The capacity used for scrolling is the one drawPagedText computed at the last draw.
            scrollList( pagedEntries, pageCapacity );
            if ( returnToMenu() ) {
                return;
            }
            break;
        case SCREEN_CREDITS:
            scrollList( pagedEntries, pageCapacity );
            if ( returnToMenu() ) {
                return;
            }
            break;
        case SCREEN_SETTINGS: {
            animTimer += dt;
            if ( animTimer > 120 ) {
                animTimer %= 120;
                spinnerFrame = ( spinnerFrame + 1 ) & 0x3;
                redrawNeeded = true;
            }
            navigateMenu( false );
            if ( ( pressedKeys & ( KEY_SOFT_LEFT | KEY_FIRE | KEY_NUM5 ) ) != 0
                 || isTapPending() && !busy ) {
                // Row 0 toggles sound, saves at once and replaces row 0's label. Row 1 opens the
                // language list.
                if ( selectedIndex == 0 ) {
                    // toggle sound
                    final int textIndex;
                    if ( Sound.isEnabled() ) {
                        Sound.disable();
                        textIndex = 12;
                    } else {
                        Sound.enable();
                        // Music starts immediately so the player hears the change.
                        Sound.play( 0 );
                        textIndex = 11;
                    }
                    saveParams();
                    menuRows[0][0] = new BitmapText( Lang.text[textIndex], 1 );
                    redrawNeeded = true;
                } else if ( selectedIndex == 1 ) {
                    setState( SCREEN_LANGUAGE );
                }
            }
            if ( returnToMenu() ) {
                return;
            }
            break;
        }
        // Soft-right returns to the menu first. Soft-left confirms, and STATE_EXIT makes run()
        // save and quit.
        case SCREEN_EXIT:
            if ( returnToMenu() ) {
                return;
            }
            if ( ( pressedKeys & KEY_SOFT_LEFT ) == 0 && !isTapPending() ) {
                break;
            }
            Sound.stop();
            state = STATE_EXIT;
            break;
        case SCREEN_LANGUAGE: {
            animTimer += dt;
            if ( animTimer > 120 ) {
                animTimer %= 120;
                spinnerFrame = ( spinnerFrame + 1 ) & 0x3;
                redrawNeeded = true;
            }
            navigateMenu( false );
            if ( ( pressedKeys & ( KEY_SOFT_LEFT | KEY_FIRE | KEY_NUM5 ) ) != 0
                 || isTapPending() && !busy ) {
                // The chosen row maps directly to a language file, which is saved. The main menu
                // labels are rebuilt in the new language before returning to settings.
                try {
                    languageIndex = selectedIndex;
                    Lang.load( "lng" + languageIndex );
                } catch ( final IOException ex ) {
                }
                saveParams();
                buildMenu();
                subState = 0;
                setState( SCREEN_SETTINGS );
            }
            // returnToMenu has already switched to the main menu, played music and cleared the
            // paged text; setState then overrides the state so back leads to settings.
            if ( returnToMenu() ) {
                setState( SCREEN_SETTINGS );
                return;
            }
            break;
        }
        case SCREEN_EXTRA:
            updateExtraScreen();
            return;
        default:
            break;
        }
    }

    /**
     * Builds the target screen's content first, then switches state, resets subState and requests
     * a redraw, so the next paint finds its data.
     */
    private static void setState( final int newState ) {
        switch ( newState ) {
        case SCREEN_INTRO: {
            titleImage = null;
            // The intro image starts in file "d0" at byte 603, right after the 603-byte splash
            // image, and is 42182 bytes long.
            titleImage = loadImage( 603, 42182, 0 );
            headerLabel = new BitmapText( Lang.text[0], 1 );
            redrawNeeded = true;
            new Background();
            // Parameters are reloaded here, after which sound is initialised and the menu music
            // starts.
            loadParams();
            Sound.init();
            Sound.play( 0 );
            break;
        }
        case SCREEN_NEW_GAME: {
            scrollOffset = 0;
            menuLabels = null;
            if ( currentLevel > -1 ) {
                menuLabels = new String[2];
                menuLabels[0] = Lang.text[84];
                menuLabels[1] = Lang.text[83];
            } else {
                // One entry per unlocked level plus one. For example, unlockedLevels = 2 gives
                // entries for levels 1, 2 and 3.
                menuLabels = new String[GameView.unlockedLevels + 1];
                for ( int i = 0; i < GameView.unlockedLevels + 1; ++i ) {
                    menuLabels[i] = Lang.text[6] + " " + ( i + 1 );
                }
            }
            setOptions( menuLabels, 0 );
            setTitle( Lang.text[4], Lang.text[5] );
            break;
        }
        case SCREEN_HIGHSCORES: {
            setTitle( (String) null, Lang.text[5] );

            scrollOffset = 0;
            menuLabels = null;
            menuValues = null;
            // One row per level plus a final total row. The total is formatted with hours. An
            // empty slot shows "--:--" and adds 0 to the total.
            menuLabels = new String[slotTimes.length + 1];
            menuValues = new String[slotTimes.length + 1];
            int total = 0;
            for ( int i = 0; i < slotTimes.length; ++i ) {
                total += slotTimes[i];
                // For example, slots of 75 and 0 seconds give "01:15", "--:--" and a total of
                // "00:01:15".
                if ( slotTimes[i] != 0 ) {
                    menuLabels[i] = formatTime( slotTimes[i], false );
                } else {
                    menuLabels[i] = "--:--";
                }
                menuValues[i] = Lang.text[6] + " " + ( i + 1 );
            }
            menuLabels[slotTimes.length] = formatTime( total, true );
            menuValues[slotTimes.length] = Lang.text[8];
            final String[][] str;
            ( str = new String[2][] )[0] = menuValues;
            str[1] = menuLabels;
            final int[] rowAlign;
            ( rowAlign = new int[2] )[0] = 35;
            rowAlign[1] = 284;
            final int[] rowWidth;
            ( rowWidth = new int[2] )[0] = Graphics.LEFT;
            rowWidth[1] = Graphics.RIGHT;
            setMenuRows( str, rowAlign, rowWidth, 0 );
            break;
        }
        case SCREEN_INFO: {
            scrollOffset = 0;
            menuLabels = null;
            setPagedText( null, Lang.text[27] );
            setTitle( (String) null, Lang.text[5] );
            break;
        }
        case SCREEN_CREDITS: {
            scrollOffset = 0;
            menuLabels = null;
            menuLabels = wrapTextWithFont( Lang.text[71] + "\n" + Lang.text[29] + " " + GMidlet.version + "\n" + Lang.text[1], 284, font );
            setPagedText( null, Lang.text[71] + "\n" + Lang.text[29] + " " + GMidlet.version + "\n" + Lang.text[1] );
            setTitle( (String) null, Lang.text[5] );
            break;
        }
        case SCREEN_SETTINGS: {
            // The label shows the current sound state: text 11 while sound is on and 12 while it
            // is off, matching what the toggle sets.
            final int _btn = Sound.isEnabled() ? 11 : 12;
            final String[][] s2;
            ( s2 = new String[1][] )[0] = new String[2];
            s2[0][0] = new String( Lang.text[_btn] );
            s2[0][1] = new String( Lang.text[106] );
            final int[] _align;
            ( _align = new int[1] )[0] = X_MID;
            final int[] _cell;
            ( _cell = new int[1] )[0] = Graphics.HCENTER;
            setMenuRows( s2, _align, _cell, 0 );
            // Settings sets its own header here, which the main menu then sets again.
            headerLabel = new BitmapText( Lang.text[76], 0 );
            setTitle( Lang.text[9], Lang.text[5] );
            break;
        }
        case SCREEN_EXIT: {
            setPagedText( null, Lang.text[30] );
            setTitle( Lang.text[2], Lang.text[3] );
            break;
        }
        case SCREEN_LANGUAGE: {
            final String[][] lang;
            ( lang = new String[1][] )[0] = new String[languageNames.length];

            for ( int i = 0; i < languageNames.length; ++i ) {
                lang[0][i] = languageNames[i];
            }
            final int[] _align;
            ( _align = new int[1] )[0] = X_MID;
            final int[] _cell;
            ( _cell = new int[1] )[0] = Graphics.HCENTER;
            // One centred column of language names; the selection starts at row 0, not at the
            // current language.
            setMenuRows( lang, _align, _cell, 0 );
            break;
        }
        default:
            break;
        }
        state = newState;
        subState = 0;
        redrawNeeded = true;
    }

    /**
     * Goes back only when soft-right was pressed this tick, because isBackPending always returns
     * false.
     */
    static boolean returnToMenu() {
        return returnToMenuForced( false );
    }

    /**
     * forced skips the key check, so a caller can leave a screen without any input.
     */
    private static boolean returnToMenuForced( final boolean forced ) {
        if ( !forced && ( pressedKeys & KEY_SOFT_RIGHT ) == 0
             && ( !isBackPending() || busy ) ) {
            return false;
        }
        busy = true;
        // remember which main menu item led here
        switch ( state ) {
        case SCREEN_NEW_GAME:
            subState = 0;
            break;
        case SCREEN_HIGHSCORES:
            subState = 1;
            break;
        case SCREEN_INFO:
            subState = 2;
            break;
        case SCREEN_CREDITS:
            subState = 3;
            break;
        case SCREEN_SETTINGS:
            subState = 4;
            break;
        case SCREEN_EXIT:
            subState = 5;
            break;
        // Leaving gameplay keeps subState unchanged.
        case SCREEN_GAMEPLAY:
            break;
        default:
            subState = 0;
            break;
        }
        state = SCREEN_MENU;
        // Drops paged text and the header so that the main menu draws none.
        clearPagedEntries();
        setTitle( Lang.text[4], null );
        redrawNeeded = true;
        Sound.play( 0 );
        // If gameplay asked to save, its level, play time and state bytes are stored and written
        // to the record store.
        if ( GameView.saveRequested ) {
            saveGameState();
        }
        // Reloads the background from "d1" bytes 1392 to 9046 (1392 + 7654) when gameplay has
        // changed it.
        if ( GameView.backgroundChanged != 0 ) {
            Background.image = loadImage( 1392, 7654, 1 );
        }
        return true;
    }

    /**
     * Copies progress out of GameView and serialises the game data before persisting, so readState
     * can later restore all three.
     */
    private static void saveGameState() {
        System.out.println( "saving" );
        currentLevel = GameView.level;
        elapsedTime = GameView.playTime;
        savedState = GameData.toBytes();
        saveParams();
    }

    /**
     * Step 0 calls openExtra, which may set quitConfirmed during the call. If it stays false, the
     * screen returns to the menu at once; otherwise a message page is shown, and step 1 lets it
     * scroll until back is pressed.
     */
    private static void updateExtraScreen() {
        switch ( subState ) {
        case 0: {
            quitConfirmed = false;
            Sound.stop();
            GMidlet.instance.openExtra();
            if ( !quitConfirmed ) {
                returnToMenuForced( true );
                return;
            }
            setPagedText( null, Lang.text[108] );
            setTitle( (String) null, Lang.text[5] );
            ++subState;
            redrawNeeded = true;
            return;
        }
        case 1: {
            scrollList( pagedEntries, pageCapacity );
            returnToMenu();
            break;
        }
        default:
            break;
        }
    }

    private final void drawExtraScreen( final Graphics g ) {
        drawFrame( g, 7 );
        drawPagedText( g, X_MID, 23, SCREEN_HEIGHT - 2 * getMenuRowHeight(), Graphics.HCENTER );
    }

    /**
     * The array is sized once and refilled from Lang on each call, so a language change updates
     * the labels. When the extra item is enabled it sits second, shifting every later index by
     * one.
     */
    private void buildMenu() {
        if ( this.menuItems == null ) {
            if ( GMidlet.extraMenuItem ) {
                this.menuItems = new String[7];
            } else {
                this.menuItems = new String[6];
            }
        }
        int i = 0;
        this.menuItems[i++] = Lang.text[72];
        if ( GMidlet.extraMenuItem ) {
            this.menuItems[i++] = Lang.text[107];
        }
        this.menuItems[i++] = Lang.text[73];
        this.menuItems[i++] = Lang.text[74];
        this.menuItems[i++] = Lang.text[75];
        this.menuItems[i++] = Lang.text[76];
        this.menuItems[i] = Lang.text[77];
        setOptions( this.menuItems, 0 );
    }

    /**
     * Entries are built once on entering the menu (subState 0). The spinner then advances every
     * 120 ms, and confirmation opens the screen for the selected index.
     */
    private final void updateMainMenu( final int dt ) {
        if ( subState == 0 ) {
            buildMenu();
            ++subState;
        }
        animTimer += dt;
        if ( animTimer > 120 ) {
            animTimer %= 120;
            spinnerFrame = ( spinnerFrame + 1 ) & 0x3;
            redrawNeeded = true;
        }
        navigateIndex();
        if ( ( pressedKeys & ( KEY_SOFT_LEFT | KEY_FIRE | KEY_NUM5 ) ) == 0 ) {
            if ( !isTapPending() ) {
                return;
            }
            if ( busy ) {
                return;
            }
        }
        final int _menuIndex = selectedIndex;
        // Cleared first, so screens that set no header (the extra screen) show none.
        headerLabel = null;
        if ( GMidlet.extraMenuItem ) {
            switch ( _menuIndex ) {
            case 0:
                setState( SCREEN_NEW_GAME );
                headerLabel = new BitmapText( Lang.text[72], 0 );
                break;
            case 1:
                setState( SCREEN_EXTRA );
                break;
            case 2:
                setState( SCREEN_HIGHSCORES );
                headerLabel = new BitmapText( Lang.text[73], 0 );
                break;
            case 3:
                setState( SCREEN_INFO );
                headerLabel = new BitmapText( Lang.text[74], 0 );
                break;
            case 4:
                setState( SCREEN_CREDITS );
                headerLabel = new BitmapText( Lang.text[75], 0 );
                break;
            case 5:
                setState( SCREEN_SETTINGS );
                headerLabel = new BitmapText( Lang.text[76], 0 );
                break;
            case 6:
                setState( SCREEN_EXIT );
                headerLabel = new BitmapText( Lang.text[77], 0 );
                break;
            default:
                break;
            }
        } else {
            switch ( _menuIndex ) {
            case 0:
                setState( SCREEN_NEW_GAME );
                headerLabel = new BitmapText( Lang.text[72], 0 );
                break;
            case 1:
                setState( SCREEN_HIGHSCORES );
                headerLabel = new BitmapText( Lang.text[73], 0 );
                break;
            case 2:
                setState( SCREEN_INFO );
                headerLabel = new BitmapText( Lang.text[74], 0 );
                break;
            case 3:
                setState( SCREEN_CREDITS );
                headerLabel = new BitmapText( Lang.text[75], 0 );
                break;
            case 4:
                setState( SCREEN_SETTINGS );
                headerLabel = new BitmapText( Lang.text[76], 0 );
                break;
            case 5:
                setState( SCREEN_EXIT );
                headerLabel = new BitmapText( Lang.text[77], 0 );
                break;
            default:
                break;
            }
        }
        redrawNeeded = true;
    }

    /**
     * Skips drawing until updateMainMenu has built the entries. The header is hidden (screen id
     * -1), and the list ends above the bottom bar.
     */
    private final void drawMainMenu( final Graphics g ) {
        if ( subState == 0 ) {
            return;
        }
        drawFrame( g, -1 );
        drawList( g, 0, SCREEN_HEIGHT - 2 * getMenuRowHeight() + 2 );
    }

    private static void drawList( final Graphics g, final int top, final int bottom ) {
        drawScrollColumn( g, top, bottom );
    }

    /**
     * Example: with entry height 20 and spacing 6, rowHeight is 26. For a top of 0 and a bottom of
     * 210, (210 + 6) / 26 gives 8 rows, and baseY = (210 - 202) / 2 = 4 centres the block.
     * menuEntries must not be empty, since entry 0 sets the height.
     */
    private static void drawScrollColumn( final Graphics g, final int top, final int bottom ) {
        if ( menuEntries == null ) {
            return;
        }
        rowHeight = menuEntries[0].getHeight() + itemSpacing;
        int rowCount = ( bottom - top + itemSpacing ) / rowHeight;
        if ( rowCount > menuEntries.length ) {
            rowCount = menuEntries.length;
        }
        int baseY = top + ( bottom - top - ( rowHeight * rowCount - itemSpacing ) ) / 2;
        // Keeps the selection near the middle of the window, clamped so the last page is full. For
        // example, 10 entries, 8 rows and selection 7 give 3, clamped to 2.
        int start = Math.max( 0, selectedIndex - rowCount / 2 );
        if ( start + rowCount >= menuEntries.length ) {
            start = menuEntries.length - rowCount;
        }
        for ( int i = 0; i < rowCount; ++i ) {
            menuEntries[i + start].draw( g, X_MID, baseY, Graphics.TOP | Graphics.HCENTER );
            if ( i + start == selectedIndex && selectionMarker != null ) {
                // The marker sits 15 px left of the centred entry. Drawing the strip
                // spinnerFrame*15 px further left shows that frame inside the 15 px clip; frame 2,
                // for instance, shows pixels 30 to 44.
                final int markerX = X_MID - menuEntries[i + start].getWidth() / 2 - 15;
                final int markerY = menuEntries[i + start].getHeight() / 2 - 7;
                g.setClip( markerX, baseY + markerY, 15, selectionMarker.getHeight() );
                g.drawImage( selectionMarker, markerX - spinnerFrame * 15, baseY + markerY, Graphics.TOP | Graphics.LEFT );
            }
            baseY += rowHeight;
        }
        drawScrollArrows( g, start > 0, start >= 0 && start < menuEntries.length - rowCount, 0 );
    }

    /**
     * Every cell is rendered in bitmap font 1. The position and anchor arrays are copied, so later
     * changes to the caller's arrays do not affect drawing. The selection is reset to index.
     */
    private static void setMenuRows( final String[][] stringColumns, final int[] alignColumns, final int[] widthColumns, final int index ) {
        if ( menuRows != null ) {
            for ( int i = 0; i < menuRows.length; ++i ) {
                for ( int j = 0; j < menuRows[i].length; ++j ) {
                    menuRows[i][j] = null;
                }
                menuRows[i] = null;
            }
            menuRows = (BitmapText[][]) null;
        }
        menuRows = new BitmapText[stringColumns.length][];
        for ( int i = 0; i < menuRows.length; ++i ) {
            menuRows[i] = new BitmapText[stringColumns[i].length];
            for ( int j = 0; j < menuRows[i].length; ++j ) {
                menuRows[i][j] = new BitmapText( stringColumns[i][j], 1 );
            }
        }
        columnX = new int[alignColumns.length];
        System.arraycopy( alignColumns, 0, columnX, 0, alignColumns.length );
        columnWidths = new int[widthColumns.length];
        System.arraycopy( widthColumns, 0, columnWidths, 0, widthColumns.length );
        selectedIndex = index;
    }

    /**
     * With flag set, the selection moves a page at a time, and an index of 0 or less snaps to the
     * middle of the first page. When both up and down are pressed, up wins.
     */
    private static void navigateMenu( final boolean flag ) {
        if ( menuRows == null || menuRows[0] == null ) {
            return;
        }
        if ( selectedIndex < 0 || selectedIndex >= menuRows[0].length ) {
            selectedIndex = 0;
        }
        if ( selectedIndex <= 0 && flag ) {
            selectedIndex = pageSize / 2;
        }
        if ( ( pressedKeys & ( KEY_UP | KEY_NUM2 ) ) != 0 ) {
            moveSelectionUp( flag );
            return;
        }
        if ( ( pressedKeys & ( KEY_DOWN | KEY_NUM8 ) ) != 0 ) {
            moveSelectionDown( flag );
        }
    }

    /**
     * A page jump clamps at the last row, while a single step wraps round to the first row.
     */
    private static void moveSelectionDown( final boolean isJump ) {
        if ( isJump ) {
            selectedIndex += pageSize;
            if ( selectedIndex > menuRows[0].length - 1 ) {
                selectedIndex = menuRows[0].length - 1;
            }
        } else {
            ++selectedIndex;
            if ( selectedIndex > menuRows[0].length - 1 ) {
                selectedIndex = 0;
            }
        }
        redrawNeeded = true;
    }

    /**
     * A page jump below 0 lands on min(pageSize / 2, row count). For example, pageSize 7 and
     * selection 3 jump to -4, which becomes 3. A single step wraps round to the last row.
     */
    private static void moveSelectionUp( final boolean isJump ) {
        if ( isJump ) {
            selectedIndex -= pageSize;
            if ( selectedIndex < 0 ) {
                selectedIndex = Math.min( pageSize / 2, menuRows[0].length );
            }
        } else {
            --selectedIndex;
            if ( selectedIndex < 0 ) {
                selectedIndex = menuRows[0].length - 1;
            }
        }
        redrawNeeded = true;
    }

    /**
     * Draws the shared menuRows table with no row background, always using itemSpacing as the row
     * gap.
     */
    private static void drawMenuRowsPage( final Graphics g, final int top, final int bottom, final int spacing, final boolean drawCursor ) {
        drawMenuRows( g, menuRows, columnX, columnWidths, top, bottom, itemSpacing, null, drawCursor );
    }

    /**
     * Example: cell height 16 and gap 5 give a rowHeight of 21. With top 40 and bottom 208,
     * pageSize = (168 + 5) / 21 = 8. pageSize keeps that value even when the table has fewer rows,
     * while rowCount is clamped to the rows available.
     */
    private static void drawMenuRows( final Graphics g, final BitmapText[][] cols, final int[] align, final int[] width, final int top, final int bottom, final int cell, final Image backgroundImage, final boolean drawCursor ) {
        if ( cols == null ) {
            return;
        }
        final int height;
        if ( backgroundImage != null ) {
            height = backgroundImage.getHeight();
        } else {
            height = cols[0][0].getHeight();
        }
        rowHeight = height + cell;
        int rowCount;
        pageSize = rowCount = ( bottom - top + cell ) / rowHeight;
        if ( rowCount > cols[0].length ) {
            rowCount = cols[0].length;
        }
        int baseY = top + ( bottom - top - ( rowHeight * rowCount - cell ) ) / 2;
        int start = Math.max( 0, selectedIndex - rowCount / 2 );
        if ( start + rowCount >= cols[0].length ) {
            start = cols[0].length - rowCount;
        }
        // The drawn block's extent is recorded for later use.
        listTop = baseY;
        listBottom = baseY + rowHeight * rowCount;
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
        for ( int i = 0; i < rowCount; ++i ) {
            if ( backgroundImage != null ) {
                g.drawImage( backgroundImage, X_MID, baseY - ( height - cols[0][i + start].getHeight() ) / 2, Graphics.TOP | Graphics.HCENTER );
            }
            for ( int j = 0; j < cols.length; ++j ) {
                cols[j][i + start].draw( g, align[j], baseY, width[j] | Graphics.TOP );
            }
            if ( drawCursor && i + start == selectedIndex ) {
                // The marker goes 15 px left of column 0's left edge, worked out from its anchor:
                // half the width is subtracted for centred text and the full width for
                // right-aligned text.
                int markerX = align[0] - 15;
                if ( ( width[0] & Graphics.HCENTER ) != 0 ) {
                    markerX -= cols[0][i + start].getWidth() / 2;
                } else if ( ( width[0] & Graphics.RIGHT ) != 0 ) {
                    markerX -= cols[0][i + start].getWidth();
                }
                if ( selectionMarker != null ) {
                    final int markerY = menuEntries[i + start].getHeight() / 2 - selectionMarker.getHeight();
                    g.setClip( markerX, baseY + markerY, 15, selectionMarker.getHeight() );
                    g.drawImage( selectionMarker, markerX - spinnerFrame * 15, baseY + markerY, Graphics.TOP | Graphics.LEFT );
                }
            }
            baseY += rowHeight;
        }
        drawScrollArrows( g, start > 0, start < menuRows[0].length - pageSize, 0 );
    }

    /**
     * Both directions show the whole arrow image. One direction shows only half of it in a window
     * centred on the same spot. For a 20 px arrow, the window covers y+5 to y+15: drawing at y+5
     * shows the top half (up), and drawing at y-5 shows the bottom half (down).
     */
    private static void drawScrollArrows( final Graphics g, final boolean up, final boolean down, final int bottom ) {
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
        if ( !up && !down || scrollArrow == null ) {
            return;
        }
        // The arrow is shifted right by half the logo's width whenever a logo image is loaded.
        final int logoOffset = logoImage != null ? logoImage.getWidth() >> 1 : 0;
        final int halfArrow = scrollArrow.getHeight() / 2;
        final int arrowWidth = scrollArrow.getWidth();
        final int y = SCREEN_HEIGHT - scrollArrow.getHeight() - getMenuRowHeight() - 1 - bottom;
        if ( up && down ) {
            g.drawImage( scrollArrow, X_MID + logoOffset, y, Graphics.TOP | Graphics.HCENTER );
            return;
        }
        // only one half of the arrow image is shown
        g.setClip( X_MID + logoOffset - arrowWidth / 2, y + halfArrow / 2, arrowWidth, halfArrow );
        g.drawImage( scrollArrow, X_MID + logoOffset - arrowWidth / 2, y - ( down ? halfArrow : 0 ) + halfArrow / 2, Graphics.TOP | Graphics.LEFT );
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
    }

    /**
     * Uses the same geometry as drawScrollArrows. drawPagedTextWithMargin calls this one.
     */
    private static void drawScrollArrowsAlt( final Graphics g, final boolean up, final boolean down, final int bottom ) {
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
        if ( !up && !down || scrollArrow == null ) {
            return;
        }
        final int logoOffset = logoImage != null ? logoImage.getWidth() >> 1 : 0;
        final int halfArrow = scrollArrow.getHeight() / 2;
        final int arrowWidth = scrollArrow.getWidth();
        final int y = SCREEN_HEIGHT - scrollArrow.getHeight() - getMenuRowHeight() - 1 - bottom;
        if ( up && down ) {
            g.drawImage( scrollArrow, X_MID + logoOffset, y, Graphics.TOP | Graphics.HCENTER );
            return;
        }
        g.setClip( X_MID + logoOffset - arrowWidth / 2, y + halfArrow / 2, arrowWidth, halfArrow );
        g.drawImage( scrollArrow, X_MID + logoOffset - arrowWidth / 2, y - ( down ? halfArrow : 0 ) + halfArrow / 2, Graphics.TOP | Graphics.LEFT );
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
    }

    private final void drawScreen( final Graphics _g ) {
        if ( _g == null ) {
            return;
        }
        final Graphics g = _g;
        // Gameplay is drawn by the game view, with the bottom labels added on top.
        if ( state == SCREEN_GAMEPLAY ) {
            gameView.paint( g );
            drawTitleLabels( g );
            return;
        }
        switch ( state ) {
        case SCREEN_SPLASH:
            g.setColor( 0xffffff );
            g.fillRect( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
            if ( titleImage != null ) {
                g.drawImage( titleImage, X_MID, Y_MID, Graphics.VCENTER | Graphics.HCENTER );
            }
            break;
        case SCREEN_INTRO:
            if ( titleImage != null ) {
                g.drawImage( titleImage, 0, 0, Graphics.TOP | Graphics.LEFT );
            }
            // blinking prompt
            if ( animTimer > 3000 && tickCount % 10 < 5 ) {
                g.setColor( 0x55 );
                // The prompt bar is two lines of font 1 tall and starts 2.5 lines above the
                // bottom. It shows while tickCount % 10 < 5, so it is on for 5 ticks and off for
                // 5.
                g.fillRect( 0, SCREEN_HEIGHT - BitmapText.fontHeight( 1 ) * 5 / 2, SCREEN_WIDTH, BitmapText.fontHeight( 1 ) * 2 );
                headerLabel.draw( g, X_MID, SCREEN_HEIGHT - 2 * BitmapText.fontHeight( 1 ), Graphics.TOP | Graphics.HCENTER );
            }
            break;
        case SCREEN_MENU:
            drawMainMenu( g );
            break;
        case SCREEN_NEW_GAME:
            drawNewGameScreen( g );
            break;
        case SCREEN_HIGHSCORES:
            drawHighScoresScreen( g );
            break;
        case SCREEN_INFO:
            drawMenuScreen6( g );
            break;
        case SCREEN_CREDITS:
            drawMenuScreen7( g );
            break;
        case SCREEN_SETTINGS:
            drawSettingsScreen( g );
            break;
        case SCREEN_EXIT:
            drawExitScreen( g );
            break;
        case SCREEN_LANGUAGE:
            drawLanguageScreen( g );
            break;
        case SCREEN_EXTRA:
            drawExtraScreen( g );
            break;
        default:
            break;
        }

        // This box sits at a fixed y of 100 and uses shadowed text. paint also calls drawOverlay
        // after this method.
        if ( overlayVisible ) {
            g.setColor( 0xffffff );
            final int rh = fontHeight * 2 + 16;
            g.fillRoundRect( 4, 100, 312, rh, 8, 8 );
            g.setColor( 0x1f82 );
            g.drawRoundRect( 4, 100, 312, rh, 8, 8 );
            drawColorText( g, Lang.text[17], X_MID, Y_MID, Graphics.BOTTOM | Graphics.HCENTER, 0xFCD305 );
            drawColorText( g, Lang.text[0], X_MID, Y_MID + 2, Graphics.TOP | Graphics.HCENTER, 0x1f82 );
        }
    }

    /**
     * The old labels are released before new ones are built. A null text leaves that corner
     * without a label.
     */
    public static void setTitle( final String t, final String st ) {
        if ( titleLabel != null ) {
            titleLabel.release();
        }
        titleLabel = null;
        if ( subtitleLabel != null ) {
            subtitleLabel.release();
        }
        subtitleLabel = null;
        titleText = t;
        subtitleText = st;
        if ( titleText != null ) {
            titleLabel = new BitmapText( titleText, 1 );
        }
        if ( subtitleText != null ) {
            subtitleLabel = new BitmapText( subtitleText, 1 );
        }
        redrawNeeded = true;
    }

    /**
     * Draw order: background, border, header (only when screenId is above -1), bottom labels. The
     * clip is then reset for the caller.
     */
    private void drawFrame( final Graphics g, final int screenId ) {
        Background.draw( g );
        drawBorder( g );
        if ( screenId > -1 && headerLabel != null ) {
            headerLabel.draw( g, X_MID, 2, Graphics.TOP | Graphics.HCENTER );
        }
        drawTitleLabels( g );
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
    }

    private static void drawBorder( final Graphics g ) {
        // borderTile is drawn as a 12-pixel-wide strip at x = 10 and x = 298, repeated every 32 px
        // from y = 2 and clipped so that no tile crosses y = 238.
        for ( int y = 2; y < 238; y += 32 ) {
            g.setClip( 10, y, 12, 32 );
            g.clipRect( 0, 0, SCREEN_WIDTH, 238 );
            g.drawImage( borderTile, 10, y, Graphics.TOP | Graphics.LEFT );
            g.setClip( 298, y, 12, 32 );
            g.clipRect( 0, 0, SCREEN_WIDTH, 238 );
            g.drawImage( borderTile, 298, y, Graphics.TOP | Graphics.LEFT );
        }
        for ( int x = 2; x < 318; x += 32 ) {
            // transform 4: mirrored and rotated by 270 degrees
            g.setClip( x, 10, 32, 12 );
            g.clipRect( 0, 0, 318, SCREEN_HEIGHT );
            // The same 12x32 region is turned sideways to form the top and bottom strips at y = 10
            // and y = 218, clipped at x = 318.
            g.drawRegion( borderTile, 0, 0, 12, 32, 4, x, 10, Graphics.TOP | Graphics.LEFT );
            g.setClip( x, 218, 32, 12 );
            g.clipRect( 0, 0, 318, SCREEN_HEIGHT );
            g.drawRegion( borderTile, 0, 0, 12, 32, 4, x, 218, Graphics.TOP | Graphics.LEFT );
        }
        // Each 12x11 corner window shows rows 32 to 42 of borderTile (for the top corners, clip
        // top 11 minus draw y of -21 gives 32), over the area where the strips meet.
        g.setClip( 10, 11, 12, 11 );
        g.drawImage( borderTile, 10, -21, Graphics.TOP | Graphics.LEFT );
        g.setClip( 298, 11, 12, 11 );
        g.drawImage( borderTile, 298, -21, Graphics.TOP | Graphics.LEFT );
        g.setClip( 10, 219, 12, 11 );
        g.drawImage( borderTile, 10, 187, Graphics.TOP | Graphics.LEFT );
        g.setClip( 298, 219, 12, 11 );
        g.drawImage( borderTile, 298, 187, Graphics.TOP | Graphics.LEFT );
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
    }

    /**
     * The list starts below the header, or at y = 23 without one, and ends above the bottom bar.
     */
    private void drawNewGameScreen( final Graphics g ) {
        drawFrame( g, 3 );
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
        int y = 23;
        if ( headerLabel != null ) {
            y = 23 + headerLabel.getHeight();
        }
        drawList( g, y, SCREEN_HEIGHT - 2 * getMenuRowHeight() + 2 );
    }

    private void drawHighScoresScreen( final Graphics g ) {
        drawHighScoresList( g );
    }

    /**
     * The table ends only one bar height above the bottom. The cursor is not drawn, because
     * selection on this screen only drives paging.
     */
    private void drawHighScoresList( final Graphics g ) {
        drawFrame( g, 4 );
        listTop = 23;
        if ( headerLabel != null ) {
            listTop += headerLabel.getHeight();
        }
        listBottom = SCREEN_HEIGHT - getMenuRowHeight();
        drawMenuRowsPage( g, listTop, listBottom, digitWidth, false );
    }

    /**
     * headerLabel must be set before this draw; the main menu sets it when opening the screen.
     */
    private void drawMenuScreen6( final Graphics g ) {
        drawFrame( g, 6 );
        drawPagedText( g, X_MID, 23 + headerLabel.getHeight(), SCREEN_HEIGHT - 2 * getMenuRowHeight(), Graphics.HCENTER );
    }

    /**
     * Capacity is computed at the first draw after setPagedText and reused by scrollList. For top
     * 40, bottom 208, step 18 and gap 2, capacity = 170 / 18 = 9 and y starts at 40 + (168 - 162 +
     * 2) / 2 = 44. A 5-line text then moves down a further (9 - 5) * 18 / 2 = 36.
     */
    public static void drawPagedText( final Graphics g, final int x, final int top, final int bottom, final int anchor ) {
        if ( pagedEntries != null && pagedEntries[0] != null ) {
            final int step = pagedEntries[0].getHeight() + pageLineGap;
            if ( pageCapacity == 0 ) {
                pageCapacity = ( bottom - top + pageLineGap ) / step;
            }
            int y = top + ( bottom - top - pageCapacity * step + pageLineGap >> 1 );
            if ( pagedEntries.length < pageCapacity ) {
                y += ( pageCapacity - pagedEntries.length ) * step / 2;
            }
            int line = scrollOffset;
            int shown = 0;
            for ( ; line < pagedEntries.length && shown < pageCapacity; line++, shown++ ) {
                if ( pagedEntries[line] != null ) {
                    // The mask 0xd keeps only the horizontal anchor bits (HCENTER, LEFT, RIGHT),
                    // and TOP is forced, so a VCENTER passed by the caller has no effect.
                    pagedEntries[line].draw( g, x, y, Graphics.TOP | 0xd & anchor );
                }
                y += step;
            }
            drawScrollArrows( g, scrollOffset > 0, scrollOffset + pageCapacity < pagedEntries.length, 0 );
        }
    }

    /**
     * Like drawPagedText, but it reserves half a line at the top and bottom and starts just under
     * the top margin instead of centring the block.
     */
    public static void drawPagedTextWithMargin( final Graphics g, final int x, final int top, final int bottom, final int anchor ) {
        if ( pagedEntries != null && pagedEntries[0] != null ) {
            final int step = pagedEntries[0].getHeight() + pageLineGap;
            if ( pageCapacity == 0 ) {
                pageCapacity = ( bottom - top + pageLineGap - 2 * halfLineHeight ) / step;
            }
            int y = top + halfLineHeight;
            if ( pagedEntries.length < pageCapacity ) {
                y += ( pageCapacity - pagedEntries.length ) * step / 2;
            }
            int line = scrollOffset;
            int shown = 0;
            for ( ; line < pagedEntries.length && shown < pageCapacity; line++, shown++ ) {
                if ( pagedEntries[line] != null ) {
                    pagedEntries[line].draw( g, x, y, Graphics.TOP | 0xd & anchor );
                }
                y += step;
            }
            drawScrollArrowsAlt( g, scrollOffset > 0, scrollOffset + pageCapacity < pagedEntries.length, 0 );
        }
    }

    /**
     * Formats seconds as mm:ss, or as hh:mm:ss when withHours is set.
     */
    static String formatTime( final int time, final boolean withHours ) {
        // Every field is written as tens then units, so values of 100 or more print extra digits.
        // For example, 3725 with hours gives "01:02:05", and 6000 without hours gives "100:00".
        String result = "";
        if ( withHours ) {
            final int seconds = time % 60;
            final int hours = time / 3600;
            final int minutes = time % 3600 / 60;
            result = result + hours / 10 + hours % 10 + ":" + minutes / 10 + minutes % 10 + ":" + seconds / 10 + seconds % 10;
        } else {
            final int seconds = time % 60;
            final int minutes = time / 60;
            result = result + minutes / 10 + minutes % 10 + ":" + seconds / 10 + seconds % 10;
        }
        return result;
    }

    private void drawMenuScreen7( final Graphics g ) {
        drawFrame( g, 7 );
        drawPagedText( g, X_MID, 23 + headerLabel.getHeight(), SCREEN_HEIGHT - 2 * getMenuRowHeight(), Graphics.HCENTER );
    }

    /**
     * The table ends two bar heights above the bottom and draws the animated cursor.
     */
    private void drawSettingsScreen( final Graphics g ) {
        drawFrame( g, 8 );
        listTop = 23;
        if ( headerLabel != null ) {
            listTop += headerLabel.getHeight();
        }
        listBottom = SCREEN_HEIGHT - 2 * getMenuRowHeight();
        drawMenuRowsPage( g, listTop, listBottom, digitWidth, true );
    }

    private void drawLanguageScreen( final Graphics g ) {
        drawFrame( g, 8 );
        listTop = 23;
        if ( headerLabel != null ) {
            listTop += headerLabel.getHeight();
        }
        listBottom = SCREEN_HEIGHT - 2 * getMenuRowHeight();
        drawMenuRowsPage( g, listTop, listBottom, digitWidth, true );
    }

    /**
     * The VCENTER in the anchor is masked off inside drawPagedText, so the text block is laid out
     * from the top like the other pages.
     */
    private void drawExitScreen( final Graphics g ) {
        drawFrame( g, 9 );
        drawPagedText( g, X_MID, 23, SCREEN_HEIGHT - getMenuRowHeight(), Graphics.VCENTER | Graphics.HCENTER );
    }

    /**
     * Anchor 36 is BOTTOM|LEFT, 33 is BOTTOM|HCENTER and 40 is BOTTOM|RIGHT. A label narrower than
     * the banner is centred on it; a wider one is pinned to the screen edge. Without a banner,
     * fixed margins of 34 and 6 are used.
     */
    private static void drawTitleLabels( final Graphics g ) {
        final int xMargin;
        final int yMargin;
        if ( menuBanner != null ) {
            // For example, a 68x24 banner with a 14 px font gives xMargin 34 and yMargin 5.
            xMargin = menuBanner.getWidth() / 2;
            yMargin = ( menuBanner.getHeight() - BitmapText.fontHeight( 1 ) ) / 2;
        } else {
            xMargin = 34;
            yMargin = 6;
        }

        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
        g.setFont( font );

        if ( titleText != null && titleLabel != null ) {
            if ( menuBanner != null ) {
                g.drawImage( menuBanner, 0, SCREEN_HEIGHT, 36 );
                if ( menuBanner.getWidth() > titleLabel.getWidth() ) {
                    titleLabel.draw( g, 0 + xMargin, SCREEN_HEIGHT - yMargin, 33 );
                } else {
                    titleLabel.draw( g, 0, SCREEN_HEIGHT - yMargin, 36 );
                }
            } else {
                titleLabel.draw( g, xMargin, SCREEN_HEIGHT - yMargin, 36 );
            }
        }

        if ( subtitleText != null && subtitleLabel != null ) {
            if ( menuBanner != null ) {
                // transform 2: mirrored
                g.drawRegion( menuBanner, 0, 0, menuBanner.getWidth(), menuBanner.getHeight(), 2, SCREEN_WIDTH, SCREEN_HEIGHT, 40 );
            }
            if ( menuBanner != null ) {
                if ( menuBanner.getWidth() > subtitleLabel.getWidth() ) {
                    subtitleLabel.draw( g, SCREEN_WIDTH - xMargin, SCREEN_HEIGHT - yMargin, 33 );
                    return;
                }
                subtitleLabel.draw( g, SCREEN_WIDTH, SCREEN_HEIGHT - yMargin, 40 );
                return;
            }
            subtitleLabel.draw( g, SCREEN_WIDTH, SCREEN_HEIGHT - yMargin, 40 );
        }
    }

    /**
     * The dark copy is drawn one pixel right and one pixel down-right before the white text,
     * giving a shadow.
     */
    static final void drawShadowText( final Graphics g, final String s, final int x, final int y, final int anchor ) {
        g.setFont( font );
        g.setColor( 0x124309 );
        g.drawString( s, x + 1, y, anchor );
        g.drawString( s, x + 1, y + 1, anchor );
        g.setColor( 0xffffff );
        g.drawString( s, x, y, anchor );
    }

    /**
     * Same shadow as drawShadowText, with the caller's colour for the top text.
     */
    private static void drawColorText( final Graphics g, final String s, final int x, final int y, final int anchor, final int colorRGB ) {
        g.setFont( font );
        g.setColor( 0x124309 );
        g.drawString( s, x + 1, y, anchor );
        g.drawString( s, x + 1, y + 1, anchor );
        g.setColor( colorRGB );
        g.drawString( s, x, y, anchor );
    }

    /**
     * Must read fields in exactly the order writeState writes them. A stored length of 0 leaves
     * savedState unchanged, and the number of slot times read is fixed by slotTimes.length, so
     * changing that size breaks existing saves.
     */
    private static void readState( final DataInputStream dis ) throws IOException {
        if ( dis.readBoolean() ) {
            Sound.enable();
        } else {
            Sound.disable();
        }
        currentLevel = dis.readInt();
        elapsedTime = dis.readLong();

        final int stateLength = dis.readInt();
        if ( stateLength > 0 ) {
            savedState = null;
            savedState = new byte[stateLength];
            dis.readFully( savedState );
        }
        Settings.savedValue = dis.readInt();
        GameView.unlockedLevels = dis.readInt();
        for ( int i = 0; i < slotTimes.length; i++ ) {
            slotTimes[i] = dis.readInt();
        }
        playerName = dis.readUTF();
        defaultName = dis.readUTF();
        languageIndex = dis.readInt();
        Records.load( dis );
    }

    /**
     * Layout: sound flag, level, play time, length-prefixed game state, saved value, unlocked
     * levels, 10 slot times, two UTF strings, language index, then the Records block.
     */
    private static void writeState( final DataOutputStream dos ) throws IOException {
        dos.writeBoolean( Sound.isEnabled() );
        dos.writeInt( currentLevel );
        dos.writeLong( elapsedTime );
        if ( savedState != null && savedState.length > 0 ) {
            dos.writeInt( savedState.length );
            dos.write( savedState );
        } else {
            dos.writeInt( 0 );
        }
        dos.writeInt( Settings.savedValue );
        dos.writeInt( GameView.unlockedLevels );
        for ( int i = 0; i < slotTimes.length; i++ ) {
            dos.writeInt( slotTimes[i] );
        }
        dos.writeUTF( playerName );
        dos.writeUTF( defaultName );
        dos.writeInt( languageIndex );
        Records.save( dos );
    }

    /**
     * Always returns false. Conditions of the form "!isTapPending() || busy" are therefore always
     * true, and "isTapPending() && !busy" always false.
     */
    static boolean isTapPending() {
        return false;
    }

    /**
     * Always returns false, so only the soft-right key triggers returnToMenu.
     */
    static boolean isBackPending() {
        return false;
    }

    private static boolean isAnyKeyPending() {
        return false;
    }

    /**
     * Entries are rendered in bitmap font 0, old references are dropped first, and the selection
     * is set to sel.
     */
    private static void setOptions( final String[] options, final int sel ) {
        if ( menuEntries != null ) {
            for ( int i = 0; i < menuEntries.length; i++ ) {
                menuEntries[i] = null;
            }
            menuEntries = null;
        }
        menuEntries = new BitmapText[options.length];
        for ( int j = 0; j < menuEntries.length; j++ ) {
            menuEntries[j] = new BitmapText( options[j], 0 );
        }
        selectedIndex = sel;
    }

    /**
     * Also clears the header, so any screen built on paged text must set a new header itself.
     */
    private static void clearPagedEntries() {
        headerLabel = null;
        if ( pagedEntries != null ) {
            for ( int i = 0; i < pagedEntries.length; i++ ) {
                pagedEntries[i] = null;
            }
            pagedEntries = null;
        }
    }

    /**
     * The wrap width is narrowed by the logo's width when a logo is loaded. Scrolling and capacity
     * are reset, so the next draw recomputes lines per page.
     */
    public static void setPagedText( final String title, final String content ) {
        clearPagedEntries();
        if ( title != null ) {
            headerLabel = new BitmapText( title, 0 );
        }
        final String[] s = wrapTextIndexed( content, textWidth - ( logoImage != null ? logoImage.getWidth() : 0 ), 1 );
        pagedEntries = new BitmapText[s.length];
        for ( int i = 0; i < pagedEntries.length; i++ ) {
            pagedEntries[i] = new BitmapText( s[i], 1 );
        }
        scrollOffset = 0;
        pageCapacity = 0;
    }

    /**
     * Moves the selection one entry, wrapping at both ends. When both up and down are pressed, up
     * wins.
     */
    private static void navigateIndex() {
        if ( menuEntries == null ) {
            return;
        }
        if ( selectedIndex < 0 || selectedIndex >= menuEntries.length ) {
            selectedIndex = 0;
        }
        if ( ( pressedKeys & ( KEY_UP | KEY_NUM2 ) ) != 0 ) {
            if ( --selectedIndex < 0 ) {
                selectedIndex = menuEntries.length - 1;
            }
            redrawNeeded = true;
            return;
        }
        if ( ( pressedKeys & ( KEY_DOWN | KEY_NUM8 ) ) != 0 ) {
            if ( ++selectedIndex > menuEntries.length - 1 ) {
                selectedIndex = 0;
            }
            redrawNeeded = true;
        }
    }

    /**
     * Moves a whole page per press, and does nothing when everything fits on one page. For
     * example, 20 lines with 9 per page step 0, 9, 18, and down stops at 18 because 18 + 9 >= 20;
     * up from 5 clamps to 0.
     */
    static void scrollList( final BitmapText[] textItems, final int maxVisible ) {
        if ( textItems == null ) {
            return;
        }
        if ( scrollOffset == 0 && scrollOffset + maxVisible >= textItems.length ) {
            return;
        }
        if ( ( pressedKeys & ( KEY_UP | KEY_NUM2 ) ) != 0 ) {
            scrollOffset -= maxVisible;
            if ( scrollOffset < 0 ) {
                scrollOffset = 0;
            }
            redrawNeeded = true;
            return;
        }
        if ( ( pressedKeys & ( KEY_DOWN | KEY_NUM8 ) ) != 0 && scrollOffset + maxVisible < textItems.length ) {
            scrollOffset += maxVisible;
            redrawNeeded = true;
        }
    }

    /**
     * Same paging rules as scrollList, applied directly to pagedEntries with the capacity computed
     * at the last draw.
     */
    static void scrollPaged() {
        if ( pagedEntries == null ) {
            return;
        }
        if ( scrollOffset == 0 && scrollOffset + pageCapacity >= pagedEntries.length ) {
            return;
        }
        if ( ( pressedKeys & ( KEY_UP | KEY_NUM2 ) ) != 0 ) {
            scrollOffset -= pageCapacity;
            if ( scrollOffset < 0 ) {
                scrollOffset = 0;
            }
            redrawNeeded = true;
            return;
        }
        if ( ( pressedKeys & ( KEY_DOWN | KEY_NUM8 ) ) != 0 && scrollOffset + pageCapacity < pagedEntries.length ) {
            scrollOffset += pageCapacity;
            redrawNeeded = true;
        }
    }
}
