import javax.microedition.lcdui.Graphics;

/**
 * The section's exit: a box at the map's right end, placed once the wave is over. The player
 * sets triggered by walking into it, and play moves on to nextSection (-1 ends the chapter).
 */
public final class AttackSpawner extends Sprite {

		/**
		 * Per chapter, per group, groups of five: x, y, w, h, next section. Boss sections have
		 * an empty group.
		 */
		public static final int triggers[][][] = {
			{ { 610, 180, 40, 121, 1 }, { 500, 180, 40, 121, 2 }, {} },
			{ { 728, 180, 40, 121, 1 }, { 920, 180, 40, 121, 2 }, {} },
			{ { 472, 180, 40, 121, 1 }, { 472, 180, 40, 121, 2 }, {} },
			{ { 776, 180, 40, 121, 1 }, { 776, 180, 40, 121, 2 },
				{ 776, 180, 40, 121, 3 }, {} },
			{ { 746, 180, 40, 121, 1 }, { 728, 180, 40, 121, 2 },
				{ 746, 180, 40, 121, 3 }, {} },
			{ { 610, 180, 40, 121, 1 }, { 770, 180, 40, 121, 2 },
				{ 770, 180, 40, 121, 3 }, {} },
			{ { 872, 180, 40, 121, 1 }, { 822, 180, 40, 121, 2 },
				{ 888, 180, 40, 121, 3 }, {} } };

		/** Per chapter and section, the group of triggers. */
		public static final byte areaIndex[][] = { { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 },
			{ 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 } };

		public int w;

		public int h;

		public int nextSection;

		public boolean triggered;

		public final void spawn(int x, int y, int w, int h, int next) {
			place(0, 0, x, 0, y, w, h);
			this.w = w;
			this.h = h;
			nextSection = next;
			triggered = false;
		}

		public final void reset() {
			triggered = false;
			free();
		}

		/**
		 * A blinking forward arrow over the box.
		 */
		public final void draw(Graphics g) {
			timer++;
			if (timer / 3 % 2 == 0) {
				g.setClip(0, 48, GameCanvas.screenW, GameCanvas.screenH - 98);
				ImageLoader.drawRegion(g, 0, 0, 48, 24, screenX() - 8, 150 - GameCanvas.cameraY,
					0, GameCanvas.forwardImage);
				g.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
			}
		}
}
