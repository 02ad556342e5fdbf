/**
 * The special's missile: flies along its ground line, hurts the first monster it meets and
 * frees itself then or off screen.
 */
public final class Bullet extends Sprite {

		public static final int SPEED = 10;

		private int damage;

		public Bullet() {
			kind = 2;
		}

		public final void spawn(int slot, int x, int y, int dir, int damage) {
			place(slot, 0, x, -24, y, 16, 8);
			faceDir = dir;
			this.damage = damage;
		}

		public final void update() {
			x += faceDir == 1 ? SPEED : -SPEED;
			for (int i = 0; i < GameCanvas.monsters.length; i++) {
				Monster m = GameCanvas.monsters[i];
				if (m.isActive() && m.hp > 0 && near(m, 20, 16)) {
					m.hurt(damage, faceDir);
					GameCanvas.animation.add(Animation.SPARK, m.x, m.y - 30);
					free();
					return;
				}
			}
			if (offScreen(20)) {
				free();
			}
		}
}
