/*
 * Drives single scenes by queueing them with go, moving the scene clock with later and painting
 * frames. It then checks the pixels read back from the 128x128 screen, what each scene loads and
 * which scene it queues next. A queued scene takes over only on the next frame, so a switch shows
 * in nextScene after the frame that makes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Each drawing scene painted as the running demo paints it, read back from the screen. */
public class SceneTest extends Demo {
	private static int at(int[] f, int x, int y) {
		return f[y * 128 + x];
	}

	/**
	 * Widens each 4-bit channel by 17 and drops alpha, so 0x0f84 gives 0xff8844.
	 */
	private static int rgb(int argb4444) {
		return (argb4444 >> 8 & 15) * 0x110000 | (argb4444 >> 4 & 15) * 0x1100 | (argb4444 & 15) * 0x11;
	}

	/**
	 * Across pairs column x with 127 - x; down pairs row y with top + bottom - y, so the band is
	 * checked about its own middle.
	 */
	private static void assertMirrored(int[] f, boolean across, boolean down, int top, int bottom) {
		for (int y = top; y <= bottom; y++)
			for (int x = 0; x < 128; x++) {
				if (across) assertEquals("x " + x + " y " + y, at(f, x, y), at(f, 127 - x, y));
				if (down) assertEquals("x " + x + " y " + y, at(f, x, y), at(f, x, top + bottom - y));
			}
	}

