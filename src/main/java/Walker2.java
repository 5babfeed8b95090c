/*
 * Moves a creature back and forth along a solid strip at 1209 units per ms, about 18 px per
 * second. Directions are 0 left, 1 right, 2 up and 3 down, and the constructor picks one from a
 * solid neighbouring cell. Each tick steps forward and checks the tile ahead. If it is not solid,
 * the step is undone, the direction reverses and stun pauses for 1200 ms. alert pauses for 4800 ms
 * and sets hunting, during which draw paints Level.current over the creature. save and load keep
 * seven ints in matching order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Walker2 extends SaveState
{
    public static Image image;
    // Sprite regions as x, y, width, height per frame
    private static final short region[] = new short[24];
    /**
     * Two frames per direction. Left and right share 0 and 1, up uses 2 and 3, and down uses 4 and
     * 5.
     */
    private static final short animFrames[][] = {
        {
            0, 1
        }, {
            0, 1
        }, {
            2, 3
        }, {
            4, 5
        }
    };
    /**
     * Horizontal nudge per frame, subtracted instead of added when moving left.
     */
    private static final byte offsets[] = {
        0, -3, 0, 0, 0, 0
    };
    private int direction = 2;
    private int frameIndex = 0;
    private int frame;
    private int moveTimer;
    /**
     * A negative value is a pause that tick counts up by dt until it reaches zero.
     */
    int pauseTimer;
    boolean hunting;

    Walker2(int x, int y)
    {
        // This frame comes from the default direction before the scan below, so it stays an up
        // frame until the first tick.
        frame = animFrames[direction][frameIndex];
        moveTimer = 0;
        pauseTimer = 0;
        hunting = false;
        posX = 0x10000 * (x + 12);
        posY = 0x10000 * (y + 12);
        // Checks right, left, up and down in that order, and the first solid cell 24 px away wins.
        // With none, direction stays 2.
        if(BackgroundView.isSolid((posX >> 16) + 24, posY >> 16))
            direction = 1;
        else
        if(BackgroundView.isSolid((posX >> 16) - 24, posY >> 16))
            direction = 0;
        else
        if(BackgroundView.isSolid(posX >> 16, (posY >> 16) - 24))
            direction = 2;
        else
        if(BackgroundView.isSolid(posX >> 16, (posY >> 16) + 24))
            direction = 3;
        kind = 5;
    }

    public final void release()
    {
    }

    public final void draw(Graphics g)
    {
        int x = (0 + (posX >> 16)) - BackgroundView.cameraX;
        int y = (0 + (posY >> 16)) - BackgroundView.cameraY;
        if(direction == 0)
            x -= offsets[frame];
        else
            x += offsets[frame];
        if(frame < 0)
            return;
        g.setClip(0, 0, 128, 160);
        int srcX = region[frame << 2];
        int srcY = region[(frame << 2) + 1];
        int width = region[(frame << 2) + 2];
        int height = region[(frame << 2) + 3];
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        // Vertical directions shift the sprite and set anchorY to half its height, e.g. height 29
        // gives 14 << 16.
        if(direction == 2)
        {
            top += 3;
            anchorY = (height >> 1) << 16;
        } else
        if(direction == 3)
        {
            top -= 4;
            anchorY = (height >> 1) << 16;
        }
        g.clipRect(left, top, width, height);
        g.clipRect(0, 0, 128, 160);
        // Moving left uses the right-facing frames mirrored.
        if(direction == 0)
            g.drawRegion(image, srcX, srcY, width, height, 2, left, top, 20);
        else
            g.drawImage(image, left - srcX, top - srcY, 20);
        g.setClip(0, 0, 128, 160);
        // Draws the player over this walker while it is Level.held or during an alert pause.
        if(Level.held == this)
            Level.current.draw(g);
        if(hunting && pauseTimer < 0)
            Level.current.draw(g);
    }

    public final void tick(int dt)
    {
        if(pauseTimer < 0)
        {
            pauseTimer += dt;
            return;
        }
        // Cleared only once a pause is over, so hunting stays true throughout an alert pause.
        hunting = false;
        moveTimer += dt;
        if(moveTimer >= 200)
        {
            moveTimer %= 200;
            // Toggles between the direction's two frames every 200 ms, with leftover time carried
            // over.
            if(++frameIndex >= animFrames[direction].length)
                frameIndex = 0;
        }
        switch(direction)
        {
        case 0:
            posX -= 1209 * dt;
            // Probes 18 px ahead horizontally; the vertical cases probe 8 px up or 16 px down.
            if(posX < 0 || !BackgroundView.isSolid((posX >> 16) - 18, posY >> 16))
            {
                posX += 1209 * dt;
                direction = 1;
                stun();
            }
            break;

        case 1:
            posX += 1209 * dt;
            if(posX > 0x3000000 || !BackgroundView.isSolid((posX >> 16) + 18, posY >> 16))
            {
                posX -= 1209 * dt;
                direction = 0;
                stun();
            }
            break;

        case 2:
            posY -= 1209 * dt;
            if(posY < 0 || !BackgroundView.isSolid(posX >> 16, (posY >> 16) - 8))
            {
                posY += 1209 * dt;
                direction = 3;
                stun();
            }
            break;

        case 3:
            posY += 1209 * dt;
            if(posY > 0x3000000 || !BackgroundView.isSolid(posX >> 16, (posY >> 16) + 16))
            {
                posY -= 1209 * dt;
                direction = 2;
                stun();
            }
            break;

        default:
            break;
        }
        // Refreshes the frame after any turn so draw shows the new direction.
        frame = animFrames[direction][frameIndex];
    }

    public final void stun()
    {
        pauseTimer = -1200;
    }

    public final void alert()
    {
        pauseTimer = -4800;
        hunting = true;
    }

    public final int getOffset()
    {
        // E.g. frame 0 gives -3 and frame 1 gives -2, a table separate from offsets.
        return new int[] {
            -3, -2, 0, 0, 0, 0
        }[frame];
    }

    public final void load(DataInputStream datainputstream)
        throws IOException
    {
        // Order must match save; hunting is not stored.
        posX = datainputstream.readInt();
        posY = datainputstream.readInt();
        frame = datainputstream.readInt();
        moveTimer = datainputstream.readInt();
        frameIndex = datainputstream.readInt();
        direction = datainputstream.readInt();
        pauseTimer = datainputstream.readInt();
    }

    public final void save(DataOutputStream dataoutputstream)
        throws IOException
    {
        dataoutputstream.writeInt(posX);
        dataoutputstream.writeInt(posY);
        dataoutputstream.writeInt(frame);
        dataoutputstream.writeInt(moveTimer);
        dataoutputstream.writeInt(frameIndex);
        dataoutputstream.writeInt(direction);
        dataoutputstream.writeInt(pauseTimer);
    }

    static 
    {
        // Six frames as x, y, width, height, e.g. frame 2 is 17 x 29 at 0, 15.
        short regions[] = {
            0, 0, 33, 15, 33, 0, 38, 15, 0, 15, 
            17, 29, 17, 15, 17, 29, 34, 15, 18, 27, 
            52, 15, 17, 27
        };
        System.arraycopy(regions, 0, region, 0, regions.length);
    }
}
