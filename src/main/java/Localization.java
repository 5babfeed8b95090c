/*
 * The texts of the current language. The resources lng0 to lng4 are UTF-8 text with one entry
 * per line, so the line number is the index into strings. A line break inside an entry is
 * written as the two characters '\' and 'n'.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class Localization {
    static String[] strings;

    /**
     * Reads the resource "/" + name into strings. A missing resource throws an IOException and
     * keeps the current strings. Carriage returns are dropped, so CRLF files work too.
     */
    static void load(final String name) throws IOException {
        final InputStream in = name.getClass().getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("/" + name);
        }
        final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        final Vector lines = new Vector(110);
        final StringBuffer line = new StringBuffer();
        boolean escape = false;
        try {
            int c;
            while ((c = reader.read()) >= 0) {
                // A backslash is held back until the next character shows whether it starts \n.
                if (escape) {
                    escape = false;
                    if (c == 'n') {
                        line.append('\n');
                        continue;
                    }
                    line.append('\\');
                }
                if (c == '\\') {
                    escape = true;
                }
                else if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                else if (c != '\r') {
                    line.append((char)c);
                }
            }
        }
        finally {
            reader.close();
        }
        if (escape) {
            line.append('\\');
        }
        // The last entry needs no line end after it.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        final String[] loaded = new String[lines.size()];
        lines.copyInto(loaded);
        strings = loaded;
    }
}
