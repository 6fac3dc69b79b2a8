/*
 * Drives the engine from a full-screen canvas: run ticks the engine and asks for a repaint, and
 * paint draws the frame and queues run again through callSerially, which keeps the loop going on
 * the display thread. The frameReady flag allows at most one engine tick between paints. Key and
 * visibility events go straight to the engine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final public class GameCanvas extends Canvas implements Runnable {
	
	public static int screenWidth;
	public static int screenHeight;
	Game game;
	PacmanCanvas engine;
	public static boolean frameReady = true;
	
	public GameCanvas(Game game) {
		setFullScreenMode(true);
		this.game = game;
		GameCanvas.screenWidth = getWidth();
		GameCanvas.screenHeight = getHeight();
		engine = new PacmanCanvas(this.game, this);
	}
	public final void run() {
		if (frameReady) {
			engine.tick();
			frameReady = false;
		}
		repaint();
	}
	public static byte getNullKey() {
		return -1;
	}
	public final void paint(Graphics g) {
		Thread.yield();
		engine.render(g);
		game.display.callSerially(this);
		frameReady=true;
	}
	public final void keyPressed(int code) {
		engine.keyPressedSE(code);
	}
	protected final void keyReleased(int code) {
		engine.keyReleasedSE(code);
	}
	protected final void showNotify() {
		PacmanCanvas.updateSound();
	}
	protected final void hideNotify() {
		engine.onPause();
	}
	public static void sleepMillis(int ms) {
		try {
			Thread.sleep (ms);
		} catch (Exception ex) {
        }
	}
}
