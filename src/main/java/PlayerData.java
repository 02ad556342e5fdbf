import javax.microedition.lcdui.Graphics;

/**
 * The fighter. handleInput runs every frame of play, practice included; update runs in normal
 * play only: the walk-in, the exits, death and revival.
 */
public final class PlayerData extends Sprite {

		/** Frames of the walk-in from x -28, 4 px a frame. */
		public static final int WALK_IN = 20;

		public static final int STAND = 0;

		public static final int WALK = 1;

		public static final int JUMP = 3;

		public static final int ATTACK = 4;

		public static final int SPECIAL = 5;

		public static final int HURT = 6;

		public static final int CAST = 7;

		public static final int DEAD = 8;

		public static final int REVIVE = 20;

		public static final int SPECIAL_COST = 20;

		public static final int CAST_FRAMES = 12;

		/** How far ahead an attack lands. */
		public static final int REACH = 44;

		private static final int attacks[] = { 50, 60, 70 };

		private static final int defences[] = { 20, 30, 30 };

		private static final int rageSpeeds[] = { 30, 20, 10 };

		private static final int expBonuses[] = { 30, 20, 10 };

		public int gold;

		public int skill;

		public int maxSkill;

		public int power;

		public int maxPower;

		public int level;

		public int exp;

		public int maxExp;

		public int score;

		public int maxScore;

		public int attack;

		public int defence;

		public int rageSpeed;

		public int expBonus;

		/** This frame's move, which the camera follows. */
		public int speedX;

		public int speedY;

		/** 2 while moving up the ground, 8 down, as the number keys. */
		public int moveDirY;

		public int runDir;

		public boolean stunned;

		public boolean casting;

		public boolean showCutscene;

		public boolean exitReached;

		public boolean walkingOut;

		public int actionTimer;

		public int sceneCounter;

		private boolean running;

		private boolean moved;

		private int vx;

		private int vz;

		private int knock;

		public PlayerData() {
			kind = 0;
		}

		/**
		 * New-game stats.
		 */
		public final void init() {
			level = 0;
			exp = 0;
			maxExp = 100;
			maxHp = hp = 200;
			maxSkill = 100;
			skill = 0;
			maxPower = power = 100;
			gold = 0;
			score = 0;
			maxScore = 999999;
			setRole(GameCanvas.roleIndex);
		}

		public final void setRole(int r) {
			attack = attacks[r];
			defence = defences[r];
			rageSpeed = rageSpeeds[r];
			expBonus = expBonuses[r];
		}

		public final void spawn(int slot, int type, int action, int x, int z,
					int y, int dir) {
			place(slot, type, x, z, y, 32, 56);
			this.action = action;
			faceDir = dir;
			vz = 0;
			vx = 0;
		}

		public final void setAlive(boolean alive) {
			status = alive ? 0 : -1;
		}

		public final void resetState() {
			stunned = false;
			casting = false;
			showCutscene = false;
			exitReached = false;
			walkingOut = false;
			running = false;
			action = STAND;
			actionTimer = 0;
			sceneCounter = 0;
			speedX = 0;
			speedY = 0;
		}

		public final boolean isRunning() {
			return running;
		}

		public final void setGold(int value) {
			gold = value;
		}

		public final void setHp(int value) {
			hp = value;
		}

		public final void setSkill(int value) {
			skill = value;
		}

		public final void resetForChapter() {
			hp = maxHp;
			power = maxPower;
		}

		/**
		 * kind 0 restores hp, 1 fills the skill bar, 2 adds experience.
		 */
		public final void useItem(int kind, int amount) {
			if (kind == 0) {
				setHp(Math.min(maxHp, hp + amount));
			} else if (kind == 1) {
				setSkill(Math.min(maxSkill, skill + amount));
			} else {
				addExp(amount);
			}
		}

		/**
		 * Each full bar of experience is a level: maxExp grows by 50 and maxHp by 20, and hp
		 * refills.
		 */
		public final void addExp(int amount) {
			exp += amount;
			while (exp >= maxExp) {
				exp -= maxExp;
				level++;
				maxExp += 50;
				maxHp += 20;
				hp = maxHp;
			}
		}

