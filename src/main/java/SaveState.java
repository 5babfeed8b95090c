import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every entity on the map, the player included. Each new entity is appended to one
 * static list, which is ticked, drawn row by row, kept sorted by depth and saved as a whole.
 */
public abstract class SaveState
{
    private static final Vector entities = new Vector();
    // Map position in 16.16 fixed point
    public int posX;
    public int posY;
    // Spawn and save code
    public int kind;
    // Extra 16.16 y used only for the draw row and the draw order
    public int anchorY;

    SaveState()
    {
        entities.addElement(this);
    }

    public abstract void draw(Graphics g);

    public abstract void tick(int dt);

    public abstract void release();

    public abstract void load(DataInputStream datainputstream)
        throws IOException;

    public abstract void save(DataOutputStream dataoutputstream)
        throws IOException;

    /**
     * First listed entity other than ignore that stands in the 24-px cell (i, j).
     */
    static SaveState findAt(int i, int j, SaveState ignore)
    {
        for(int k = 0; k < entities.size(); k++)
        {
            SaveState savestate = (SaveState)entities.elementAt(k);
            if(savestate != ignore && (savestate.posX >> 16) / 24 == i && (savestate.posY >> 16) / 24 == j)
                return savestate;
        }
        return null;
    }

    static void drawRow(Graphics g, int row)
    {
        for(int k = 0; k < entities.size(); k++)
        {
            SaveState savestate = (SaveState)entities.elementAt(k);
            if((savestate.posY + savestate.anchorY >> 16) / 24 == row)
                savestate.draw(g);
        }
    }

    static void advance(int dt)
    {
        for(int k = 0; k < entities.size(); k++)
            ((SaveState)entities.elementAt(k)).tick(dt);
    }

    /**
     * Stable insertion sort by posY + anchorY, so entities lower on the map are drawn later.
     */
    static void commit()
    {
        for(int k = 1; k < entities.size(); k++)
        {
            SaveState savestate = (SaveState)entities.elementAt(k);
            int l = k - 1;
            for(; l >= 0 && ((SaveState)entities.elementAt(l)).posY + ((SaveState)entities.elementAt(l)).anchorY > savestate.posY + savestate.anchorY; l--)
                entities.setElementAt(entities.elementAt(l), l + 1);
            entities.setElementAt(savestate, l + 1);
        }
    }

    static void reset()
    {
        for(int k = 0; k < entities.size(); k++)
            ((SaveState)entities.elementAt(k)).release();
        entities.removeAllElements();
    }

    /**
     * Each entity's kind followed by its own state, ended by -55, as BackgroundView.loadSavedLevel
     * reads it back.
     */
    static byte[] serialize()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            for(int k = 0; k < entities.size(); k++)
            {
                SaveState savestate = (SaveState)entities.elementAt(k);
                dataoutputstream.writeInt(savestate.kind);
                savestate.save(dataoutputstream);
            }
            dataoutputstream.writeInt(-55);
            dataoutputstream.close();
        }
        catch(IOException ioexception)
        {
            System.out.println("E:serialize" + ioexception);
        }
        return bytearrayoutputstream.toByteArray();
    }
}
