import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The shipped game, played through the keys from the title dialog to Exit. */
public class GameTest {

	@Test
	public void playsTheHallAndExits() {
		DisplayCanvas canvas = Phone.start();
		Phone.press(FIRE); // New game
		Phone.await(() -> canvas.mode == 1);
		Phone.awaitMessage("A dim hall. A lamp stands by a locked door.");
		assertEquals("Hall", canvas.menu.title);

		Phone.press(FIRE); // Look: lamp
		Phone.press(FIRE);
		Phone.awaitMessage("An old brass lamp.");

		Phone.press(RIGHT); // Take: key
		Phone.press(FIRE);
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.awaitMessage("You take it.");

		Phone.press(RIGHT); // Use: key, then the door
		Phone.press(FIRE);
		Phone.press(FIRE);
		Phone.await(() -> canvas.menu.mode == 1);
		Phone.press(FIRE);
		Phone.awaitMessage("The door opens.");

		Phone.press(FIRE); // Use the key again: nothing left to use it with
		Phone.press(FIRE);
		Phone.awaitMessage("There is nothing to use it with.");

		Phone.press(-7); // Title, then Exit
		Phone.await(() -> canvas.mode == 0);
		Phone.press(UP);
		Phone.press(FIRE);
		Phone.await(() -> canvas.shutdown && AdvMain.instance == null);
	}
}
