import javax.microedition.lcdui.Graphics;

/**
 * Drops: gold or food. They fall to the ground, are picked up when the player touches them, and
 * expire after LIFE frames, blinking at the end.
 */
public final class Item extends Sprite {

		public static final int GOLD = 0;

		public static final int FOOD = 1;

		public static final int LIFE = 150;

		private int value;

		public Item() {
			kind = 8;
		}

		public static final void clearAll() {
			freeAll(GameCanvas.items);
		}

		/**
		 * Drops an item at a position into the first free slot; with none free, nothing drops.
		 */
		public static final void drop(int x, int y, int type, int value) {
			int slot = GameCanvas.findFreeSlot(GameCanvas.items);
			if (slot != -1) {
				GameCanvas.items[slot].place(slot, type, x, -24, y, 12, 12);
				GameCanvas.items[slot].value = value;
				GameCanvas.items[slot].frame = type;
			}
		}

		public final void update() {
			if (!isActive()) {
				return;
			}
			timer++;
			if (z < 0) {
				z = Math.min(0, z + 4);
				return;
			}
			PlayerData p = GameCanvas.player;
			if (p.isActive() && near(p, 16, 12)) {
				if (type == GOLD) {
					p.setGold(p.gold + value);
				} else {
					p.setHp(Math.min(p.maxHp, p.hp + value));
				}
				free();
			} else if (timer > LIFE) {
				free();
			}
		}

		public final void draw(Graphics g) {
			if (timer < LIFE - 30 || timer % 2 == 0) {
				super.draw(g);
			}
		}
}