		/**
		 * The reward of a kill: experience raised by the role's bonus, and score.
		 */
		public final void onKill(Monster m) {
			int base = (10 + m.type * 2) * (m.boss ? 5 : 1);
			addExp(base * (100 + expBonus) / 100);
			score = Math.min(maxScore, score + base * 10);
		}

		/**
		 * Hurt by a monster facing dir: hp falls by damage less the defence share, the player is
		 * stunned, pushed back and the screen edges flash red. Not while entering, casting,
		 * dying or walking out.
		 */
		public final void hurt(int damage, int dir) {
			if (!isActive() || action == REVIVE || action == DEAD || casting
					|| walkingOut || hp <= 0) {
				return;
			}
			hp = Math.max(0, hp - damage * (100 - defence) / 100);
			stunned = true;
			running = false;
			actionTimer = 0;
			action = HURT;
			knock = dir == 1 ? 3 : -3;
			GameCanvas.dimActive = true;
		}

		public final void handleInput() {
			moved = true;
			speedX = 0;
			speedY = 0;
			if (!isActive() || walkingOut || action == DEAD
					|| (!GameCanvas.practiceMode && sceneCounter < WALK_IN)) {
				return;
			}
			fall();
			if (action == ATTACK || action == SPECIAL) {
				actionTimer++;
				if (actionTimer == 2) {
					if (action == ATTACK) {
						landHits();
					} else {
						fireBullet();
					}
				}
				if (actionTimer >= 5) {
					action = STAND;
				}
				return;
			}
			if (z < 0) {
				move(vx);
				return;
			}
			if (GameCanvas.keyTapped(16)) {
				startAction(ATTACK);
				return;
			}
			if (GameCanvas.keyTapped(256) && power >= SPECIAL_COST) {
				power -= SPECIAL_COST;
				startAction(SPECIAL);
				return;
			}
			if (GameCanvas.keyTapped(512) && skill >= maxSkill) {
				startAction(CAST);
				casting = true;
				showCutscene = true;
				GameCanvas.cutsceneImage = GameCanvas.roleImages[GameCanvas.roleIndex];
				return;
			}
			int dir = -1;
			if (GameCanvas.keyHeldCheck(64)) {
				jump(0);
			} else if (GameCanvas.keyHeldCheck(128)) {
				jump(1);
			} else if (GameCanvas.keyHeldCheck(4)) {
				dir = 0;
			} else if (GameCanvas.keyHeldCheck(8)) {
				dir = 1;
			}
			if (canvas.inputHandler.runDir != -1) {
				running = canvas.inputHandler.runDir == dir;
				runDir = dir;
				canvas.inputHandler.runDir = -1;
			}
			if (dir == -1 || dir != runDir) {
				running = false;
			}
			action = z < 0 ? JUMP : STAND;
			if (dir != -1) {
				faceDir = dir;
				move((dir == 0 ? -1 : 1) * (running ? 8 : 4));
				action = WALK;
			}
			if (GameCanvas.keyHeldCheck(1)) {
				moveDirY = 2;
				speedY = -2;
				y -= 2;
				action = WALK;
			} else if (GameCanvas.keyHeldCheck(2)) {
				moveDirY = 8;
				speedY = 2;
				y += 2;
				action = WALK;
			}
		}

		private void startAction(int a) {
			action = a;
			actionTimer = 0;
			running = false;
		}

		private void jump(int dir) {
			if (z == 0) {
				faceDir = dir;
				vz = -10;
				vx = dir == 0 ? -4 : 4;
				z = -1;
			}
		}

		private void move(int dx) {
			if (GameCanvas.canScroll(x, dx)) {
				x += dx;
				speedX = dx;
			}
		}

		/**
		 * Rises and falls while in the air; a landing raises dust.
		 */
		private void fall() {
			if (z < 0) {
				z += vz;
				vz += 2;
				if (z >= 0) {
					z = 0;
					vz = 0;
					vx = 0;
					if (action == JUMP || action == REVIVE) {
						action = STAND;
					}
					GameCanvas.animation.add(Animation.DUST, x, y);
				}
			}
		}

