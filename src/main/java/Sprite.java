import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the player and every pooled entity. An entity keeps its world x, its ground line y
 * (its depth and draw order) and its height z (0 on the ground, negative above it); it shows at
 * (x - cameraX, y + z - cameraY), feet at the bottom centre of its frame. images holds one strip
 * per kind, the kinds numbered as GameCanvas's draw types (0 player, 1 monster, 2 bullet, 3 trap,
 * 4 enemy, 5 animal, 6 people, 7 building, 8 item; 9 is the effects of Animation).
 */
public class Sprite {

		public static Image images[] = new Image[10];

		protected static GameCanvas canvas;

		/** -1 while the slot is free. */
		public int status = -1;

		public int slot;

		public int type;

		public int x;

		public int y;

		public int z;

		public int width;

		public int height;

		public int hp;

		public int maxHp;

		public int action;

		public int timer;

		/** 0 faces left, 1 right. */
		public int faceDir = 1;

		protected int frame;

		protected int kind;

		public static final void setCanvas(GameCanvas c) {
			canvas = c;
		}

		/**
		 * Frees every entry of a pool; a pool not yet filled has null entries.
		 */
		protected static final void freeAll(Sprite pool[]) {
			for (int i = 0; i < pool.length; i++) {
				if (pool[i] != null) {
					pool[i].free();
				}
			}
		}

		public final boolean isActive() {
			return status != -1;
		}

		public final void free() {
			status = -1;
		}

		/**
		 * Takes the slot at a position; the caller sets what else its kind needs.
		 */
		protected final void place(int slot, int type, int x, int z, int y, int w, int h) {
			status = 0;
			this.slot = slot;
			this.type = type;
			this.x = x;
			this.z = z;
			this.y = y;
			width = w;
			height = h;
			timer = 0;
			frame = 0;
		}

		public final int screenX() {
			return x - GameCanvas.cameraX;
		}

		public final int screenY() {
			return y + z - GameCanvas.cameraY;
		}

		/**
		 * True when the other stands within dx of this one along x and dy along the ground.
		 */
		public final boolean near(Sprite other, int dx, int dy) {
			return Math.abs(other.x - x) < dx && Math.abs(other.y - y) < dy;
		}

		/**
		 * Off the view by more than margin on either side.
		 */
		public final boolean offScreen(int margin) {
			return screenX() < -margin || screenX() > GameCanvas.screenW + margin;
		}

		/**
		 * Draws the current frame of the kind's strip between the black bars, mirrored when
		 * facing left.
		 */
		public void draw(Graphics g) {
			if (!isActive()) {
				return;
			}
			g.setClip(0, 48, GameCanvas.screenW, GameCanvas.screenH - 98);
			ImageLoader.drawRegion(g, frame * width, 0, width, height, screenX()
				- width / 2, screenY() - height, faceDir == 0 ? 2 : 0, images[kind]);
			g.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
		}
}
