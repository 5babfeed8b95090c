/*
 * Drives an enemy placed on the tile grid. It idles, strikes the player when the player comes
 * close, and can hop one tile away before vanishing. Positions are 16.16 fixed point, with pixels
 * shifted left by 16. tick advances a three-state machine (0 idle, 1 strike, 2 retreat) by one
 * animation frame per 240 timer units, and draw maps the current frame through animationTable to a
 * rectangle in regionTable inside the shared chaserImage. tryEscape is the outside way into state
 * 2, and load and save carry every field in a fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Chaser
extends SaveState {
    public static Image chaserImage;
    /**
     * Four shorts per frame id give the x, y, width and height of that frame inside chaserImage;
     * 40 entries make ten frames, so frame id n reads entries 4n to 4n+3.
     */
    private static final short[] regionTable = new short[]{0, 0, 25, 18, 25, 0, 25, 18, 50, 0, 27, 18, 0, 18, 27, 18, 27, 18, 25, 18, 52, 18, 27, 18, 77, 0, 20, 13, 79, 15, 24, 21, 103, 3, 29, 33, 103, 0, 16, 3};
    /**
     * Per-frame horizontal correction, indexed by frame id, that draw adds to the frame width
     * before halving.
     */
    private static final byte[] offsetTable = new byte[]{3, 3, 4, 4, 3, 4, 0, 2, -6, 0};
    /**
     * Frame id sequences per state: row 0 idle, row 1 strike, row 2 retreat; state picks the row
     * and frameIndex the column.
     */
    private static final short[][] animationTable = new short[][]{{0, 0, 0, 1, 1, 1}, {2, 3, 2, 4, 5, 1, 1, 1}, {8, 6, 6, 7, 7, 6, 6, 7, 6}};
    private int state = 0;
    private int frameIndex = 0;
    /**
     * Read with state and frameIndex both 0, so a new chaser starts on frame id 0.
     */
    private int frameId = this.animationTable[this.state][this.frameIndex];
    private int frameTimer = 0;
    private int homeX;
    private int homeY;
    private boolean active = true;
    private boolean facingRight = true;

    Chaser(int x, int y) {
        // Parsed as (x + 12) << 16 because + binds tighter than <<: the spot is moved 12 px into
        // its 24 px cell and stored as fixed point.
        this.posX = x + 12 << 16;
        this.posY = y + 12 << 16;
        this.homeX = this.posX;
        this.homeY = this.posY;
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.state = 0;
        this.kind = 2;
    }

    @Override
    public final void release() {
    }

    public final void draw(Graphics graphics) {
        if (this.frameId < 0 || !this.active) {
            return;
        }
        int left = 0 + (this.posX >> 16) - BackgroundView.cameraX;
        int top = 0 + (this.posY >> 16) - BackgroundView.cameraY;
        graphics.setClip(0, 0, 128, 160);
        // Recomputed here as well as in tick, so the drawn frame always follows state and
        // frameIndex whatever frameId held after load.
        this.frameId = this.animationTable[this.state][this.frameIndex];
        short sx1 = this.regionTable[this.frameId << 2];
        short sy1 = this.regionTable[(this.frameId << 2) + 1];
        short w2 = this.regionTable[(this.frameId << 2) + 2];
        short h2 = this.regionTable[(this.frameId << 2) + 3];
        // Parsed as left -= (offset + width) >> 1, which centres the frame on posX with a
        // per-frame nudge; frame 0 gives (3 + 25) >> 1 = 14 px.
        left -= offsetTable[this.frameId] + w2 >> 1;
        if (this.facingRight) {
            left -= 2;
        } else {
            left += 2;
        }
        // Retreat frames sit 12 px lower; the shift is undone after drawing so the overlay below
        // works from the unshifted baseline.
        if (this.state == 2) {
            top += 12;
        }
        // posY marks the sprite's bottom, so the frame is drawn upward from it.
        top -= h2;
        // Clipping to the frame rectangle and then drawing the whole sheet, offset by the frame's
        // source corner, shows only that frame; anchor 20 is TOP|LEFT.
        graphics.clipRect(left, top, w2, h2);
        graphics.clipRect(0, 0, 128, 160);
        if (this.facingRight) {
            graphics.drawImage(chaserImage, left - sx1, top - sy1, 20);
        } else {
            // Transform 2 is a horizontal mirror, so when facingRight is false the region is drawn
            // flipped.
            graphics.drawRegion(chaserImage, sx1, sy1, w2, h2, 2, left, top, 20);
        }
        top += h2;
        if (this.state == 2) {
            top -= 12;
        }
        // Frame 3 adds a second piece, the region at entries 36 to 39, placed 10 px above the
        // baseline. When facingRight it sits left of the body; when mirrored it sits at left +
        // regionTable[14], which is frame 3's own width of 27.
        if (this.frameId == 3) {
            graphics.setClip(0, 0, 128, 160);
            short sx2 = this.regionTable[36];
            short sy2 = this.regionTable[37];
            short w3 = this.regionTable[38];
            short h3 = this.regionTable[39];
            int tx = !this.facingRight ? left + this.regionTable[14] : left - w3;
            top -= 10;
            graphics.clipRect(tx, top, w3, h3);
            graphics.clipRect(0, 0, 128, 160);
            if (this.facingRight) {
                graphics.drawImage(chaserImage, tx - sx2, top - sy2, 20);
            } else {
                graphics.drawRegion(chaserImage, sx2, sy2, w3, h3, 2, tx, top, 20);
            }
        }
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Returns 0 when the level is finished, when there is no player, or when the player lies
     * outside the box. Inside the box, dy = chaser - player spans -22 to 12 px and dx spans -36 to
     * 36 px (1441792 = 22 << 16, 786432 = 12 << 16, 2359296 = 36 << 16). It then sets facingRight
     * to dx > 0 and returns -1 in that case, or 1 otherwise, including dx == 0.
     */
    private int scanPlayer() {
        if (Level.isFinished() || Level.current == null) {
            return 0;
        }
        int dy = this.posY - Level.current.posY;
        int dx = this.posX - Level.current.posX;
        if (-1441792 <= dy && dy <= 786432 && -2359296 <= dx && dx <= 2359296) {
            this.facingRight = dx > 0;
            if (this.facingRight) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    public final void tick(int dt) {
        if (!this.active) {
            return;
        }
        // Each state steps one frame per 240 units of dt; the % keeps the remainder so timing
        // doesn't drift.
        this.frameTimer += dt;
        switch (this.state) {
            case 0: {
                int direction;
                if (this.frameTimer >= 240) {
                    this.frameTimer %= 240;
                    ++this.frameIndex;
                    if (this.frameIndex >= this.animationTable[this.state].length) {
                        this.frameIndex = 0;
                        // At the end of every idle loop the chaser turns toward the player; an
                        // equal x leaves the facing as it was.
                        if (Level.current.posX != this.posX) {
                            this.facingRight = Level.current.posX < this.posX;
                        }
                    }
                }
                // Any nonzero result starts a strike, and the facing was already set inside
                // scanPlayer.
                if ((direction = this.scanPlayer()) < 0) {
                    this.frameTimer = 0;
                    this.frameIndex = 0;
                    this.state = 1;
                    break;
                }
                if (direction <= 0) break;
                this.frameTimer = 0;
                this.frameIndex = 0;
                this.state = 1;
                break;
            }
            case 1: {
                if (this.frameTimer >= 240) {
                    this.frameTimer %= 240;
                    // The hit lands when leaving frame index 2, the third strike frame, and only
                    // while the level isn't finished.
                    if (this.frameIndex == 2 && !Level.isFinished()) {
                        Level.current.die();
                    }
                    ++this.frameIndex;
                    if (this.frameIndex < this.animationTable[this.state].length) break;
                    this.frameTimer = 0;
                    this.frameIndex = 0;
                    this.state = 0;
                }
                break;
            }
            case 2: {
                if (this.frameTimer >= 240) {
                    this.frameTimer %= 240;
                    ++this.frameIndex;
                    if (this.frameIndex < this.animationTable[this.state].length) break;
                    this.frameTimer = 0;
                    this.frameIndex = 0;
                    this.state = 0;
                    // After the last retreat frame the chaser goes inactive with its position
                    // zeroed, so tick and draw both skip it from then on.
                    this.active = false;
                    this.posY = 0;
                    this.posX = 0;
                }
                break;
            }
        }
        this.frameId = this.animationTable[this.state][this.frameIndex];
    }

    /**
     * Dodge by one tile: left needs two free tiles, then right needs two, then down-left, then
     * down-right. With no room the chaser is deactivated in place. Every outcome calls
     * SceneManager.play(3).
     */
    public final void tryEscape() {
        int y2;
        int y1;
        int x3;
        int y3;
        int x2;
        // Pixel x of the cell to the left; dividing by 24 gives tile coordinates for findAt, which
        // checks the target tile and the one beyond it.
        int x1 = (this.posX >> 16) - 24;
        if (BackgroundView.isClear(x1, y1 = this.posY >> 16) && SaveState.findAt(x1 / 24, y1 / 24, this) == null && SaveState.findAt((x1 - 24) / 24, y1 / 24, this) == null) {
            this.facingRight = true;
            // 1572864 is 24 << 16, one 24 px cell. Moving left sets facingRight, the same
            // convention scanPlayer uses when the player is to the left.
            this.posX -= 1572864;
            this.startRetreat();
            return;
        }
        if (BackgroundView.isClear(x2 = (this.posX >> 16) + 24, y2 = this.posY >> 16) && SaveState.findAt(x2 / 24, y2 / 24, this) == null && SaveState.findAt((x2 + 24) / 24, y2 / 24, this) == null) {
            this.facingRight = false;
            this.posX += 1572864;
            this.startRetreat();
            return;
        }
        // The diagonal moves ask findAt only about the target tile, not a second one.
        if (BackgroundView.isClear(x3 = (this.posX >> 16) - 24, y3 = (this.posY >> 16) + 24) && SaveState.findAt(x3 / 24, y3 / 24, this) == null) {
            this.facingRight = true;
            this.posY += 1572864;
            this.posX -= 1572864;
            this.startRetreat();
            return;
        }
        if (BackgroundView.isClear(x3 = (this.posX >> 16) + 24, y3 = (this.posY >> 16) + 24) && SaveState.findAt(x3 / 24, y3 / 24, this) == null) {
            this.facingRight = false;
            this.posY += 1572864;
            this.posX += 1572864;
            this.startRetreat();
            return;
        }
        // No room: the chaser is removed the same way as at the end of the retreat animation.
        this.frameTimer = 0;
        this.frameIndex = 0;
        this.state = 0;
        this.active = false;
        this.posY = 0;
        this.posX = 0;
        SceneManager.play(3);
    }

    /**
     * Shared by every successful dodge: it restarts the animation at the first retreat frame and
     * sets frameId immediately rather than waiting for the next tick.
     */
    private void startRetreat() {
        this.frameTimer = 0;
        this.state = 2;
        this.frameIndex = 0;
        this.frameId = this.animationTable[this.state][this.frameIndex];
        SceneManager.play(3);
    }

    @Override
    public final void load(DataInputStream stream) throws IOException {
        this.posX = stream.readInt();
        this.posY = stream.readInt();
        this.homeX = stream.readInt();
        this.homeY = stream.readInt();
        // Order must match save.
        this.frameId = stream.readInt();
        this.frameTimer = stream.readInt();
        this.frameIndex = stream.readInt();
        this.state = stream.readInt();
        this.active = stream.readBoolean();
        this.facingRight = stream.readBoolean();
    }

    @Override
    public final void save(DataOutputStream stream) throws IOException {
        // Writes eight ints and two booleans, 34 bytes in all, in the order load reads them.
        stream.writeInt(this.posX);
        stream.writeInt(this.posY);
        stream.writeInt(this.homeX);
        stream.writeInt(this.homeY);
        stream.writeInt(this.frameId);
        stream.writeInt(this.frameTimer);
        stream.writeInt(this.frameIndex);
        stream.writeInt(this.state);
        stream.writeBoolean(this.active);
        stream.writeBoolean(this.facingRight);
    }
}
