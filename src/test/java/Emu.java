import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in one headless MicroEmulator for all job tests: GameCanvas is read and driven
 * by reflection through the MIDlet's own class loader, and keys go through keyPressed.
 */
public final class Emu {

	private static Class<?> canvasClass;

	private static Object canvas;

	public static synchronized void start() throws Exception {
		if (canvas != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
				"--appclasspath", "target/classes", "MyMIDlet" });
		long end = System.currentTimeMillis() + 20000;
		while (canvas == null && System.currentTimeMillis() < end) {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null) {
				canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
				canvas = midlet.getClass().getField("canvas").get(null);
			}
			Thread.sleep(50);
		}
	}

	/** Opens the main menu and waits until its items have slid in. */
	public static void menu() throws Exception {
		call("GameCanvas", "changeState", 3);
		call("GameCanvas", "setSubState", 0);
		waitFor(() -> (Boolean) get("GameCanvas", "menuSettled"), 5000);
	}

	/**
	 * Starts a new game's scene in chapter c, section s through the loading screen and waits
	 * until the player has walked in.
	 */
	public static Object play(int c, int s) throws Exception {
		call("GameCanvas", "resetGame");
		set("GameCanvas", "practiceMode", false);
		set("GameCanvas", "chapter", c);
		set("GameCanvas", "section", s);
		call("GameCanvas", "setMenuState", 0);
		call("GameCanvas", "changeState", 4);
		waitFor(() -> i("state") == 4, 10000);
		Thread.sleep(200);
		waitFor(() -> !(Boolean) get("GameCanvas", "fadeIn"), 2000);
		Object p = get("GameCanvas", "player");
		waitFor(() -> p(p, "sceneCounter") >= 20, 5000);
		return p;
	}

	public static int p(Object o, String name) throws Exception {
		return ((Integer) field(o, name)).intValue();
	}

	/** Zeroes the hp of every live monster, so that each dies on its next update. */
	public static int killMonsters() throws Exception {
		int n = 0;
		for (Object m : (Object[]) get("GameCanvas", "monsters")) {
			if (p(m, "status") != -1) {
				setField(m, "hp", 0);
				n++;
			}
		}
		return n;
	}

	public static Class<?> cls(String name) throws Exception {
		return canvasClass.getClassLoader().loadClass(name);
	}

	public static Object get(String cls, String field) throws Exception {
		Field f = cls(cls).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	public static int i(String field) throws Exception {
		return ((Integer) get("GameCanvas", field)).intValue();
	}

	public static void set(String cls, String field, Object value) throws Exception {
		Field f = cls(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static Object field(Object o, String field) throws Exception {
		Class<?> c = o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	public static void setField(Object o, String field, Object value) throws Exception {
		Class<?> c = o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				f.set(o, value);
				return;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	public static Object call(String cls, String method, Object... args) throws Exception {
		for (Method m : cls(cls).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(cls.equals("GameCanvas") ? canvas : null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Calls an instance method by name and number of arguments. */
	public static Object invoke(Object o, String method, Object... args) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	public static Object canvas() {
		return canvas;
	}

	/** Presses and releases a key by its raw code, then waits two frames. */
	public static void key(int code) throws Exception {
		call("GameCanvas", "keyPressed", code);
		Thread.sleep(200);
		call("GameCanvas", "keyReleased", code);
		Thread.sleep(100);
	}

	public static void hold(int code, int ms) throws Exception {
		call("GameCanvas", "keyPressed", code);
		Thread.sleep(ms);
		call("GameCanvas", "keyReleased", code);
		Thread.sleep(100);
	}

	public interface Cond {
		boolean ok() throws Exception;
	}

	public static boolean waitFor(Cond c, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (c.ok()) {
				return true;
			}
			Thread.sleep(40);
		}
		return c.ok();
	}
}
