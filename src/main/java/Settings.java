/**
 * The scene clock. It counts frames and gives the player back one point of power every
 * RECOVER_FRAMES frames.
 */
public final class Settings {

		public static final int RECOVER_FRAMES = 4;

		public static int frames;

		public static final void update() {
			frames++;
			PlayerData p = GameCanvas.player;
			if (frames % RECOVER_FRAMES == 0 && p.power < p.maxPower) {
				p.power++;
			}
		}

		public static final void clear() {
			frames = 0;
		}
}
