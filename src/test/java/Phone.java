import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator, headless, and presses its keys as a user would. */
class Phone {

	static DisplayCanvas canvas;

	static DisplayCanvas start() {
		Headless.main(new String[] { "--usesystemclassloader", "AdvMain" });
		await(() -> AdvMain.canvas != null);
		canvas = AdvMain.canvas;
		// a key is taken only once $START$ has run: the title dialog is up
		press(Canvas.UP);
		press(Canvas.DOWN);
		return canvas;
	}

	/** A game action (Canvas.FIRE, UP, ...) or a soft key (-6, -7); waits until the canvas takes it. */
	static void press(int key) {
		canvas.keyPressed(key < 0 ? key : canvas.getKeyCode(key));
		await(() -> canvas.pendingKey == -1);
	}

	static void await(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			DisplayCanvas.sleep(10);
		if (!done.getAsBoolean())
			fail("timed out");
	}

	/** Waits until the game screen's message, its wrapped lines joined, is the text. */
	static void awaitMessage(String text) {
		await(() -> OptionMenu.lines != null && text.equals(String.join(" ", OptionMenu.lines)));
	}
}
