/**
 * Keeps the player inside the view and the walkable band, except while walking in or out.
 */
public final class CameraController {

		public static final void update(GameCanvas canvas) {
			PlayerData p = GameCanvas.player;
			if (p.walkingOut || (!GameCanvas.practiceMode && p.sceneCounter < PlayerData.WALK_IN)) {
				return;
			}
			int left = GameCanvas.cameraX + p.width / 2;
			int right = GameCanvas.cameraX + GameCanvas.screenW - p.width / 2;
			if (p.x < left) {
				p.x = left;
			} else if (p.x > right) {
				p.x = right;
			}
			if (!GameCanvas.inViewY(p.y)) {
				p.y = p.y < GameCanvas.viewTop ? GameCanvas.viewTop : GameCanvas.viewBottom;
			}
			p.y = Math.max(GameMap.TOP, Math.min(GameMap.BOTTOM, p.y));
		}
}
