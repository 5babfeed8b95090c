/*
 * Draws text from bitmap glyph strips in two fonts. Each font keeps up to four character rows,
 * each with a lazily loaded image and a table of glyph x boundaries. The constructor lays the
 * string out once, mapping every character to a packed row and index and summing the width.
 * drawText then clips each glyph out of its row image, and getCharAdvance gives per-character
 * widths that match drawText's advance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  /**
   * Characters of each glyph row per font; a character's position in its string indexes that row's
   * boundaries in glyphOffsets.
   */
  private static final String[][] glyphSets = { { 
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ", 
      "abcdefghijklmnopqrstuvwxyz", 
      "1234567890(),.-!?;", 
      "Ä" + new String(new char[] { 'À', 'Á', 'Â', 'Ç', 'Ë', 'È', 'É', 
      'Ê', 'Î', 
      'Ï', 'Ì', 
      'Í', 'Ñ', 'Ô', 'Ó', 'Ù', 'Û', 'Ü', 'ß', 'Ÿ', 
      'ä', 'à', 
      'á', 'â', 
      'ç', 'ë', 
      'è', 'é', 'ê', 'î', 
      'ï', 'ì', 
      'í', 'ñ', 
      'ô', 'ó', 'ù', 'û', 'ü', 'ß', 'ÿ', 'Ú', 'ú', 'Ö', 
      'ö' }) }, { 
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ", 
      "abcdefghijklmnopqrstuvwxyz", 
      "0123456789.,!?:;/\"()+-*#@", 
      "Ä" + new String(new char[] { 'À', 'Á', 'Â', 'Ç', 'Ë', 'È', 'É', 
      'Ê', 'Î', 
      'Ï', 'Ì', 
      'Í', 'Ñ', 'Ô', 'Ó', 'Ù', 'Û', 'Ü', 'ß', 'Ÿ', 
      'ä', 'à', 
      'á', 'â', 
      'ç', 'ë', 
      'è', 'é', 'ê', 'î', 
      'ï', 'ì', 
      'í', 'ñ', 
      'ô', 'ó', 'ù', 'û', 'ü', 'ß', 'ÿ', 'Ú', 'ú', 'Ö', 
      'ö' }) } };

  /**
   * Row images per font, loaded the first time a BitmapFont uses that font.
   */
  private static Image[][] glyphImages = { { 
      null, null, null, null }, { 
      null, null, null, null } };

  /**
   * Pairs of arguments passed to MainCanvas.loadImage for each row image of each font.
   */
  private static int[][] glyphImageCoords = { { 
      42785, 2476, 45261, 1695, 46956, 1273, 48229, 6405
    }, 
    { 
      54634, 302, 54936, 288, 55224, 286, 55510, 481
    } };

  /**
   * Extra pixels between glyphs per font; negative values overlap them.
   */
  public static final int[] charSpacing = { 
    -2, 1
  };
  public static final int[] spaceWidth = { 
    7, 5
  };
  public static final int[] lineHeight = { 
    32, 14
  };

  /**
   * Glyph x boundaries within each row image, one more entry than characters. A glyph's width is
   * the next entry minus its own; for example, font 0 'A' is 15 - 0 = 15 pixels.
   */
  private static final short[][][] glyphOffsets = { { 
      { 
      0, 15, 29, 43, 56, 69, 82, 96, 113, 124, 135, 151, 
      163, 181, 198, 211, 225, 238, 253, 265, 278, 292, 306, 324, 337, 351, 
      364 }, { 
      0, 11, 22, 32, 44, 55, 66, 78, 91, 101, 111, 123, 
      132, 148, 160, 171, 183, 195, 207, 218, 228, 240, 252, 268, 280, 293, 
      305 }, { 
      0, 12, 22, 35, 47, 60, 72, 84, 96, 107, 119, 127, 
      138, 149, 164, 172, 182, 190, 198, 206, 217, 225, 225 }, { 
      0, 16, 32, 48, 64, 78, 91, 103, 115, 127, 139, 150, 
      162, 173, 189, 202, 215, 229, 243, 257, 273, 287, 298, 309, 320, 331, 
      341, 352, 363, 374, 385, 395, 404, 423, 436, 447, 458, 470, 
      482, 494, 509, 522, 536, 548, 561, 572, 572 }
    }, 
    { 
      { 
      0, 8, 15, 22, 30, 36, 41, 48, 56, 60, 65, 72, 
      78, 88, 95, 103, 110, 118, 126, 133, 139, 146, 153, 164, 171, 177, 
      183 }, { 
      0, 6, 13, 18, 25, 31, 36, 43, 50, 52, 55, 61, 
      63, 73, 80, 87, 94, 101, 105, 110, 115, 122, 128, 138, 144, 150, 
      155 }, { 
      0, 7, 13, 20, 27, 34, 41, 48, 55, 62, 69, 71, 
      73, 75, 81, 83, 85, 90, 94, 98, 102, 109, 113, 119, 127, 136, 
      139 }, { 
      0, 8, 16, 24, 32, 39, 45, 51, 57, 63, 68, 74, 
      78, 82, 89, 97, 105, 112, 119, 126, 133, 139, 145, 151, 157, 163, 
      168, 174, 180, 186, 192, 196, 202, 205, 208, 215, 222, 229, 
      236, 243, 250, 257, 263, 270, 277, 285, 292 }
    } };
  private String text;
  /**
   * Per character, -1 for a space or unknown character, otherwise the row number shifted left by
   * 24, OR-ed with the index within the row.
   */
  private int[] glyphIndices;
  private int textWidth;
  public int fontIndex;

  public BitmapFont(String str, int font)
  {
    layoutText(str, font);
  }

  private static void loadGlyphImages(int set)
  {
    for (int i = 0; i < glyphSets[set].length; i++) {
      if (glyphImages[set][i] == null) {
        System.out.println("loadFONTImage");
        glyphImages[set][i] = MainCanvas.loadImage(glyphImageCoords[set][(i * 2)], 
          glyphImageCoords[set][(i * 2 + 1)], 0);
      }
    }
  }
  public static final int getLineHeightFor(int font) {
    return lineHeight[font]; } 
  public final int getLineHeight() {
    return lineHeight[fontIndex];
  }
  public final int getTextWidth() { return textWidth; } 
  public final String toString() {
    return this.text;
  }
  public final void clearText() {
    this.text = null;
    this.glyphIndices = null;
  }

  // Each glyph index holds the row of the character set in bits 24 and up and the position in that row below.
  private void layoutText(String str, int font) {
    clearText();
    if (str == null)
      return;
    this.fontIndex = font;
    loadGlyphImages(font);
    this.text = str;
    int spacing = charSpacing[font];
    this.glyphIndices = new int[this.text.length()];
    // Starting at -spacing gives n glyphs only n - 1 gaps. For example, "Ab" in font 1 is -1 + 1 +
    // 8 + 1 + 7 = 16.
    this.textWidth = (-spacing);
    for (int i = 0; i < this.glyphIndices.length; i++) {
      this.textWidth += spacing;
      char ch;
      if ((ch = this.text.charAt(i)) != ' ') {
        int j = 0;
        for (; j < glyphSets[font].length; j++) {
          if ((this.glyphIndices[i] = glyphSets[font][j].indexOf(ch)) >= 0) {
            break;
          }
        }
        // A character found in no row is drawn as a blank of space width.
        if (this.glyphIndices[i] < 0) {
          this.glyphIndices[i] = -1;
          this.textWidth += spaceWidth[font];
        } else {
          this.textWidth += (glyphOffsets[font][j][(this.glyphIndices[i] + 1)] - 
            glyphOffsets[font][j][this.glyphIndices[i]]);
          this.glyphIndices[i] |= j << 24;
        }
      } else {
        this.glyphIndices[i] = -1;
        this.textWidth += spaceWidth[font];
      }
    }
  }

  public final void drawText(Graphics g, int x, int y, int anchor) {
    if (this.text == null)
      return;
    // The current clip is first intersected with the screen, and that result is what gets restored
    // at the end.
    g.clipRect(0, 0, 320, 240);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    int drawX = x;
    int drawY = y;
    int lineH = lineHeight[this.fontIndex];
    int spacing = charSpacing[this.fontIndex];
    // Text is drawn bottom-anchored, so Graphics.TOP (0x10) moves the baseline down one line.
    // HCENTER (0x1) and RIGHT (0x8) shift x by half or all of the text width.
    if ((anchor & 0x10) != 0)
      drawY += lineH;
    if ((anchor & 0x1) != 0)
      drawX -= (this.textWidth >> 1);
    else if ((anchor & 0x8) != 0) {
      drawX -= this.textWidth;
    }
    int k = 0;
    for (int i = 0; i < this.glyphIndices.length; i++) {
      // Only the -1 entries have the sign bit set, so this picks out blanks.
      if ((this.glyphIndices[i] & 0xFFFF0000) < 0)
      {
        drawX += spaceWidth[this.fontIndex] + spacing;
      }
      else
      {
        k = (this.glyphIndices[i] & 0xFFF0000) >> 24;
        Image img = glyphImages[this.fontIndex][k];
        short start = glyphOffsets[this.fontIndex][k][(this.glyphIndices[i] & 0xFFFF)];
        int width = glyphOffsets[this.fontIndex][k][((this.glyphIndices[i] & 0xFFFF) + 1)] - 
          start;
        // The clip covers one glyph cell of line height above the baseline. The row image is drawn
        // with anchor 36, which is BOTTOM | LEFT, shifted left by the glyph's start so only that
        // glyph shows.
        g.setClip(drawX, drawY - lineH, 
          width, 
          lineH);
        if (img != null)
          g.drawImage(img, drawX - start, 
            drawY, 
            36);
        drawX += width + spacing;
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Width plus spacing for one character; spaces and characters found in no row get spaceWidth
   * plus spacing, as in drawText.
   */
  public static final int getCharAdvance(char c, int font) {
    if (c != ' ') {
      for (int i = 0; i < glyphSets[font].length; i++) {
        int index;
        if ((index = glyphSets[font][i].indexOf(c)) >= 0)
        {
          return glyphOffsets[font][i][(index + 1)] - glyphOffsets[font][i][index] + charSpacing[font];
        }
      }
    }
    return spaceWidth[font] + charSpacing[font];
  }
}
