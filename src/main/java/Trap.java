/**
 * Spikes in the ground. Every period frames they spring for SPRUNG frames and hurt a player who
 * stands on them once a spring.
 */
public final class Trap extends Sprite {

		public static final int DAMAGE = 15;

		public static final int SPRUNG = 5;

		/**
		 * Per scene, groups of five: x, z, y, type, layout.
		 */
		public static final short scenePositions[][] = { {}, { 260, 0, 250, 0, 0 }, {},
			{}, { 300, 0, 240, 0, 1 }, {}, {}, { 220, 0, 260, 0, 0 }, {}, {}, {},
			{ 280, 0, 250, 0, 1 }, {}, {}, {}, { 260, 0, 240, 0, 0 }, {}, {}, {},
			{ 300, 0, 250, 0, 1 }, {}, {}, { 260, 0, 260, 0, 0 }, {}, {} };

		/**
		 * Per type and layout, the pieces as groups of three offsets (x, z, y).
		 */
		public static final short layouts[][][] = { { { 0, 0, 0, 24, 0, 0 },
			{ 0, 0, 0, 0, 0, 16, 24, 0, 8 } } };

		private int period;

		public Trap() {
			kind = 3;
		}

		/**
		 * n sets the period: the trap springs every n * 5 frames.
		 */
		public final void spawn(int slot, int type, int action, int x, int z,
					int y, int n) {
			place(slot, type, x, z, y, 24, 8);
			this.action = action;
			period = n * 5;
		}

		public final void update() {
			timer++;
			int phase = timer % period;
			frame = phase < SPRUNG ? 1 : 0;
			PlayerData p = GameCanvas.player;
			if (phase == 0 && p.z == 0 && near(p, width / 2 + 4, 8)) {
				p.hurt(DAMAGE, p.faceDir == 1 ? 0 : 1);
			}
		}
}
