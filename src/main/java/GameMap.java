import javax.microedition.lcdui.Graphics;

/**
 * The ground of the current scene: the background, the layer drawn over the entities, and the
 * caption that names the chapter and section for the first seconds. The ground line runs from
 * TOP to BOTTOM in world y.
 */
public final class GameMap {

		public static final int TOP = 180;

		public static final int BOTTOM = 300;

		/** The world y at the horizon; the ground band seen starts here. */
		private static final int HORIZON = 170;

		private static final int CAPTION_FRAMES = 40;

		private static final int skyColors[] = { 0x87ceeb, 0xf0c080, 0x6080a0,
			0x304060, 0xa0a0c0, 0x503040, 0x202030 };

		private static final int groundColors[] = { 0x4a8a3a, 0xa08040, 0x507050,
			0x606060, 0x807868, 0x604030, 0x403838 };

		public static int scene;

		/** The section; it picks the exit group in AttackSpawner.areaIndex. */
		public static int areaIndex;

		private static int timer;

		public static final void load(int sceneIdx, int sectionIdx) {
			scene = sceneIdx;
			areaIndex = sectionIdx;
			timer = 0;
		}

		public static final int width() {
			int bounds[] = GameCanvas.mapBounds[scene];
			return bounds[bounds.length - 1];
		}

		public static final void update() {
			timer++;
		}

		public final int getViewY() {
			return GameCanvas.cameraY + HORIZON;
		}

		/**
		 * From the horizon down to the bottom bar, 50 px high.
		 */
		public final int getViewHeight() {
			return GameCanvas.screenH - 50 - HORIZON;
		}

		/**
		 * Sky, ground, and stripes on the ground every 80 px of world x, so that a scroll shows.
		 */
		public final void draw(Graphics g) {
			int c = GameCanvas.chapter % skyColors.length;
			int horizon = HORIZON - GameCanvas.cameraY;
			g.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
			g.setColor(skyColors[c]);
			g.fillRect(0, 0, GameCanvas.screenW, horizon);
			g.setColor(groundColors[c]);
			g.fillRect(0, horizon, GameCanvas.screenW, GameCanvas.screenH - horizon);
			g.setColor(0);
			for (int x = -(GameCanvas.cameraX % 80); x < GameCanvas.screenW; x += 80) {
				g.drawLine(x, horizon, x - 40, GameCanvas.screenH);
			}
		}

		/**
		 * Grass tufts along the front edge, every 160 px of world x.
		 */
		public static final void drawForeground(Graphics g) {
			int y = BOTTOM + 12 - GameCanvas.cameraY;
			g.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
			g.setColor(0x206020);
			for (int x = -(GameCanvas.cameraX % 160); x < GameCanvas.screenW; x += 160) {
				g.fillTriangle(x, y, x + 6, y - 18, x + 12, y);
			}
		}

		public static final void drawOverlay(Graphics g) {
			if (timer < CAPTION_FRAMES) {
				g.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
				g.setFont(GameCanvas.font);
				g.setColor(16773120);
				g.drawString(new StringBuffer("Ch\u01b0\u01a1ng ").append(GameCanvas.chapter + 1)
					.append(" - ").append(GameCanvas.section + 1).toString(),
					GameCanvas.screenW >> 1, 60, 17);
			}
		}
}
