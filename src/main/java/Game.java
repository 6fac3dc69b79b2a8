/*
 * Sets up the MIDlet: the constructor stores the static instance, builds the GameCanvas and calls
 * its run once to start the frame loop before startApp makes the canvas current; pauseApp forwards
 * to the canvas's hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
	
	Display display;
	public static Game instance;
	GameCanvas canvas;
	
	public Game() {
		instance = this;
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		canvas.run();
	}
	
	public void startApp() {
		display.setCurrent(canvas);
	}
	
	public void pauseApp() {
		canvas.hideNotify();
	}
	
	public void destroyApp(boolean unconditional) {
		if (unconditional) {
			GameCanvas.sleepMillis(100);
			canvas=null;
		}
	}
	
	public final void quit() {
		try {
			destroyApp(false);
			notifyDestroyed();
		} catch (Exception e) {
        }
	}
}
