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

    public abstract void load(DataInputStream in)
        throws IOException;

    public abstract void save(DataOutputStream out)
        throws IOException;

    /**
     * First listed entity other than ignore that stands in the 24-px cell (cellX, cellY).
     */
    static SaveState findAt(int cellX, int cellY, SaveState ignore)
    {
        for(int k = 0; k < entities.size(); k++)
        {
            SaveState entity = (SaveState)entities.elementAt(k);
            if(entity != ignore && (entity.posX >> 16) / 24 == cellX && (entity.posY >> 16) / 24 == cellY)
                return entity;
        }
        return null;
    }

    static void drawRow(Graphics g, int row)
    {
        for(int k = 0; k < entities.size(); k++)
        {
            SaveState entity = (SaveState)entities.elementAt(k);
            if((entity.posY + entity.anchorY >> 16) / 24 == row)
                entity.draw(g);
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
            SaveState entity = (SaveState)entities.elementAt(k);
            int l = k - 1;
            for(; l >= 0 && ((SaveState)entities.elementAt(l)).posY + ((SaveState)entities.elementAt(l)).anchorY > entity.posY + entity.anchorY; l--)
                entities.setElementAt(entities.elementAt(l), l + 1);
            entities.setElementAt(entity, l + 1);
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
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for(int k = 0; k < entities.size(); k++)
            {
                SaveState entity = (SaveState)entities.elementAt(k);
                out.writeInt(entity.kind);
                entity.save(out);
            }
            out.writeInt(-55);
            out.close();
        }
        catch(IOException ex)
        {
            System.out.println("E:serialize" + ex);
        }
        return bytes.toByteArray();
    }
}
