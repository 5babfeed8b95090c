/*
 * Runs a stationary enemy that idles, becomes alert when the player is below it, lunges one tile
 * diagonally toward the player's side, then rises back toward its home cell. Positions are 16.16
 * fixed point, and homeX and homeY keep the spawn point for the return. tick moves through states
 * 0 idle, 1 alert, 2 returning, 3 and 4 lunging right and left, 5 dying and 6 gone. Each state's
 * row in animationTable chooses currentFrame for draw, and startDying is the outside way into
 * states 5 and 6.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster
extends SaveState {
    public static Image monsterImage;
    /**
     * Horizontal strip boundaries in monsterImage: frame n spans frameOffsets[n] to
     * frameOffsets[n+1], so 12 entries give 11 frames; frame 3 is 66 - 43 = 23 px wide.
     */
    private static final short[] frameOffsets = new short[]{0, 17, 30, 43, 66, 89, 109, 129, 141, 159, 180, 202};
    /**
     * One row per state 0 to 6. Rows 1 and 2 are identical, and tick uses row 1's length for both.
     */
    private static final byte[][] animationTable = new byte[][]{{0, 1, 2, 2, 2, 2, 1}, {3, 4, 3, 4, 3, 4}, {3, 4, 3, 4, 3, 4}, {3, 3, 3, 3}, {5, 5, 5, 5}, {7, 7, 8, 9, 10}, {0}};
    private int state = 0;
    private int stateTimer = 0;
    private int totalTimer = 0;
    private int frameIndex = 0;
    private int currentFrame = this.animationTable[this.state][this.frameIndex];
    private int homeX;
    private int homeY;

    public Monster(int x, int y) {
        this.posX = x + 12 << 16;
        this.posY = y + 12 << 16;
        this.homeX = this.posX;
        this.homeY = this.posY;
        // Starts the idle loop at a phase taken from the tile column, x / 24 mod 7, so neighbours
        // don't animate in step; x = 72 gives column 3 and frame index 3.
        this.frameIndex = x / 24 % this.animationTable[this.state].length;
        this.kind = 1;
    }

    @Override
    public final void release() {
    }

    public final void draw(Graphics graphics) {
        if (this.state == 6) {
            return;
        }
        int left = 0 + (this.posX >> 16) - BackgroundView.cameraX;
        int y = 0 + (this.posY >> 16) - BackgroundView.cameraY;
        // The sprite stands on posY, with its bottom at the position, and is centred horizontally
        // on the current frame's width.
        int top = y - monsterImage.getHeight();
        int drawX = left - (frameOffsets[this.currentFrame + 1] - frameOffsets[this.currentFrame] >> 1);
        graphics.setClip(0, 0, 128, 160);
        graphics.clipRect(drawX, top, frameOffsets[this.currentFrame + 1] - frameOffsets[this.currentFrame], monsterImage.getHeight());
        graphics.clipRect(0, 0, 128, 160);
        // After clipping to the frame's rectangle, the sheet is shifted left by the strip start so
        // only that frame shows.
        graphics.drawImage(monsterImage, drawX - frameOffsets[this.currentFrame], top, 20);
    }

    /**
     * True when the player is less than 36 px away on either side and between 0 and 60 px lower
     * than the monster; dy = monster - player, with screen y growing downward (3932160 = 60 <<
     * 16).
     */
    private boolean isNearPlayer() {
        if (Level.isFinished()) {
            return false;
        }
        int dx = this.posX - Level.current.posX;
        int dy = this.posY - Level.current.posY;
        if (dx > -2359296 && dx < 2359296 && dy <= 0 && dy > -3932160) {
            return true;
        }
        return false;
    }

    /**
     * Returns a side only when the player is more than 12 and less than 36 px away both
     * horizontally and downward: 1 if the player is to the right, -1 if to the left, else 0.
     */
    private int sideOfPlayer() {
        if (Level.isFinished()) {
            return 0;
        }
        int dx = this.posX - Level.current.posX;
        if ((dx = Math.abs(dx)) > 786432 && dx < 2359296) {
            int dy = this.posY - Level.current.posY;
            if ((dy = -dy) > 786432 && dy < 2359296) {
                if (this.posX < Level.current.posX) {
                    return 1;
                }
                return -1;
            }
        }
        return 0;
    }

    public final void startDying() {
        this.state = 5;
        this.totalTimer = 0;
        this.stateTimer = 0;
        this.frameIndex = 0;
        this.currentFrame = this.animationTable[this.state][this.frameIndex];
        SceneManager.play(3);
    }

    public final void tick(int dt) {
        // totalTimer spans a whole behaviour stretch while stateTimer paces frames at 120 units
        // each; both grow by dt on every call.
        this.totalTimer += dt;
        this.stateTimer += dt;
        switch (this.state) {
            case 0: {
                if (this.stateTimer > 120) {
                    this.stateTimer %= 120;
                    ++this.frameIndex;
                    if (this.frameIndex >= this.animationTable[0].length) {
                        this.frameIndex = 0;
                    }
                    // Proximity is checked only on a frame step and only once totalTimer passes
                    // 600, which then resets it.
                    if (this.totalTimer > 600) {
                        this.totalTimer = 0;
                        if (!this.isNearPlayer()) break;
                        this.state = 1;
                        this.frameIndex = 0;
                        this.stateTimer = 0;
                    }
                }
                break;
            }
            case 1: 
            case 2: {
                if (this.stateTimer > 120) {
                    this.stateTimer %= 120;
                    ++this.frameIndex;
                    if (this.frameIndex >= this.animationTable[1].length) {
                        this.frameIndex = 0;
                        // At the end of each alert loop, a player close enough on one side starts
                        // a lunge toward them: -1 gives state 4 (left), 1 gives state 3 (right).
                        // frameIndex is already 0, which is valid for the lunge rows.
                        if (this.isNearPlayer()) {
                            int side = this.sideOfPlayer();
                            if (side < 0) {
                                this.state = 4;
                            }
                            if (side > 0) {
                                this.state = 3;
                            }
                        }
                    }
                    // After 8000 units and on the second frame, a returning monster snaps home and
                    // idles, while an alert one idles only if the player has moved away.
                    if (this.totalTimer > 8000 && this.frameIndex == 1) {
                        this.totalTimer = 0;
                        this.stateTimer = 0;
                        this.frameIndex = 0;
                        if (this.state == 2) {
                            this.posX = this.homeX;
                            this.posY = this.homeY;
                            this.state = 0;
                        } else if (!this.isNearPlayer()) {
                            this.state = 0;
                        }
                    }
                }
                // Only state 2 moves, toward homeX and upward at 786 / 65536 px per unit. Lunges
                // enter it with totalTimer 6000, so about 2000 units pass before the 8000 check:
                // 786 * 2000 = 1572000, roughly 24 << 16, one cell.
                if (this.state != 2) break;
                if (this.posX < this.homeX) {
                    this.posX += 786 * dt;
                } else {
                    this.posX -= 786 * dt;
                }
                this.posY -= 786 * dt;
                break;
            }
            case 3: {
                // 3145 * 500 = 1572500, close to 24 << 16. The lunge therefore covers about one
                // cell down-right, and the exit then puts the position exactly at home plus one
                // cell and moves the player by the same 24 px.
                this.posX += 3145 * dt;
                this.posY += 3145 * dt;
                if (this.totalTimer <= 500) break;
                this.totalTimer = 6000;
                this.stateTimer = 0;
                this.posX = this.homeX + 1572864;
                this.posY = this.homeY + 1572864;
                this.state = 2;
                Level.current.jumpBy(24, 24);
                break;
            }
            case 4: {
                // Mirror of state 3, moving down-left.
                this.posX -= 3145 * dt;
                this.posY += 3145 * dt;
                if (this.totalTimer <= 500) break;
                this.totalTimer = 6000;
                this.stateTimer = 0;
                this.posX = this.homeX - 1572864;
                this.posY = this.homeY + 1572864;
                this.state = 2;
                Level.current.jumpBy(-24, 24);
                break;
            }
            case 5: {
                // Dying plays row 5's five frames at 120 units each, then drops to state 6.
                if (this.stateTimer <= 120) break;
                this.stateTimer %= 120;
                ++this.frameIndex;
                if (this.frameIndex < this.animationTable[5].length) break;
                this.state = 6;
                this.totalTimer = 0;
                this.stateTimer = 0;
                this.frameIndex = 0;
                break;
            }
            case 6: {
                // State 6 is inert and pins the timers and position to zero on every tick.
                this.totalTimer = 0;
                this.stateTimer = 0;
                this.posY = 0;
                this.posX = 0;
                break;
            }
        }
        this.currentFrame = this.animationTable[this.state][this.frameIndex];
    }

    @Override
    public final void load(DataInputStream stream) throws IOException {
        this.posX = stream.readInt();
        this.posY = stream.readInt();
        this.homeX = stream.readInt();
        this.homeY = stream.readInt();
        // Order must match save.
        this.currentFrame = stream.readInt();
        this.stateTimer = stream.readInt();
        this.totalTimer = stream.readInt();
        this.frameIndex = stream.readInt();
        this.state = stream.readInt();
    }

    @Override
    public final void save(DataOutputStream stream) throws IOException {
        // Nine ints, 36 bytes, in the order load reads them.
        stream.writeInt(this.posX);
        stream.writeInt(this.posY);
        stream.writeInt(this.homeX);
        stream.writeInt(this.homeY);
        stream.writeInt(this.currentFrame);
        stream.writeInt(this.stateTimer);
        stream.writeInt(this.totalTimer);
        stream.writeInt(this.frameIndex);
        stream.writeInt(this.state);
    }
}
