/*
 * Loads a bitmap font once in init and draws strings with it as 8 by 8 glyphs cut side by side
 * from one strip, picked by character code minus '0'.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class TextRenderer {
	public static PaletteImage font;

	public static void init() {

		font = new PaletteImage();
		PaletteImage.setInput(Effects.openResource("/d0.bin", 1));
		font.load();
		PaletteImage.closeInput();

		// The palette entries are set before unpackAll because unpacking copies palette values
		// into pixels.
		font.setPaletteEntry(0, (short) 0xfff0);
		font.setPaletteEntry(1, (short) 0x0000);
		font.unpackAll();

	}

	public static int drawText(String txt, int x, int y) {
		int orig_x = x;
		int count = 0;
		for (int i = 0; i < txt.length(); i++) {
			int ch;
			ch = txt.charAt(i);

			if (ch == 10) {
				x = orig_x;
				y += 8;
			} else {
				if (ch == 32) {
					x += 8;
				} else {
					if (x > -8) {
						count++;
						if (x < DemoCanvas.instance.getWidth()) {
							// 'A' (65) becomes glyph 17, at pixel offset 136.
							ch -= 48;
							PaletteImage.graphics.drawPixels(font.pixels,true,ch<<3,font.width,x,y,8,8,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
						}
					}
					x += 8;
				}
			}
		}
		return count;
	}

	public static void drawTextCentered(String txt, int x, int y) {
		// Moves x left by four pixels per character, e.g. 20 for a five-character string.
		drawText(txt, x - ((txt.length() << 3) >> 1), y);
	}
}
