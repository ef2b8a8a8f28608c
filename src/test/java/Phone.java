import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator, headless, and presses its keys as a user would. */
class Phone {

	static DisplayCanvas canvas;
	private static Thread runner; // the canvas's own thread

	static DisplayCanvas start() {
		// With the system class loader, the MIDlet sets the same static fields that the tests
		// read.
		Headless.main(new String[] { "--usesystemclassloader", "AdvMain" });
		await(() -> AdvMain.canvas != null);
		canvas = AdvMain.canvas;
		// The loop thread is started without being kept, so it is found by its stack.
		await(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				for (StackTraceElement e : t.getStackTrace())
					if (e.getClassName().equals("DisplayCanvas") && e.getMethodName().equals("run"))
						runner = t;
			return runner != null;
		});
		await(Phone::idle); // $START$ has run: the title dialog is up
		return canvas;
	}

	/** A game action (Canvas.FIRE, UP, ...) or a soft key (-6, -7); returns once it is handled. */
	static void press(int key) {
		// Game actions become key codes, which keyPressed maps back. Negative soft-key codes pass
		// through as they are.
		canvas.keyPressed(key < 0 ? key : canvas.getKeyCode(key));
		await(Phone::idle);
	}

	/** No key is waiting, and the canvas's thread sleeps in its loop, or has ended. */
	private static boolean idle() {
		if (canvas.pendingKey != -1)
			return false;
		// the key was taken before this look: a sleep now comes after its handling
		StackTraceElement[] s = runner.getStackTrace();
		return !runner.isAlive()
				|| s.length > 1 && s[1].getClassName().equals("DisplayCanvas") && s[1].getMethodName().equals("sleep");
	}

	static void await(BooleanSupplier done) {
		// The wait gives up after 30 seconds and polls every 5 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean())
			if (System.currentTimeMillis() > end)
				fail("timed out");
			else
				DisplayCanvas.sleep(5);
	}

	/** The game screen's message, its wrapped lines joined. */
	static String message() {
		// This is null before any message has been shown.
		return OptionMenu.lines == null ? null : String.join(" ", OptionMenu.lines);
	}

	/** Runs on the display's event thread, as the canvas is painted, and waits for it. */
	static void serially(Runnable r) {
		// An array, so the lambda can set it.
		boolean[] done = { false };
		AdvMain.instance.display.callSerially(() -> {
			r.run();
			done[0] = true;
		});
		await(() -> done[0]);
	}

	/** Calls a function of the game script, serially with painting, and returns its result. */
	static int call(String function, int a, int b) {
		int[] result = { 0 };
		serially(() -> result[0] = canvas.script.invokeWithArgs(function, a, b));
		return result[0];
	}

	/** The title dialog, as the script's Title key builds it. */
	static void title() {
		// 5 is the value the title dialog's Title row returns, and 1 is New game's.
		call("$DIALOG$", 5, 0);
	}

	/** A new game: the hall on the game screen. */
	static void hall() {
		call("$DIALOG$", 1, 0);
	}
}
