import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound. Six MIDI clips lie end to end in the packed resource file d4: 0 menu music (loops),
 * 1 pick-up, 2 player falls, 3 enemy hit, 4 level complete, 5 level failed. Each clip gets its
 * own player the first time it plays. The on/off flag is set by MainCanvas.readParams before
 * init(), so soundOn, soundOff and isSoundOn only touch the flag (soundOff also stops what plays).
 */
public final class SceneManager {

    /** Byte offset of each clip in d4, indexed by sound number. */
    private static final int[] clipOffsets = { 0, 38, 75, 112, 149, 187 };
    /** Byte length of each clip in d4, indexed by sound number. */
    private static final int[] clipLengths = { 38, 37, 37, 37, 38, 38 };
    private static byte[] clipData;
    private static final Player[] players = new Player[6];
    private static boolean soundEnabled = true;

    /**
     * Reads d4 once.
     */
    public static void init() {
        if (clipData != null) {
            return;
        }
        final int size = clipOffsets[5] + clipLengths[5];
        final byte[] data = new byte[size];
        if (MainCanvas.readResource(data, "d4", 0) < size) {
            System.out.println("E:SceneManager.init d4");
            return;
        }
        clipData = data;
    }

    /**
     * Stops the sound playing before and starts sound n from its beginning, only while sound is
     * on. A player that has closed itself (at the end of its clip) is replaced by a new one.
     */
    public static void play(final int n) {
        if (!soundEnabled || clipData == null || n < 0 || n >= players.length) {
            return;
        }
        stopAll();
        Player player = players[n];
        if (player != null && player.getState() == Player.CLOSED) {
            player = null;
            players[n] = null;
        }
        try {
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(clipData, clipOffsets[n], clipLengths[n]), "audio/midi");
                players[n] = player;
                player.realize();
                player.prefetch();
                if (n == 0) {
                    player.setLoopCount(-1);
                }
            }
            player.start();
        }
        catch (Exception ex) {
            System.out.println("E:SceneManager.play " + n + " " + ex);
        }
    }

    /**
     * Stops every open player and rewinds it, so the next play starts the clip from its
     * beginning.
     */
    public static void stopAll() {
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null && players[i].getState() != Player.CLOSED) {
                try {
                    players[i].stop();
                    players[i].setMediaTime(0);
                }
                catch (Exception ex) {
                    System.out.println("E:SceneManager.stopAll " + i + " " + ex);
                }
            }
        }
    }

    /** Frees all players (the canvas is hidden); the clip bytes stay, so play creates them again. */
    public static void release() {
        stopAll();
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                try {
                    players[i].close();
                }
                catch (Exception ex) {
                    System.out.println("E:SceneManager.release " + i + " " + ex);
                }
                players[i] = null;
            }
        }
    }

    /** Plays the menu music again. */
    public static void resumeAll() {
        play(0);
    }

    public static void soundOn() {
        soundEnabled = true;
    }

    public static void soundOff() {
        soundEnabled = false;
        stopAll();
    }

    public static boolean isSoundOn() {
        return soundEnabled;
    }
}
