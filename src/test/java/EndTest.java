import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The end hands the phone back to the host, so it runs in a JVM of its own, as every test class does. */
public class EndTest extends Demo {
	@Test
	public void scene100AndTheHostAndExitEndTheDemo() throws Exception {
		Effects.loadSound(Effects.tuneA);
		Effects.playSound(1);
		DemoCanvas.running = true;
		Demo.go(100);
		Demo.frame();
		assertFalse(Effects.playing);
		assertFalse(DemoCanvas.running);
		assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());

		Effects.playSound(1);
		DemoCanvas.running = true;
		Main.instance.destroyApp(true);
		assertFalse(Effects.playing);
		assertFalse(DemoCanvas.running);

		Effects.playSound(1);
		DemoCanvas.running = true;
		Main.instance.commandAction(new Command("Exit", Command.EXIT, 1), DemoCanvas.instance);
		assertFalse(Effects.playing);
		assertFalse(DemoCanvas.running);
	}
}
