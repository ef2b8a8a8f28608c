import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shipped game, played through the keys from the title dialog to Exit. */
public class GameTest {

	/**
	 * The presses follow the menus that game.bin builds, and each press waits until it has been
	 * handled.
	 */
	@Test
	public void playsTheHallAndExits() {
		DisplayCanvas canvas = Phone.start();
		// New game is the first row of the title dialog, so FIRE alone picks it.
		Phone.press(FIRE); // New game
		assertEquals(1, canvas.mode);
		assertEquals("A dim hall. A lamp stands by a locked door.", Phone.message());
		assertEquals("Hall", canvas.menu.title);

		Phone.press(FIRE); // Look: lamp
		Phone.press(FIRE);
		assertEquals("An old brass lamp.", Phone.message());

		// RIGHT moves to the next tab, and DOWN picks its second entry.
		Phone.press(RIGHT); // Take: key
		Phone.press(FIRE);
		Phone.press(DOWN);
		Phone.press(FIRE);
		assertEquals("You take it.", Phone.message());

		Phone.press(RIGHT); // Use: key, then the door
		Phone.press(FIRE);
		Phone.press(FIRE);
		// Once the key is chosen, the second list asks what to use it with.
		assertEquals(1, canvas.menu.mode);
		Phone.press(FIRE);
		assertEquals("The door opens.", Phone.message());

		Phone.press(FIRE); // Use the key again: nothing left to use it with
		Phone.press(FIRE);
		assertEquals("There is nothing to use it with.", Phone.message());

		// UP wraps from the first row to the last one, Exit.
		Phone.press(-7); // Title, then Exit
		assertEquals(0, canvas.mode);
		Phone.press(UP);
		Phone.press(FIRE);
		assertTrue(canvas.shutdown);
		assertNull(AdvMain.instance);
	}
}
