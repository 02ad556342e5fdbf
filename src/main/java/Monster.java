import javax.microedition.lcdui.Graphics;

/**
 * The enemies. Action 20 enters (walks in from an edge, lands from above or drops), 4 charges at
 * targetInfo, 6 is hurt, 5 attacks; any other walks up to the player and attacks in reach.
 * A monster's stats come from its type: speed 1 + type % 3, damage 6 + 2 type, and types 3, 7
 * and 11 throw missiles from afar.
 */
public final class Monster extends Sprite {

		public static final int REACH = 36;

		public static final int spawnStride = 10;

		/**
		 * Per scene, records of spawnStride values: [0] type 1-12, [1] entry (0 left edge, 1 right
		 * edge, 2 drop from above at [4], 3 land at [4], 4 stand at [4]), [2] row mode, [3] count,
		 * [4] x, [5] z, [6] y, [7] hp, [8] 1 for the chapter's boss, [9] the camera x that
		 * triggers it. Each scene's first two records enter from both edges once the view's
		 * right edge reaches 250, the third once the camera has moved into the next mapBounds
		 * segment; the boss record waits in the last segment. Each record spawns one monster,
		 * so that the exit waits for the last of them.
		 */
		public static final short sceneData[][] = {
			{ 1, 1, 1, 1, 0, 0, 230, 50, 0, 250, 6, 0, 1, 1, 0, 0, 262, 50, 0, 250, 1, 2, 1, 1, 450, 0, 246, 50, 0, 548 },
			{ 2, 1, 1, 1, 0, 0, 230, 55, 0, 250, 7, 0, 1, 1, 0, 0, 262, 55, 0, 250, 2, 3, 1, 1, 400, 0, 0, 55, 0, 300 },
			{ 3, 1, 1, 1, 0, 0, 230, 60, 0, 250, 8, 0, 1, 1, 0, 0, 262, 60, 0, 250, 3, 2, 1, 1, 450, 0, 246, 60, 0, 548, 12, 4, 1, 1, 713, 0, 240, 220, 1, 548 },
			{ 4, 1, 1, 1, 0, 0, 230, 65, 0, 250, 9, 0, 1, 1, 0, 0, 262, 65, 0, 250, 4, 2, 1, 1, 450, 0, 246, 65, 0, 548 },
			{ 5, 1, 1, 1, 0, 0, 230, 70, 0, 250, 10, 0, 1, 1, 0, 0, 262, 70, 0, 250, 5, 2, 1, 1, 450, 0, 246, 70, 0, 548 },
			{ 6, 1, 1, 1, 0, 0, 230, 75, 0, 250, 11, 0, 1, 1, 0, 0, 262, 75, 0, 250, 6, 2, 1, 1, 450, 0, 246, 75, 0, 548, 11, 4, 1, 1, 476, 0, 240, 250, 1, 548 },
			{ 7, 1, 1, 1, 0, 0, 230, 80, 0, 250, 12, 0, 1, 1, 0, 0, 262, 80, 0, 250, 7, 2, 1, 1, 350, 0, 246, 80, 0, 448 },
			{ 8, 1, 1, 1, 0, 0, 230, 85, 0, 250, 1, 0, 1, 1, 0, 0, 262, 85, 0, 250, 8, 2, 1, 1, 350, 0, 246, 85, 0, 448 },
			{ 9, 1, 1, 1, 0, 0, 230, 90, 0, 250, 2, 0, 1, 1, 0, 0, 262, 90, 0, 250, 9, 2, 1, 1, 450, 0, 246, 90, 0, 548, 10, 4, 1, 1, 540, 0, 240, 280, 1, 548 },
			{ 10, 1, 1, 1, 0, 0, 230, 95, 0, 250, 3, 0, 1, 1, 0, 0, 262, 95, 0, 250, 10, 2, 1, 1, 450, 0, 246, 95, 0, 548 },
			{ 11, 1, 1, 1, 0, 0, 230, 100, 0, 250, 4, 0, 1, 1, 0, 0, 262, 100, 0, 250, 11, 2, 1, 1, 450, 0, 246, 100, 0, 548 },
			{ 12, 1, 1, 1, 0, 0, 230, 105, 0, 250, 5, 0, 1, 1, 0, 0, 262, 105, 0, 250, 12, 2, 1, 1, 450, 0, 246, 105, 0, 548 },
			{ 1, 1, 1, 1, 0, 0, 230, 110, 0, 250, 6, 0, 1, 1, 0, 0, 262, 110, 0, 250, 1, 2, 1, 1, 450, 0, 246, 110, 0, 548 },
			{ 2, 4, 1, 1, 200, 0, 230, 115, 0, 0, 7, 4, 1, 1, 260, 0, 262, 115, 0, 0, 2, 4, 1, 1, 450, 0, 246, 115, 0, 548, 9, 4, 1, 1, 686, 0, 240, 330, 1, 548 },
			{ 3, 1, 1, 1, 0, 0, 230, 120, 0, 250, 8, 0, 1, 1, 0, 0, 262, 120, 0, 250, 3, 2, 1, 1, 450, 0, 246, 120, 0, 548 },
			{ 4, 1, 1, 1, 0, 0, 230, 125, 0, 250, 9, 0, 1, 1, 0, 0, 262, 125, 0, 250, 4, 2, 1, 1, 450, 0, 246, 125, 0, 548 },
			{ 5, 1, 1, 1, 0, 0, 230, 130, 0, 250, 10, 0, 1, 1, 0, 0, 262, 130, 0, 250, 5, 2, 1, 1, 350, 0, 246, 130, 0, 448, 8, 4, 1, 1, 412, 0, 240, 360, 1, 448 },
			{ 6, 1, 1, 1, 0, 0, 230, 135, 0, 250, 11, 0, 1, 1, 0, 0, 262, 135, 0, 250, 6, 2, 1, 1, 450, 0, 246, 135, 0, 548 },
			{ 7, 1, 1, 1, 0, 0, 230, 140, 0, 250, 12, 0, 1, 1, 0, 0, 262, 140, 0, 250, 7, 2, 1, 1, 450, 0, 246, 140, 0, 548 },
			{ 8, 1, 1, 1, 0, 0, 230, 145, 0, 250, 1, 0, 1, 1, 0, 0, 262, 145, 0, 250, 8, 2, 1, 1, 450, 0, 246, 145, 0, 548 },
			{ 9, 1, 1, 1, 0, 0, 230, 150, 0, 250, 2, 0, 1, 1, 0, 0, 262, 150, 0, 250, 9, 2, 1, 1, 450, 0, 246, 150, 0, 548, 7, 4, 1, 1, 713, 0, 240, 400, 1, 548 },
			{ 10, 1, 1, 1, 0, 0, 230, 155, 0, 250, 3, 0, 1, 1, 0, 0, 262, 155, 0, 250, 10, 2, 1, 1, 450, 0, 246, 155, 0, 548 },
			{ 11, 1, 1, 1, 0, 0, 230, 160, 0, 250, 4, 0, 1, 1, 0, 0, 262, 160, 0, 250, 11, 2, 1, 1, 450, 0, 246, 160, 0, 548 },
			{ 12, 1, 1, 1, 0, 0, 230, 165, 0, 250, 5, 0, 1, 1, 0, 0, 262, 165, 0, 250, 12, 2, 1, 1, 450, 0, 246, 165, 0, 548 },
			{ 1, 1, 1, 1, 0, 0, 230, 170, 0, 250, 6, 0, 1, 1, 0, 0, 262, 170, 0, 250, 1, 2, 1, 1, 350, 0, 246, 170, 0, 448, 6, 4, 1, 1, 446, 0, 240, 440, 1, 448 }
		};