	/**
	 * Each of the three 8-bit channels may be off by up to 7.
	 */
	private static void assertNear(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 8);
	}

	private static boolean varied(int[] f, int top, int bottom) {
		for (int i = top * 128; i < bottom * 128; i++) if (f[i] != f[top * 128]) return true;
		return false;
	}

	/**
	 * Each frame first applies any queued scene, so this steps through switches; the test fails
	 * after 300 frames.
	 */
	private static void frameUntilQueued(int scene) {
		for (int i = 0; DemoCanvas.nextScene != scene; i++) {
			assertTrue("no switch to " + scene, i < 300);
			Demo.frame();
		}
	}

	// Paints n frames and gives the last; the flickering text shows at (x, y) in at least one.
	private static int[] framesWithText(int n, int x, int y) {
		int[] f = null;
		boolean text = false;
		for (int i = 0; i < n; i++) {
			f = Demo.frame();
			text |= Demo.ink(f, x, y);
		}
		assertTrue(text);
		return f;
	}

	// A texture whose every texel has its own colour, so mapping and mirroring show.
	private static void pattern(short[] texture) {
		for (int i = 0; i < 4096; i++) texture[i] = (short) (0xf000 | i);
	}

	@Test
	public void introShowsTextureBandAndTextThenCubeWithFadedFont() {
		// Puts back the texture that an earlier run of scene 70 may have dropped.
		DemoCanvas.introSprite = Demo.intro;
		Demo.go(70);
		int[] f = framesWithText(40, 5, 35);
		// The flat placeholder texture 0x0f84, its alpha 8 from its brightness, over the scanlines
		assertNear(0xff7744, at(f, 126, 60));
		// Over white, every other row above the band dims by the scanlines' alpha 1.
		Graphics g = Demo.screen.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 128);
		f = Demo.frame();
		// Black at alpha 1 over white leaves 255 - 17 = 238, so one row of the pair reads 0xeeeeee
		// and the other stays white.
		assertEquals(0xeeeeee, Math.min(at(f, 126, 20), at(f, 126, 21)));
		assertEquals(0xffffff, Math.max(at(f, 126, 20), at(f, 126, 21)));
		Demo.later(5001);
		Demo.frame();
		assertEquals(30, DemoCanvas.nextScene);
		// The font now carries alpha 0xe.
		assertEquals((short) 0xeff0, TextRenderer.font.pixels[0]);
		assertTrue(Effects.playing);
		// A key in scene 30 goes back to scene 50, whose end shows the intro again.
		Demo.frame();
		DemoCanvas.instance.keyPressed(Canvas.KEY_NUM5);
		Demo.frame();
		// Queues 70 directly rather than waiting for the tune to end scene 50.
		Demo.go(70);
		f = framesWithText(40, 5, 35);
		assertNear(0xff7744, Math.max(at(f, 126, 60), at(f, 126, 61)));
	}

	private static boolean cubeShade(int c) {
		// A cube pixel is 0x403020 with one amount, from -64 to 255, added to every channel.
		for (int t = -64; t < 256; t++) if (PaletteImage.addColor(0x403020, t, t, t) == c) return true;
		return false;
	}

	@Test
	public void cubeScenesDrawShadedCubeBandsAndTimedTexts() throws Exception {
		Demo.go(30);
		DemoCanvas.tick = 0;
		int[] f = Demo.frame();
		// tick 0 puts the cube's centre at (64 + 256 / 8, 64).
		assertTrue(Integer.toHexString(at(f, 96, 64)), cubeShade(at(f, 96, 64)));
		for (int i = 0; i < 4; i++) f = Demo.frame();
		int bands = 0;
		for (int y = 16; y < 112; y++) if (at(f, 0, y) != 0) bands++;
		assertTrue(bands > 0);
		boolean first = false;
		// The text flickers, so the clock is set again before each try: 1.5 s in shows the first
		// text on the left only, and 3 s in shows the second on the right.
		for (int i = 0; i < 100 && !first; i++) {
			DemoCanvas.startTime = System.currentTimeMillis() - 1500;
			f = Demo.frame();
			first = Demo.ink(f, 8, 20);
		}
		assertTrue(first);
		assertFalse(Demo.ink(f, 102, 20));
		boolean second = false;
		for (int i = 0; i < 100 && !second; i++) {
			DemoCanvas.startTime = System.currentTimeMillis() - 3000;
			second = Demo.ink(Demo.frame(), 102, 20);
		}
		assertTrue(second);
		Demo.later(7001);
		Demo.frame();
		assertEquals(60, DemoCanvas.nextScene);

		DemoCanvas.logoImage = Image.createImage("/sirgt.png");
		Demo.go(31);
		DemoCanvas.tick = 0;
		f = Demo.frame();
		assertTrue(cubeShade(at(f, 96, 64)));
		Demo.later(7001);
		Demo.frame();
		assertEquals(32, DemoCanvas.nextScene);
		Demo.frame();
		// 32 is now current; after another 7 s it queues 100. The test never paints scene 100,
		// which ends the demo as EndTest shows.
		assertEquals(32, DemoCanvas.scene);
		Demo.later(7001);
		Demo.frame();
		assertEquals(100, DemoCanvas.nextScene);
	}

	@Test
	public void rotozoomScenesShowSections4And5ThenMirrorAndGoOnAfter6s() {
		Demo.go(30);
		Demo.frame();
		Demo.later(7001);
		Demo.frame();
		int[] f = null;
		for (int i = 0; i < 4; i++) f = Demo.frame();
		assertEquals(60, DemoCanvas.scene);
		assertEquals(0x88cc44, at(f, 64, 40));
		assertEquals(0x88cc44, at(f, 64, 95));
		assertEquals(0, at(f, 64, 20));
		assertTrue(Demo.ink(f, 72, 102));

		Demo.go(61);
		Demo.frame();
		// Entering 61 loads mainSprite afresh, so the pattern can only be written afterwards.
		assertEquals((short) 0xfc48, DemoCanvas.mainSprite.pixels[0]);
		assertNotNull(DemoCanvas.logoImage);
		pattern(DemoCanvas.mainSprite.pixels);
		f = Demo.frame();
		assertTrue(varied(f, 0, 64));
		// Rows 0 to 63 vary, and the lower half mirrors them upside down.
		assertMirrored(f, false, true, 0, 127);
		Demo.later(6001);
		Demo.frame();
		assertEquals(51, DemoCanvas.nextScene);
	}

	@Test
	public void feedbackScenesDoubleAndTileTheTexturesThenGoOn() throws Exception {
		DemoCanvas.logoImage = Image.createImage("/hirmu.png");
		DemoCanvas.zadImage = Image.createImage("/zad.png");
		Demo.go(50);
		int[] f = framesWithText(30, 46, 88);
		assertTrue(varied(f, 0, 85));
		// Pixels come in equal horizontal pairs, so the picture is drawn at double width.
		for (int y = 0; y < 85; y++)
			for (int x = 0; x < 128; x += 2) assertEquals(at(f, x, y), at(f, x + 1, y));

		Demo.go(51);
		f = Demo.frame();
		assertNotNull(DemoCanvas.kasiImage);
		assertTrue(varied(f, 0, 64));
		assertMirrored(f, true, true, 0, 127);

		// The tune ends scene 51 long after the 3 s that scene 52 lasts.
		Demo.later(20000);
		Demo.go(52);
		// The first frame makes 52 current. nextScene still reads 52 after the second, so the
		// switch restarted the clock and the 20 s spent in 51 do not end 52.
		Demo.frame();
		Demo.frame();
		assertEquals(52, DemoCanvas.nextScene);
		Demo.later(3001);
		Demo.frame();
		assertEquals(53, DemoCanvas.nextScene);
		assertTrue(Effects.playing);
		f = Demo.frame();
		assertNotNull(DemoCanvas.lilyImage);
		// Only rows 32 to 95 are mirrored, and only left to right.
		assertMirrored(f, true, false, 32, 95);
		Demo.later(6501);
		Demo.frame();
		assertEquals(80, DemoCanvas.nextScene);
	}

	@Test
	public void tunnelScenesMapSection3AndRunThroughTo31() {
		Demo.go(80);
		int[] f = Demo.frame();
		assertEquals(0x4488cc, at(f, 64, 64));
		assertEquals(0, at(f, 64, 10));
		assertTrue(Effects.playing);
		short[] texture = DemoCanvas.introSprite.pixels;
		pattern(texture);
		// The UV map and the tick are taken before painting: the frame reuses this map and offsets
		// it by the sin and cos of the tick it started with.
		byte[] uv = Effects.pixelBuffer.clone();
		int t = DemoCanvas.tick;
		f = Demo.frame();
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 128; x++) {
				int i = (y * 128 + x) * 2;
				// The uv bytes are signed; & 63 wraps them, with the offsets, into the 64x64
				// texture.
				int texel = ((TrigTable.cos(t) + uv[i + 1]) & 63) * 64 + ((TrigTable.sin(t) + uv[i]) & 63);
				assertEquals(rgb(texture[texel]), at(f, x, 32 + y));
			}

		Demo.later(8001);
		frameUntilQueued(81);
		Demo.later(8001);
		frameUntilQueued(82);
		assertNotNull(DemoCanvas.aaniImage);
		f = Demo.frame();
		assertTrue(varied(f, 0, 64));
		assertMirrored(f, false, true, 0, 127);
		Demo.later(5001);
		frameUntilQueued(83);
		assertFalse(Effects.playing);
		assertNotNull(DemoCanvas.juoImage);
		assertMirrored(Demo.frame(), false, true, 0, 127);
		Demo.later(4001);
		frameUntilQueued(84);
		assertNull(DemoCanvas.introSprite);
		assertNotNull(DemoCanvas.zadImage);
		Demo.frame();
		Demo.later(5001);
		Demo.frame();
		assertEquals(31, DemoCanvas.nextScene);
		assertNotNull(DemoCanvas.logoImage);
	}
}
