/*
 * Checks the scene's people, traps, buildings and animals, the dialog, the shop and the bag by
 * placing the player and objects at set spots, pressing keys and reading GameCanvas pools and
 * flags. standAt moves the player and then gives the game 200 ms to notice. active returns the
 * first live object in a named pool (status not -1), or null. The last test fills every monster,
 * drop and building slot to check the HUD under load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scenes' people, traps, scenery and animals; the dialogs, the shop and the bag.
 */
public class SceneJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	private static void standAt(Object p, int x, int y) throws Exception {
		Emu.setField(p, "x", x);
		Emu.setField(p, "y", y);
		Thread.sleep(200);
	}

	private static Object active(String pool) throws Exception {
		for (Object o : (Object[]) Emu.get("GameCanvas", pool)) {
			if (Emu.p(o, "status") != -1) {
				return o;
			}
		}
		return null;
	}

	@Test
	public void fireBesideTheElderOpensTheChaptersDialogPageByPage() throws Exception {
		Object p = Emu.play(1, 0);
		// At (170, 225) in chapter 1, section 0, talking becomes possible. Key 53 opens the dialog
		// (menuState 7) with portrait 0 and a fixed first line.
		standAt(p, 170, 225);
		assertTrue((Boolean) Emu.get("GameCanvas", "talkReady"));
		Emu.key(53);
		assertTrue(Emu.waitFor(() -> Emu.i("menuState") == 7, 3000));
		assertEquals(0, Emu.i("dialogPortrait"));
		assertEquals("Ch\u01b0\u01a1ng hai: r\u1eebng th\u00f4ng.", Emu.get("GameCanvas", "dialogLine"));
		boolean portrait = false;
		// This turns pages with 53, at most ten times, until the dialog closes. Portrait 2 must
		// appear somewhere along the way.
		for (int i = 0; i < 10 && Emu.i("menuState") == 7; i++) {
			Emu.key(53);
			portrait |= Emu.i("dialogPortrait") == 2;
		}
		assertTrue(portrait);
		assertEquals(0, Emu.i("menuState"));
	}

	@Test
	public void theMerchantsShopBuysAndRefuses() throws Exception {
		Object p = Emu.play(0, 0);
		standAt(p, 90, 225);
		Emu.key(53);
		assertTrue((Boolean) Emu.get("GameCanvas", "shopOpen"));
		// The test writes into this bag array directly and reads it back after each purchase.
		int[] bag = (int[]) Emu.get("GameCanvas", "bagCounts");
		Emu.setField(p, "gold", 0);
		// With 0 gold the purchase is refused with a message. With 100 gold, keys 54 and 56 move
		// to slot 6, and the purchase uses up all 100 gold.
		Emu.key(53);
		assertEquals("Kh\u00f4ng \u0111\u1ee7 v\u00e0ng", Emu.get("GameCanvas", "buyMessage"));
		Emu.setField(p, "gold", 100);
		Emu.key(54);
		Emu.key(56);
		Emu.key(53);
		assertEquals("Mua th\u00e0nh c\u00f4ng", Emu.get("GameCanvas", "buyMessage"));
		assertEquals(1, bag[6]);
		assertEquals(0, Emu.p(p, "gold"));
		// A slot that already holds 9 is not bought into: both the gold and the count stay the
		// same.
		bag[6] = 9;
		Emu.setField(p, "gold", 100);
		Emu.key(53);
		assertEquals(100, Emu.p(p, "gold"));
		assertEquals(9, bag[6]);
		Emu.key(-7);
		assertFalse((Boolean) Emu.get("GameCanvas", "shopOpen"));
	}

	@Test
	public void theBagUsesOneItemOfTheSlot() throws Exception {
		Object p = Emu.play(0, 1);
		int[] bag = (int[]) Emu.get("GameCanvas", "bagCounts");
		bag[14] = 1;
		bag[0] = 0;
		Emu.set("GameCanvas", "bagCursor", 0);
		// Key 35 opens the bag at slot 0, which is empty, so 53 there changes nothing.
		Emu.key(35);
		assertTrue((Boolean) Emu.get("GameCanvas", "bagOpen"));
		int exp = Emu.p(p, "exp");
		Emu.key(53);
		assertEquals(exp, Emu.p(p, "exp"));
		// Two presses of 56 and four of 54 bring the cursor from 0 to 14 (0 → 5 → 10 → 14), so
		// each row is five slots wide. Using the one item there raises hp from 50 to 60 and
		// empties the slot.
		Emu.key(56);
		Emu.key(56);
		for (int i = 0; i < 4; i++) {
			Emu.key(54);
		}
		assertEquals(14, Emu.i("bagCursor"));
		Emu.setField(p, "hp", 50);
		Emu.key(53);
		assertEquals(60, Emu.p(p, "hp"));
		assertEquals(0, bag[14]);
		Emu.key(-7);
		assertFalse((Boolean) Emu.get("GameCanvas", "bagOpen"));
	}

	@Test
	public void trapsHurtBuildingsStandBehindAndAnimalsDropAndFlee() throws Exception {
		Object p = Emu.play(0, 1);
		Object building = active("buildings");
		assertTrue(building != null);
		Emu.call("GameCanvas", "collectDrawEntries");
		// With a building live, the first collected draw entry must be of type 7.
		assertEquals(7, ((int[]) Emu.get("GameCanvas", "drawType"))[0]);

		for (int i = 0; i < 30 && active("animals") == null; i++) {
			Emu.killMonsters();
			Emu.hold(54, 200);
		}
		// A trap moved onto the player must hurt them. The trap is removed afterwards so it cannot
		// stun the player during the animal hits.
		Object trap = active("traps");
		assertTrue(trap != null);
		Emu.setField(p, "hp", 200);
		Emu.setField(trap, "x", Emu.p(p, "x"));
		Emu.setField(trap, "y", Emu.p(p, "y"));
		assertTrue(Emu.waitFor(() -> Emu.p(p, "hp") < 200, 3000));

		Object animal = active("animals");
		assertTrue(animal != null);
		Emu.setField(trap, "status", -1);
		// The animal is placed 20 px ahead and hit with 53, up to five times, until it flees. The
		// hit must drop a live item of type 1, and the animal must leave within 5 s.
		for (int i = 0; i < 5 && !(Boolean) Emu.field(animal, "fleeing"); i++) {
			Emu.killMonsters();
			Emu.waitFor(() -> !(Boolean) Emu.field(p, "stunned"), 1000);
			Emu.setField(p, "faceDir", 1);
			Emu.setField(animal, "x", Emu.p(p, "x") + 20);
			Emu.setField(animal, "y", Emu.p(p, "y"));
			Emu.key(53);
		}
		assertTrue((Boolean) Emu.field(animal, "fleeing"));
		boolean food = false;
		for (Object it : (Object[]) Emu.get("GameCanvas", "items")) {
			food |= Emu.p(it, "status") != -1 && Emu.p(it, "type") == 1;
		}
		assertTrue(food);
		assertTrue(Emu.waitFor(() -> Emu.p(animal, "status") == -1, 5000));

		// A crowded scene: every monster, drop and building slot in use, and the HUD still draws.
		Object[] monsters = (Object[]) Emu.get("GameCanvas", "monsters");
		Object[] buildings = (Object[]) Emu.get("GameCanvas", "buildings");
		// Every monster slot is spawned 150 px ahead, one item is dropped per monster and each
		// building slot is filled, so all of these pools are full at once.
		int far = Emu.p(p, "x") + 150;
		for (int i = 0; i < monsters.length; i++) {
			Emu.invoke(monsters[i], "spawn", i, 1, 4, far, 0, Emu.p(p, "y"), 0, 100, 0);
			Emu.call("Item", "drop", far, Emu.p(p, "y"), 0, 1);
			if (i < buildings.length) {
				Emu.invoke(buildings[i], "spawn", i, 0, 0, 0, far, 0, 178, 4);
			}
		}
		// Setting hitFlag on slot 5 must move the HUD onto that monster within 2 s.
		Emu.setField(monsters[5], "hitFlag", true);
		assertTrue(Emu.waitFor(() -> Emu.field(Emu.canvas(), "hudMonsterIndex").equals(5), 2000));
	}
}
