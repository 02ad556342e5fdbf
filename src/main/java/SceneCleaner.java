/**
 * Practice mode only: nothing updates the monsters there, so the ones whose hp reached 0 are
 * freed here, with their drop and reward.
 */
public final class SceneCleaner {

		public static final void update() {
			for (int i = 0; i < GameCanvas.monsters.length; i++) {
				Monster m = GameCanvas.monsters[i];
				if (m.isActive() && m.hp <= 0) {
					m.die();
				}
			}
		}
}
