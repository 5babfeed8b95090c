/*
 * Draws text in bitmap fonts. Each font splits its glyphs into sets, each set is a strip image and
 * glyphOffsets gives the x start of every glyph in that strip. setText turns a string into encoded
 * glyph indices and a total pixel width once. draw then walks those indices and clips the graphics
 * to each glyph's cell. The strip images are loaded lazily and cached in a static array shared by
 * all labels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Label {
	/**
	 * Indexed as [fontId][set]. The position of a character within its string is its glyph index
	 * in that set's image.
	 */
	private static final String[] glyphSets[] = {
		new String[] { "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz", "1234567890(),.-!?;", "ÄÀÁÂÇËÈÉÊÎÏÌÍÑÔÓÙÛÜßŸäàáâçëèéêîïìíñôóùûüßÿÚúÖö" },
		new String[] { "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz", "0123456789.,!?:;/\"()+-*#@", "ÄÀÁÂÇËÈÉÊÎÏÌÍÑÔÓÙÛÜßŸäàáâçëèéêîïìíñôóùûüßÿÚúÖö" } };
	private static Image[][] glyphImages = {    
		{ null, null, null, null },
		{ null, null, null, null } };
	/**
	 * Two values per glyph set, passed to MainCanvas.loadImage to get that set's strip.
	 */
	private static int[][] glyphImageCoords = {
		{ 15412, 3474, 18886, 2495, 21381, 1901, 23282, 5172 },
		{ 28454, 268, 28722, 243, 28965, 247, 29212, 3867 } };

	public static final int[] letterSpacing = {
		0, 1};
	public static final int[] spaceWidths = {
		5, 4};
	public static final int[] lineHeights = {
		22, 13};

	/**
	 * Each row has one more entry than its set has characters. A glyph's width is the next entry
	 * minus its own, so 'B' in font 0 is 19 − 10 = 9 pixels wide.
	 */
	private static final short[][][] glyphOffsets = {
		{
			{
				0, 10, 19, 27, 36, 44, 52, 61, 72, 79, 86, 96, 104, 115, 126, 134, 143, 151, 161, 168, 176, 185, 194, 206, 215, 224, 232 }
			,
			{
				0, 7, 15, 21, 28, 35, 42, 50, 58, 64, 71, 78, 84, 94, 102, 109, 117, 125, 132, 139, 145, 153, 160, 170, 177, 185, 192 }
			,
			{
				0, 6, 14, 21, 30, 37, 45, 52, 60, 67, 75, 82, 89, 94, 99, 106, 111, 118, 123 }
			,
			{
				0, 12, 23, 34, 45, 56, 65, 74, 84, 93, 102, 111, 120, 129, 141, 151, 161, 172, 183, 194, 206, 217, 226, 235, 244, 253, 261, 269, 277, 285, 293, 300, 308, 315, 323, 332, 341, 349, 358, 368, 377, 388, 398, 408, 417, 427, 436, 436 } }
		,
		{
			{
				0, 6, 11, 17, 23, 28, 33, 39, 45, 48, 52, 57, 61, 68, 74, 81, 86, 93, 99, 104, 109, 115, 120, 129, 134, 139, 144 }
			,
			{
				0, 5, 10, 14, 19, 24, 27, 32, 37, 38, 40, 45, 46, 53, 58, 63, 68, 73, 76, 80, 83, 88, 93, 100, 105, 110, 114 }
			,
			{
				0, 5, 8, 13, 18, 23, 28, 33, 38, 43, 48, 49, 51, 52, 56, 57, 59, 62, 66, 69, 72, 79, 82, 87, 94, 103, 106 }
			,
			{
				0, 6, 12, 18, 24, 30, 35, 40, 45, 50, 54, 57, 60, 63, 69, 76, 83, 89, 95, 101, 106, 111, 116, 121, 126, 131, 135, 140, 145, 150, 155, 158, 161, 163, 165, 170, 175, 180, 185, 190, 195, 200, 205, 211, 216, 223, 228 } } };


	private String text;
	private int[] glyphIndices;
	private int textWidth;
	public int fontId;

	public Label(String text, int fontId) {
		setText(text, fontId);
	}

	// Loads sprite sheet images for all glyph groups if not already loaded
	private static void loadImages(int fontId) {
		// An image is loaded only when its slot is still null. Later labels in the same font reuse
		// the cached strip.
		for (int i = 0; i < glyphSets[fontId].length; i++) {
			if (glyphImages[fontId][i] == null) {
				System.out.println("loadFONTImage");
				glyphImages[fontId][i] = MainCanvas.loadImage(glyphImageCoords[fontId][i * 2], glyphImageCoords[fontId][i * 2 + 1], 0);
			}
		}
	}

	public static final int lineHeightFor(int fontId) {return lineHeights[fontId];}
	public final int getLineHeight() {return lineHeights[fontId];}
	public final int getTextWidth() {return textWidth;}
	public final String toString() {return text;}
	public final void clear() {
		text = null;
		glyphIndices = null;
	}

	// Sets the text string and pre-computes glyph indices and total pixel width
	// Each glyph index is encoded as: (set_index << 24) | char_offset_in_set
	// A value of -1 means the character is a space/unknown (advance by the space width)
	private void setText(String text, int fontId) {
		clear();
		if (text == null) {
			return;
		}
		this.fontId = fontId;
		loadImages(fontId);
		this.text = text;
		int spacing = letterSpacing[fontId];
		glyphIndices = new int[this.text.length()];
		// The spacing is added before every glyph, so starting at −spacing counts it only between
		// glyphs. For "Ab" in font 1 this gives −1 + 1 + 6 + 1 + 5 = 12.
		textWidth = -spacing; // Starts negative so spacing is only counted between glyphs

		for (int i = 0; i < glyphIndices.length; i++) {
			textWidth += spacing; // Add spacing before the glyph (except the first)
			char ch = this.text.charAt(i);
			if (ch != ' ') {
				// Try to find the character in each glyph set
				int setIdx = 0;
				// The sets are searched in order, and the first set containing the character wins.
				for (setIdx = 0; setIdx < glyphSets[fontId].length; setIdx++) {
					glyphIndices[i] = glyphSets[fontId][setIdx].indexOf(ch);
					if (glyphIndices[i] >= 0) {
						break;
					}
				}
				if (glyphIndices[i] < 0) {
					// Character not found in any glyph set: treat as space
					glyphIndices[i] = -1;
					textWidth += spaceWidths[fontId];
				}
				else {
					// Accumulate glyph width into total text width
					textWidth += glyphOffsets[fontId][setIdx][glyphIndices[i] + 1] - glyphOffsets[fontId][setIdx][glyphIndices[i]];
					// Encode set index in the upper bits so the draw code knows which image to use
					glyphIndices[i] |= setIdx << 24;
				}
			}
			else {
				// Space character: just advance
				glyphIndices[i] = -1;
				textWidth += spaceWidths[fontId];
			}
		}
	}

	// Draws the label at (x, y) with the given alignment flags
	// Supports left, horizontal-center, right, and top alignment
	public final void draw(Graphics g, int x, int y, int align) {
		if (text == null) {
			return;
		}
		// The clip is narrowed to the screen before it is saved, so the clip restored at the end
		// is that intersection.
		g.clipRect(0, 0, 128, 160);
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		int currentX = x;
		int currentY = y;
		final int lineH = lineHeights[fontId];
		final int spacing = letterSpacing[fontId];
		// Align value 0x10 (TOP in MIDP) shifts the text down one line. Glyphs are drawn with a
		// bottom anchor, so this makes y the top edge.
		if ((align & 0x10) != 0) {
			currentY += lineH;
		}
		if ((align & 0x1) != 0) {
			currentX -= textWidth >> 1;  // horizontal center
		} else if ((align & 0x8) != 0) {
			currentX -= textWidth;       // horizontal right
		}
		for (int i = 0; i < glyphIndices.length; i++) {
			// Only the −1 space marker has its sign bit set. Encoded glyphs keep a small set index
			// in the top byte, so they test non-negative here.
			if ((glyphIndices[i] & ~0xFFFF) < 0) {
				// Space character: advance cursor only
				currentX += spaceWidths[fontId] + spacing;
			} else {
				// Regular glyph: extract set index and character index
				final int setIdx = (glyphIndices[i] & 0xFFF0000) >> 24;
				final Image img = glyphImages[fontId][setIdx];
				final short charOffset = glyphOffsets[fontId][setIdx][glyphIndices[i] & 0xFFFF];
				final int charW = glyphOffsets[fontId][setIdx][(glyphIndices[i] & 0xFFFF) + 1] - charOffset;
				// Clip to the character's width so we don't paint outside its allotted space
				g.setClip(currentX, currentY - lineH, charW, lineH);
				if (img != null) {
					// The strip is shifted left by the glyph's start, so only that glyph falls
					// inside the clip.
					g.drawImage(img, currentX - charOffset, currentY, 36); // 36 = BOTTOM|LEFT
				}
				currentX += charW + spacing;
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Returns the width that a single character would consume when drawn
	public static final int charAdvance(char ch, int fontId) {
		if (ch != ' ') {
			for (int setIdx = 0; setIdx < glyphSets[fontId].length; ++setIdx) {
				int indexOf;
				if ((indexOf = glyphSets[fontId][setIdx].indexOf(ch)) >= 0) {
					// Unlike getTextWidth, which counts spacing only between glyphs, the advance
					// includes one letterSpacing. A space in font 1 advances 4 + 1 = 5 pixels.
					return glyphOffsets[fontId][setIdx][indexOf + 1] - glyphOffsets[fontId][setIdx][indexOf] + letterSpacing[fontId];
				}
			}
		}
		return spaceWidths[fontId] + letterSpacing[fontId];
	}
}
