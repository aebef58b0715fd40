/*
 * Calls the drawing routines directly on the statics they share: CubeRenderer into a
 * DirectGraphics that records colours, the tunnel's UV interpolation and texture lookup in
 * Effects, TextRenderer on a real image, and PaletteImage's channel arithmetic. Each test sets the
 * fields it reads before making the call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/** The rules the drawing scenes rest on. */
public class DrawingTest extends Demo {
	@Test
	public void cubeDrawsFacesFarToNearShadedByDepth() {
		final List<Integer> colours = new ArrayList<Integer>();
		// Keeps only fill colours; each face comes as two triangles of one colour, so the colours
		// arrive in pairs.
		CubeRenderer.graphics = new DirectGraphics() {
			public void drawPixels(short[] p, boolean t, int o, int s, int x, int y, int w, int h, int m, int f) {
			}

			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
				colours.add(argbColor);
			}

			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
			}
		};
		// Unturned, only the front face is drawn, its shade clamped at 255.
		CubeRenderer.rotationX = 0;
		CubeRenderer.rotationY = 64;
		CubeRenderer.rotationZ = 0;
		CubeRenderer.draw(64, 64, 0);
		assertEquals(Arrays.asList(0xfffffff8, 0xfffffff8), colours);
		// Turned to show three faces, of depths 202, 284 and 377
		colours.clear();
		CubeRenderer.rotationX = 20;
		CubeRenderer.rotationY = 40;
		CubeRenderer.rotationZ = 10;
		CubeRenderer.draw(64, 64, 0);
		// Each pair adds one amount to every channel of 0x403020: 61, then 102, then 148.
		assertEquals(Arrays.asList(0xff7d6d5d, 0xff7d6d5d, 0xffa69686, 0xffa69686, 0xffd4c4b4, 0xffd4c4b4), colours);
		// Clamps both ways: 0x40 - 0x50 gives 0, and 0x20 + 300 gives 0xff.
		assertEquals(0xff0030ff, PaletteImage.addColor(0xff403020, -0x50, 0, 300));
	}

	@Test
	public void tunnelInterpolatesUVAcrossTilesAndWrapsTheTextureAt64() {
		// Grid points lie 8 pixels apart and hold U and V in 8.8 fixed point.
		int cols = Effects.gridCols;
		for (int row = 0; row < Effects.gridRows; row++)
			for (int col = 0; col < cols; col++) {
				// U = x + 2y, V = y + x / 2, over the whole 128x64 grid
				Effects.gridU[row * cols + col] = (col * 8 + row * 16) << 8;
				Effects.gridV[row * cols + col] = (row * 8 + col * 4) << 8;
			}
		Effects.renderPixels();
		short[] source = new short[4096];
		for (int i = 0; i < 4096; i++) source[i] = (short) i;
		short[] dest = new short[128 * 64];
		// Each texel's value equals its index, so dest names the texel taken: at (0, 0) that is
		// ((0 - 3) & 63) * 64 + 5 = 3909.
		Effects.copyShiftedTexture(source, dest, 5, -3);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 128; x++) {
				int i = y * 128 + x;
				assertEquals((byte) (x + 2 * y), Effects.pixelBuffer[i * 2]);
				assertEquals((byte) (y + x / 2), Effects.pixelBuffer[i * 2 + 1]);
				assertEquals(((y + x / 2 - 3) & 63) * 64 + ((x + 2 * y + 5) & 63), dest[i]);
			}
	}

	@Test
	public void textCountsGlyphsRightOfMinus8AndKeepsNewlinesAndSpaces() {
		Image img = Image.createImage(128, 16);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 128, 16);
		PaletteImage.graphics = DirectUtils.getDirectGraphics(g);
		// With 8-pixel glyphs, 1 sits at -8, 2 at 0 and 3 at 16, and the space only moves the pen.
		// The newline restarts at -8 eight rows down, so only 2, 3 and 5 count.
		assertEquals(3, TextRenderer.drawText("12 3\n45", -8, 0));
		int[] f = new int[128 * 16];
		img.getRGB(f, 0, 128, 0, 0, 128, 16);
		assertTrue(Demo.ink(f, 2, 2));
		assertFalse(Demo.ink(f, 10, 2));
		assertTrue(Demo.ink(f, 18, 2));
		assertTrue(Demo.ink(f, 2, 10));
		assertFalse(Demo.ink(f, 10, 10));
		assertEquals(4, TextRenderer.drawText("1234", 112, 0));
	}

	@Test
	public void paletteScalesChannelsAndTurnsBrightnessIntoAlpha() {
		PaletteImage image = new PaletteImage();
		image.colorCount = 3;
		image.palette = new short[] {(short) 0xf8c4, 0x0fff, 0x0333};
		// Each argument scales one channel by k / 256, clamped at 15: alpha 15 becomes 7, green 12
		// becomes 15 and blue becomes 0.
		image.scaleChannels(128, 256, 512, 0);
		assertArrayEquals(new short[] {0x78f0, 0x0ff0, 0x0360}, image.palette);
		image.palette = new short[] {(short) 0xf963, 0x0fff, 0x0333};
		image.adjustBrightness((short) 0x0abc, 50, 1536, 200, 128);
		assertArrayEquals(new short[] {0x6abc, 0x7abc, (short) 0xfabc}, image.palette);
	}
}
