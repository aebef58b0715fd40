/*
 * Reads a palette image (colour count, size, 16-bit palette, packed rows) from a shared static
 * stream, then unpacks every pixel into shorts by palette lookup and draws them through the static
 * DirectGraphics. load runs readHeader, then readNextRow until all rows are in. unpackAll must
 * follow, and palette edits made afterwards reach pixels only when it runs again. Static helpers
 * convert between 8-bit-per-channel ARGB ints and 4-bit shorts, and two methods rewrite the
 * palette in place. The last* statics are scratch shared by reading and unpacking.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

//Loads palette images, palette entries are ARGB4444
public final class PaletteImage {
	/**
	 * Shared by all instances; setInput or the stream constructor must set it before load.
	 */
	private static InputStream input;
	public static DirectGraphics graphics;
	private short[] originalPalette;
	public short[] palette;
	public int width, height, colorCount, pixelsPerByte;
	public boolean dirty = true;
	private byte[] packedData;
	public short[] pixels;
        
        public static int lastHigh;
        public static int lastLow;
        public static int lastValue;

	private static int rowsRead;

	public static void setInput(InputStream stream) {
		input = stream;
	}

	public PaletteImage(InputStream stream) {
		input = stream;
		load();
		unpackAll();
	}

	public PaletteImage() {
	}

	private void freeBuffers() {
		freeData();
		pixels = null;
	}

	private void freeData() {
		packedData = null;
		originalPalette = null;
		palette = null;
	}

	//signed big-endian 16-bit value
	private static int readShort() throws IOException {
		// Java evaluates the operands left to right, so the high byte is read first; bytes 0x01,
		// 0x40 give 320, and 0xFF, 0x00 give -256.
		return (short)((input.read()<<8)&~0xff)|(input.read()&0xff);
	}

	private void readHeader() {
		freeBuffers();
		Main.collectGarbage();
		try {
			// Two header bytes are skipped; a count byte of 0 stands for 256 colours.
			input.skip(2);
			int r=input.read();
			if (r==0) r=256;
			colorCount = r;
			pixelsPerByte=0;

			// Only 2, 4, 16 and 256 colours set pixelsPerByte; any other count leaves it 0, so the
			// allocation below throws, the catch handles it, and packedData and pixels stay null.
			if (colorCount==256) pixelsPerByte=1;
			if (colorCount==16) pixelsPerByte=2;
			if (colorCount==4) pixelsPerByte=4;
			if (colorCount==2) pixelsPerByte=8;
			width = readShort();
			height = readShort();

			palette = new short[colorCount];
			originalPalette = new short[colorCount];
			System.out.println("w:"+width+" h:"+height+" f:"+colorCount);

			// Each entry is two bytes, high byte first; the last entry gets alpha nibble 0 and
			// every other entry alpha F, so last bytes 0x1C, 0x3A become 0x0C3A.
			for (int i = 0; i < colorCount; i++) 
                        {
                            lastHigh=input.read();
                            lastLow=input.read();
                            lastValue=(lastHigh<<8|lastLow);
                            if (i==(colorCount-1)) lastValue=lastValue&0x0fff;
                            else lastValue=lastValue|0xf000;
                            originalPalette[i] = palette[i] = (short)lastValue;
                        }

			// The byte count rounds down, so width times height should be a multiple of
			// pixelsPerByte.
			packedData = new byte[(width * height) / pixelsPerByte];
			pixels = new short[width * height];

		} catch (Exception e) {
			System.out.println("File error");
			System.out.println(e);
		}
		// Reset even after an error, so the row loop starts at row 0.
		rowsRead = 0;
	}

	private boolean readNextRow() {
		if (rowsRead < height) {
			try {
				// A row is width / pixelsPerByte bytes, e.g. 8 for width 16 at 16 colours;
				// readFully waits for all of them.
				int size = width / pixelsPerByte;
				new DataInputStream(input).readFully(packedData, rowsRead * size, size);
			} catch (Exception e) {
				System.out.println("doh\n"+e);
			}
			// The row counts as read even when reading failed, so load stops after height rows
			// even on errors.
			rowsRead++;
			return true;
		}
		return false;
	}

	public final void load() {
		readHeader();
		while (readNextRow()) {
                }
	}

	public static void closeInput() {
		try {
			input.close();
			input = null;
		} catch (Exception e) {
		}
	}

	public final void unpackRows(int first_pixel, int target_pixel, int count) {
		// first_pixel becomes a byte offset into packedData, and target_pixel is the running
		// index into pixels. Counts other than 2, 4, 16 and 256 unpack nothing.
		int current = first_pixel/pixelsPerByte;
		int i; int x;i=0;
		if (colorCount == 16) {
			for (; i < count; i++) {
				for (x = 0; x < width; x += 2) {
					lastHigh = packedData[current];
					// Bytes are signed, so 256 is added: -93 becomes 163 (0xA3), which gives
					// palette[10] and then palette[3], high nibble first.
					if (lastHigh<0) lastHigh+=256;

					pixels[target_pixel++] = palette[(lastHigh >> 4)];
					pixels[target_pixel++] = palette[(lastHigh & 0x0F)];
					current++;
				}
			}
			return;
		}
		if (colorCount == 256) {
				for (; i < count; i++) {
					for (x = 0; x < width; x++) {
						lastHigh = packedData[current++];
						if (lastHigh<0) lastHigh+=256;
						pixels[target_pixel++] = palette[lastHigh];
					}
				}
			return;
		}
		if (colorCount == 4) {
			for (; i < count; i++) {
				for (x = 0; x < width; x += 4) {
					lastHigh = packedData[current];
					if (lastHigh<0) lastHigh+=256;
					// Two bits per pixel, with the leftmost pixel in the top bits.
					pixels[target_pixel++] = palette[(lastHigh >> 6)];
					pixels[target_pixel++] = palette[(lastHigh >> 4 & 0x03)];
					pixels[target_pixel++] = palette[(lastHigh >> 2 & 0x03)];
					pixels[target_pixel++] = palette[(lastHigh & 0x03)];
					current++;
				}
			}
			return;
		}
		if (colorCount == 2) {
			for (; i < count; i++) {
				for (x = 0; x < width; x += 8) {
					lastHigh = packedData[current];
					if (lastHigh<0)lastHigh+=256;
					// One bit per pixel, most significant bit first.
					pixels[target_pixel++] = palette[lastHigh >> 7];
					pixels[target_pixel++] = palette[lastHigh >> 6 & 0x01];
					pixels[target_pixel++] = palette[lastHigh >> 5 & 0x01];
					pixels[target_pixel++] = palette[lastHigh >> 4 & 0x01];
					pixels[target_pixel++] = palette[lastHigh >> 3 & 0x01];
					pixels[target_pixel++] = palette[lastHigh >> 2 & 0x01];
					pixels[target_pixel++] = palette[lastHigh >> 1 & 0x01];
					pixels[target_pixel++] = palette[lastHigh & 0x01];
					current++;
				}
			}
			return;
		}
	}

	public final void unpackAll() {
		unpackRows(0, 0, height);
	}

	/**
	 * offset indexes pixels, so row * width starts drawing at that row; h rows of full width are
	 * drawn at x, y.
	 */
	public final void draw(int x, int y, int offset, int h) {
		// dirty is passed as the transparency flag.
		graphics.drawPixels(pixels, dirty, offset, width, x, y, width, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public final void setPaletteEntry(int index, short val) {
		palette[index] = val;
	}

	/**
	 * Adds rr, gg and bb to the colour's channels, clamps each to 0-255 and keeps alpha; a comes
	 * out sign-extended, but the final mask restores it.
	 */
	public static int addColor(int color, int rr, int gg, int bb) {
		int r, g, b, a;
		a = (color & 0xff000000) >> 24;
		r = (color & 0x00ff0000) >> 16;
		g = (color & 0x0000ff00) >> 8;
		b = (color & 0x000000ff);
		r += rr;
		g += gg;
		b += bb;
		if (r < 0) r = 0;
		if (g < 0) g = 0;
		if (b < 0) b = 0;
		if (r > 255) r = 255;
		if (g > 255) g = 255;
		if (b > 255) b = 255;
		return ((a&0xff)<<24 | (r&0xff)<<16 | (g&0xff)<<8 | (b&0xff));
	}

	/**
	 * Spreads a 4-bit-per-channel short over 32 bits, each nibble at the top of its byte: 0xF84C
	 * gives 0xF08040C0.
	 */
	private static int expand12(short col) {
		return
		((col & 0xf000) >> 8) << 24 |
		((col & 0x0f00) >> 4) << 16 |
		((col & 0x00f0)) << 8 |
		((col & 0x000f)) << 4;
	}

	/**
	 * Keeps the top nibble of each channel, the inverse of expand12: 0xFF8040C0 gives 0xF84C.
	 */
	public static short argbToShort(int col) {
		short r, g, b, a;
		a = (short) ((((col >> 24) & 0xff)) & 0xf0);
		r = (short) ((((col & 0xff0000) >> 16)) & 0xf0);
		g = (short) ((((col & 0xff00) >> 8)) & 0xf0);
		b = (short) ((((col & 0x00ff))) & 0xf0);
		return (short) ((a << 8) | (r << 4) | g | (b >> 4));
	}

	/**
	 * Only r, g and b are clamped; alpha keeps just its low 8 bits.
	 */
	public static short packColor(int a, int r, int g, int b) {

		if (r < 0) r = 0;
		if (g < 0) g = 0;
		if (b < 0) b = 0;
		if (r > 255) r = 255;
		if (g > 255) g = 255;
		if (b > 255) b = 255;
		int col = ((a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff));
                
                return argbToShort(col);
	}

	//template supplies the RGB bits; each entry's brightness becomes its alpha
	public final void adjustBrightness(short template, int min, int mult1, int max, int mult2) {
		int m;
		int n;
		// n holds the template's RGB nibbles, shared by every entry.
		n = template & 0xfff;
		for (int i = 0; i < colorCount; i++) {
			short c;
			c = palette[i];
			// m averages the three channels scaled to 0-240; 0x0963 gives (144 + 96 + 48) / 3 =
			// 96, which with min 64 and max 160 stays unscaled and becomes alpha 6.
			m = ((((c & 0xf00) >> 4) +
				(c & 0x0f0) +
				((c & 0x00f) << 4)) / 3);
			// At or below min, m is scaled by mult1 / 256, and at or above max by mult2 / 256; min
			// is tested first.
			if (m <= min) m = (m * mult1) >> 8;
			else if (m >= max) m = (m * mult2) >> 8;
			if (m < 0) m = 0;
			if (m > 255) m = 255;
                        palette[i] = (short) (((m & 0xf0)<<8)|n);
		}
	}

	/**
	 * Multiplies each channel by its factor / 256 via expand12 and packColor; all four factors at
	 * 128 turn 0xF84C into 0x7426.
	 */
	public final void scaleChannels(int va, int vr, int vg, int vb) {
		int a;
		for (int i = 0; i < colorCount; i++) {
                    int c;
                    c = expand12(palette[i]);
                    a = ((c >> 24) & 0xff);
                    palette[i] = packColor((a * va) >> 8, (((c & 0x00ff0000) >> 16) * vr) >> 8, (((c & 0x0000ff00) >> 8) * vg) >> 8, ((c & 0x0000ff)) * vb >> 8);
		}
	}
}
