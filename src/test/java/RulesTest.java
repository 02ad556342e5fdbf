/*
 * Checks the rules and tables the game is built on by calling GameCanvas, PlayerData and
 * input-handler methods directly and reading static tables, rather than playing through the menus.
 * Tests that call GameCanvas directly set the fields they depend on first. Those that enable
 * dialogs or runs undo their flags at the end, because every test shares the one running game
 * started in start().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules and tables that the jobs rest on.
 */
public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	@Test
	public void everyFinishAddsOneRankingEntryThatTheRankingDraws() throws Exception {
		Emu.menu();
		// The table is seeded with five zero scores. rankScores holds (score, name index) pairs,
		// highest first.
		Emu.set("GameCanvas", "savedCount", 0);
		Emu.set("GameCanvas", "rankNames", null);
		Emu.set("GameCanvas", "rankScores", new int[] { 0, 0, 0, 1, 0, 2, 0, 3, 0, 4 });
		Object p = Emu.get("GameCanvas", "player");
		// Six entries are added, with gold n × 10 as each score. Each new entry is the best so
		// far, so its name index sits in scores[1]. The list grows to five entries and then stays
		// there, and every stored index must point into the names.
		for (int n = 1; n <= 6; n++) {
			Emu.call("GameCanvas", "showNameForm");
			((TextField) Emu.get("GameCanvas", "nameField")).setString("P" + n);
			Emu.setField(p, "gold", n * 10);
			Emu.call("GameCanvas", "commandAction", Emu.get("GameCanvas", "okCommand"),
					Emu.get("GameCanvas", "nameForm"));
			String[] names = (String[]) Emu.get("GameCanvas", "rankNames");
			int[] scores = (int[]) Emu.get("GameCanvas", "rankScores");
			assertEquals(Math.min(n, 5), names.length);
			assertEquals("P" + n, names[scores[1]]);
			for (int i = 0; i < names.length; i++) {
				assertTrue(scores[i * 2 + 1] < names.length);
			}
			// The ranking must draw on a 240 × 320 image after every entry.
			Emu.invoke(Emu.canvas(), "drawRanking", Image.createImage(240, 320).getGraphics());
		}
		int[] scores = (int[]) Emu.get("GameCanvas", "rankScores");
		// After six entries the top score is 60, and the fifth pair holds 20, so the 10 has
		// dropped out.
		assertEquals(60, scores[0]);
		assertEquals(20, scores[8]);
		Emu.menu();
	}

	@Test
	public void eachChapterOpensDialog2cThenItsBossSection2cPlus1() throws Exception {
		Emu.menu();
		short[][] map = (short[][]) Emu.get("GameCanvas", "sceneMap");
		String[] texts = (String[]) Emu.get("StoryData", "texts");
		// For each of the seven chapters, section 0 at camera 0 must trigger dialog 2c, and the
		// chapter's last section must trigger 2c + 1. Chapter 3, for example, opens dialog 6 and
		// ends with 7.
		for (int c = 0; c < 7; c++) {
			Emu.set("GameCanvas", "chapter", c);
			Emu.set("GameCanvas", "section", 0);
			Emu.set("GameCanvas", "cameraX", 0);
			Emu.set("GameCanvas", "enterFlag", 0);
			Emu.set("GameCanvas", "startDialogEnabled", true);
			Emu.call("GameCanvas", "checkTriggers");
			assertEquals(2 * c, Emu.i("dialogId"));
			Emu.set("GameCanvas", "section", map[c].length - 1);
			Emu.set("GameCanvas", "endDialogEnabled", true);
			Emu.call("GameCanvas", "checkTriggers");
			assertEquals(2 * c + 1, Emu.i("dialogId"));
			for (int d = 2 * c; d <= 2 * c + 1; d++) {
				// Each dialog is split into lines on form feeds, and every line must start with a
				// two-digit number no higher than 12.
				for (String line : texts[d].split("\f")) {
					assertTrue(Integer.parseInt(line.substring(0, 2)) <= 12);
				}
			}
		}
		// The flags are cleared so that later tests in the shared game do not trigger dialogs.
		Emu.set("Monster", "dialogPending", false);
		Emu.set("GameCanvas", "endDialogEnabled", false);
		Emu.set("GameCanvas", "startDialogEnabled", false);
	}

	@Test
	public void thePeopleComeFromTheScenesOwnRow() throws Exception {
		Emu.play(0, 0);
		// The wait gives the section time to place its people.
		Thread.sleep(300);
		Object[] people = (Object[]) Emu.get("GameCanvas", "bosses");
		// Section 0 of chapter 0 places type 0 at x 90 and a type 1 after it, while section 2
		// places type 1 first, at x 120.
		assertEquals(0, Emu.p(people[0], "type"));
		assertEquals(90, Emu.p(people[0], "x"));
		assertEquals(1, Emu.p(people[1], "type"));
		Emu.play(0, 2);
		Thread.sleep(300);
		people = (Object[]) Emu.get("GameCanvas", "bosses");
		assertEquals(1, Emu.p(people[0], "type"));
		assertEquals(120, Emu.p(people[0], "x"));
	}

	@Test
	public void levelsItemsAndDefenceFollowTheRoles() throws Exception {
		Object p = Emu.cls("PlayerData").newInstance();
		Emu.set("GameCanvas", "roleIndex", 0);
		Emu.invoke(p, "init");
		Emu.invoke(p, "setHp", 10);
		// With role 0, 260 exp reaches level 2 with 10 left over, so 250 were used. The level-up
		// sets maxExp 200 and maxHp 240 and refills hp from 10 to 240.
		Emu.invoke(p, "addExp", 260);
		assertEquals(2, Emu.p(p, "level"));
		assertEquals(10, Emu.p(p, "exp"));
		assertEquals(200, Emu.p(p, "maxExp"));
		assertEquals(240, Emu.p(p, "maxHp"));
		assertEquals(240, Emu.p(p, "hp"));
		// An item of type 1 caps skill at 100 even though it gives 150, and an item of type 2 adds
		// its 30 to exp (10 + 30 = 40).
		Emu.invoke(p, "useItem", 1, 150);
		assertEquals(100, Emu.p(p, "skill"));
		Emu.invoke(p, "useItem", 2, 30);
		assertEquals(40, Emu.p(p, "exp"));
		Emu.invoke(p, "spawn", 0, 0, 0, 100, 0, 235, 1);
		// For role 0, a hurt of 50 takes 40 hp (240 to 200) and stuns the player.
		Emu.invoke(p, "hurt", 50, 0);
		assertEquals(200, Emu.p(p, "hp"));
		assertTrue((Boolean) Emu.field(p, "stunned"));
		Emu.invoke(p, "setRole", 2);
		// While casting, role 2 takes no damage. Without casting it takes 35 from 50, and its
		// attack is 70 with an expBonus of 10.
		Emu.setField(p, "casting", true);
		Emu.invoke(p, "hurt", 50, 0);
		assertEquals(200, Emu.p(p, "hp"));
		Emu.setField(p, "casting", false);
		Emu.invoke(p, "hurt", 50, 0);
		assertEquals(165, Emu.p(p, "hp"));
		assertEquals(70, Emu.p(p, "attack"));
		assertEquals(10, Emu.p(p, "expBonus"));
	}

	@Test
	public void everySceneHasMonstersABossWhereDueAndOneExitAtTheMapsEnd() throws Exception {
		short[][] map = (short[][]) Emu.get("GameCanvas", "sceneMap");
		short[][] monsters = (short[][]) Emu.get("Monster", "sceneData");
		int[][] bounds = (int[][]) Emu.get("GameCanvas", "mapBounds");
		int[][][] exits = (int[][][]) Emu.get("AttackSpawner", "triggers");
		byte[][] area = (byte[][]) Emu.get("AttackSpawner", "areaIndex");
		byte[] people = (byte[]) Emu.get("Boss", "sceneSpawnIndex");
		int[] bossScenes = { 2, 5, 8, 13, 16, 20, 24 };
		for (int c = 0; c < map.length; c++) {
			for (int s = 0; s < map[c].length; s++) {
				int scene = map[c][s];
				short[] t = monsters[scene];
				// Each monster row is 10 shorts, and a scene has at least two rows. Field 0 must
				// be between 1 and 12, and the field-8 values are summed as the scene's boss
				// count.
				assertEquals(0, t.length % 10);
				assertTrue(t.length >= 20);
				int bosses = 0;
				for (int r = 0; r < t.length; r += 10) {
					bosses += t[r + 8];
					assertTrue(t[r] >= 1 && t[r] <= 12);
				}
				boolean last = s == map[c].length - 1;
				// A scene has exactly one boss if it is its chapter's entry in bossScenes or scene
				// 13, and none otherwise.
				assertEquals(scene == bossScenes[c] || scene == 13 ? 1 : 0, bosses);
				// The last section has no exit. Every other section has a five-value exit whose
				// first and third values add up to the map width, taken from the last mapBounds
				// entry, and whose fifth value is the next section.
				int[] exit = exits[c][area[c][s]];
				int width = bounds[scene][bounds[scene].length - 1];
				if (last) {
					assertEquals(0, exit.length);
				} else {
					assertEquals(5, exit.length);
					assertEquals(width, exit[0] + exit[2]);
					assertEquals(s + 1, exit[4]);
				}
				// The first and last sections of each chapter must have a people spawn.
				if (s == 0 || last) {
					assertTrue(people[scene] != -1);
				}
			}
		}
	}

	@Test
	public void onlyAQuickSecondTapRuns() throws Exception {
		Emu.menu();
		Object input = Emu.field(Emu.canvas(), "inputHandler");
		Emu.setField(input, "runDir", -1);
		// Two presses of 54 that are 400 ms apart leave runDir at -1, while two quick presses of
		// 52 set it to 0. runDir is reset at the end for the tests that follow.
		Emu.invoke(input, "onKey", 54);
		Thread.sleep(400);
		Emu.invoke(input, "onKey", 54);
		assertEquals(-1, Emu.field(input, "runDir"));
		Emu.invoke(input, "onKey", 52);
		assertEquals(-1, Emu.field(input, "runDir"));
		Emu.invoke(input, "onKey", 52);
		assertEquals(0, Emu.field(input, "runDir"));
		Emu.setField(input, "runDir", -1);
	}

	@Test
	public void throwersHurtThePlayerFromAfar() throws Exception {
		Object p = Emu.play(0, 1);
		Object m = null;
		for (int i = 0; i < 30 && m == null; i++) {
			Emu.hold(54, 200);
			for (Object o : (Object[]) Emu.get("GameCanvas", "monsters")) {
				m = Emu.p(o, "status") != -1 ? o : m;
			}
		}
		// The found monster is made type 3 and its action is set to 0.
		Emu.setField(m, "type", 3);
		Emu.setField(m, "action", 0);
		Emu.setField(p, "hp", 200);
		int x = Emu.p(p, "x");
		Object thrower = m;
		// The thrower is put back 150 px ahead on every poll so that it stays at range until a
		// live entry shows in the enemies pool. The player's hp must then drop from 200.
		boolean thrown = Emu.waitFor(() -> {
			Emu.setField(thrower, "x", x + 150);
			Emu.setField(thrower, "y", Emu.p(p, "y"));
			for (Object e : (Object[]) Emu.get("GameCanvas", "enemies")) {
				if (Emu.p(e, "status") != -1) {
					return true;
				}
			}
			return false;
		}, 4000);
		assertTrue(thrown);
		assertTrue(Emu.waitFor(() -> Emu.p(p, "hp") < 200, 3000));
	}
}
