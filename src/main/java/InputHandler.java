import javax.microedition.lcdui.Graphics;

/**
 * Sees each raw key before GameCanvas maps it. A second press of 4 or 6 within DOUBLE_TAP_MS
 * sets runDir (0 left, 1 right) for the player to start running. The right soft key marks
 * rightKeyHeld until the next frame has drawn it.
 */
public final class InputHandler {

		public static final long DOUBLE_TAP_MS = 350L;

		private GameCanvas canvas;

		private int lastKey;

		private long lastTime;

		public int runDir = -1;

		public InputHandler(GameCanvas canvas) {
			this.canvas = canvas;
		}

		public final void onKey(int rawCode) {
			if (rawCode == -7) {
				canvas.rightKeyHeld = true;
			}
			int key = canvas.mapKeyCode(rawCode);
			long now = System.currentTimeMillis();
			if ((key == 4 || key == 8) && key == lastKey && now - lastTime < DOUBLE_TAP_MS) {
				runDir = key == 4 ? 0 : 1;
			}
			lastKey = key;
			lastTime = now;
		}

		public final void draw(Graphics g) {
			canvas.rightKeyHeld = false;
		}
}
