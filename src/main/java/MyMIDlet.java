import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the first startApp creates the canvas and shows it; later calls show it again.
 */
public final class MyMIDlet extends MIDlet {

		public static MIDlet instance;

		public static GameCanvas canvas;

		public MyMIDlet() {
			instance = this;
		}

		protected void startApp() {
			if (canvas == null) {
				canvas = new GameCanvas();
			}
			Display.getDisplay(this).setCurrent(canvas);
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
			GameCanvas.running = false;
		}

		public final void exit() {
			destroyApp(true);
			notifyDestroyed();
		}
}
