/*
 * Runs a projectile that waits idle until launch, then flies in a straight line in 16.16 fixed
 * point, moving dt times its speed on each tick. While it flies, tick looks up the 24-pixel grid
 * cell under it with findAt. If that holds a Monster or a Chaser, tick calls that object's
 * reaction and hides the ball. Flight also ends after 2000 ms or when the ball leaves the map
 * square. save and load write and read five ints in the same order, so the two must change
 * together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ball extends SaveState
{
    public static Image image;
    private int elapsed = 0;
    private int frame = 0;
    /**
     * 0 is idle, where tick does nothing. 1 is flying, where draw also lifts the sprite 17 px. 2
     * means the flight has ended.
     */
    private int state = 0;
    boolean visible = true;
    // Horizontal start of each frame within the sprite strip
    private static final short frameOffsets[] = {
        0, 7, 12, 17, 24, 29, 34
    };
    /**
     * Speed in 16.16 units per millisecond, set by launch. 5242 is about 0.08 px per ms, so a full
     * 2000 ms flight covers about 160 px.
     */
    private int dx = 0;
    private int dy = 0;

    Ball(int x, int y)
    {
        // Positions are 16.16 fixed point
        posX = 0x10000 * (x + 12);
        posY = 0x10000 * (y + 12);
        // Picks one of the first three frames, and launch adds 3 to reach the flight frames. draw
        // reads frameOffsets[frame + 1], so frame must stay within 0..5.
        frame = (int)(((long)x + System.currentTimeMillis()) % 3L);
        kind = 7;
    }

    public final void release()
    {
    }

    public final void draw(Graphics g)
    {
        if(!visible)
            return;
        // Width comes from neighbouring offsets, e.g. frame 3 gives 24 - 17 = 7 px.
        int width = frameOffsets[frame + 1] - frameOffsets[frame];
        int height = image.getHeight();
        int left = (0 - BackgroundView.cameraX + (posX >> 16)) - (width >> 1);
        int top = (0 - BackgroundView.cameraY + (posY >> 16)) - (height >> 1);
        if(state == 1)
            top -= 17;
        // The frame rectangle, kept inside the 128 x 160 screen, becomes the clip, so shifting the
        // strip left by the frame's offset shows only that slice.
        g.setClip(0, 0, 128, 160);
        g.clipRect(left, top, width, height);
        g.clipRect(0, 0, 128, 160);
        g.drawImage(image, left - frameOffsets[frame], top, 20);
        g.setClip(0, 0, 128, 160);
    }

    public final void tick(int dt)
    {
        if(!visible || state == 0)
            return;
        if(state == 1)
        {
            elapsed += dt;
            posX += dt * dx;
            posY += dt * dy;
            // 0x3000000 is 768 px, so the ball stays in flight only within 0..767 px on each axis.
            if(elapsed > 2000 || posY < 0 || posY >= 0x3000000 || posX < 0 || posX >= 0x3000000)
            {
                state = 2;
                visible = false;
                return;
            }
            SaveState savestate;
            // Cells are pixels divided by 24, e.g. posX 0x300000 is 48 px, which is cell 2. A hit
            // on any other kind of object leaves the ball flying.
            if((savestate = findAt((posX >> 16) / 24, (posY >> 16) / 24, this)) != null)
                if(savestate instanceof Monster)
                {
                    ((Monster)savestate).startDying();
                    state = 2;
                    visible = false;
                    posX = posY = 0;
                } else
                if(savestate instanceof Chaser)
                {
                    ((Chaser)savestate).tryEscape();
                    state = 2;
                    visible = false;
                    posX = posY = 0;
                }
        }
    }

    public final void deactivate()
    {
        visible = false;
        posX = posY = 0;
        SceneManager.play(1);
    }

    /**
     * x and y are 16.16 positions, and direction 0..3 means up, down, left, right. Any other
     * value still starts flight, using the previous dx and dy.
     */
    public final void launch(int x, int y, int direction)
    {
        posX = x;
        posY = y;
        visible = true;
        state = 1;
        // Each case sets speed on one axis and moves the start 6 px vertically or 11 px
        // horizontally from the given point.
        switch(direction)
        {
        case 0:
            dx = 0;
            dy = -5242;
            posY -= 0x60000;
            break;

        case 1:
            dx = 0;
            dy = 5242;
            posY += 0x60000;
            break;

        case 2:
            dx = -5242;
            dy = 0;
            posX -= 0xb0000;
            break;

        case 3:
            dx = 5242;
            dy = 0;
            posX += 0xb0000;
            break;

        default:
            break;
        }
        // Moves to the flight frames. Each call adds 3, so frame stays within 0..5 only if launch
        // runs once after construction.
        frame += 3;
    }

    public final void drawAt(Graphics g, int x, int y)
    {
        // Draws with the top-left at screen point x, y, without the camera, and leaves the clip
        // set to the frame.
        g.setClip(x, y, frameOffsets[frame + 1] - frameOffsets[frame], image.getHeight());
        g.drawImage(image, x - frameOffsets[frame], y, 20);
    }

    public final void load(DataInputStream datainputstream)
        throws IOException
    {
        // dx, dy and visible are not stored.
        posX = datainputstream.readInt();
        posY = datainputstream.readInt();
        frame = datainputstream.readInt();
        elapsed = datainputstream.readInt();
        state = datainputstream.readInt();
    }

    public final void save(DataOutputStream dataoutputstream)
        throws IOException
    {
        dataoutputstream.writeInt(posX);
        dataoutputstream.writeInt(posY);
        dataoutputstream.writeInt(frame);
        dataoutputstream.writeInt(elapsed);
        dataoutputstream.writeInt(state);
    }
}
