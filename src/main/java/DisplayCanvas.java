/*
 * Runs the game's screen and its script: the constructor builds an off-screen buffer, loads the
 * text table, creates the dialog, option menu, music player and script interpreter, then starts a
 * thread that runs the script's $START$ entry and loops. Key presses arrive on the event thread
 * and are reduced to one action code in pendingKey. Every 40 ms the loop repaints synchronously,
 * then hands any waiting action to the dialog or the menu according to mode, and those results
 * call back into the script. The script in turn drives the screen through drawText, whose function
 * number picks a dialog, menu or music operation, and refers to texts and images by number.
 * Painting always ends by copying buffer, so a screen that draws nothing keeps its last frame.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As TextPainter it gives other classes font metrics, white text, wrapping and numbered sprites;
 * as Runnable it is the body of the script thread.
 */
public class DisplayCanvas extends Canvas implements Runnable, TextPainter {

	/**
	 * Set once in the constructor from the full-screen canvas size and read statically elsewhere,
	 * including by tests.
	 */
	static int screenWidth;
	static int screenHeight;

	// 0 = dialog, 1 = game screen, 13 = an event runs (phases 1 and 2)
	int mode;
	int savedMode;
	/**
	 * Only read by paint while mode is 13: 1 clears the soft-label strip, any other value just
	 * marks the menu for a full redraw.
	 */
	int phase;
	/**
	 * Set outside this class; once true, the loop in run ends after its current round.
	 */
	boolean shutdown;

	// font 0 = bold medium, 1 = plain small
	private static final Font[] fonts = {
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };

	private AdvMain midlet;
	MessageDialog dialog;
	OptionMenu menu;
	private MidiPlayer midi;
	ScriptInterpreter script;
	private Image buffer;
	private String[] texts;
	private Hashtable images = new Hashtable();
	/**
	 * Last action code from keyPressed, or -1 for none; volatile because the event thread writes
	 * it and the script thread reads and clears it. Only one is held: a second press before the
	 * loop takes the first replaces it.
	 */
	volatile int pendingKey = -1;

	public DisplayCanvas(AdvMain m) {
		midlet = m;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		buffer = Image.createImage(screenWidth, screenHeight);
		texts = readTexts("/text.txt");
		ScriptInterpreter.canvas = this;
		OptionMenu.canvas = this;
		dialog = new MessageDialog(this, screenWidth, screenHeight);
		menu = new OptionMenu(screenWidth, screenHeight, screenWidth,
				screenHeight / 2, screenWidth < 176);
		midi = new MidiPlayer();
		script = new ScriptInterpreter("/game.bin");
		script.setListener(this);
		// The thread starts last, after every field is set, because run at once invokes the
		// script, which calls drawText and uses dialog, menu and texts.
		m.display.setCurrent(this);
		new Thread(this).start();
	}

	public void run() {
		// $START$ builds the first screen before the key loop begins; keys pressed meanwhile wait
		// in pendingKey.
		script.invoke("$START$");
		// after the key that ends the MIDlet there is no screen left to refresh
		while (!shutdown) {
			// serviceRepaints blocks until paint is done, so each action is handled between
			// finished frames; the key is cleared before handling, so a press during handling
			// waits for the next round.
			refresh();
			sleep(40);
			int action = pendingKey;
			if (action != -1) {
				pendingKey = -1;
				handleAction(action);
			}
		}
	}

