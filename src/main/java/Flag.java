/*
 * Draws a fixed marker with its bottom-center on the grid point and prints its coordinates when
 * created. The image loads in the constructor and release drops it. Nothing moves, and save and
 * load write and read nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Flag extends SaveState
{
    boolean visible = true;
    private Image image;

    Flag(int x, int y)
    {
        posX = 0x10000 * (x + 12);
        posY = 0x10000 * (y + 12);
        System.out.println("new Flag x = " + x + ", y = " + y);
        kind = 10;
        loadImage();
    }

    private void loadImage()
    {
        // Loads only while no image is held.
        if(image == null)
            image = MainCanvas.loadImage(29968, 263, 2);
    }

    public final void release()
    {
        image = null;
    }

    public final void draw(Graphics g)
    {
        if(!visible)
            return;
        int x = 0 - BackgroundView.cameraX + (posX >> 16);
        int y = 0 - BackgroundView.cameraY + (posY >> 16);
        g.setClip(0, 0, 128, 160);
        // Anchor 33 is horizontal center with bottom, so the image stands on the point.
        g.drawImage(image, x, y, 33);
    }

    public final void tick(int dt)
    {
    }

    public final void load(DataInputStream datainputstream)
        throws IOException
    {
    }

    public final void save(DataOutputStream dataoutputstream)
        throws IOException
    {
    }
}
