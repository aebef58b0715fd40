/*
 * Checks what start leaves once the demo's own loop has run: the trig tables, the font, the intro
 * texture and the scenes seen. It then checks trig lookups, PaletteImage unpacking at 1, 2, 4 and
 * 8 bits a pixel, and resource sections.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

public class StartTest extends Demo {
	@Test
	public void startLoadsTablesFontAndIntroThenShowsScenes11And12() {
		assertEquals(256, TrigTable.sin(64));
		assertEquals(344, TextRenderer.font.width);
		assertEquals(64, Demo.intro.height);
		assertEquals(128, DemoCanvas.instance.getWidth());
		// Scenes before 11 may be seen or missed, so only the tail from 11 on is compared.
		assertEquals(Arrays.asList(11, 12), Demo.seen.subList(Demo.seen.indexOf(11), Demo.seen.size()));
	}

	@Test
	public void trigTablesGiveSinCosAndAnglesInAllQuadrants() {
		assertEquals(0, TrigTable.sin(0));
		// A turn is 256 steps, values are scaled by 256, and angles wrap past 255.
		assertEquals(-256, TrigTable.sin(192));
		assertEquals(256, TrigTable.sin(64 + 256));
		assertEquals(256, TrigTable.cos(0));
		assertEquals(-256, TrigTable.cos(128));
		// Angles count from the +y axis towards +x. For (40, 20), atan(40 / 20) = 63.4 degrees,
		// and times 256 / 360 that gives 45; (-40, -20) adds half a turn, giving 173.
		int[][] angles = {{0, 7, 0}, {7, 0, 64}, {5, 5, 32}, {5, -5, 96}, {0, -7, 128}, {-5, -5, 160}, {-7, 0, 192},
			{-5, 5, 224}, {40, 20, 45}, {-40, -20, 173}};
		for (int[] a : angles) assertEquals(a[0] + "," + a[1], a[2], TrigTable.angleOf(a[0], a[1]));
	}

	// An 8x1 image whose palette entry i reads 0x50ii
	private static short[] unpack(int colours, int... packed) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// colours & 255 writes 256 as 0, which still reads back as 256 colours.
		for (int v : new int[] {0, 0, colours & 255, 0, 8, 0, 1}) b.write(v);
		for (int i = 0; i < colours; i++) {
			b.write(0x50);
			b.write(i);
		}
		for (int v : packed) b.write(v);
		return new PaletteImage(new ByteArrayInputStream(b.toByteArray())).pixels;
	}

	// The last entry loses its alpha; every other entry becomes opaque.
	private static short[] expected(int colours, int... indices) {
		short[] pixels = new short[indices.length];
		for (int i = 0; i < indices.length; i++)
			pixels[i] = (short) ((indices[i] == colours - 1 ? 0 : 0xf000) | indices[i]);
		return pixels;
	}

	@Test
	public void paletteImagesUnpack2To256ColoursWithTheLastEntryClear() {
		// Pixels pack most significant first: 0xb1 is 10110001 at one bit each, and 0x1b is 0 1 2
		// 3 at two bits each.
		assertArrayEquals(expected(2, 1, 0, 1, 1, 0, 0, 0, 1), unpack(2, 0xb1));
		assertArrayEquals(expected(4, 0, 1, 2, 3, 3, 2, 1, 0), unpack(4, 0x1b, 0xe4));
		assertArrayEquals(expected(16, 0, 1, 2, 3, 14, 15, 15, 0), unpack(16, 0x01, 0x23, 0xef, 0xf0));
		assertArrayEquals(expected(256, 0, 1, 2, 127, 128, 254, 255, 7), unpack(256, 0, 1, 2, 127, 128, 254, 255, 7));
	}

	@Test
	public void openResourceFindsASectionOrGivesNull() throws Exception {
		DataInputStream font = new DataInputStream(Effects.openResource("/d0.bin", 1));
		font.readShort();
		assertEquals(2, font.read());
		assertEquals(344, font.readShort());
		assertEquals(8, font.readShort());
		assertNull(Effects.openResource("/none.bin", 0));
	}
}
