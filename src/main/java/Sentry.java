/*
 * Runs a stationary guard, a body sprite plus an animated head, that opens a menu when the player
 * stands in front of it. Phase 0 polls the player's position about once per 1000 timer units. A
 * match calls GameCanvas2.showMenu with this sentry's slot and starts phase 1, which turns the
 * head; phase 2 loops while GameCanvas2.menuActive stays set, and phase 3 turns the head back
 * before a long cooldown. frameId picks the head frame from animationTable.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sentry
extends SaveState {
    public static Image headImage;
    public static Image bodyImage;
    /**
     * Head frame boundaries in headImage: four frames, frame n running from frameOffsets[n] to
     * frameOffsets[n+1]; frame 0 is 21 px wide.
     */
    private static final short[] frameOffsets = new short[]{0, 21, 44, 68, 92};
    private static final byte[][] animationTable = new byte[][]{{0}, {0, 1, 2}, {2, 3, 2, 2, 3, 3, 3, 2, 3, 2, 2, 3, 2, 3, 2}, {2, 1, 0}};
    private int phase = 0;
    private int frameIndex = 0;
    private int frameId = animationTable[this.phase][this.frameIndex];
    private int timer = 0;
    int slot = 0;
    boolean facingRight = false;

    Sentry(int x, int y, int slot) {
        this.posX = x + 12 << 16;
        this.posY = y + 12 << 16;
        this.slot = slot;
        // Faces right when the cell to its right is free. That choice decides which side tick
        // watches and whether draw mirrors the sprites.
        if (BackgroundView.isClear(x + 24, y)) {
            this.facingRight = true;
        }
        this.kind = 0;
    }

    @Override
    public final void release() {
    }

    public final void draw(Graphics graphics) {
        // Anchor 36 is BOTTOM|LEFT: the body is centred on posX with its bottom 12 px below posY,
        // the cell's lower edge.
        int left = 0 + (this.posX >> 16) - BackgroundView.cameraX - (bodyImage.getWidth() >> 1);
        int top = 0 + (this.posY >> 16) - BackgroundView.cameraY + 12;
        graphics.setClip(0, 0, 128, 160);
        if (this.facingRight) {
            graphics.drawRegion(bodyImage, 0, 0, bodyImage.getWidth(), bodyImage.getHeight(), 2, left, top, 36);
        } else {
            graphics.drawImage(bodyImage, left, top, 36);
        }
        left = left - 1 + 2;
        if (this.facingRight) {
            // When mirrored, wider head frames grow to the left by their width minus frame 0's 21
            // px; frame 2 (24 px) moves 3 px left.
            left -= frameOffsets[this.frameId + 1] - frameOffsets[this.frameId] - frameOffsets[1];
        }
        // The head's top sits 42 px above the body's bottom edge.
        top = top - 42 - 0;
        graphics.clipRect(left, top, frameOffsets[this.frameId + 1] - frameOffsets[this.frameId], headImage.getHeight());
        graphics.clipRect(0, 0, 128, 160);
        if (this.facingRight) {
            graphics.drawRegion(headImage, frameOffsets[this.frameId], 0, frameOffsets[this.frameId + 1] - frameOffsets[this.frameId], headImage.getHeight(), 2, left, top, 20);
        } else {
            graphics.drawImage(headImage, left - frameOffsets[this.frameId], top, 20);
        }
    }

    public final void tick(int dt) {
        this.timer += dt;
        if (this.phase == 0) {
            if (this.timer > 1000) {
                this.timer = 0;
                // The vertical gap to Level.tileY must be at most 12 px, and the signed gap in the
                // facing direction must be 12 to 36 px. With facingRight, the sentry's x must
                // exceed Level.tileX by that much; otherwise Level.tileX must exceed the sentry's
                // x.
                int distance = Math.abs(Level.tileY - (this.posY >> 16));
                int alignedness = this.facingRight ? (this.posX >> 16) - Level.tileX : Level.tileX - (this.posX >> 16);
                if (distance <= 12 && alignedness >= 12 && alignedness <= 36) {
                    // Both checks must pass before the menu opens; if either fails, the sentry
                    // waits for the next poll.
                    if (Level.isReady(this.facingRight) && GameCanvas2.phase == 0) {
                        this.phase = 1;
                        GameCanvas2.showMenu(this.slot);
                    }
                }
            }
        } else if (this.timer >= 200) {
            this.timer %= 200;
            switch (this.phase) {
                case 1: {
                    ++this.frameIndex;
                    if (this.frameIndex < animationTable[this.phase].length) break;
                    this.frameIndex = 0;
                    this.timer = 0;
                    this.phase = 2;
                    break;
                }
                case 2: {
                    ++this.frameIndex;
                    if (this.frameIndex >= animationTable[this.phase].length) {
                        this.frameIndex = 0;
                    }
                    // Phase 2 keeps cycling its 15 frames until the menu closes, then plays phase
                    // 3.
                    if (GameCanvas2.menuActive) break;
                    this.frameIndex = 0;
                    this.timer = 0;
                    this.phase = 3;
                    break;
                }
                case 3: {
                    ++this.frameIndex;
                    if (this.frameIndex < animationTable[this.phase].length) break;
                    this.frameIndex = 0;
                    // Cooldown: the timer restarts at -4000, so the next poll comes only after
                    // more than 5000 units.
                    this.timer = -4000;
                    this.phase = 0;
                }
            }
            this.frameId = animationTable[this.phase][this.frameIndex];
        }
    }

    @Override
    public final void load(DataInputStream stream) throws IOException {
        this.posX = stream.readInt();
        this.posY = stream.readInt();
        this.frameId = stream.readInt();
        // Order must match save.
        this.timer = stream.readInt();
        this.frameIndex = stream.readInt();
        this.phase = stream.readInt();
        this.slot = stream.readInt();
        this.facingRight = stream.readBoolean();
    }

    @Override
    public final void save(DataOutputStream stream) throws IOException {
        // Seven ints and one boolean, 29 bytes, in the order load reads them.
        stream.writeInt(this.posX);
        stream.writeInt(this.posY);
        stream.writeInt(this.frameId);
        stream.writeInt(this.timer);
        stream.writeInt(this.frameIndex);
        stream.writeInt(this.phase);
        stream.writeInt(this.slot);
        stream.writeBoolean(this.facingRight);
    }
}
