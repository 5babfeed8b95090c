/*
 * Places collectible items on a 24-pixel grid and picks each icon from per-level tables. collect
 * hides an item and raises the static count that all instances share. One static label shows
 * "count / maximum" for the current level. The constructor, collect and refreshLabel rebuild that
 * label when it is out of date. isComplete compares count with the current level's maximum. save
 * and load keep position and icon index.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Counter extends SaveState
{
    private int index = 0;
    boolean visible = true;
    /**
     * Item total per level, indexed by GameCanvas2.levelIndex. Each row of imageIds and imageSizes
     * has exactly this many entries.
     */
    public static final int maxValues[] = {
        3, 4, 4, 4, 4, 5, 3, 4, 3, 3
    };
    /**
     * Each entry is passed, with the matching imageSizes entry, to MainCanvas.loadImage.
     */
    private static final int imageIds[][] = {
        {
            20907, 21360, 21813
        }, {
            24922, 25529, 25948, 26225
        }, {
            26509, 27055, 19642, 19889
        }, {
            27474, 27950, 20151, 20398
        }, {
            28233, 28640, 20660, 19889
        }, {
            28923, 29294, 29655, 20398, 20151
        }, {
            30105, 30527, 30989
        }, {
            31431, 31849, 19642, 19889
        }, {
            32257, 32771, 33278
        }, {
            33651, 34151, 34914
        }
    };
    private static final int imageSizes[][] = {
        {
            453, 453, 3109
        }, {
            607, 419, 277, 284
        }, {
            546, 419, 247, 262
        }, {
            476, 283, 247, 262
        }, {
            407, 283, 247, 262
        }, {
            371, 361, 450, 262, 247
        }, {
            422, 462, 442
        }, {
            418, 408, 247, 262
        }, {
            514, 507, 373
        }, {
            500, 763, 532
        }
    };
    private Image icon;
    private static Label label = null;
    public static int count = 0;
    /**
     * Captured at construction so load rebuilds the icon for the level this item was made in.
     */
    private int level = 0;

    Counter(int x, int y, int iconIndex)
    {
        posX = 0x10000 * (x + 12);
        posY = 0x10000 * (y + 12);
        index = iconIndex;
        kind = 9;
        // Items on the same level reuse the label. A new one is made only when the suffix differs,
        // e.g. " / 5" is needed on level 5.
        if(label == null || !label.toString().endsWith(" / " + maxValues[GameCanvas2.levelIndex]))
            label = new Label(count + " / " + maxValues[GameCanvas2.levelIndex], 1);
        level = GameCanvas2.levelIndex;
        // A negative index skips the icon entirely.
        if(index > -1)
            loadIcon(GameCanvas2.levelIndex);
    }

    private void loadIcon(int level)
    {
        // Clamps the index to the level's last icon, e.g. index 7 on level 0 becomes 2.
        if(index >= maxValues[level])
            index = maxValues[level] - 1;
        if(icon == null)
            icon = MainCanvas.loadImage(imageIds[level][index], imageSizes[level][index], 1);
    }

    public final void release()
    {
        icon = null;
    }

    public final void draw(Graphics g)
    {
        if(!visible)
            return;
        int x = 0 - BackgroundView.cameraX + (posX >> 16);
        int y = 0 - BackgroundView.cameraY + (posY >> 16);
        g.setClip(0, 0, 128, 160);
        g.drawImage(icon, x, y, 3);
    }

    public final void tick(int dt)
    {
    }

    public final void collect()
    {
        visible = false;
        posX = posY = 0;
        count++;
        refreshLabel();
        SceneManager.play(1);
    }

    // Rebuilds the label when its leading digit no longer matches the count
    public static void refreshLabel()
    {
        try
        {
            // Only the first character is parsed, so "3 / 4" matches a count of 3. A non-digit
            // there throws and falls through to a rebuild below.
            if(label == null || count != Integer.valueOf(label.toString().substring(0, 1)).intValue())
                label = new Label(count + " / " + maxValues[GameCanvas2.levelIndex], 1);
            return;
        }
        catch(NumberFormatException ex)
        {
            label = new Label(count + " / " + maxValues[GameCanvas2.levelIndex], 1);
        }
    }

    public static final void drawLabel(Graphics g, int x, int y)
    {
        // label is created by the constructor or refreshLabel, so one of them must run before
        // this.
        label.draw(g, x, y, 24);
    }

    public static boolean isComplete()
    {
        return count == maxValues[GameCanvas2.levelIndex];
    }

    public final void load(DataInputStream datainputstream)
        throws IOException
    {
        posX = datainputstream.readInt();
        posY = datainputstream.readInt();
        index = datainputstream.readInt();
        // loadIcon loads only while icon is null, so an icon from the constructor is kept.
        if(index > -1)
            loadIcon(level);
    }

    public final void save(DataOutputStream dataoutputstream)
        throws IOException
    {
        dataoutputstream.writeInt(posX);
        dataoutputstream.writeInt(posY);
        dataoutputstream.writeInt(index);
    }
}