		/**
		 * Hurts every monster within reach ahead on about the same ground line, fills the skill
		 * bar by the rage speed for each, and startles animals in reach.
		 */
		private void landHits() {
			int damage = attack / 2 + level * 3;
			for (int i = 0; i < GameCanvas.monsters.length; i++) {
				Monster m = GameCanvas.monsters[i];
				if (m.isActive() && m.hp > 0 && inReach(m)) {
					m.hurt(damage, faceDir);
					skill = Math.min(maxSkill, skill + rageSpeed / 3);
					GameCanvas.animation.add(Animation.SPARK, m.x, m.y + m.z - 30);
				}
			}
			for (int i = 0; i < GameCanvas.animals.length; i++) {
				Animal a = GameCanvas.animals[i];
				if (a.isActive() && inReach(a)) {
					a.hit();
				}
			}
		}

		private boolean inReach(Sprite s) {
			int ahead = faceDir == 1 ? s.x - x : x - s.x;
			return ahead >= -8 && ahead <= REACH && Math.abs(s.y - y) < 16;
		}

		private void fireBullet() {
			int slot = GameCanvas.findFreeSlot(GameCanvas.bullets);
			if (slot != -1) {
				GameCanvas.bullets[slot].spawn(slot, x + (faceDir == 1 ? 20 : -20),
					y, faceDir, attack);
			}
		}

		/**
		 * The ultimate: everything stands still for CAST_FRAMES, then the screen flashes and
		 * shakes and every monster falls.
		 */
		public final void updateCasting() {
			moved = true;
			speedX = 0;
			speedY = 0;
			actionTimer++;
			if (actionTimer >= CAST_FRAMES) {
				showCutscene = false;
				casting = false;
				action = STAND;
				GameCanvas.startFlash(3);
				GameCanvas.startShakeY(4, 8);
				GameCanvas.makeMonstersCharge(true);
				skill = 0;
			}
		}

		public final void updateStunned() {
			moved = true;
			speedX = 0;
			speedY = 0;
			fall();
			move(knock);
			actionTimer++;
			if (actionTimer >= 4) {
				stunned = false;
				action = STAND;
			}
		}

		public final void update() {
			if (!moved) {
				speedX = 0;
				speedY = 0;
			}
			moved = false;
			if (!isActive()) {
				return;
			}
			if (sceneCounter < WALK_IN) {
				sceneCounter++;
				faceDir = 1;
				action = WALK;
				x += 4;
				speedX = 4;
				return;
			}
			for (int i = 0; i < GameCanvas.attackSpawners.length; i++) {
				AttackSpawner exit = GameCanvas.attackSpawners[i];
				if (exit.isActive() && x >= exit.x && x <= exit.x + exit.w
						&& y >= exit.y && y <= exit.y + exit.h) {
					exit.triggered = true;
				}
			}
			if (hp <= 0 && action != DEAD) {
				action = DEAD;
				stunned = false;
				casting = false;
				showCutscene = false;
				actionTimer = 0;
			}
			if (action == DEAD && ++actionTimer >= 15) {
				GameCanvas.tickLives();
				if (GameCanvas.lives >= 0) {
					try {
						GameCanvas.revivePlayer(x, -80, y);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					setAlive(false);
				}
			}
		}

		/**
		 * Called every frame once the chapter's boss is down: walks right, past the end of the
		 * map, then sets exitReached.
		 */
		public final void walkToExit() {
			walkingOut = true;
			faceDir = 1;
			action = WALK;
			x += 6;
			if (x > GameMap.width() + width) {
				exitReached = true;
			}
		}

		public final void draw(Graphics g) {
			timer++;
			if (action == REVIVE && timer % 2 == 0) {
				return;
			}
			if (action == ATTACK || action == SPECIAL || action == CAST) {
				frame = 2;
			} else if (action == HURT || action == DEAD) {
				frame = 3;
			} else if (action == WALK) {
				frame = timer / 2 % 2;
			} else {
				frame = 0;
			}
			super.draw(g);
		}
}