		/** The current scene's table; DialogBox sets it before the scene starts. */
		public static short spawnData[] = sceneData[0];

		public static boolean dialogPending;

		public static int dialogDelay;

		public static boolean bossDefeated;

		public static int landingOffset;

		public boolean hitFlag;

		public boolean hasTarget;

		public int targetInfo[];

		public boolean boss;

		private int cooldown;

		private int knock;

		public Monster() {
			kind = 1;
		}

		public static final void clearAll() {
			freeAll(GameCanvas.monsters);
			dialogPending = false;
			dialogDelay = 0;
		}

		public final void spawn(int slot, int type, int action, int x, int z,
					int y, int flip, int hp, int boss) {
			place(slot, type, x, z, y, 32, 52);
			this.action = action;
			faceDir = flip;
			maxHp = this.hp = hp;
			this.boss = boss == 1;
			hitFlag = false;
			hasTarget = false;
			cooldown = 10;
		}

		public final void setHp(int value) {
			hp = value;
		}

		public final void setAction(int a) {
			action = a;
			timer = 0;
		}

		private int speed() {
			return 1 + type % 3;
		}

		private int damage() {
			return 6 + type * 2;
		}

		/**
		 * hp falls, the HUD shows this monster, and it is knocked back along dir.
		 */
		public final void hurt(int damage, int dir) {
			hp = Math.max(0, hp - damage);
			hitFlag = true;
			knock = dir == 1 ? 4 : -4;
			setAction(6);
		}

