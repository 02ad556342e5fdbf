/**
 * Animals roam a stretch of ground. Hit, one drops an item and runs off, and is gone once off
 * screen.
 */
public final class Animal extends Sprite {

		/**
		 * Per chapter (null for none), records of ten: type, direction, x, z, y, left and right
		 * end of the stretch, the camera's right edge that places it, speed, and the item it
		 * drops.
		 */
		public static final int spawnData[][][] = {
			{ { 0, 1, 300, 0, 240, 260, 460, 300, 2, Item.FOOD } }, null,
			{ { 0, 0, 350, 0, 250, 280, 450, 300, 2, Item.GOLD } }, null,
			{ { 0, 1, 300, 0, 260, 240, 420, 300, 3, Item.FOOD } }, null, null };

		private int speed;

		private int left;

		private int right;

		private int dropType;

		private boolean fleeing;

		public Animal() {
			kind = 5;
		}

		public final void spawn(int slot, int type, int speed, int dir, int x,
					int z, int y, int left, int right, int dropType) {
			place(slot, type, x, z, y, 24, 20);
			this.speed = speed;
			faceDir = dir;
			this.left = left;
			this.right = right;
			this.dropType = dropType;
			fleeing = false;
		}

		/**
		 * The first hit drops the item; the animal then runs off, away from the player.
		 */
		public final void hit() {
			if (!fleeing) {
				fleeing = true;
				Item.drop(x, y, dropType, 20);
				faceDir = x > GameCanvas.player.x ? 1 : 0;
				speed *= 3;
			}
		}

		public final void update() {
			x += faceDir == 1 ? speed : -speed;
			if (fleeing) {
				if (offScreen(width)) {
					free();
				}
			} else if (x <= left) {
				faceDir = 1;
			} else if (x >= right) {
				faceDir = 0;
			}
		}
}
