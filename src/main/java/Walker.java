/*
 * Moves a patrolling sprite left and right, cycling six walk frames every 120 timer units. It
 * turns at walls or at the limits of its x range. Position is 16.16 fixed point; tick advances the
 * frame, applies the range limits, then lets moveOrTurn either step or reverse.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Walker
extends SaveState {
    public static Image walkImage;
    /**
     * Six frames in walkImage, frame n running from frameOffsets[n] to frameOffsets[n+1].
     */
    private static final short[] frameOffsets = new short[]{0, 24, 48, 71, 94, 117, 140};
    int frame = 0;
    boolean facingLeft = false;
    int frameTimer = 0;

    public Walker(int x, int y) {
        this.posX = x + 12 << 16;
        this.posY = y + 12 << 16;
        this.kind = 4;
    }

    @Override
    public final void release() {
    }

    public final void draw(Graphics graphics) {
        int frameWidth = frameOffsets[this.frame + 1] - frameOffsets[this.frame];
        int height = walkImage.getHeight();
        int left = 0 - BackgroundView.cameraX + (this.posX >> 16) - (frameWidth >> 1);
        int top = 0 - BackgroundView.cameraY + (this.posY >> 16) - (height >> 1);
        graphics.setClip(0, 0, 128, 160);
        graphics.clipRect(left, top, frameWidth, height);
        graphics.clipRect(0, 0, 128, 160);
        if (this.facingLeft) {
            // Transform 2 mirrors the frame while walking left.
            graphics.drawRegion(walkImage, frameOffsets[this.frame], 0, frameWidth, height, 2, left, top, 20);
        } else {
            graphics.drawImage(walkImage, left - frameOffsets[this.frame], top, 20);
        }
        graphics.setClip(0, 0, 128, 160);
    }

    public final void tick(int dt) {
        this.frameTimer += dt;
        if (this.frameTimer >= 120) {
            this.frameTimer %= 120;
            if (++this.frame >= frameOffsets.length - 1) {
                this.frame = 0;
            }
        }
        if (this.facingLeft) {
            // Turn limits: x below 0 or above 768 px (50331648 = 768 << 16).
            if (this.posX < 0) {
                this.facingLeft = false;
            }
        } else if (this.posX > 50331648) {
            this.facingLeft = true;
        }
        // 1966 / 65536 px per unit, so 1000 units cover 1966000 / 65536 = 30 px.
        this.moveOrTurn(1966 * dt);
    }

    private void moveOrTurn(int dx) {
        if (this.facingLeft) {
            dx = -dx;
        }
        int tileX = this.posX + dx >> 16;
        int tileY = this.posY >> 16;
        // Probes 16 px ahead of the new centre in the walking direction; when blocked, the walker
        // reverses instead of moving and loses this tick's step.
        if (BackgroundView.isClear(tileX + (this.facingLeft ? -16 : 16), tileY)) {
            this.posX += dx;
        } else {
            this.facingLeft = !this.facingLeft;
        }
    }

    @Override
    public final void load(DataInputStream stream) throws IOException {
        this.posX = stream.readInt();
        this.posY = stream.readInt();
        // The boolean sits between ints; order must match save.
        this.facingLeft = stream.readBoolean();
        this.frameTimer = stream.readInt();
        this.frame = stream.readInt();
    }

    @Override
    public final void save(DataOutputStream stream) throws IOException {
        // 17 bytes: two ints, a boolean, then two ints.
        stream.writeInt(this.posX);
        stream.writeInt(this.posY);
        stream.writeBoolean(this.facingLeft);
        stream.writeInt(this.frameTimer);
        stream.writeInt(this.frame);
    }
}