	/**
	 * In mode 0 any dialog result other than -1 becomes the first value of $DIALOG$. In mode 1 the
	 * soft-key actions 5 and 6 run $LEFT$ and $RIGHT$, and other actions go to the menu, whose
	 * non-null pair becomes the two values of $ACTION$. In any other mode, such as 13, actions are
	 * dropped.
	 */
	private void handleAction(int action) {
		if (mode == 0) {
			int r = dialog.handleKey(action);
			if (r != -1)
				script.invokeWithArgs("$DIALOG$", r, 0);
		} else if (mode == 1) {
			if (action == 5)
				script.invoke("$LEFT$");
			else if (action == 6)
				script.invoke("$RIGHT$");
			else {
				int[] pick = menu.handleKey(action);
				if (pick != null)
					script.invokeWithArgs("$ACTION$", pick[0], pick[1]);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		// Soft keys are tested by raw code first, -6 giving 5 and -7 giving 6; FIRE, UP, DOWN,
		// LEFT and RIGHT give 0 to 4. Any other key leaves -1 and so never overwrites a waiting
		// action.
		int action = -1;
		if (keyCode == -6)
			action = 5;
		else if (keyCode == -7)
			action = 6;
		else
			switch (getGameAction(keyCode)) {
			case FIRE:
				action = 0;
				break;
			case UP:
				action = 1;
				break;
			case DOWN:
				action = 2;
				break;
			case LEFT:
				action = 3;
				break;
			case RIGHT:
				action = 4;
				break;
			}
		if (action != -1)
			pendingKey = action;
	}

	/**
	 * Only the active screen draws into buffer. In mode 13 phase 1 the menu clears an area sized
	 * from the small font's height plus 2; in other phases nothing is drawn and the menu is only
	 * marked for a full redraw, so the last frame stays until the mode changes.
	 */
	protected void paint(Graphics g) {
		Graphics b = buffer.getGraphics();
		if (mode == 0)
			dialog.paint(b);
		else if (mode == 1)
			menu.paint(b);
		else if (mode == 13 && phase == 1)
			menu.clearArea(b, 0, screenWidth, fontHeight(1) + 2);
		else if (mode == 13)
			menu.invalidate();
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Stops the music and marks the menu to be drawn whole when the canvas is shown again.
	 */
	protected void hideNotify() {
		MidiPlayer.stop();
		menu.invalidate();
	}

	public static void sleep(int ms) {
		try {
			// An interrupt only ends the wait early; it is not passed on.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// native calls of the script: function with its two values a and b
	public int drawText(int function, int a, int b, int unused1, int unused2, int unused3) {
		// Always returns 0, and an unknown function number does nothing.
		switch (function) {
		case 0:
			mode = a;
			// A dialog has drawn over the buffer, so returning to the game screen asks for a full
			// redraw.
			if (a == 1)
				menu.invalidate();
			break;
		case 1:
			AdvMain.exit();
			break;
		case 2:
			// Later calls 3 to 9 then fill a fresh dialog.
			dialog = new MessageDialog(this, screenWidth, screenHeight);
			break;
		case 3:
			dialog.addRow(text(a), b, 4, 0);
			break;
		case 4:
			dialog.setRowLabel(text(a), b);
			break;
		case 5:
			dialog.setHeader(text(a));
			break;
		case 6:
			dialog.setBody(text(a), b, 0);
			break;
		case 7:
			dialog.setFooterLeft(text(a), b);
			break;
		case 8:
			dialog.setFooterRight(text(a), b);
			break;
		case 9:
			dialog.setBackgroundImage(image(a));
			break;
		case 10:
			menu.reset();
			break;
		case 11:
			menu.setTitle(text(a));
			break;
		case 12:
			menu.setMessage(text(a));
			break;
		case 13:
			menu.setIcon(image(a));
			break;
		case 14:
			menu.addClass(text(a));
			break;
		case 15:
			menu.addImage(a, image(b));
			break;
		case 16:
			// b serves both as the text number and as the item's value; the same holds for
			// function 27.
			menu.addItem(a, text(b), b);
			break;
		case 17:
			menu.removeItem(a, b);
			break;
		case 18:
			menu.setImage(image(a));
			break;
		case 19:
			menu.setImageOffset(a, b);
			break;
		case 20:
			menu.hideImage();
			break;
		case 21:
			OptionMenu.footerLeft = text(a);
			OptionMenu.footerRight = text(b);
			break;
		case 22:
			menu.filterGroup(a, b);
			break;
		case 23:
			OptionMenu.defaultText = text(a);
			break;
		case 24:
			menu.addPendingOption(text(a), b);
			break;
		case 25:
			menu.setBaseLabel(text(a));
			break;
		case 26:
			menu.buildPending();
			break;
		case 27:
			menu.setLabel(a, text(b), b);
			break;
		case 28:
			menu.buildDualMenu();
			break;
		case 29:
			MidiPlayer.stop();
			// a names the file, so 3 plays /3.mid; b goes to playLooped after play starts.
			midi.setSource("/" + a + ".mid", 0);
			MidiPlayer.play();
			MidiPlayer.playLooped(b);
			break;
		case 30:
			MidiPlayer.stop();
			break;
		case 31:
			if (a != 0)
				midi.activate();
			else {
				MidiPlayer.stop();
				// State -1 marks the sound as off; a nonzero a turns it on again.
				MidiPlayer.state = -1;
			}
			break;
		}
		return 0;
	}

	public byte[] loadScript(String name) {
		return MidiPlayer.readResource(name, midlet);
	}

	private String text(int id) {
		// Ids start at 0 with the first line of /text.txt; an id past the end throws
		// ArrayIndexOutOfBoundsException.
		return texts[id];
	}

	private String[] readTexts(String name) {
		String all;
		try {
			// A UTF-8 decoding failure is also an IOException, so it too ends construction with a
			// RuntimeException.
			all = new String(loadScript(name), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("Texts failed: " + name);
		}
		// Splitting on \n and cutting a trailing \r gives the same texts from CRLF files; a final
		// newline leaves one more, empty, entry.
		String[] lines = split(all, '\n');
		for (int i = 0; i < lines.length; i++)
			if (lines[i].endsWith("\r"))
				lines[i] = lines[i].substring(0, lines[i].length() - 1);
		return lines;
	}

	// s cut at each sep
	private static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		// Looping while start equals the length keeps an empty last piece: "a b " cut at spaces
		// gives "a", "b", "". Empty input gives one empty piece, and two separators in a row give
		// an empty piece between them.
		while (start <= s.length()) {
			int end = s.indexOf(sep, start);
			if (end < 0)
				end = s.length();
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	// image n is the resource /n.png, loaded once and kept until resetState()
	private Image image(int n) {
		Integer key = new Integer(n);
		Image img = (Image) images.get(key);
		// A missing resource throws a RuntimeException naming the number, and nothing is cached
		// for it.
		if (img == null) {
			try {
				img = Image.createImage("/" + n + ".png");
			} catch (IOException e) {
				throw new RuntimeException("Image failed: " + n);
			}
			images.put(key, img);
		}
		return img;
	}

	public void resetState() {
		// Later uses of an image number load its file again.
		images.clear();
	}

	public int spriteWidth(int n) {
		return image(n).getWidth();
	}

	public int spriteHeight(int n) {
		return image(n).getHeight();
	}

	public void drawSprite(Graphics g, int n, int x, int y) {
		g.drawImage(image(n), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int fontHeight(int id) {
		return fonts[id].getHeight();
	}

	public int textWidth(String s, int id) {
		return fonts[id].stringWidth(s);
	}

	// anchor 0 = left, 1 = centred, 3 = right; always top; the text is white
	public void drawString(int id, Graphics g, String s, int x, int y, int anchor) {
		// Any anchor other than 1 or 3, such as 2, draws left-aligned; the colour is restored
		// afterwards, but the font stays set on g.
		int color = g.getColor();
		int h = Graphics.LEFT;
		if (anchor == 1)
			h = Graphics.HCENTER;
		else if (anchor == 3)
			h = Graphics.RIGHT;
		g.setFont(fonts[id]);
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, Graphics.TOP | h);
		g.setColor(color);
	}

	// the text broken at spaces into lines no wider than width
	public StringBuffer[] wrapText(StringBuffer text, int id, int width) {
		// Each word joins the current line while the line, a space and the word fit in width;
		// otherwise the line is closed. With width fitting "one two three", "four" starts a new
		// line. Width is only checked against an existing line, so a word wider than width stands
		// alone. Repeated spaces give empty words and extra spaces. Empty text gives one empty
		// line, so the result is never empty.
		String[] words = split(text.toString(), ' ');
		Vector lines = new Vector();
		StringBuffer line = null;
		for (int i = 0; i < words.length; i++) {
			if (line != null && textWidth(line + " " + words[i], id) > width) {
				lines.addElement(line);
				line = null;
			}
			if (line == null)
				line = new StringBuffer(words[i]);
			else
				line.append(' ').append(words[i]);
		}
		lines.addElement(line);
		StringBuffer[] out = new StringBuffer[lines.size()];
		lines.copyInto(out);
		return out;
	}
}
