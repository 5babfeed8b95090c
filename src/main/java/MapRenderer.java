/*
 * Holds a 32×32 cell level map and draws it on a 320×240 screen. The map lives in one 3072-byte
 * buffer split into three 1024-byte layers: terrain, object spawn codes and pickup spawn codes.
 * Each cell stores its code plus one, so a stored 0 means an empty cell. The spawn and load
 * methods fill the buffer and create game objects from it. The collision queries and drawMap read
 * the terrain layer through pixel coordinates shifted right by 5. tick advances the tile
 * animations and moves the camera toward the target set by startScroll.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    /**
     * Horizontal strip of 32-pixel frames. A frame is picked by drawing the strip shifted left by
     * frame×32 under a one-cell clip.
     */
    public static Image tileImage;
    private static Image overlayImage;
    /**
     * Strip of label graphics for animated tiles. Each label's left edge and width come from
     * labelOffsets.
     */
    public static Image barImage;

    /**
     * Layers start at 0 (terrain), 1024 (objects) and 2048 (pickups). A cell's index within a
     * layer is row×32+col.
     */
    private static byte[] tileData = new byte[3072];

    static final int[] overlayIndex = {2, 3, 4, 5, 0};
    /**
     * Start columns of the labels in barImage, so label i spans labelOffsets[i] to
     * labelOffsets[i+1]. For example, label 2 is 33−20 = 13 pixels wide.
     */
    static final int[] labelOffsets = {0, 9, 20, 33, 50, 73, 98, 127, 145, 168};

    /**
     * Frame sequence shared by the animated terrain tiles 1 to 12. Values 1 to 9 show a label over
     * frame 0, and 10 to 12 select tileImage frames 1 to 3.
     */
    private static final int[] animFrames = {
        0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5,
        6, 6, 6, 7, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6,
        7, 6, 7, 10, 11, 12, 12
    };

    /**
     * One cursor into animFrames per terrain tile 0 to 12. Even slots advance on timer A and odd
     * slots on timer B, so neighbouring tile kinds drift out of step.
     */
    private static int[] animCursors = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    private static int animTimerA = 0;
    private static int animTimerB = 0;
    private static int animPeriodA = 220;
    private static int animPeriodB = 290;

    /**
     * Elapsed time of the most recent tick.
     */
    static int frameDelta;

    /**
     * Top-left pixel of the view, kept within 0..704 by 0..784. These bounds are the 1024-pixel
     * map minus the 320×240 screen.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;

    private int targetX;
    private int targetY;
    private boolean scrolling = false;

    public static MapRenderer instance;

    /**
     * Images are static and only loaded while still null, so later instances reuse them. Each new
     * instance replaces the static instance reference.
     */
    MapRenderer() {
        instance = this;
        if (tileImage == null) {
            tileImage = GameScreen.loadImage(1392, 7654, 1);
        }
        if (overlayImage == null) {
            overlayImage = GameScreen.loadImage(36674, 1265, 1);
        }
        if (barImage == null) {
            barImage = GameScreen.loadImage(37939, 995, 1);
        }
        targetY = 0;
        targetX = 0;
    }

    static void spawnLevelObjects(int level) {
        // Loads the 3072-byte block for this level; level n starts at byte 3072×n.
        GameScreen.readResource(tileData, "lvl", tileData.length * level);

        // Object layer. Codes 0–7 create objects at pixel positions, and 8 creates the Player with
        // cell coordinates rather than pixels. Code 9 creates nothing and stores the cell itself
        // in Player.extraCountA/B. Codes 10–12 become crates of variant 1–3.
        int idx = 1024;
        for (int row = 0; row < 32; row++) {
            for (int col = 0; col < 32; col++) {
                if (tileData[idx] != 0) {
                    int tile = tileData[idx] - 1;
                    int px = col * 32;
                    int py = row * 32;

                    switch (tile) {
                        case 0:
                            new Crate(px, py, 0);
                            break;
                        case 1:
                            new Turret(px, py);
                            break;
                        case 2:
                            new Spike(px, py);
                            break;
                        case 3:
                            new Spring(px, py);
                            break;
                        case 4:
                            new Ladder(px, py);
                            break;
                        case 5:
                            new Lever(px, py);
                            break;
                        case 6:
                            new Ghost(px, py);
                            break;
                        case 7:
                            new Coin(px, py);
                            break;
                        case 8:
                            new Player(col, row);
                            break;
                        case 9:
                            Player.extraCountA = col;
                            Player.extraCountB = row;
                            break;
                        case 10:
                        case 11:
                        case 12:
                            new Crate(px, py, tile - 9);
                            break;
                    }
                }
                idx++;
            }
        }

        // Pickup layer. Codes 0–5 become the pickup kind, and any other code is ignored.
        idx = 2048;
        for (int row = 0; row < 32; row++) {
            for (int col = 0; col < 32; col++) {
                if (tileData[idx] != 0) {
                    int tile = tileData[idx] - 1;
                    int px = col * 32;
                    int py = row * 32;

                    switch (tile) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            new Pickup(px, py, tile);
                            break;
                    }
                }
                idx++;
            }
        }
    }

    static void loadLevelFromStream(int level) {
        // Reloads the level's map without spawning objects. Objects are then rebuilt from the
        // saved state when there is a current level and saved data.
        GameScreen.readResource(tileData, "lvl", tileData.length * level);

        if (GameScreen.currentLevel > -1 && GameScreen.savedState != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(GameScreen.savedState);
            DataInputStream dis = new DataInputStream(bais);
            try {
                int objType;
                // -55 marks the end of the saved object list
                while ((objType = dis.readInt()) != -55) {
                    GameObject obj = null;

                    switch (objType) {
                        case 0:
                            obj = new Crate(0, 0, 0);
                            break;
                        case 1:
                            obj = new Turret(0, 0);
                            break;
                        case 2:
                            obj = new Spike(0, 0);
                            break;
                        case 3:
                            obj = new Spring(0, 0);
                            break;
                        case 4:
                            obj = new Ladder(0, 0);
                            break;
                        case 5:
                            obj = new Lever(0, 0);
                            break;
                        case 6:
                            obj = new Ghost(0, 0);
                            break;
                        case 7:
                            obj = new Coin(0, 0);
                            break;
                        case 8:
                            obj = new Player(0, 0);
                            break;
                        case 9:
                            obj = new Pickup(0, 0, -1);
                            break;
                    }

                    if (obj != null) {
                        // Objects are built at the origin with placeholder arguments; readState is
                        // relied on to supply their real values.
                        obj.readState(dis);
                    }
                }
                dis.close();
                bais.close();
            } catch (Exception e) {
                // a broken saved state is ignored
            }
        }
    }

    /**
     * Out-of-map points count as free. Inside the map, only terrain 0, 22 and 23 are free. An
     * empty cell gives −1 after the byte cast and is not free.
     */
    public static boolean isFree(int pixelX, int pixelY) {
        int col = pixelX >> 5;
        int row = pixelY >> 5;
        if (col < 0 || col >= 32 || row < 0 || row >= 32) {
            return true;
        }

        byte tile = (byte) (tileData[(row << 5) + col] - 1);
        if (tile != 0 && tile != 22 && tile != 23) {
            return false;
        }
        return true;
    }

    /**
     * Out-of-map points count as walkable, while terrain 0 and below, 22 and 23 never are.
     */
    public static boolean isWalkable(int pixelX, int pixelY) {
        int col = pixelX >> 5;
        int row = pixelY >> 5;
        if (col < 0 || col >= 32 || row < 0 || row >= 32) {
            return true;
        }

        byte tile = (byte) (tileData[(row << 5) + col] - 1);
        if (tile <= 0 || tile == 22 || tile == 23) {
            return false;
        }

        // Animated tiles are walkable only while their current frame is 1 to 7. For example, a
        // cursor at animFrames index 33 gives frame 10, so the cell is not walkable then.
        if (tile <= 12) {
            int frame = animFrames[animCursors[tile]];
            if (frame <= 0 || frame > 7) {
                return false;
            }
        }

        return true;
    }

    /**
     * Out-of-map points block, as does any terrain code above 12. Empty and animated cells do not
     * block.
     */
    public static boolean isBlocking(int pixelX, int pixelY) {
        int col = pixelX >> 5;
        int row = pixelY >> 5;
        if (col < 0 || col >= 32 || row < 0 || row >= 32) {
            return true;
        }

        byte tile = (byte) (tileData[(row << 5) + col] - 1);
        if (tile > 12) {
            return true;
        }
        return false;
    }

    /**
     * Has no range check, so coordinates must lie inside the 1024×1024 pixel map.
     */
    public static byte tileAt(int pixelX, int pixelY) {
        return (byte) (tileData[(pixelY >> 5 << 5) + (pixelX >> 5)] - 1);
    }

    /**
     * Reads the object layer, which keeps its spawn codes after spawning.
     */
    public static byte upperTileAt(int pixelX, int pixelY) {
        return (byte) (tileData[1024 + (pixelY >> 5 << 5) + (pixelX >> 5)] - 1);
    }

    public static void setTile(int pixelX, int pixelY, byte value) {
        // Stores value+1 to keep the same encoding the readers undo.
        tileData[(pixelY >> 5 << 5) + (pixelX >> 5)] = (byte) (value + 1);
    }

    /**
     * Centres the player in the view, with an extra 17-pixel upward shift, then clamps to the map.
     * For example, Player.tileX 500 gives cameraX 340, and tileX 100 gives −60, clamped to 0.
     */
    public static void centerCamera() {
        cameraX = Player.tileX - 160;
        cameraY = (Player.tileY - 120) - 17;

        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > 704) {
            cameraX = 704;
        }
        if (cameraY > 784) {
            cameraY = 784;
        }
    }

    // direction: 0 up, 1 down, 2 left, 3 right
    public final void startScroll(int direction) {
        // A new scroll is ignored until the running one reaches its target.
        if (scrolling) {
            return;
        }
        scrolling = true;

        switch (direction) {
            case 0:
                targetX = cameraX;
                targetY = cameraY - 32;
                break;
            case 1:
                targetX = cameraX;
                targetY = cameraY + 32;
                break;
            case 2:
                targetX = cameraX - 32;
                targetY = cameraY;
                break;
            case 3:
                targetX = cameraX + 32;
                targetY = cameraY;
                break;
        }

        // Clamped to the same bounds as centerCamera so tick can always reach the target.
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetX > 704) {
            targetX = 704;
        }
        if (targetY > 784) {
            targetY = 784;
        }
    }

    public static void drawAnimatedBackground(Graphics g) {
        // Eight rows of ten frame numbers, one entry per 32-pixel screen cell.
        byte[] bgPattern = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 7, 0,
            0, 15, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 16, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 4,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 7, 0, 0, 0, 0, 0, 0, 0, 0,
            18, 17, 18, 17, 18, 17, 18, 17, 18, 17
        };

        int timer = -16;
        int idx;
        // Starts on the row that lets the pattern's bottom line up with the screen. For this 8-row
        // pattern, (256−240−16)/32×10 = 0.
        if ((idx = ((bgPattern.length / 10 * 32) - 240 - 16) / 32 * 10) < 0) {
            idx = 0;
        }

        // Rows start at y −16, so eight rows cover the screen. The index wraps after 80 entries.
        while (timer < 240) {
            for (int x = 0; x < 320; x += 32) {
                // setClip to the cell and then clipRect intersect with the screen, so a cell
                // partly off-screen is trimmed. Anchor 20 is TOP|LEFT.
                g.setClip(x, timer, 32, 32);
                g.clipRect(0, 0, 320, 240);
                byte tileIdx = bgPattern[idx++];
                if (idx >= bgPattern.length) {
                    idx = 0;
                }
                g.drawImage(tileImage, x - (tileIdx << 5), timer, 20);
            }
            timer += 32;
        }

        g.setClip(0, 0, 320, 240);
    }

    public static void drawBackground(Graphics g) {
        // Fills the screen with frame 0, offset 16 pixels up like the animated background.
        for (int y = -16; y < 240; y += 32) {
            for (int x = 0; x < 320; x += 32) {
                g.setClip(x, y, 32, 32);
                g.clipRect(0, 0, 320, 240);
                g.drawImage(tileImage, x - 0, y, 20);
            }
        }
        g.setClip(0, 0, 320, 240);
    }

    public static void drawMap(Graphics g) {
        // Cell under the view's top-left corner. fracX and fracY are the pixels of that cell
        // hidden off the left and top edges.
        int tileStartCol = cameraX >> 5;
        int tileStartRow = cameraY >> 5;
        int fracX = cameraX & 0x1F;
        int fracY = cameraY & 0x1F;

        int screenY = 0 - fracY;
        int mapRow = tileStartRow;

        while (screenY < 240) {
            int screenX = 0 - fracX;
            int mapCol = tileStartCol;

            while (screenX < 320) {
                g.setClip(0, 0, 320, 240);
                g.clipRect(screenX, screenY, 32, 32);

                int tileIdx = tileData[(mapRow << 5) + mapCol] - 1;

                // An empty cell gives −1 and draws tileImage frame 1.
                if (tileIdx < 0) {
                    g.drawImage(tileImage, screenX - (-tileIdx << 5), screenY, 20);
                } else if (tileIdx <= 12) {
                    if (tileIdx != 0) {
                        tileIdx = animFrames[animCursors[tileIdx]];
                    }

                    if (tileIdx <= 9) {
                        g.drawImage(tileImage, screenX, screenY, 20);
                        if (tileIdx > 0) {
                            int labelIdx = tileIdx - 1;
                            int labelWidth = labelOffsets[labelIdx + 1] - labelOffsets[labelIdx];
                            // Centres the label in the cell. For a width of 13, (32−13)>>1 = 9, so
                            // the label is clipped to 13 pixels and barImage is shifted left by
                            // its start column.
                            int labelCentered = screenX + (32 - labelWidth >> 1);
                            int labelY = screenY + 5;
                            g.clipRect(labelCentered, labelY, labelWidth, 21);
                            g.drawImage(barImage, labelCentered - labelOffsets[labelIdx], labelY, 20);
                        }
                    } else {
                        tileIdx -= 9;
                        g.drawImage(tileImage, screenX - (tileIdx << 5), screenY, 20);
                    }
                } else {
                    // Terrain above 12 draws frame code−9. Codes 19–23 map to frames 10–14, which
                    // also carry an overlay drawn in the cell above.
                    tileIdx -= 9;
                    g.drawImage(tileImage, screenX - (tileIdx << 5), screenY, 20);

                    if (tileIdx >= 10 && tileIdx <= 14) {
                        int overlayIdx = overlayIndex[tileIdx - 10];
                        int overlayY = screenY - 32;

                        g.setClip(0, 0, 320, 240);
                        g.clipRect(screenX, overlayY, 32, 32);
                        g.drawImage(overlayImage, screenX - (overlayIdx << 5), overlayY, 20);

                        // Overlay 5, reached from code 22, spans two cells and adds overlay frame
                        // 1 two cells up.
                        if (overlayIdx == 5) {
                            overlayY -= 32;
                            g.setClip(0, 0, 320, 240);
                            g.clipRect(screenX, overlayY, 32, 32);
                            g.drawImage(overlayImage, screenX - 32, overlayY, 20);
                        }
                    }
                }

                screenX += 32;
                mapCol++;
            }

            // Objects in a row are drawn right after that row's tiles. Overlays from lower rows,
            // drawn later, then cover them.
            GameObject.drawRow(g, mapRow);

            screenY += 32;
            mapRow++;
        }

        // Objects in the first row below the screen are drawn too.
        if (mapRow < 32) {
            GameObject.drawRow(g, mapRow);
        }

        // Overlays of up to two rows below the screen reach upward into view, so only their
        // overlays are drawn.
        while (screenY < 992 && screenY < 240 + 64) {
            int screenX = 0 - fracX;
            int mapCol = tileStartCol;

            while (screenX < 320) {
                g.setClip(0, 0, 320, 240);
                g.clipRect(screenX, screenY, 32, 32);

                int tileIdx = tileData[(mapRow << 5) + mapCol] - 1;

                if (tileIdx > 12) {
                    tileIdx -= 9;
                    if (tileIdx >= 10 && tileIdx <= 14) {
                        int overlayIdx = overlayIndex[tileIdx - 10];
                        int overlayY = screenY - 32;

                        g.setClip(0, 0, 320, 240);
                        g.clipRect(screenX, overlayY, 32, 32);
                        g.drawImage(overlayImage, screenX - (overlayIdx << 5), overlayY, 20);

                        if (overlayIdx == 5) {
                            overlayY -= 32;
                            g.setClip(0, 0, 320, 240);
                            g.clipRect(screenX, overlayY, 32, 32);
                            g.drawImage(overlayImage, screenX - 32, overlayY, 20);
                        }
                    }
                }

                screenX += 32;
                mapCol++;
            }

            screenY += 32;
            mapRow++;
        }

        g.setClip(0, 0, 320, 240);
    }

    final void tick(int elapsed) {
        frameDelta = elapsed;

        // Timer A advances even cursors every 220 ms and timer B advances odd ones every 290 ms.
        // Each cursor wraps to 0 past the end of animFrames.
        animTimerA += frameDelta;
        if (animTimerA > animPeriodA) {
            animTimerA %= animPeriodA;
            for (int i = 0; i < animCursors.length; i += 2) {
                animCursors[i]++;
                if (animCursors[i] >= animFrames.length) {
                    animCursors[i] = 0;
                }
            }
        }

        animTimerB += frameDelta;
        if (animTimerB > animPeriodB) {
            animTimerB %= animPeriodB;
            for (int i = 1; i < animCursors.length; i += 2) {
                animCursors[i]++;
                if (animCursors[i] >= animFrames.length) {
                    animCursors[i] = 0;
                }
            }
        }

        if (scrolling) {
            if (targetX > cameraX) {
                // Speed is 32×elapsed/300 pixels per tick, so one cell takes about 300 ms; for
                // example, elapsed 30 moves 3 pixels. Integer division makes an elapsed below 10
                // move nothing. Min and max stop the camera exactly on the target.
                cameraX = Math.min(targetX, cameraX + ((32 * elapsed) / 300));
            } else if (targetX < cameraX) {
                cameraX = Math.max(targetX, cameraX - ((32 * elapsed) / 300));
            }
            if (targetY > cameraY) {
                cameraY = Math.min(targetY, cameraY + ((32 * elapsed) / 300));
            } else if (targetY < cameraY) {
                cameraY = Math.max(targetY, cameraY - ((32 * elapsed) / 300));
            }
            // Scrolling ends only when both axes match, which then lets startScroll accept a new
            // direction.
            if (cameraX == targetX && cameraY == targetY) {
                scrolling = false;
            }
        }
    }
}
