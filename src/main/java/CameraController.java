/**
 * Keeps the player inside the view and the walkable band, except while walking in or out.
 */
public final class CameraController {

		public static final void update(GameCanvas canvas) {
			PlayerData p = GameCanvas.player;
			if (p.walkingOut || (!GameCanvas.isRetry && p.sceneCounter < PlayerData.WALK_IN)) {
				return;
			}
			int left = GameCanvas.cameraX + p.width / 2;
			int right = GameCanvas.cameraX + GameCanvas.screenW - p.width / 2;
			if (p.x < left) {
				p.x = left;
			} else if (p.x > right) {
				p.x = right;
			}
			int top = Math.max(GameMap.TOP, GameCanvas.gameMap.getViewY());
			int bottom = Math.min(GameMap.BOTTOM, GameCanvas.gameMap.getViewY()
				+ GameCanvas.gameMap.getViewHeight());
			if (p.y < top) {
				p.y = top;
			} else if (p.y > bottom) {
				p.y = bottom;
			}
		}
}
