import javax.microedition.lcdui.Graphics;

/**
 * The lives left, under the top bar. After a life is lost the count blinks for a while.
 */
public final class Hud {

		private int blinkFrames;

		public final void onLifeLost() {
			blinkFrames = 24;
		}

		public final void draw(Graphics g) {
			if (blinkFrames > 0) {
				blinkFrames--;
				if (blinkFrames % 4 < 2) {
					return;
				}
			}
			g.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
			g.setFont(GameCanvas.font);
			g.setColor(16777215);
			g.drawString(new StringBuffer("M\u1ea1ng x ").append(
					GameCanvas.lives < 0 ? 0 : GameCanvas.lives).toString(), 4, 52, 20);
		}
}
