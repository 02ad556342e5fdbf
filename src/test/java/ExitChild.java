/**
 * Child process of the exit jobs: opens main menu item args[0], waits for the game to stop and
 * exits 0; exits 3 if it goes on running.
 */
public final class ExitChild {

	public static void main(String[] args) throws Exception {
		Emu.start();
		Emu.menu();
		Emu.set("GameCanvas", "menuIndex", Integer.valueOf(args[0]));
		Emu.key(53);
		boolean stopped = Emu.waitFor(() -> !(Boolean) Emu.get("GameCanvas", "running"), 5000);
		Thread.sleep(1000);
		System.exit(stopped ? 0 : 3);
	}
}
