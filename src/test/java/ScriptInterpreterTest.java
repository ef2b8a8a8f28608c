import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * These tests call the game script directly or press keys to reach it.
 */
public class ScriptInterpreterTest {

	static DisplayCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.start();
	}

	@Test
	public void aFunctionTakesTwoArgumentsAndReturnsThroughCpop() {
		Phone.hall();
		// $ACTION$(group, value) jumps on both to its branch and returns the group
		assertEquals(0, Phone.call("$ACTION$", 0, 16));
		assertEquals("A heavy door. It is locked.", Phone.message());
		// Here the result is group 6.
		assertEquals(6, Phone.call("$ACTION$", 6, 22));
		assertEquals("Nobody answers.", Phone.message());
	}

	@Test
	public void dialogKeysReachTheScriptAndSwitchTheSound() {
		Phone.title();
		Phone.press(DOWN);
		// DOWN reaches the Sound row, and each FIRE toggles it.
		Phone.press(FIRE); // Sound: off
		assertEquals(-1, MidiPlayer.state);
		Phone.press(FIRE); // Sound: on
		assertEquals(0, MidiPlayer.state);
	}

	@Test
	public void playingAgainClosesThePlayerBefore() throws Exception {
		Phone.title();
		Field player = MidiPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		// Playing twice must close the first player rather than leave it open.
		MidiPlayer.play();
		Player first = (Player) player.get(null);
		MidiPlayer.play();
		assertEquals(Player.CLOSED, first.getState());
	}

	@Test
	public void divisionAndAGlobalReadTakeTheirOperandsInOrder() {
		Phone.title();
		// ops.bin: $DIV$(a, b) returns a / b; $GET$(a, 0) stores a in global 0, reads it
		// back with the global read (9) and writes it to global 1 (14)
		ScriptInterpreter ops = new ScriptInterpreter("/ops.bin");
		try {
			assertEquals(4, ops.invokeWithArgs("$DIV$", 12, 3));
			ops.invokeWithArgs("$GET$", 7, 0);
			// Global 1 is held in stack slot 1.
			assertEquals(7, ops.stack[1]);
		} finally {
			// This is in finally, so it runs even when an assertion fails.
			new ScriptInterpreter("/game.bin"); // the game's script runs again
		}
	}

	@Test
	public void softKeysOnTheGameScreenRunLeftAndRight() {
		Phone.hall();
		Phone.press(-6); // $LEFT$: the menu
		assertEquals(0, canvas.mode);
		// handleKey is called directly, so the row's value is read without reaching the script,
		// and FIRE then picks Resume.
		assertEquals(6, canvas.dialog.handleKey(0)); // Resume
		Phone.press(FIRE);
		assertEquals(1, canvas.mode);
		Phone.press(-7); // $RIGHT$: the title dialog
		assertEquals(0, canvas.mode);
		assertEquals(1, canvas.dialog.handleKey(0)); // New game
	}

	@Test
	public void anUnknownEntryPointFails() {
		Phone.title();
		try {
			// Both ways of invoking an unknown name throw, with the name in the message.
			canvas.script.invoke("$NONE$");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Executing: $NONE$ failed!", e.getMessage());
		}
		try {
			canvas.script.invokeWithArgs("$NONE$", 0, 0);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Executing: $NONE$ failed!", e.getMessage());
		}
	}
}
