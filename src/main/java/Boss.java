/**
 * The scene's people, who do not fight. Type 0, the merchant, sets shopReady while the player
 * stands by him; type 1, the elder, sets talkReady. Neither offers while the shop or the bag is
 * open.
 */
public final class Boss extends Sprite {

		public static final int MERCHANT = 0;

		/** Per scene, the row of spawnData with its people, -1 for none. */
		public static final byte sceneSpawnIndex[] = { 0, -1, 1, 0, -1, 1, 0, -1, 1,
			-1, 0, -1, -1, 0, -1, -1, 1, 0, -1, -1, 1, 0, -1, -1, 1 };

		/** Rows of (type, x, z, y) groups. */
		public static final short spawnData[][] = { { 0, 90, 0, 225, 1, 170, 0, 225 },
			{ 1, 120, 0, 225 } };

		public Boss() {
			kind = 6;
		}

		public final void spawn(int slot, int type, int action, int x, int z, int y) {
			place(slot, type, x, z, y, 28, 54);
			this.action = action;
			frame = type;
		}

		public final void update() {
			PlayerData p = GameCanvas.player;
			boolean near = p.isActive() && near(p, 30, 20) && !GameCanvas.shopOpen
				&& !GameCanvas.bagOpen;
			faceDir = p.x > x ? 1 : 0;
			if (type == MERCHANT) {
				GameCanvas.shopReady = near;
			} else {
				GameCanvas.talkReady = near;
			}
		}
}
