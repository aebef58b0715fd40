import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts Main once in MicroEmulator with no window, on the ordinary class path so that tests see
 * its classes, notes the scenes its own loop shows up to scene 12, then ends the loop as the
 * host's destroyApp does, so that tests can paint frames themselves.
 */
public abstract class Demo {
	static final List<Integer> seen = new ArrayList<Integer>();
	static Image screen;
	// The intro texture as start() loads it; scene 70 drops it when it ends.
	static PaletteImage intro;

	@BeforeClass
	public static synchronized void start() throws InterruptedException {
		if (screen != null) return;
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "Main"});
			}
		};
		host.setDaemon(true);
		host.start();
		watch(11);
		DemoCanvas.startTime -= 5000;
		watch(12);
		Main.instance.destroyApp(true);
		host.join(10000);
		intro = DemoCanvas.introSprite;
		screen = Image.createImage(128, 128);
	}

	@After
	public void quiet() {
		Effects.stopSound();
	}

	private static void watch(int scene) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; DemoCanvas.scene != scene; Thread.sleep(1)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no scene " + scene + " after " + seen);
			if (seen.isEmpty() || seen.get(seen.size() - 1) != DemoCanvas.scene) seen.add(DemoCanvas.scene);
		}
		seen.add(scene);
	}

	// Paints one frame of the current scene on a 128x128 image and reads it back as 0xRRGGBB.
	static int[] frame() {
		DemoCanvas.instance.paint(screen.getGraphics());
		int[] rgb = new int[128 * 128];
		screen.getRGB(rgb, 0, 128, 0, 0, 128, 128);
		for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
		return rgb;
	}

	// Queues a scene as waitAndSwitch, a key or a tune's end does.
	static void go(int scene) {
		DemoCanvas.nextScene = scene;
	}

	// Moves the scene's clock on by ms.
	static void later(int ms) {
		DemoCanvas.startTime -= ms;
	}

	// The font's yellow ink, also once scene 70 has faded it a little
	static boolean ink(int[] f, int x, int y) {
		int c = f[y * 128 + x] & 0xffffff;
		return c >> 16 > 0xe0 && (c >> 8 & 255) > 0xe0 && (c & 255) < 0x20;
	}
}
