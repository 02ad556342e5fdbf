/*
 * Drives the front menus of one shared running MIDlet with key codes and checks GameCanvas fields
 * after each step. Most tests first call Emu.menu() to get a known starting screen, and the
 * start-menu tests share startMenu for the same purpose. The sub-states asserted here are 0 for
 * the main menu, 4 for help, 5 for about, 7 for the start menu, 8 for ranking, 11 for role select,
 * 13 for the one-time question and 12 for chapter select. The exit and web-link items end the
 * program, so they run in a separate JVM through runExitChild.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The front menus, played through the running MIDlet's keys.
 */
public class MenuJobsTest {

	/**
	 * The game is started once for the whole class, not once per test.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	private static int sub() throws Exception {
		return Emu.i("subState");
	}

	@Test
	public void splashThenTitleThenMenuSlidesIn() throws Exception {
		// changeState 0 restarts at the splash, so the timing below is measured from a known
		// point.
		Emu.call("GameCanvas", "changeState", 0);
		// After 2.5 s the splash (state 0) must still be showing; state 2 must then follow within
		// 4 s, and key 53 must lead to state 3.
		Thread.sleep(2500);
		assertEquals(0, Emu.i("state"));
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 2, 4000));
		Emu.key(53);
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 3, 2000));
		// The array is fetched before the slide ends, so the final check passes only if the canvas
		// updates this same array in place until menuX[0] rests at 20.
		int[] x = (int[]) Emu.get("GameCanvas", "menuX");
		assertTrue(Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "menuSettled"), 3000));
		assertEquals(20, x[0]);
	}

	@Test
	public void mainMenuWrapsAndOpens() throws Exception {
		Emu.menu();
		// Starting from index 0, key 50 wraps up to the last item, 4, and key 56 wraps back down
		// to 0. One more 56 selects item 1, which opens as sub-state 4.
		Emu.key(50);
		assertEquals(4, Emu.i("menuIndex"));
		Emu.key(56);
		assertEquals(0, Emu.i("menuIndex"));
		Emu.key(56);
		Emu.key(53);
		assertEquals(4, sub());
	}

	@Test
	public void helpPagesTurnAndBackReturns() throws Exception {
		Emu.menu();
		Emu.set("GameCanvas", "menuIndex", 1);
		Emu.key(53);
		assertEquals(4, sub());
		String[] lines = (String[]) Emu.get("GameCanvas", "helpLines");
		assertTrue(lines[0].startsWith("C\u00e1c ph\u00edm"));
		int pages = Emu.i("helpPages");
		// Help is paged ten lines a page, rounded up: 23 lines give (23 + 9) / 10 = 3 pages.
		assertEquals((lines.length + 9) / 10, pages);
		Emu.key(56);
		// Key 56 turns one page, clamped to the last page: with a single page, helpScroll stays 0.
		assertEquals(Math.min(1, pages - 1), Emu.field(Emu.canvas(), "helpScroll"));
		Emu.key(50);
		assertEquals(0, Emu.field(Emu.canvas(), "helpScroll"));
		Emu.key(-7);
		assertEquals(0, sub());
	}

	@Test
	public void aboutShowsTextAndBackReturns() throws Exception {
		Emu.menu();
		Emu.set("GameCanvas", "menuIndex", 2);
		Emu.key(53);
		assertEquals(5, sub());
		// The lines are joined with a separator so that one contains() check covers every line.
		String all = String.join("|", (String[]) Emu.get("GameCanvas", "aboutLines"));
		assertTrue(all.contains("Phi\u00ean b\u1ea3n: 1.0"));
		Emu.key(-7);
		assertEquals(0, sub());
	}

	private static String runExitChild(int item) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child uses the same java executable and class path and gets the menu item as its
		// argument. Headless mode means it needs no display.
		Process p = new ProcessBuilder(java, "-Djava.awt.headless=true",
				"-Dsun.reflect.inflationThreshold=2147483647", "-cp",
				System.getProperty("java.class.path"), "ExitChild", String.valueOf(item))
				.redirectErrorStream(true).start();
		// All merged output is drained before waitFor, so the child cannot block on a full pipe.
		// Exit code 0 means the game stopped within ExitChild's 5 s wait.
		StringBuilder out = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String l; (l = r.readLine()) != null;) {
			out.append(l).append('\n');
		}
		assertEquals(0, p.waitFor());
		return out.toString();
	}

	@Test
	public void webLinkOpensThenGameEndsAndExitEnds() throws Exception {
		// Item 3 must print the web address before notifyDestroyed. Item 4 only destroys, so the
		// address must be absent from its output.
		String web = runExitChild(3);
		assertTrue(web.contains("http://game.example"));
		assertTrue(web.contains("notifyDestroyed"));
		String exit = runExitChild(4);
		assertFalse(exit.contains("http://game.example"));
		assertTrue(exit.contains("notifyDestroyed"));
	}

	/**
	 * Key 53 on the item that Emu.menu() leaves selected opens sub-state 7. The wait lets the
	 * slide finish, and startMenuIndex is reset so each caller starts at the top.
	 */
	private static void startMenu() throws Exception {
		Emu.menu();
		Emu.key(53);
		assertEquals(7, sub());
		Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "menuSettled"), 3000);
		Emu.setField(Emu.canvas(), "startMenuIndex", 0);
	}

	@Test
	public void startMenuWrapsAndBackReturns() throws Exception {
		startMenu();
		// The start menu has five items: 50 from 0 wraps to 4, and 56 from 4 wraps to 0.
		Emu.key(50);
		assertEquals(4, Emu.field(Emu.canvas(), "startMenuIndex"));
		Emu.key(56);
		assertEquals(0, Emu.field(Emu.canvas(), "startMenuIndex"));
		Emu.key(-7);
		assertEquals(0, sub());
	}

	@Test
	public void rankingOpensAndBackReturns() throws Exception {
		startMenu();
		Emu.setField(Emu.canvas(), "startMenuIndex", 3);
		Emu.key(53);
		assertEquals(8, sub());
		Emu.key(-7);
		assertEquals(7, sub());
	}

	@Test
	public void roleSelectAsksOnceThenGoesStraightOn() throws Exception {
		startMenu();
		Object mc = Emu.field(Emu.canvas(), "menuController");
		// Setting -1 clears any earlier confirmation, so the one-time question must appear.
		Emu.setField(mc, "confirmedRole", -1);
		Emu.set("GameCanvas", "roleIndex", 0);
		Emu.key(53);
		assertEquals(11, sub());
		String[] before = (String[]) Emu.get("GameCanvas", "roleDescLines");
		// Key 54 moves to role 1, whose description differs. Key 56 then scrolls that description
		// by one line.
		Emu.key(54);
		assertEquals(1, Emu.i("roleIndex"));
		assertNotEquals(before[0], ((String[]) Emu.get("GameCanvas", "roleDescLines"))[0]);
		Emu.key(56);
		assertEquals(1, Emu.get("GameCanvas", "roleScroll"));
		Emu.key(53);
		assertEquals(13, sub());
		// Key 54 then 53 on the question goes back to role select, while 53 twice confirms and
		// opens chapter select with role 1's attack of 60.
		Emu.key(54);
		Emu.key(53);
		assertEquals(11, sub());
		Emu.key(53);
		Emu.key(53);
		assertEquals(12, sub());
		assertEquals(60, Emu.field(Emu.get("GameCanvas", "player"), "attack"));
		Emu.key(-7);
		assertEquals(11, sub());
		// Once the role is confirmed, 53 goes straight to sub-state 12 without asking again.
		Emu.key(53);
		assertEquals(12, sub());
	}

	@Test
	public void chapterSelectWrapsThenLoadsTheChapter() throws Exception {
		Emu.menu();
		Emu.call("GameCanvas", "resetGame");
		Emu.set("GameCanvas", "chapter", 2);
		// In sub-state 12 the cursor is held in unlockedChapters and ranges over 0..chapter. With
		// chapter 2: 50 from 0 wraps to 2, 56 wraps to 0, 52 from 0 wraps to 2, and 54 twice goes
		// from 2 to 0 to 1.
		Emu.set("GameCanvas", "unlockedChapters", 0);
		Emu.call("GameCanvas", "setSubState", 12);
		Emu.key(50);
		assertEquals(2, Emu.i("unlockedChapters"));
		Emu.key(56);
		assertEquals(0, Emu.i("unlockedChapters"));
		Emu.key(52);
		assertEquals(2, Emu.i("unlockedChapters"));
		Emu.key(54);
		Emu.key(54);
		assertEquals(1, Emu.i("unlockedChapters"));
		Emu.key(53);
		// Selecting goes through state 7 while loadProgress rises, then play (state 4) at chapter
		// 1, section 0, on map scene 3, which is 768 wide.
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 7, 1000));
		assertTrue(Emu.waitFor(() -> (Integer) Emu.get("GameCanvas", "loadProgress") > 0, 1000));
		assertTrue(Emu.waitFor(() -> Emu.i("state") == 4, 8000));
		assertEquals(1, Emu.i("chapter"));
		assertEquals(0, Emu.i("section"));
		assertEquals(3, Emu.get("GameMap", "scene"));
		assertEquals(768, Emu.call("GameMap", "width"));
	}
}