		/**
		 * Rewards the player, drops gold or food, marks a fallen boss, and frees the slot.
		 */
		public final void die() {
			GameCanvas.player.onKill(this);
			if (ImageLoader.random(3) == 0) {
				Item.drop(x, y, Item.FOOD, 20 + type * 2);
			} else {
				Item.drop(x, y, Item.GOLD, 10 + type * 5);
			}
			if (boss) {
				bossDefeated = true;
			}
			free();
		}

		public final void update() {
			if (GameCanvas.player.casting) {
				return;
			}
			if (hp <= 0) {
				die();
				return;
			}
			timer++;
			PlayerData p = GameCanvas.player;
			switch (action) {
				case 20:
					enter();
					break;
				case 4:
					if (hasTarget && step(targetInfo[0], targetInfo[2], 8)) {
						hasTarget = false;
						setAction(0);
					}
					break;
				case 6:
					x += knock;
					if (timer >= 4) {
						setAction(0);
					}
					break;
				case 5:
					if (timer == 3 && near(p, REACH + 8, 14) && p.z == 0) {
						p.hurt(damage(), faceDir);
					}
					if (timer >= 6) {
						cooldown = 20;
						setAction(0);
					}
					break;
				default:
					chase(p);
					break;
			}
			frame = action == 5 ? 2 : action == 6 ? 3 : timer / 3 % 2;
		}

		/**
		 * Lands or falls to the ground, or walks in from off screen, then starts to chase.
		 */
		private void enter() {
			if (y < GameMap.TOP + 40) {
				y += 5;
				landingOffset += 5;
			} else if (z < 0) {
				z = Math.min(0, z + 12);
				if (z == 0) {
					GameCanvas.animation.add(Animation.DUST, x, y);
				}
			} else if (offScreen(-width)) {
				faceDir = screenX() < 0 ? 1 : 0;
				x += faceDir == 1 ? speed() + 2 : -speed() - 2;
			} else {
				setAction(0);
			}
		}

		/**
		 * Moves toward (tx, ty) by up to speed along x and 2 along y; true once there.
		 */
		private boolean step(int tx, int ty, int speed) {
			int dx = tx - x;
			int dy = ty - y;
			x += Math.max(-speed, Math.min(speed, dx));
			y += Math.max(-2, Math.min(2, dy));
			return Math.abs(dx) <= speed && Math.abs(dy) <= 2;
		}

		private void chase(PlayerData p) {
			if (cooldown > 0) {
				cooldown--;
			}
			if (!p.isActive()) {
				return;
			}
			int dx = p.x - x;
			faceDir = dx > 0 ? 1 : 0;
			boolean inLine = Math.abs(p.y - y) < 10;
			if (cooldown == 0 && inLine && Math.abs(dx) <= REACH) {
				setAction(5);
			} else if (cooldown == 0 && inLine && type % 4 == 3 && Math.abs(dx) > 80) {
				int slot = GameCanvas.findFreeSlot(GameCanvas.enemies);
				if (slot != -1) {
					GameCanvas.enemies[slot].spawn(slot, x, y, faceDir, damage());
				}
				cooldown = 30;
			} else {
				step(p.x - (dx > 0 ? REACH - 8 : 8 - REACH), p.y, speed());
			}
		}

		public final void draw(Graphics g) {
			super.draw(g);
			if (boss && isActive()) {
				g.setColor(16711680);
				g.drawRect(screenX() - width / 2, screenY() - height, width, height);
			}
		}
}
