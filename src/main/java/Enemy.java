/**
 * The monsters' missiles: fly along their ground line, hurt the player they meet, and free
 * themselves then or off screen.
 */
public final class Enemy extends Sprite {

		public static final int SPEED = 6;

		private int damage;

		public Enemy() {
			kind = 4;
		}

		public static final void clearAll() {
			freeAll(GameCanvas.enemies);
		}

		public final void spawn(int slot, int x, int y, int dir, int damage) {
			place(slot, 0, x, -30, y, 8, 8);
			faceDir = dir;
			this.damage = damage;
		}

		public final void update() {
			x += faceDir == 1 ? SPEED : -SPEED;
			PlayerData p = GameCanvas.player;
			if (p.isActive() && near(p, 14, 14)) {
				p.hurt(damage, faceDir);
				free();
			} else if (offScreen(20)) {
				free();
			}
		}
}
