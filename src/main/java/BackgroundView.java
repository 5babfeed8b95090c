/*
 * Holds a 32 by 32 map of 24-pixel cells in three byte layers, spawns entities from it, answers
 * collision queries and draws it on a 128 by 160 screen. loadLevel, or loadSavedLevel (which takes
 * entities from save data instead of the spawn layers), fills the shared grid. After that, the
 * collision checks and tile accessors read that grid by pixel position. update advances the tile
 * animation that both isSolid and drawMap consult, and slides the camera toward the target set by
 * startMove; updateCamera instead snaps the camera to Level's position. Nearly all state is
 * static, so every instance shares one map and one camera.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundView {

    /**
     * Three 1024-byte layers of 32x32 cells, row-major: tiles, then entity spawns at 1024, then
     * Counter spawns at 2048. Each cell stores its code plus one, so 0 means empty.
     */
    private static byte[] grid = new byte[3072];
    /**
     * Start x of each segment in barImage. A segment's width is the next entry minus its own, e.g.
     * segment 2 is 28 - 17 = 11 pixels wide.
     */
    static final int[] barOffsets =
    { 0, 8, 17, 28, 42, 60, 80, 103, 117, 134, };
    /**
     * Maps wall frames 10..14 to the iconImage frame drawn in the cell above.
     */
    static final int[] mirror =
    { 2, 3, 4, 5, 0, };

    /**
     * Top-left of the visible area in map pixels, kept within 0..640 and 0..608 (768 minus the 128
     * or 160 screen size).
     */
    public static int cameraX = 0;
    public static int cameraY = 0;

    public static Image tileImage, barImage;
    private static Image iconImage;
    public static BackgroundView instance;

    /**
     * Reads level index from the "lvl" resource, each level taking 3072 bytes, then creates
     * entities from the two spawn layers at pixel position cell times 24.
     */
    static void loadLevel(int index) {
        MainCanvas.readResource(grid, "lvl", grid.length * index);

        int p = 1024;

        for (int ty = 0; ty < 32; ty++) {
            for (int tx = 0; tx < 32; tx++, p++) {
                if (grid[p] == 0) continue;

                int b = grid[p] - 1;
                int x = tx * 24;
                int y = ty * 24;

                switch (b) {
                    case 0: new Sentry(x, y, 0); break;
                    case 1: new Monster(x, y); break;
                    case 2: new Chaser(x, y); break;
                    case 3: new Enemy(x, y); break;
                    case 4: new Walker(x, y); break;
                    case 5: new Walker2(x, y); break;
                    case 6: new Smoke(x, y); break;
                    case 7: new Ball(x, y); break;
                    // Unlike the other entities, Level gets cell coordinates, not pixels.
                    case 8: new Level(tx, ty); break;

                    case 9:
                        Level.flagColumn = tx;
                        Level.flagRow = ty;
                        break;

                    // Codes 10..12 give Sentry variants 1..3, code 0 gives variant 0.
                    case 10:
                    case 11:
                    case 12:
                        new Sentry(x, y, b - 9); break;
                }
            }
        }

        // Counter layer: codes 0..5 become the Counter's type, and other codes are ignored.
        p = 2048;

        for (int ty = 0; ty < 32; ty++) {
            for (int tx = 0; tx < 32; tx++, p++) {
                if (grid[p] == 0) continue;

                int b = grid[p] - 1;
                int x = tx * 24;
                int y = ty * 24;

                switch (b) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        new Counter(x, y, b); break;
                }
            }
        }
    }

    /**
     * Loads the map the same way but skips both spawn layers. Entities come only from savedGame,
     * and only when a slot is chosen and data exists.
     */
    static void loadSavedLevel(int index) {
        MainCanvas.readResource(grid, "lvl", grid.length * index);

        if (MainCanvas.savedLevel > -1 && MainCanvas.savedGame != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(MainCanvas.savedGame);
            DataInputStream in = new DataInputStream(stream);

            try {
                int type;

                // Saved entity records end with the marker -55
                while ((type = in.readInt()) != -55) {
                    SaveState entity = null;

                    // Type numbers follow the spawn codes 0..8, plus 9 for Counter. Placeholder
                    // arguments are passed because load then reads the real state from the
                    // stream. An unknown type creates nothing.
                    switch (type) {
                        case 0: entity = new Sentry(0, 0, 0); break;
                        case 1: entity = new Monster(0, 0); break;
                        case 2: entity = new Chaser(0, 0); break;
                        case 3: entity = new Enemy(0, 0); break;
                        case 4: entity = new Walker(0, 0); break;
                        case 5: entity = new Walker2(0, 0); break;
                        case 6: entity = new Smoke(0, 0); break;
                        case 7: entity = new Ball(0, 0); break;
                        case 8: entity = new Level(0, 0); break;
                        case 9: entity = new Counter(0, 0, -1); break;
                    }

                    if (entity != null) {
                        entity.load(in);
                    }
                }

                in.close();
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * True outside the map or on tile codes 0, 22 and 23. Division truncates toward zero, so x
     * from -23 to -1 still lands in column 0.
     */
    public static boolean isClear(int x, int y) {
        int tx = x / 24;
        int ty = y / 24;

        if (tx < 0 || tx >= 32 || ty < 0 || ty >= 32) {
            return true;
        }

        byte b = (byte) (grid[(ty << 5) + tx] - 1);

        return b == 0 || b == 22 || b == 23;
    }

    /**
     * Codes above 12 are always solid. Codes 1..12 are solid only while their current animation
     * frame has a kind from 1 to 7, so solidity changes as update runs. For example, code 3 starts
     * at animFrames[3] = 3, tileKinds[3] = 1, which is solid.
     */
    public static boolean isSolid(int x, int y) {
        int tx = x / 24;
        int ty = y / 24;

        if (tx < 0 || tx >= 32 || ty < 0 || ty >= 32) {
            return true;
        }

        byte b = (byte) (grid[(ty << 5) + tx] - 1);

        if (b <= 0 || b == 22 || b == 23) return false;
        if (b > 12) return true;

        b = (byte) tileKinds[animFrames[b]];

        return b > 0 && b <= 7;
    }

    /**
     * Walls are codes above 12, and the area outside the map also counts.
     */
    public static boolean isWall(int x, int y) {
        int tx = x / 24;
        int ty = y / 24;

        if (tx < 0 || tx >= 32 || ty < 0 || ty >= 32) {
            return true;
        }

        byte b = (byte) (grid[(ty << 5) + tx] - 1);

        return b > 12;
    }

    /**
     * Has no bounds check, so callers must pass a point inside the 768x768 map.
     */
    public static byte tileAt(int x, int y) {
        int tx = x / 24;
        int ty = y / 24;

        return (byte) (grid[(ty << 5) + tx] - 1);
    }

    /**
     * Reads the entity spawn layer at the given point, with no bounds check.
     */
    public static byte overlayAt(int x, int y) {
        int tx = x / 24;
        int ty = y / 24;

        return (byte) (grid[1024 + (ty << 5) + tx] - 1);
    }

    /**
     * Adds one back to match the grid's stored form. There is no bounds check.
     */
    public static void setTile(int x, int y, byte b) {
        int tx = x / 24;
        int ty = y / 24;

        grid[(ty << 5) + tx] = (byte) (b + 1);
    }

    /**
     * Centres the 128x160 view on Level's position (half width 64, half height 80, lifted 13
     * more), then clamps it to the map edges.
     */
    public static void updateCamera() {
        cameraX = Level.tileX - 64;
        cameraY = Level.tileY - 80 - 13;

        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
        if (cameraX > 640) cameraX = 640;
        if (cameraY > 608) cameraY = 608;
    }

    /**
     * The images are static and loaded only if still null, so building a second instance reuses
     * them.
     */
    BackgroundView() {
        instance = this;

        if (tileImage == null)
            tileImage = MainCanvas.loadImage(1680, 3457, 1);

        if (iconImage == null)
            iconImage = MainCanvas.loadImage(15381, 735, 1);

        if (barImage == null)
            barImage = MainCanvas.loadImage(16116, 550, 1);

        targetY = 0;
        targetX = 0;
    }

    /**
     * While moving, update eases the camera toward targetX/targetY, and startMove calls are
     * ignored.
     */
    private boolean moving = false;
    private int targetX;
    private int targetY;

    /**
     * Directions 0..3 move one cell up, down, left or right. Any other value starts a move toward
     * the previous target.
     */
    public final void startMove(int dir) {
        if (moving) return;
        moving = true;
        switch (dir) {
            case 0:
                targetX = cameraX;
                targetY = cameraY - 24;
                break;
            case 1:
                targetX = cameraX;
                targetY = cameraY + 24;
                break;
            case 2:
                targetX = cameraX - 24;
                targetY = cameraY;
                break;
            case 3:
                targetX = cameraX + 24;
                targetY = cameraY;
                break;
        }
        // Same clamp as updateCamera, so a target past an edge stops at the edge.
        if (targetX < 0) targetX = 0;
        if (targetY < 0) targetY = 0;
        if (targetX > 640) targetX = 640;
        if (targetY > 608) targetY = 608;
    }

    /**
     * Draws a fixed decorative scene: a 6-column table of frame numbers into tileImage, shown as 6
     * columns by 8 rows starting 4 px left and 16 px above the screen.
     */
    public static void drawBackground(Graphics g) {
        byte[] data =
        {
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 4, 0,
            0, 0, 0, 0, 0, 0,
            0, 7, 0, 0, 0, 0,
            17, 18, 17, 18, 17, 18,
        };

        // Start at the row that puts the last data row at the bottom of the screen
        int p = (data.length / 6 * 24 - 160 - 16) / 24 * 6;

        // With 10 rows, p = (240 - 176) / 24 * 6 = 12, so drawing starts at row 2 and ends at row
        // 9.
        if (p < 0) p = 0;

        for (int y = -16; y < 160; y += 24) {
            for (int x = -4; x < 128; x += 24) {
                // Each cell clips to its 24x24 square within the screen, so only one frame of the
                // strip image shows.
                g.setClip(x, y, 24, 24);
                g.clipRect(0, 0, 128, 160);
                byte b = data[p];

                p++;

                if (p >= data.length) p = 0;
                // The strip is shifted left by b*24 ((b<<4)+(b<<3)) to show frame b. Anchor 20 is
                // TOP|LEFT.
                g.drawImage(tileImage, x - (b << 4) - (b << 3), y, 20);
            }
        }

        g.setClip(0, 0, 128, 160);
    }

    /**
     * Fills the same cell layout with frame 0 of tileImage.
     */
    public static void drawFill(Graphics g) {
        for (int y = -16; y < 160; y += 24) {
            for (int x = -4; x < 128; x += 24) {
                g.setClip(x, y, 24, 24);
                g.clipRect(0, 0, 128, 160);
                g.drawImage(tileImage, x, y, 20);
            }
        }

        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws the visible cells row by row starting from the camera's cell and pixel offset. The
     * camera clamp keeps the columns within 0..31, e.g. cameraX 640 gives startX 26, offX 16,
     * columns 26..31.
     */
    public static void drawMap(Graphics g) {
        int startX = (cameraX / 24);
        int startY = (cameraY / 24);

        int offX = (cameraX % 24);
        int offY = (cameraY % 24);

        int sy = startY;
        int syDraw = 0 - offY;

        while (syDraw < 160) {
            int sx = startX;
            int sxDraw = 0 - offX;

            while (sxDraw < 128) {
                g.setClip(0, 0, 128, 160);
                g.clipRect(sxDraw, syDraw, 24, 24);

                int b = grid[(sy << 5) + sx] - 1;

                // A negative code (including an empty cell, -1) draws frame -b directly.
                if (b < 0) {
                    b = -b;
                    g.drawImage(tileImage, sxDraw - (b << 4) - (b << 3), syDraw, 20);
                } else if (b <= 12) {
                    int tile;

                    // Animated codes 1..12 are replaced by their current kind. Kinds 10..12 draw
                    // frames 1..3. Kinds 1..7 draw frame 0 with a centred bar segment 4 px down.
                    if (b != 0) b = tileKinds[animFrames[b]];

                    if (b > 9) {
                        b -= 9;
                        g.drawImage(tileImage, sxDraw - (b << 4) - (b << 3), syDraw, 20);
                    } else {
                        g.drawImage(tileImage, sxDraw, syDraw, 20);
                        if (b > 0) {
                            tile = b - 1;
                            // E.g. kind 3 uses segment 2: w = 11, drawn at x offset (24 - 11) >> 1
                            // = 6.
                            int w = barOffsets[tile + 1] - barOffsets[tile];
                            int dx = sxDraw + ((24 - w) >> 1);
                            int dy = syDraw + 4;

                            g.clipRect(dx, dy, w, 16);
                            g.drawImage(barImage, dx - barOffsets[tile], dy, 20);
                        }
                    }
                } else {
                    // Wall codes draw frame code minus 9, so 13 gives frame 4.
                    b -= 9;
                    g.drawImage(tileImage, sxDraw - (b << 4) - (b << 3), syDraw, 20);
                    // Wall codes 19..23 also carry an icon one cell above. Icon frame 5 (code 22)
                    // adds a second icon, frame 1, two cells up.
                    if (b >= 10 && b <= 14) {
                        b = mirror[b - 10];

                        int sy2 = syDraw - 24;

                        g.setClip(0, 0, 128, 160);
                        g.clipRect(sxDraw, sy2, 24, 24);
                        g.drawImage(iconImage,
                                sxDraw - (b << 4) - (b << 3), sy2, 20);

                        if (b == 5) {
                            sy2 -= 24;

                            g.setClip(0, 0, 128, 160);
                            g.clipRect(sxDraw, sy2, 24, 24);
                            g.drawImage(iconImage, sxDraw - 24, sy2, 20);
                        }
                    }
                }

                sxDraw += 24;
                sx++;
            }

            // Called after each row's tiles and before the next row, so anything it draws for row
            // sy covers that row and is covered by the next.
            SaveState.drawRow(g, sy);
            syDraw += 24;
            sy++;
        }

        // The first row below the screen is also passed on, since its drawing can reach upward
        // into view.
        if (sy < 32) SaveState.drawRow(g, sy);

        // Tall tiles below the screen can still reach up into it
        while (syDraw < 208 && syDraw < 744) {
            int sx = startX;
            int sxDraw = 0 - offX;

            while (sxDraw < 128) {
                g.setClip(0, 0, 128, 160);
                g.clipRect(sxDraw, syDraw, 24, 24);

                int b = grid[(sy << 5) + sx] - 1;

                // Only wall icons are drawn here. Icons reach up to 48 px, hence the two extra
                // rows to 208.
                if (b > 12) {
                    b -= 9;

                    if (b >= 10 && b <= 14) {
                        b = mirror[b - 10];
                        int sy2 = syDraw - 24;

                        g.setClip(0, 0, 128, 160);
                        g.clipRect(sxDraw, sy2, 24, 24);
                        g.drawImage(iconImage,
                                sxDraw - (b << 4) - (b << 3), sy2, 20);
                        if (b == 5) {
                            sy2 -= 24;

                            g.setClip(0, 0, 128, 160);
                            g.clipRect(sxDraw, sy2, 24, 24);
                            g.drawImage(iconImage, sxDraw - 24, sy2, 20);
                        }
                    }
                }

                sxDraw += 24;
                sx++;
            }

            syDraw += 24;
            sy++;
        }

        g.setClip(0, 0, 128, 160);
    }

    /**
     * Kind for each animation frame: 1..7 are solid, get bar segments, and draw frame 0; 10..12
     * pick tileImage frames 1..3.
     */
    private static final int[] tileKinds =
    {
        0, 0, 0, 1, 1, 2,
        2, 3, 3, 4, 4, 4,
        5, 5, 5, 6, 6, 6,
        7, 7, 7, 6, 6, 7,
        7, 6, 6, 7, 7, 6,
        7, 6, 7, 10, 11, 12,
        12,
    };

    /**
     * Current frame index into tileKinds for each tile code 0..12, starting at the code itself.
     */
    private static int[] animFrames =
            {
                    0, 1, 2, 3, 4, 5,
                    6, 7, 8, 9, 10, 11,
                    12,
            };

    /**
     * Last update's elapsed time, kept for other classes.
     */
    static int frameDelta;

    private static int animTimerA = 0;
    private static int animTimerB = 0;

    private static int periodA = 220;
    private static int periodB = 290;

    /**
     * Even-indexed codes step one frame when their timer passes 220 ms, odd-indexed ones when
     * theirs passes 290 ms. Each wraps after the 37 entries of tileKinds.
     */
    final void update(int dt) {
        frameDelta = dt;
        animTimerA += dt;
        if (animTimerA > periodA) {
            // The remainder is kept, but a long frame still advances only one step, e.g. dt 500
            // leaves 500 % 220 = 60.
            animTimerA %= periodA;

            for (int i = 0; i < animFrames.length; i += 2) {
                if (++animFrames[i] >= tileKinds.length) {
                    animFrames[i] = 0;
                }
            }
        }

        animTimerB += dt;
        if (animTimerB > periodB) {
            animTimerB %= periodB;

            for (int i = 1; i < animFrames.length; i += 2) {
                if (++animFrames[i] >= tileKinds.length) {
                    animFrames[i] = 0;
                }
            }
        }

        if (moving) {
            if (targetX > cameraX) {
                // The camera moves 24 px per 300 ms, e.g. dt 50 gives 4 px. Integer division gives
                // 0 px when dt is below 13. min and max stop it exactly on the target.
                cameraX = Math.min(targetX, cameraX + 24 * dt / 300);
            } else if (targetX < cameraX) {
                cameraX = Math.max(targetX, cameraX - 24 * dt / 300);
            }
            if (targetY > cameraY) {
                cameraY = Math.min(targetY, cameraY + 24 * dt / 300);
            } else if (targetY < cameraY) {
                cameraY = Math.max(targetY, cameraY - 24 * dt / 300);
            }

            // The move ends only once both axes match, and only then does startMove accept a new
            // direction.
            if (cameraX == targetX && cameraY == targetY) {
                moving = false;
            }
        }
    }
}
