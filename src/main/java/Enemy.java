/*
 * Cycles a hazard through timed states. It waits hidden for 2500 ms, then stays visible with an
 * idle animation for up to 5000 ms. If the player comes near after 1600 ms, it attacks toward the
 * player's side. At the end of the attack it calls Level.current.enterAt 48 px away and marks its
 * tile -1. The tile then counts down to 0 before the hazard hides again. On every tick, being near
 * the player clears GameCanvas2.instance.canReachTarget. save and load keep six ints in matching
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends SaveState
{
    public static Image image;
    // Sprite regions as x, y, width, height per frame
    private static final short region[] = new short[28];
    private int frame;
    /**
     * timer paces frames, while phaseTime measures time spent in the current state.
     */
    private int timer;
    private int phaseTime;
    private int state = 0;

    public Enemy(int x, int y)
    {
        posX = 0x10000 * (x + 12);
        posY = 0x10000 * (y + 12);
        kind = 3;
    }

    public final void release()
    {
    }

    public final void draw(Graphics g)
    {
        // States 0 and 4 draw nothing.
        if(state == 0 || state == 4)
            return;
        // E.g. frame 5 reads index 20, giving source 57, 0 and size 23 x 19.
        int regionIndex = frame << 2;
        int srcX = region[regionIndex];
        int srcY = region[regionIndex + 1];
        int width = region[regionIndex + 2];
        int height = region[regionIndex + 3];
        int left = (0 - BackgroundView.cameraX + (posX >> 16)) - (width >> 1);
        int top = (0 - BackgroundView.cameraY + (posY >> 16)) - (height >> 1);
        g.setClip(0, 0, 128, 160);
        g.clipRect(left, top, width, height);
        g.clipRect(0, 0, 128, 160);
        // State 3 faces the other way, so it draws the region mirrored.
        if(state == 3)
            g.drawRegion(image, srcX, srcY, width, height, 2, left, top, 20);
        else
            g.drawImage(image, left - srcX, top - srcY, 20);
        // Frame 6 (14 x 14) sits 12 px above. Unmirrored its left edge is 20 px right of frame 5's
        // left. Mirrored it is 11 px left of it.
        if(frame == 5)
        {
            if(state != 3)
                left += width;
            regionIndex = (frame + 1) << 2;
            srcX = region[regionIndex];
            srcY = region[regionIndex + 1];
            width = region[regionIndex + 2];
            height = region[regionIndex + 3];
            if(state == 3)
                left += 3 - width;
            else
                left -= 3;
            top += 2 - height;
            g.setClip(0, 0, 128, 160);
            g.clipRect(left, top, width, height);
            g.clipRect(0, 0, 128, 160);
            if(state == 3)
                g.drawRegion(image, srcX, srcY, width, height, 2, left, top, 20);
            else
                g.drawImage(image, left - srcX, top - srcY, 20);
        }
        g.setClip(0, 0, 128, 160);
    }

    public final void tick(int dt)
    {
        timer += dt;
        phaseTime += dt;
        // Runs before the switch, so it applies in every state, even while hidden.
        if(nearPlayer())
            GameCanvas2.instance.canReachTarget = false;
        switch(state)
        {
        case 0:
            if(timer > 2500)
            {
                state = 1;
                phaseTime = 0;
                timer = 0;
            }
            break;

        case 1:
            if(phaseTime > 5000)
            {
                state = 0;
                phaseTime = 0;
                timer = 0;
            }
            // Attacks right in state 2 when the player is to the right, otherwise left in state 3.
            if(phaseTime > 1600 && !Level.isFinished() && nearPlayer())
                if(posX < Level.current.posX)
                {
                    state = 2;
                    frame = 4;
                    timer = 0;
                } else
                {
                    state = 3;
                    frame = 4;
                    timer = 0;
                }
            // Advances one frame, or two when timer is odd, e.g. 801 moves two. Reaching 4 wraps
            // to 0.
            if(timer > 800)
            {
                frame++;
                frame += timer & 1;
                timer %= 800;
                if(frame >= 4)
                {
                    frame = 0;
                    return;
                }
            }
            break;

        case 2:
        case 3:
            // Frames 4 and 5 each last 200 ms, and reaching 6 ends the attack.
            if(timer > 200)
            {
                timer %= 200;
                if(++frame >= 6)
                {
                    if(state == 2)
                        Level.current.enterAt(posX + 0x300000, posY);
                    else
                        Level.current.enterAt(posX - 0x300000, posY);
                    state = 4;
                    phaseTime = 0;
                    timer = 0;
                    frame = 0;
                    BackgroundView.setTile(posX >> 16, posY >> 16, (byte)-1);
                    return;
                }
            }
            break;

        case 4:
            if(timer > 200)
            {
                timer %= 200;
                byte tile;
                // Every 200 ms a negative tile steps down: -1 to -2 to -3, and -4 would be
                // reached, so it becomes 0 instead.
                if((tile = BackgroundView.tileAt(posX >> 16, posY >> 16)) < 0)
                {
                    byte nextTile;
                    if((nextTile = (byte)(tile - 1)) >= -3)
                        BackgroundView.setTile(posX >> 16, posY >> 16, nextTile);
                    else
                        BackgroundView.setTile(posX >> 16, posY >> 16, (byte)0);
                }
            }
            if(phaseTime > 5000)
            {
                state = 0;
                phaseTime = 0;
                timer = 0;
                frame = 0;
                // Clears the tile even if the countdown has not finished.
                BackgroundView.setTile(posX >> 16, posY >> 16, (byte)0);
            }
            break;
        }
    }

    private boolean nearPlayer()
    {
        // Limits are 12 px vertically and 36 px horizontally in 16.16 units.
        return Math.abs(posY - Level.current.posY) < 786432 && Math.abs(posX - Level.current.posX) < 2359296;
    }

    public final void load(DataInputStream datainputstream)
        throws IOException
    {
        posX = datainputstream.readInt();
        posY = datainputstream.readInt();
        frame = datainputstream.readInt();
        timer = datainputstream.readInt();
        phaseTime = datainputstream.readInt();
        state = datainputstream.readInt();
    }

    public final void save(DataOutputStream dataoutputstream)
        throws IOException
    {
        dataoutputstream.writeInt(posX);
        dataoutputstream.writeInt(posY);
        dataoutputstream.writeInt(frame);
        dataoutputstream.writeInt(timer);
        dataoutputstream.writeInt(phaseTime);
        dataoutputstream.writeInt(state);
    }

    /**
     * Fills the final array from a literal table of 7 frames of four values.
     */
    static 
    {
        short regions[] = {
            0, 5, 5, 9, 0, 5, 14, 9, 14, 5, 
            19, 9, 8, 5, 14, 9, 31, 0, 26, 19, 
            57, 0, 23, 19, 80, 4, 14, 14
        };
        System.arraycopy(regions, 0, region, 0, regions.length);
    }
}
