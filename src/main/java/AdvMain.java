/*
 * Runs the MIDlet lifecycle around one static DisplayCanvas: startApp creates it or shows it
 * again, pauseApp and destroyApp signal it, and exit shuts down through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AdvMain extends MIDlet {

	public static AdvMain instance;

	Display display;
        
        static DisplayCanvas canvas;
	String appVersion;

	public void startApp() throws MIDletStateChangeException {
		try {
			try {
				appVersion = getAppProperty("MIDlet-Version");
			} catch (Exception e) {
			}
			display = Display.getDisplay(this);
			instance = this;

			// Because canvas is static it outlives a pause, so a later start reuses it and makes
			// it current again instead of building another.
			if (canvas == null)
				canvas = new DisplayCanvas(this);
			else {
				canvas.hideNotify();
				display.setCurrent(canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		canvas.shutdown = true;
		if (unconditional) {
			Display.getDisplay(this).setCurrent(null);
			canvas = null;
			
		} else {
			DisplayCanvas.sleep(1000);
		}
	}

	/**
	 * Works only after startApp has set instance; instance is cleared last because both calls
	 * before it go through it.
	 */
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
