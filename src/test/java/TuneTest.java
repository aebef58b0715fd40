/*
 * Plays tunes on the Sound stub, whose listener fires when a play ends, and checks which scene
 * that end queues. It also checks the gain scene 50 sets from its clock, the key toggle, and the
 * events that playSound and stopSound produce.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/** The scene changes that tunes and keys make, and the rules of playing and stopping a tune. */
public class TuneTest extends Demo {
	// One whole note at 900 beats a minute: a ringing tone of 267 ms
	private static final byte[] SHORT_TUNE = {2, 74, 58, 64, 4, 0, 5, 62, 68, 0};

	private static void playShortTuneIn(int scene) throws InterruptedException {
		Effects.loadSound(SHORT_TUNE);
		DemoCanvas.scene = scene;
		Demo.go(scene);
		// The canvas listens, so the tune's end reaches the scene logic.
		Effects.sound.setSoundListener(DemoCanvas.instance);
		Effects.playSound(1);
		// At 100 ms the 267 ms tune is still playing, so nothing has moved yet; by 600 ms it has
		// ended.
		Thread.sleep(100);
		assertEquals(scene, DemoCanvas.nextScene);
		Thread.sleep(500);
	}

	@Test
	public void tuneEndMovesScenes60To61And51To52And50To70Only() throws Exception {
		int[][] moves = {{60, 61}, {51, 52}, {50, 70}, {30, 30}, {61, 61}, {52, 52}};
		for (int[] move : moves) {
			playShortTuneIn(move[0]);
			assertEquals(move[1], DemoCanvas.nextScene);
		}
		playShortTuneIn(60);
		Demo.frame();
		assertEquals(61, DemoCanvas.scene);
		// Applying 61 on the next frame loads mainSprite and the logo.
		assertEquals((short) 0xfc48, DemoCanvas.mainSprite.pixels[0]);
		assertNotNull(DemoCanvas.logoImage);
	}

	@Test
	public void gainFalls16ASecondInScene50() throws Exception {
		final int[] gain = new int[1];
		Effects.sound = new Sound(SHORT_TUNE, Sound.FORMAT_TONE) {
			public void setGain(int g) {
				gain[0] = g;
			}
		};
		DemoCanvas.logoImage = null;
		// Gain is 255 minus 16 for each whole second: 5.5 s gives 255 - 80 = 175, 9.5 s gives 111,
		// and 30 s clamps at 0.
		int[][] gains = {{0, 255}, {5500, 175}, {9500, 111}, {30000, 0}};
		for (int[] at : gains) {
			Demo.go(50);
			DemoCanvas.startTime = System.currentTimeMillis() - at[0];
			Demo.frame();
			assertEquals(at[1], gain[0]);
		}
	}

	@Test
	public void keysToggleScenes50And30Only() {
		int[][] moves = {{50, 30}, {30, 50}, {61, 61}, {70, 70}};
		for (int[] move : moves) {
			DemoCanvas.scene = move[0];
			Demo.go(move[0]);
			DemoCanvas.instance.keyPressed(Canvas.KEY_NUM5);
			assertEquals(move[1], DemoCanvas.nextScene);
		}
	}

	@Test
	public void playSoundNeedsATuneAndStopSoundStopsOnlyWhatItStarted() {
		Effects.sound = null;
		Effects.playSound(1);
		assertFalse(Effects.playing);

		final List<Integer> events = new ArrayList<Integer>();
		Effects.loadSound(Effects.tuneC);
		Effects.sound.setSoundListener((sound, event) -> events.add(event));
		Effects.sound.play(1);
		// stopSound leaves alone a play it did not start, so there is still one event.
		Effects.stopSound();
		assertEquals(1, events.size());
		Effects.playSound(1);
		assertTrue(Effects.playing);
		Effects.stopSound();
		assertFalse(Effects.playing);
		// The first play's STOPPED, then the PLAYING and STOPPED from playSound and stopSound,
		// make four events.
		assertEquals(4, events.size());
		assertEquals(Sound.SOUND_STOPPED, (int) events.get(3));
	}
}
