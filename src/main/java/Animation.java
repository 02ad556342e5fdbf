import javax.microedition.lcdui.Graphics;

/**
 * The forward banner's frames (frameRects in /forward.png, frameSequence 1-based) and the short
 * effects of play: a hit spark in front where an attack lands, dust behind where something
 * lands. Effects live EFFECT_FRAMES frames at a world position.
 */
public final class Animation {

		public static int frameRects[][] = { { 0, 0, 48, 24 }, { 48, 0, 48, 24 } };

		public static int frameSequence[][] = { { 1 }, { 1 }, { 1 }, { 2 }, { 2 }, { 2 } };

		public static final int SPARK = 0;

		public static final int DUST = 1;

		private static final int EFFECT_FRAMES = 4;

		private int kind[] = new int[8];

		private int ex[] = new int[8];

		private int ey[] = new int[8];

		private int timer[] = new int[8];

		public final void init() {
			for (int i = 0; i < timer.length; i++) {
				timer[i] = 0;
			}
		}

		/**
		 * Starts an effect in the first idle entry; with none idle the effect is dropped.
		 */
		public final void add(int effect, int x, int y) {
			for (int i = 0; i < timer.length; i++) {
				if (timer[i] == 0) {
					kind[i] = effect;
					ex[i] = x;
					ey[i] = y;
					timer[i] = EFFECT_FRAMES;
					return;
				}
			}
		}

		public final void update() {
			for (int i = 0; i < timer.length; i++) {
				if (timer[i] > 0) {
					timer[i]--;
				}
			}
		}

		public final void draw(Graphics g) {
			drawKind(g, SPARK);
		}

		public final void drawBack(Graphics g) {
			drawKind(g, DUST);
		}

		private void drawKind(Graphics g, int effect) {
			g.setClip(0, 48, GameCanvas.screenW, GameCanvas.screenH - 98);
			for (int i = 0; i < timer.length; i++) {
				if (timer[i] > 0 && kind[i] == effect) {
					ImageLoader.drawRegion(g, effect * 16, 0, 16, 16, ex[i] - GameCanvas.cameraX - 8,
						ey[i] - GameCanvas.cameraY - 16, 0, Sprite.images[9]);
				}
			}
			g.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
		}
}
