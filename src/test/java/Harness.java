import javax.microedition.lcdui.Display;

/**
 * Runs the game's MIDlet, Main, on MicroEmulator's headless device inside the test JVM, with the
 * MIDlet classes on the system class loader so that tests read the game's own state. Keys go to
 * the game canvas as the device would send them.
 */
final class Harness {
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static Thread midletThread;

	/** Starts Main once per test JVM and waits until the main menu runs. */
	static synchronized void startToMenu() throws Exception {
		if (midletThread == null) {
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
					Harness.class.getResource("/game.jad").getPath(), "Main" });
			waitFor("the sound question", () -> inCall("MenuScreen.runItems"));
			midletThread = findMidletThread();
			key(FIRE);
		}
		// The splash ends on a key; the title that follows does not.
		while (!inCall("MenuScreen.runMainMenu")) {
			key(FIRE);
			Thread.sleep(200);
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
