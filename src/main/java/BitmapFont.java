/*
 * Draws text for each font slot, either from bitmap glyph sheets or from a device system font,
 * chosen by GameCanvas.validated and GameCanvas.directions. loadFont fills the per-slot metric
 * arrays and glyph tables that stringWidth, drawText and drawSystemText read, so it must run for a
 * slot before that slot is used. In bitmap mode, a character's glyph is found by its position in
 * the slot's character string, which follows the order of the glyph records.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
	/**
	 * These arrays are indexed by system font id, not by slot; loadFont copies them into
	 * lineHeights and lineBottoms for system-mode slots.
	 */
	private static int[] baseOffsets = new int[GameCanvas.fonts.length];
	private static int[] lineOffsets = new int[GameCanvas.fonts.length];
	static
	{
		// iconLayout holds four values per system font: with a=12, b=3, c=2, d=2 the base offset
		// is 12-2+3 = 13 and the line offset is 12-2+(3-2)+1 = 12.
		for (int i = 0; i < GameCanvas.fonts.length; i++)
		{
			int a = GameCanvas.iconLayout[(i << 2) + 0];
			int b = GameCanvas.iconLayout[(i << 2) + 1];
			int c = GameCanvas.iconLayout[(i << 2) + 2];
			int d = GameCanvas.iconLayout[(i << 2) + 3];
			baseOffsets[i] = a - d + b;
			b -= c;
			lineOffsets[i] = a - d + b + 1; 
		}
	}

	
	private static ImageSheet[][] glyphs = new ImageSheet[4][];
	private static char[][] charSets = new char[4][];
	private static int[] letterSpacing = new int[4];
	public static int[] spaceWidths = new int[4];
	public static int[] lineHeights = new int[4];
	public static int[] lineBottoms = new int[4];
	public static boolean[] loaded = new boolean[4];

	public static void loadFont(int i)
	{
		// Set before any loading, so it stays true even if the reads below fail.
		loaded[i] = true;
		// In system-font mode, colors[2i] picks the font and the space width is set to the width
		// of 'W'.
		if (!GameCanvas.validated && GameCanvas.directions[i] != 0)
		{
			int id = GameCanvas.colors[(i << 1)];
			lineHeights[i] = baseOffsets[id];
			lineBottoms[i] = lineOffsets[id];
			spaceWidths[i] = GameCanvas.fonts[id].charWidth('W');
			return;
		}
		
		if (glyphs[i] != null)
			return;

		// Any read or decode error is swallowed; glyphs[i] then stays null and drawText draws
		// nothing for this slot.
		try
		{
			// load data
			
			int id = GameCanvas.buttonMap[(i << 1)];
			String s = GameCanvas.fontNames[id] + ".bft";

			byte[] b = ResourceLoader.readBytes(s);
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(b));
			
			// The header is five signed bytes, so there can be at most 127 glyphs; the fourth byte
			// is stored relative to the line height.
			letterSpacing[i] = ds.readByte();
			spaceWidths[i] = ds.readByte();
			lineHeights[i] = ds.readByte();

			int by = ds.readByte();
			lineBottoms[i] = by + lineHeights[i];
			
			int glyphCount = ds.readByte();
			String str = ds.readUTF();
			charSets[i] = str.toCharArray();

			byte[] glyphWidths = new byte[glyphCount];
			short[] glyphPositions = new short[glyphCount << 1];

			for (int loop = 0; loop < glyphCount; loop++)
				glyphWidths[loop] = ds.readByte();
			for (int loop = 0; loop < glyphCount << 1; loop++)
				glyphPositions[loop] = ds.readShort();
			
			s = GameCanvas.fontNames[id] + ".png";

			b = ResourceLoader.readBytes(s);
			ImageSheet sp = null;

			int pal = GameCanvas.buttonMap[(i << 1) + 1];
			if (pal == -1)
			{
				sp = new ImageSheet(b);
			}

			ImageSheet[] g = new ImageSheet[glyphWidths.length];
			for (int loop = 0; loop < g.length; loop++)
			{
				byte w = glyphWidths[loop];
				short px = glyphPositions[(loop << 1)];
				short py = glyphPositions[(loop << 1) + 1];

				// Every glyph is cut at the full line height; only its width and sheet position
				// vary.
				g[loop] = new ImageSheet(sp, px, py, w, lineHeights[i]);
			}
			glyphs[i] = g;

			ds.close();
		}
		catch (Exception ex)
		{
		}
	}

	private static int indexOfChar(int fontId, char c)
	{
		// Outside bitmap mode every character counts as missing; the search is linear over the
		// slot's character string.
		if (GameCanvas.validated || GameCanvas.directions[fontId] == 0)
		{
			// the digit font has no letter O, use zero instead
			if (fontId == 3 && c == 'O')
				return indexOfChar(3, '0');
			for (int i = 0; i < charSets[fontId].length; i++)
				if (c == charSets[fontId][i])
					return i;
		}
		return -1;
	}

	public static int stringWidth(int i, String s)
	{	
		if (GameCanvas.directions[i] == -1)
		{
			Font f = Font.getDefaultFont();
			return f.stringWidth (s);
		}

		if (GameCanvas.validated || GameCanvas.directions[i] == 0)
		{
			char[] cs = s.toCharArray();
			int width = 0;
			for (int c = 0; c < cs.length; c++)
			{
				char ch = cs[c];
				// Spaces and missing characters both advance by half the space width, the same as
				// in drawText.
				if (ch == ' ')
				{
					width += spaceWidths[i] >> 1;
					continue;
				}
				
				int glyph = indexOfChar(i, ch);
				if (glyph == -1)
				{
					width += spaceWidths[i] >> 1;
					continue;
				}
				width += glyphs[i][glyph].width + letterSpacing[i];
			}
			// Drops the spacing added after the last glyph: two glyphs 5 wide with spacing 1 give
			// 6+6-1 = 11.
			return width - letterSpacing[i];
		}
		
		Font f = GameCanvas.fonts[GameCanvas.colors[(i << 1)]];
		return f.stringWidth(s);
	}

	public static void drawText(int i, Graphics g, String s, int x, int y, int align)
	{
		
		if (GameCanvas.directions[i] == -1)
			return;
		
		if (!GameCanvas.validated && GameCanvas.directions[i] != 0)
		{
			drawSystemText(i, g, s, x, y, align);
			return;
		}
		
		if (glyphs[i] == null)
			return;

		int len = s.length();
		char[] cs = s.toCharArray();

		int glyph = 0;

		if ((align & Graphics.HCENTER) > 0)
			x -= stringWidth(i, s) >> 1;
		else if ((align & Graphics.RIGHT) > 0)
			x -= stringWidth(i, s);

		// BOTTOM and BASELINE are treated alike, lifting the text by a full line height.
		if ((align & (Graphics.BOTTOM | Graphics.BASELINE)) > 0)
			y -= lineHeights[i];
		else if ((align & Graphics.VCENTER) > 0)
			y -= lineHeights[i] >> 1;

		for (int n = 0; n < len; n++)
		{
			char ch = cs[n];
			if (ch == ' ')
			{
				x += (spaceWidths[i] >> 1);
				continue;
			}

			glyph = indexOfChar(i, ch);
			if (glyph == -1)
			{
				// draw a placeholder box for characters missing from the font
				g.setColor(0xFFFFFF);
				// The box starts one pixel in and ends at the advance, and the colour stays white
				// after this call.
				g.fillRect(x + 1, y + 1, (spaceWidths[i] >> 1) - 1, lineHeights[i] - 1);
				x += (spaceWidths[i] >> 1);
				continue;
			}
			
			ImageSheet sp = glyphs[i][glyph];
			sp.draw(g, x, y);

			x += sp.width + letterSpacing[i];
		}
	}
	
	/**
	 * Vertical shifts use the lineHeights set by loadFont, so that must run first; VCENTER is
	 * tested on its own and adds to any BASELINE or BOTTOM shift, and BOTTOM lifts 2 pixels more
	 * than BASELINE.
	 */
	public static void drawSystemText(int i, Graphics g,  String s, int x, int y, int align)
	{
		int color = GameCanvas.colors[(i << 1) + 1];
		if (color != -1)
			g.setColor(color);

		int id = GameCanvas.colors[(i << 1)];
		Font f = GameCanvas.fonts[id];
		
		if ((align & Graphics.HCENTER) > 0)
			x -= f.stringWidth(s) >> 1;
		else if ((align & Graphics.RIGHT) > 0)
			x -= f.stringWidth(s);

		if ((align & Graphics.BASELINE) > 0)
			y -= lineHeights[i];
		else if ((align & Graphics.BOTTOM) > 0)
			y -= lineHeights[i] + 2;

		if ((align & Graphics.VCENTER) > 0)
			y -= lineHeights[i] >> 1;
		
		g.setFont(f);
		// The font's fourth iconLayout value is subtracted before drawing from the top-left
		// corner.
		g.drawString(s, 
				x, 
				y - GameCanvas.iconLayout[(id << 2) + 3], 
				Graphics.LEFT | Graphics.TOP);
	}
}
