/**
 * Scenery: placed with the section, drawn in depth order behind the ground line, never updated.
 */
public final class Building extends Sprite {

		/**
		 * Per chapter and section, groups of six: x, z, y, type, (unused), variant.
		 */
		public static final short placements[][][] = {
			{ { 120, 0, 178, 0, 0, 0, 420, 0, 178, 0, 0, 1 }, { 200, 0, 178, 0, 0, 1 },
				{ 300, 0, 178, 0, 0, 0 } },
			{ { 150, 0, 178, 0, 0, 1 }, { 260, 0, 178, 0, 0, 0, 600, 0, 178, 0, 0, 1 },
				{ 200, 0, 178, 0, 0, 0 } },
			{ { 140, 0, 178, 0, 0, 0 }, { 250, 0, 178, 0, 0, 1 }, { 320, 0, 178, 0, 0, 0 } },
			{ { 130, 0, 178, 0, 0, 1 }, { 400, 0, 178, 0, 0, 0 }, { 220, 0, 178, 0, 0, 1 },
				{ 300, 0, 178, 0, 0, 0 } },
			{ { 260, 0, 178, 0, 0, 0 }, { 180, 0, 178, 0, 0, 1 }, { 350, 0, 178, 0, 0, 0 },
				{ 240, 0, 178, 0, 0, 1 } },
			{ { 120, 0, 178, 0, 0, 0 }, { 330, 0, 178, 0, 0, 1 }, { 200, 0, 178, 0, 0, 0 },
				{ 280, 0, 178, 0, 0, 1 } },
			{ { 140, 0, 178, 0, 0, 1 }, { 300, 0, 178, 0, 0, 0 }, { 500, 0, 178, 0, 0, 1 },
				{ 250, 0, 178, 0, 0, 0 } } };

		public Building() {
			kind = 7;
		}

		public final void spawn(int slot, int type, int variant, int action,
					int x, int z, int y, int n) {
			place(slot, type, x, z, y, 60, 80);
			this.action = action;
			frame = variant;
		}
}
