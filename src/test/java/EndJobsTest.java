/*
 * JUnit tests that drive the game in the shared headless emulator through raw key codes and
 * reflected fields. They cover the pause options, the leave prompt, continuing a saved game, the
 * last boss's name entry with the ranking and credits, and practice mode. Emu starts once for the
 * class, and every test begins with Emu.play or Emu.menu to set its own starting state. 53 and 54
 * are the MIDP codes of keys 5 and 6, and 56 is key 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Around play: the options, the leave prompt, continue, the ending and practice.
 */
public class EndJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	@Test
	public void optionsResumeStatsHelpAndSaveAndQuit() throws Exception {
		Object p = Emu.play(0, 1);
		Emu.key(-6);
		assertEquals(2, Emu.i("menuState"));
		assertEquals(0, Emu.i("pageState"));
		Emu.key(53);
		assertEquals(0, Emu.i("menuState"));
		Emu.key(-6);
		Emu.key(56);
		Emu.key(53);
		assertEquals(1, Emu.i("pageState"));
		Emu.key(-7);
		assertEquals(0, Emu.i("pageState"));
		Emu.key(56);
		Emu.key(53);
		assertEquals(4, Emu.i("pageState"));
		assertTrue(((String[]) Emu.get("GameCanvas", "helpLines")).length > 0);
		Emu.key(-7);
		// Gold is set just before save and quit and zeroed after it. The 77 that loadGame brings
		// back can therefore only come from the record written on quitting.
		Emu.setField(p, "gold", 77);
		Emu.key(56);
		Emu.key(53);
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 3, 2000));
		assertEquals(0, Emu.i("subState"));
		Emu.setField(p, "gold", 0);
		assertTrue((Boolean) Emu.call("SaveManager", "loadGame"));
		assertEquals(77, Emu.p(p, "gold"));
	}

	@Test
	public void backInPlayAsksBeforeLeaving() throws Exception {
		Emu.play(0, 1);
		Emu.key(-7);
		// Back during play opens a prompt (menuState 9) instead of leaving. Key 5 returns to play
		// and a second back closes the prompt, while key 6 then 5 leaves to the menu.
		assertEquals(9, Emu.i("menuState"));
		Emu.key(53);
		assertEquals(0, Emu.i("menuState"));
		Emu.key(-7);
		Emu.key(-7);
		assertEquals(0, Emu.i("menuState"));
		Emu.key(-7);
		Emu.key(54);
		Emu.key(53);
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 3, 2000));
	}

	@Test
	public void continueRestoresTheSavedGameOrStays() throws Exception {
		Object p = Emu.play(2, 1);
		Emu.set("GameCanvas", "roleIndex", 2);
		Emu.set("GameCanvas", "lives", 2);
		Emu.setField(p, "gold", 55);
		Emu.setField(p, "level", 3);
		((int[]) Emu.get("GameCanvas", "bagCounts"))[5] = 4;
		Emu.call("SaveManager", "saveGame");
		Emu.setField(p, "gold", 0);
		((int[]) Emu.get("GameCanvas", "bagCounts"))[5] = 0;
		Emu.menu();
		Emu.key(53);
		Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "menuSettled"), 3000);
		Emu.setField(Emu.canvas(), "startMenuIndex", 1);
		Emu.key(53);
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 4, 8000));
		assertEquals(2, Emu.i("chapter"));
		assertEquals(1, Emu.i("section"));
		assertEquals(7, Emu.get("GameMap", "scene"));
		assertEquals(2, Emu.i("lives"));
		// attack is not among the saved values, so the expected 70 follows from role 2 restored by
		// loadGame.
		assertEquals(70, Emu.p(p, "attack"));
		assertEquals(55, Emu.p(p, "gold"));
		assertEquals(3, Emu.p(p, "level"));
		assertEquals(4, ((int[]) Emu.get("GameCanvas", "bagCounts"))[5]);

		// With the save gone, continue must stay on the menu at subState 7 instead of loading a
		// scene.
		javax.microedition.rms.RecordStore.deleteRecordStore("game");
		Emu.menu();
		Emu.key(53);
		Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "menuSettled"), 3000);
		Emu.setField(Emu.canvas(), "startMenuIndex", 1);
		Emu.key(53);
		Thread.sleep(500);
		assertEquals(3, Emu.i("state"));
		assertEquals(7, Emu.i("subState"));
	}

	@Test
	public void theLastBossOpensTheNameFormThenTheRankingAndTheEnding() throws Exception {
		Object p = Emu.play(6, 3);
		// Runs up to 100 rounds of zeroing the monsters and holding key 6 until a menu opens; 8 is
		// the name form.
		for (int i = 0; i < 100 && Emu.i("menuState") == 0; i++) {
			Emu.killMonsters();
			Emu.hold(54, 300);
		}
		assertEquals(8, Emu.i("menuState"));
		Emu.setField(p, "gold", 4321);
		((TextField) Emu.get("GameCanvas", "nameField")).setString("ABC");
		Emu.call("GameCanvas", "commandAction", Emu.get("GameCanvas", "okCommand"),
				Emu.get("GameCanvas", "nameForm"));
		assertEquals(3, Emu.i("menuState"));
		String[] names = (String[]) Emu.get("GameCanvas", "rankNames");
		int[] scores = (int[]) Emu.get("GameCanvas", "rankScores");
		// The test expects rankScores[0] to hold the gold just set and rankScores[1] the index of
		// the new name in rankNames.
		assertEquals("ABC", names[scores[1]]);
		assertEquals(4321, scores[0]);
		// Clearing rankNames and reloading proves that the ranking reached the store and was not
		// only kept in memory.
		Emu.set("GameCanvas", "rankNames", null);
		Emu.call("SaveManager", "load");
		assertEquals("ABC", ((String[]) Emu.get("GameCanvas", "rankNames"))[scores[1]]);
		assertTrue(((String[]) Emu.get("GameCanvas", "creditsLines")).length > 0);
		int y = Emu.i("creditsY");
		Thread.sleep(300);
		assertTrue(Emu.i("creditsY") < y);
		Emu.key(-7);
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 3, 2000));
		assertEquals(0, Emu.i("subState"));
	}

	/**
	 * Returns the last monster in a live slot, or monsters[0] when none is live, so callers always
	 * get an object to poll.
	 */
	private static Object standing() throws Exception {
		Object m = null;
		for (Object o : (Object[]) Emu.get("GameCanvas", "monsters")) {
			m = Emu.p(o, "status") != -1 ? o : m;
		}
		return m == null ? ((Object[]) Emu.get("GameCanvas", "monsters"))[0] : m;
	}

	@Test
	public void practiceFightsStandingMonstersWithoutBagAndBackReturns() throws Exception {
		Emu.menu();
		Emu.key(53);
		Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "menuSettled"), 3000);
		Emu.setField(Emu.canvas(), "startMenuIndex", 2);
		Emu.key(53);
		assertEquals(11, Emu.i("subState"));
		Emu.key(53);
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 4, 8000));
		assertTrue((Boolean) Emu.get("GameCanvas", "practiceMode"));
		assertEquals(13, Emu.get("GameMap", "scene"));
		Object p = Emu.get("GameCanvas", "player");
		Emu.hold(54, 600);
		Emu.waitFor(() -> Emu.p(standing(), "status") != -1, 3000);
		Object m = standing();
		int x = Emu.p(m, "x");
		// hp 1 lets one hit kill the monster. Each of up to five tries puts the player 30 to its
		// left, facing right, on the same ground line.
		Emu.setField(m, "hp", 1);
		for (int i = 0; i < 5 && Emu.p(m, "hp") > 0; i++) {
			Emu.setField(p, "faceDir", 1);
			Emu.setField(p, "x", x - 30);
			Emu.setField(p, "y", Emu.p(m, "y"));
			Emu.key(53);
		}
		// The monster's x is unchanged because nothing updates monsters in practice; SceneCleaner
		// frees it once its hp reaches 0.
		assertEquals(x, Emu.p(m, "x"));
		Object fallen = m;
		assertTrue(Emu.waitFor(() -> Emu.p(fallen, "status") == -1, 1000));
		Emu.key(35);
		assertFalse((Boolean) Emu.get("GameCanvas", "bagOpen"));
		Emu.key(-7);
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 3, 2000));
		// Back from practice returns to menu subState 7 and clears practiceMode.
		assertEquals(7, Emu.i("subState"));
		assertFalse((Boolean) Emu.get("GameCanvas", "practiceMode"));
	}
}
