/*
 * Animates a puff that forms, drifts rightward through free space and fades. begin starts the
 * forming frames in state 1, which hand over to a two-frame drift in state 2. startFade switches
 * to state 3, which counts down lifeTimer and stops the smoke (state 0, no more ticking) once it
 * is blocked on frame 0. Positions are 16.16 fixed point, and tryMoveX does the wall check.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Smoke
extends SaveState {
    public static Image smokeImage;
    /**
     * Three frames in smokeImage; frame n spans frameOffsets[n] to frameOffsets[n+1].
     */
    private static final short[] frameOffsets = new short[]{0, 21, 40, 58};
    private int frame;
    private int frameTimer;
    private int state = 0;
    int lifeTimer = 0;

    public Smoke(int x, int y) {
        this.posX = x + 12 << 16;
        this.posY = y + 12 << 16;
        this.kind = 6;
    }

    @Override
    public final void release() {
    }

    public final void draw(Graphics graphics) {
        int frameWidth = frameOffsets[this.frame + 1] - frameOffsets[this.frame];
        int height = smokeImage.getHeight();
        // Centred on the position along both axes.
        int left = 0 - BackgroundView.cameraX + (this.posX >> 16) - (frameWidth >> 1);
        int top = 0 - BackgroundView.cameraY + (this.posY >> 16) - (height >> 1);
        graphics.setClip(0, 0, 128, 160);
        graphics.clipRect(left, top, frameWidth, height);
        graphics.clipRect(0, 0, 128, 160);
        graphics.drawImage(smokeImage, left - frameOffsets[this.frame], top, 20);
        graphics.setClip(0, 0, 128, 160);
    }

    public final void begin() {
        this.frame = 0;
        this.frameTimer = 0;
        this.state = 1;
    }

    public final void startFade() {
        this.frame = 2;
        // frameTimer starts at -300, so the first fade step comes after 800 units.
        this.frameTimer = -300;
        this.state = 3;
        this.lifeTimer = 300;
    }

    public final int getOffset() {
        // 0, 3 or 6 for frames 0 to 2.
        return this.frame * 3;
    }

    public final void tick(int dt) {
        if (this.state == 0) {
            return;
        }
        this.frameTimer += dt;
        switch (this.state) {
            case 1: {
                if (this.frameTimer <= 120) break;
                this.frameTimer %= 120;
                // Forming plays frames 0, 1 and 2 at 120 units each; reaching 3, one past the last
                // frame, hands over to drifting on frame 1.
                if (++this.frame < frameOffsets.length - 1) break;
                this.frame = 1;
                this.state = 2;
                break;
            }
            case 2: {
                // The move is attempted every tick. A blocked puff on frame 0 stops toggling;
                // otherwise the frame alternates between 0 and 1 every 500 units.
                if (!(this.tryMoveX(dt * 786)) && this.frame == 0) break;
                if (this.frameTimer <= 500) break;
                this.frameTimer %= 500;
                this.frame = 1 - this.frame;
                break;
            }
            case 3: {
                this.lifeTimer -= dt;
                // The && short-circuits, so no drift happens until lifeTimer drops below 0; after
                // that, a blocked move on frame 0 ends the smoke.
                if (this.lifeTimer < 0 && !(this.tryMoveX(dt * 786)) && this.frame == 0) {
                    this.state = 0;
                }
                if (this.frameTimer <= 500) break;
                this.frameTimer %= 500;
                // Frames count down to 0 and stay there.
                --this.frame;
                if (this.frame > 0) break;
                this.frame = 0;
                break;
            }
        }
    }

    private boolean tryMoveX(int dx) {
        // tileX is the new x in whole pixels; the probe tests 12 px to its right, the leading edge
        // when moving right.
        int tileX = this.posX + dx >> 16;
        if (BackgroundView.isClear(tileX + 12, this.posY >> 16)) {
            this.posX += dx;
            return true;
        }
        // When blocked, snaps to the centre of the 24 px cell holding the new x, then returns to
        // fixed point; 53 gives 53 - 5 + 12 = 60.
        this.posX = tileX - tileX % 24 + 12 << 16;
        return false;
    }

    @Override
    public final void load(DataInputStream stream) throws IOException {
        // Field order must match save.
        this.posX = stream.readInt();
        this.posY = stream.readInt();
        this.frame = stream.readInt();
        this.frameTimer = stream.readInt();
        this.state = stream.readInt();
        this.lifeTimer = stream.readInt();
    }

    @Override
    public final void save(DataOutputStream stream) throws IOException {
        // Six ints, 24 bytes, in the order load reads them.
        stream.writeInt(this.posX);
        stream.writeInt(this.posY);
        stream.writeInt(this.frame);
        stream.writeInt(this.frameTimer);
        stream.writeInt(this.state);
        stream.writeInt(this.lifeTimer);
    }
}
