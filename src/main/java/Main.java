/*
 * MIDlet entry point that builds the demo canvas, makes it current and starts it, and on destroy
 * stops the sound and clears the canvas running flag. It also keeps the static Display, instance
 * and Runtime that other classes reach through it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {
	public static Display display;
	public static Main instance;
	public static DemoCanvas gameScreen;

	public static Runtime runtime;

	public Main() {
		display = Display.getDisplay(this);
		instance = this;
	}
        
        /**
         * runtime is set in startApp, so this must not run before that; it sleeps 50 ms after
         * requesting collection and ignores any exception.
         */
        public synchronized static void collectGarbage() {
            runtime.gc();
            try {
                System.gc();
                Thread.yield(); Thread.sleep(50);
            } catch (Exception e) {}
        }

	public final void startApp() {
            runtime = Runtime.getRuntime();
            
            gameScreen = new DemoCanvas();
            display.setCurrent(gameScreen);
            DemoCanvas.start();

	}

	public final void pauseApp() {

	}

	public final void destroyApp(boolean unconditional) {
            Effects.stopSound();
            DemoCanvas.running = false;

	}

	/**
	 * destroyApp runs first, so the sound stops before notifyDestroyed.
	 */
	public static void quit() {
		instance.destroyApp(false);
		instance.notifyDestroyed();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.EXIT)
			quit();
	}
}
