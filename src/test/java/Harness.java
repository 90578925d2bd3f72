import javax.microedition.lcdui.Display;

/**
 * Runs the game's MIDlet, Main, on MicroEmulator's headless device inside the test JVM, with the
 * MIDlet classes on the system class loader so that tests read the game's own state. Keys go to
 * the game canvas as the device would send them.
 */
final class Harness {
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static Thread midletThread;

	/** Starts Main with the given JAD and waits for its first question, the sound one. */
	static synchronized void start(String jad) throws Exception {
		if (midletThread == null) {
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
					Harness.class.getResource(jad).getPath(), "Main" });
			waitFor("the sound question", () -> inCall("MenuScreen.runItems"));
			midletThread = findMidletThread();
			Thread.sleep(1000);
		}
	}

	/** Starts Main once per test JVM, answers yes to sound and waits until the main menu runs. */
	static synchronized void startToMenu() throws Exception {
		startToMenu("/game.jad");
	}

	static synchronized void startToMenu(String jad) throws Exception {
		if (midletThread == null) {
			start(jad);
			key(FIRE);
			// The splash ends on a key; the title that follows does not.
			waitFor("the title", () -> {
				key(FIRE);
				return inCall("MenuScreen.runMainMenu");
			});
		}
		waitFor("the main menu", () -> inCall("MenuScreen.runMainMenu") && inCall("MenuScreen.runModal"));
		// The menu ignores keys while its fade runs.
		Thread.sleep(1500);
	}

	/** The game thread, the one that runs Main.run. */
	private static Thread findMidletThread() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (has(thread.getStackTrace(), "Main.run")) {
				return thread;
			}
		}
		return null;
	}

	private static boolean has(StackTraceElement[] trace, String method) {
		for (StackTraceElement element : trace) {
			if ((element.getClassName() + "." + element.getMethodName()).equals(method)) {
				return true;
			}
		}
		return false;
	}

	/** True while the game thread is inside the named method, such as "Game.restartGame". */
	static boolean inCall(String method) {
		Thread thread = midletThread != null ? midletThread : findMidletThread();
		return thread != null && has(thread.getStackTrace(), method);
	}

	static boolean midletEnded() {
		return midletThread != null && !midletThread.isAlive();
	}

	/** Presses and releases a key, as a tap the game sees on its next frame. */
	static void key(int code) throws InterruptedException {
		GameScreen screen = (GameScreen) Display.getDisplay(GameScreen.midlet).getCurrent();
		screen.keyPressed(code);
		Thread.sleep(120);
		screen.keyReleased(code);
		Thread.sleep(120);
	}

	/** The menu that is running now. */
	static MenuScreen menu() {
		return (MenuScreen) GameScreen.currentScene;
	}

	/**
	 * Moves the running menu's selection with the given key until the item of that code is
	 * selected, then chooses it.
	 */
	static void choose(int code, int moveKey) throws Exception {
		waitFor("a menu", () -> GameScreen.currentScene instanceof MenuScreen && menu().getSelectedItem() != null);
		for (int step = 0; step < 24 && menu().getSelectedItem().row != code; step++) {
			// A strip moves with left and right, a column with up and down.
			key(step < 12 ? moveKey : (moveKey == RIGHT ? DOWN : RIGHT));
		}
		if (menu().getSelectedItem().row != code) {
			throw new AssertionError("no item " + code + " in the menu");
		}
		MenuScreen menu = menu();
		for (int step = 0; step < 10 && GameScreen.currentScene == menu; step++) {
			key(FIRE);
			Thread.sleep(300);
		}
	}

	/**
	 * Leaves the running menu with the right soft key; a menu still revealing its text takes the
	 * first key for that.
	 */
	static void back() throws Exception {
		Object menu = GameScreen.currentScene;
		for (int step = 0; step < 10 && GameScreen.currentScene == menu; step++) {
			key(RIGHT_SOFT);
			Thread.sleep(300);
		}
		Thread.sleep(500);
	}

	/** The characters of a text, read back through the font's char map. */
	static String text(RichText text) throws Exception {
		java.lang.reflect.Field field = RichText.class.getDeclaredField("data");
		field.setAccessible(true);
		byte[] data = (byte[]) field.get(text);
		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < text.size(); i++) {
			chars.append(CharFont.name.charAt(data[i]));
		}
		return chars.toString();
	}

	/** Drops the settings and save slots held in memory, as a restart would, leaving RMS. */
	static void forgetSettings() throws Exception {
		System.arraycopy(ResourceLoader.defaultOptions, 0, ResourceLoader.options, 0, ResourceLoader.options.length);
		java.lang.reflect.Field saved = ResourceLoader.class.getDeclaredField("savedData");
		saved.setAccessible(true);
		saved.set(null, null);
	}

	/** Reads a private static int of the game, such as Game.state. */
	static int staticInt(Class<?> type, String name) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(null);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				StringBuilder trace = new StringBuilder("timed out waiting for " + what);
				Thread thread = findMidletThread();
				if (thread != null) {
					for (StackTraceElement element : thread.getStackTrace()) {
						trace.append("\n  at ").append(element);
					}
				}
				throw new AssertionError(trace.toString());
			}
			Thread.sleep(50);
		}
	}
}
