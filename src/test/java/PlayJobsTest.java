/*
 * Plays sections of the running game with held keys and direct field writes, and waits on the
 * game's own timing through Emu.waitFor polls. Emu.play(chapter, section) opens a section and
 * returns the player, and each later check reads that player's fields. A pooled object counts as
 * live while its status is not -1. monster() and clearWave build on that rule to find fights and
 * to clear waves, and the tests in turn use them to reach the exit, the boss and the end of the
 * chapter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing a section: moving, fighting, the exit, lives, the chapter's end, hiding the game.
 */
public class PlayJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	private static Object monster() throws Exception {
		// This returns the first live monster in pool order, or null when every slot is free.
		for (Object m : (Object[]) Emu.get("GameCanvas", "monsters")) {
			if (Emu.p(m, "status") != -1) {
				return m;
			}
		}
		return null;
	}

	/** Walks right, killing every monster that comes, until the section's exit is placed. */
	static void clearWave() throws Exception {
		// attackSpawners[0] is the section's exit. Each round kills every monster and walks right
		// for 300 ms, so the loop runs for at most about 24 s of walking before the assert.
		Object exit = ((Object[]) Emu.get("GameCanvas", "attackSpawners"))[0];
		for (int i = 0; i < 80 && Emu.p(exit, "status") == -1; i++) {
			Emu.killMonsters();
			Emu.hold(54, 300);
		}
		assertTrue(Emu.p(exit, "status") != -1);
	}

	@Test
	public void walkRunDepthAndJumpMoveThePlayerAndCamera() throws Exception {
		Object p = Emu.play(0, 0);
		// A fresh section puts the player at x 52.
		assertEquals(52, Emu.p(p, "x"));
		Emu.hold(54, 1000);
		int walked = Emu.p(p, "x");
		assertTrue(walked > 52);
		// A press, release and second press 50 ms apart counts as the quick double tap that sets
		// running. The camera has to follow, so cameraX leaves 0.
		Emu.call("GameCanvas", "keyPressed", 54);
		Emu.call("GameCanvas", "keyReleased", 54);
		Thread.sleep(50);
		Emu.call("GameCanvas", "keyPressed", 54);
		Thread.sleep(400);
		assertTrue((Boolean) Emu.field(p, "running"));
		Emu.call("GameCanvas", "keyReleased", 54);
		assertTrue(Emu.i("cameraX") > 0);
		int y = Emu.p(p, "y");
		// Key 56 raises y and key 50 brings it back down or lower.
		Emu.hold(56, 300);
		assertTrue(Emu.p(p, "y") > y);
		Emu.hold(50, 300);
		assertTrue(Emu.p(p, "y") <= y);
		int x = Emu.p(p, "x");
		// Key 49 jumps: z goes negative in the air and returns to 0 on landing, and the player
		// ends up left of where the jump began.
		Emu.call("GameCanvas", "keyPressed", 49);
		assertTrue(Emu.waitFor(() -> Emu.p(p, "z") < 0, 500));
		Emu.call("GameCanvas", "keyReleased", 49);
		assertTrue(Emu.waitFor(() -> Emu.p(p, "z") == 0, 2000));
		assertTrue(Emu.p(p, "x") < x);
	}

	/**
	 * Stands the monster dx ahead of the player and presses the key until a hit lands.
	 */
	private static boolean strike(Object p, Object m, int dx, int key) throws Exception {
		// There are up to five tries. Each one waits out any stun, faces the player right and
		// places the monster dx ahead on the same row. A hit counts when the monster's hp drops
		// within 600 ms.
		for (int i = 0; i < 5; i++) {
			Emu.waitFor(() -> !(Boolean) Emu.field(p, "stunned"), 1000);
			int hp = Emu.p(m, "hp");
			Emu.setField(p, "faceDir", 1);
			Emu.setField(m, "x", Emu.p(p, "x") + dx);
			Emu.setField(m, "y", Emu.p(p, "y"));
			Emu.key(key);
			if (Emu.waitFor(() -> Emu.p(m, "hp") < hp, 600)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void monstersEnterHitBackAndFallToAttacksSpecialAndUltimate() throws Exception {
		Object p = Emu.play(1, 1);
		// This walks right in 200 ms steps, at most 30 of them, until a monster appears.
		for (int i = 0; i < 30 && monster() == null; i++) {
			Emu.hold(54, 200);
		}
		Object m = monster();
		assertTrue(m != null);
		// While a wave is on, the camera is held at 300 and no banner shows. Once a monster hurts
		// the player, dimActive must be set.
		assertEquals(300, Emu.i("camRightLimit"));
		assertFalse((Boolean) Emu.get("GameCanvas", "showBanner"));
		assertTrue(Emu.waitFor(() -> Emu.p(p, "hp") < Emu.p(p, "maxHp"), 15000));
		assertTrue((Boolean) Emu.get("GameCanvas", "dimActive"));

		// hp is raised so the player survives the strikes below.
		Emu.setField(p, "hp", 200);
		// A key-53 hit at 30 px also points the HUD at that monster's slot.
		assertTrue(strike(p, m, 30, 53));
		assertEquals(Emu.p(m, "slot"), Emu.field(Emu.canvas(), "hudMonsterIndex"));
		int power = Emu.p(p, "power");
		// A key-55 hit lands from 80 px and costs power, which must start refilling within 2 s.
		assertTrue(strike(p, m, 80, 55));
		assertTrue(Emu.p(p, "power") < power);
		int spent = Emu.p(p, "power");
		assertTrue(Emu.waitFor(() -> Emu.p(p, "power") > spent, 2000));

		// Level and exp are combined into one number so that a level-up, which lowers exp, still
		// counts as a rise.
		int exp = Emu.p(p, "exp") + Emu.p(p, "level") * 1000;
		int score = Emu.p(p, "score");
		// With skill at 100, key 57 casts. Every monster must fall within 3 s, and the cast
		// empties skill while adding exp and score.
		Emu.setField(p, "skill", 100);
		Emu.key(57);
		assertTrue((Boolean) Emu.field(p, "casting"));
		assertTrue(Emu.waitFor(() -> monster() == null, 3000));
		assertEquals(0, Emu.p(p, "skill"));
		assertTrue(Emu.p(p, "exp") + Emu.p(p, "level") * 1000 > exp);
		assertTrue(Emu.p(p, "score") > score);

		Object item = null;
		// This keeps the last live drop in the pool.
		for (Object it : (Object[]) Emu.get("GameCanvas", "items")) {
			if (Emu.p(it, "status") != -1) {
				item = it;
			}
		}
		assertTrue(item != null);
		int gold = Emu.p(p, "gold");
		// hp is lowered to 100 so that a healing drop shows as an hp rise. Moving the item onto
		// the player must pick it up, which frees its slot.
		Emu.setField(p, "hp", 100);
		Emu.setField(item, "x", Emu.p(p, "x"));
		Emu.setField(item, "y", Emu.p(p, "y"));
		Object dropped = item;
		assertTrue(Emu.waitFor(() -> Emu.p(dropped, "status") == -1, 2000));
		assertTrue(Emu.p(p, "gold") > gold || Emu.p(p, "hp") > 100);
	}

	@Test
	public void aClearedWaveShowsTheExitWhichLoadsAndSavesTheNextSection() throws Exception {
		Object p = Emu.play(0, 1);
		clearWave();
		assertTrue((Boolean) Emu.get("GameCanvas", "showBanner"));
		// After the wave the banner shows. Walking right for up to 60 × 300 ms reaches the exit,
		// which leaves play.
		for (int i = 0; i < 60 && Emu.i("state") == 4; i++) {
			Emu.hold(54, 300);
		}
		// The next section loads through state 7 and opens as section 2 on scene 2.
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 7, 2000));
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 4, 8000));
		assertEquals(2, Emu.i("section"));
		assertEquals(2, Emu.get("GameMap", "scene"));
		// section is cleared before loadGame, so getting 2 back proves the save was written on
		// entering the section.
		Emu.set("GameCanvas", "section", 0);
		assertTrue((Boolean) Emu.call("SaveManager", "loadGame"));
		assertEquals(2, Emu.i("section"));
	}

	@Test
	public void aDeathTakesALifeAndTheLastEndsTheGame() throws Exception {
		Object p = Emu.play(1, 1);
		for (int i = 0; i < 30 && monster() == null; i++) {
			Emu.hold(54, 200);
		}
		Object m = monster();
		// The monster is given 999 hp so it survives the death and stays in the scene.
		Emu.setField(m, "hp", 999);
		// A death costs one life, starts the HUD blinking, refills hp and leaves the monster with
		// a target. The player's action must then move off 20 within 3 s.
		Emu.setField(p, "hp", 0);
		assertTrue(Emu.waitFor(() -> Emu.i("lives") == 2, 3000));
		assertTrue((Integer) Emu.field(Emu.get("GameCanvas", "hud"), "blinkFrames") > 0);
		assertEquals(Emu.p(p, "maxHp"), Emu.p(p, "hp"));
		assertTrue(Emu.field(m, "targetInfo") != null);
		assertTrue(Emu.waitFor(() -> Emu.p(p, "action") != 20, 3000));
		// With no lives left, a death sets menuState 4, then returns to the main menu (state 3,
		// sub-state 0) with lives reset to 3.
		Emu.set("GameCanvas", "lives", 0);
		Emu.setField(p, "hp", 0);
		assertTrue(Emu.waitFor(() -> Emu.i("menuState") == 4, 3000));
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 3, 10000));
		assertEquals(0, Emu.i("subState"));
		assertEquals(3, Emu.i("lives"));
	}

	@Test
	public void theBossFallsThePlayerWalksOutAndTheNextChapterOpens() throws Exception {
		Object p = Emu.play(0, 2);
		boolean boss = false;
		// Each round notes whether any live monster is a boss, kills every monster and then walks
		// right. When walkingOut is set, it only waits, so the game can move the player itself.
		// The loop stops when play ends or a menu opens.
		for (int i = 0; i < 100 && Emu.i("state") == 4 && Emu.i("menuState") == 0; i++) {
			for (Object m : (Object[]) Emu.get("GameCanvas", "monsters")) {
				boss |= Emu.p(m, "status") != -1 && (Boolean) Emu.field(m, "boss");
			}
			Emu.killMonsters();
			if (!(Boolean) Emu.field(p, "walkingOut")) {
				Emu.hold(54, 300);
			} else {
				Thread.sleep(300);
			}
		}
		assertTrue(boss);
		// After the boss falls, sceneCleared[0] must be -1 and the game must come back to role
		// select with chapter 1.
		assertEquals(-1, ((int[]) Emu.get("GameCanvas", "sceneCleared"))[0]);
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 3 && Emu.i("subState") == 11, 8000));
		assertEquals(1, Emu.i("chapter"));
		Emu.key(53);
		// The one-time question shows only if no role was confirmed yet, so a second 53 is pressed
		// only in that case.
		if (Emu.i("subState") == 13) {
			Emu.key(53);
		}
		assertEquals(12, Emu.i("subState"));
		assertEquals(1, Emu.i("unlockedChapters"));
	}

	@Test
	public void hidingTheGameFreezesPlayUntilShown() throws Exception {
		Object p = Emu.play(0, 1);
		// hideNotify sets menuState 5, and holding right must not move the player. showNotify
		// restores 0, after which walking works again.
		Emu.call("GameCanvas", "hideNotify");
		assertEquals(5, Emu.i("menuState"));
		int x = Emu.p(p, "x");
		Emu.hold(54, 500);
		assertEquals(x, Emu.p(p, "x"));
		Emu.call("GameCanvas", "showNotify");
		assertEquals(0, Emu.i("menuState"));
		Emu.hold(54, 500);
		assertTrue(Emu.p(p, "x") > x);
	}
}
