/*
 * Checks DisplayCanvas against the real game in a headless emulator, started once for the class
 * through Phone and shared by every test. Each test first puts the game in a known state with
 * Phone.title or Phone.hall, then presses keys or reads fields of the canvas, dialog and menu.
 * Screen checks paint the canvas into a fresh image on the display's event thread and search pixel
 * rows for near-white text or exact colours.
 */
import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DisplayCanvasTest {

	static DisplayCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.start();
	}

	@Test
	public void paintsTheTitleDialogOverItsBackground() {
		Phone.title();
		Image screen = screen();
		// The top-left pixel, with alpha masked off, must match the background image; text must
		// appear in the middle third of the height.
		assertEquals(0x141432, pixels(screen, 0, 1)[0] & 0xFFFFFF); // 9.png
		assertTrue(hasText(screen, screen.getHeight() / 3, screen.getHeight() * 2 / 3));
	}

	@Test
	public void arrowsMoveTheDialogCursorAndWrap() {
		Phone.title();
		Phone.press(UP);
		// From the first row, UP wraps to row 3, and DOWN from there returns to 0.
		assertEquals(3, canvas.dialog.cursor);
		Phone.press(DOWN);
		assertEquals(0, canvas.dialog.cursor);
	}

	@Test
	public void helpTextScrollsAndBackReturns() {
		Phone.title();
		MessageDialog title = canvas.dialog;
		// Two rows down and FIRE opens the help as a new dialog object; DOWN and UP then scroll
		// its first line, and FIRE leaves it.
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE);
		assertNotSame(title, canvas.dialog);
		MessageDialog help = canvas.dialog;
		Phone.press(DOWN);
		assertEquals(1, help.firstLine);
		Phone.press(UP);
		assertEquals(0, help.firstLine);
		Phone.press(FIRE);
		assertNotSame(help, canvas.dialog);
	}

	@Test
	public void arrowsMoveTheGameScreenTabs() {
		Phone.hall();
		// selectedIndex is static and shared across tests, so it is reset first.
		OptionMenu.selectedIndex = 0;
		Phone.press(RIGHT);
		assertEquals(1, OptionMenu.selectedIndex);
		Phone.press(LEFT);
		assertEquals(0, OptionMenu.selectedIndex);
		// The tab is added on the event thread so it cannot race a paint; five RIGHT presses then
		// reach index 5 without wrapping.
		Phone.serially(() -> canvas.menu.addClass("Bag")); // a sixth tab
		for (int i = 0; i < 5; i++)
			Phone.press(RIGHT);
		assertEquals(5, OptionMenu.selectedIndex);
	}

	@Test
	public void gameScreenIsDrawnWholeAfterADialogAndClearsItsSoftLabelsWhileAnEventRuns() {
		Phone.hall();
		Phone.press(-6); // the menu dialog, then Resume
		Phone.press(FIRE);
		// footer is the top of the last small-font line, where the soft labels appear.
		int h = DisplayCanvas.screenHeight, footer = h - canvas.fontHeight(1);
		Image screen = screen();
		assertTrue(hasText(screen, footer, h));
		assertTrue(hasColor(pixels(screen, 0, h), 0xF0C83C)); // the overlay, 2.png
		// In phase 1 the paint clears the footer; in phase 2 it draws nothing and only sets
		// needsFullRedraw; back in mode 1 the footer text returns.
		canvas.mode = 13; // as ScriptInterpreter.invoke sets it
		canvas.phase = 1;
		assertFalse(hasText(screen(), footer, h));
		canvas.phase = 2;
		screen();
		assertTrue(canvas.menu.needsFullRedraw);
		canvas.mode = 1;
		assertTrue(hasText(screen(), footer, h));
	}

	@Test
	public void pauseAsksTheGameScreenForAFullRedraw() {
		Phone.title(); // the game screen is not painted meanwhile
		// The flag is cleared first, so only pauseApp can set it again.
		canvas.menu.needsFullRedraw = false;
		AdvMain.instance.pauseApp();
		assertTrue(canvas.menu.needsFullRedraw);
	}

	@Test
	public void wrapTextBreaksAtSpacesWithinTheWidth() {
		// The width fits exactly "one two three", so "four" starts the second line.
		int width = canvas.textWidth("one two three", 1);
		assertLines(canvas.wrapText(new StringBuffer("one two three four five six"), 1, width),
				"one two three", "four five six");
		// a word wider than the width stands alone
		assertLines(canvas.wrapText(new StringBuffer("a abcdefghijklmnopqrstuvwxyz b"), 1, width),
				"a", "abcdefghijklmnopqrstuvwxyz", "b");
	}

	@Test
	public void drawStringAnchorsLeftCentreAndRightAtTheTop() {
		// Text is drawn at x 50. Left-anchored, it begins at about 50; right-anchored, it ends
		// just left of 50; centred, its edges sum to about 100. With the top anchor, no pixel lies
		// above y 10.
		int[] left = textBounds(0), centre = textBounds(1), right = textBounds(3);
		assertTrue(left[0] >= 50 && left[0] <= 52);
		assertTrue(right[1] < 50 && right[1] >= 47);
		assertTrue(Math.abs(centre[0] + centre[1] - 100) <= 3);
		assertTrue(left[2] >= 10 && centre[2] >= 10 && right[2] >= 10);
	}

	private static void assertLines(StringBuffer[] lines, String... expected) {
		assertEquals(expected.length, lines.length);
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], lines[i].toString());
	}

	/** min x, max x and min y of the text "Wide" drawn at (50, 10) with the anchor */
	private static int[] textBounds(int anchor) {
		// On a black background only the white text counts as bright. b starts at 100, -1 and 40,
		// so an image with no text returns those values; because the image is 100 wide, pixel i
		// lies in column i % 100 and row i / 100.
		Image img = Image.createImage(100, 40);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 40);
		canvas.drawString(1, g, "Wide", 50, 10, anchor);
		int[] px = pixels(img, 0, 40), b = { 100, -1, 40 };
		for (int i = 0; i < px.length; i++)
			if (bright(px[i])) {
				b[0] = Math.min(b[0], i % 100);
				b[1] = Math.max(b[1], i % 100);
				b[2] = Math.min(b[2], i / 100);
			}
		return b;
	}

	private static Image screen() {
		Image img = Image.createImage(DisplayCanvas.screenWidth, DisplayCanvas.screenHeight);
		// paint copies the canvas's buffer, so the image shows that buffer after this paint; the
		// event thread keeps it serial with the display's own painting.
		Phone.serially(() -> canvas.paint(img.getGraphics()));
		return img;
	}

	private static int[] pixels(Image img, int fromY, int toY) {
		int w = img.getWidth();
		// toY is exclusive: rows fromY to toY - 1, full width, as ARGB ints.
		int[] px = new int[w * (toY - fromY)];
		img.getRGB(px, 0, w, 0, fromY, w, toY - fromY);
		return px;
	}

	private static boolean hasText(Image img, int fromY, int toY) {
		for (int p : pixels(img, fromY, toY))
			if (bright(p))
				return true;
		return false;
	}

	private static boolean hasColor(int[] px, int rgb) {
		for (int p : px)
			if ((p & 0xFFFFFF) == rgb)
				return true;
		return false;
	}

	private static boolean bright(int p) {
		// Each channel above 200 counts as near white, the colour drawString uses.
		return (p >> 16 & 0xFF) > 200 && (p >> 8 & 0xFF) > 200 && (p & 0xFF) > 200;
	}
}
