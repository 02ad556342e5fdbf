/**
 * The scene loader that changeState(4) starts. Its thread loads what the scene of
 * sceneMap[chapter][section] needs while the loading screen shows; updateLoading then switches
 * to targetState once loading is clear.
 */
public final class DialogBox implements Runnable {

		public static boolean loading;

		public static int targetState;

		public final void start(int state) {
			loading = true;
			targetState = state;
			new Thread(this).start();
		}

		public final void run() {
			try {
				GameCanvas.unloadMainMenu();
				GameCanvas.loadAll();
				GameCanvas.loadRoles();
				int scene = GameCanvas.sceneMap[GameCanvas.chapter][GameCanvas.section];
				GameMap.load(scene, GameCanvas.section);
				Monster.spawnData = Monster.sceneData[scene];
				for (int i = 0; i < Sprite.images.length; i++) {
					if (Sprite.images[i] == null) {
						Sprite.images[i] = ImageLoader.load("/sprite/E" + i + ".png");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			loading = false;
		}
}
