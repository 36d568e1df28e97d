/*
 * Entry point of the MIDlet. The constructor reads billing settings from the application
 * descriptor and falls back to built-in values. The first instance also creates the shared random
 * source, resource loader and GameView canvas, and starts a thread on run. run shows the canvas,
 * waits until it is current, then hands control to the canvas loop; when that loop returns or
 * throws an Exception, the MIDlet destroys itself. showError shows an alert and blocks its caller
 * for five seconds.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet implements Runnable {
	static String smsChannel, smsNumber, smsOpCode, smsPriceId,
			smsPriceText, smsGameId;
	public static String friendNumber;
	public static int numberLength;
	public static Main instance;
	private Thread thread;
	public static GameView canvas;
	public static String version;
	public static Random random;
	public static String errorSuffix;
	public static ResourceLoader packLoader;
	public static Main lastInstance;

	static {
		Main.friendNumber = "";
		Main.numberLength = 11;
		Main.errorSuffix = null;
	}

	public Main() {
		// getAppProperty yields null for a key the descriptor lacks, so each value below is
		// checked for both null and empty.
		Main.smsChannel = this.getAppProperty("SMS-Channel");
		Main.smsNumber = this.getAppProperty("SMS-Number");
		Main.smsOpCode = this.getAppProperty("SMS-OpCode");
		Main.smsPriceId = this.getAppProperty("SMS-PriceId");
		Main.smsPriceText = this.getAppProperty("SMS-PriceTxt");
		Main.smsGameId = this.getAppProperty("SMS-GameId");
		// fall back to built-in billing settings when the descriptor has none
		if (Main.smsChannel == null || Main.smsChannel.length() <= 0) {
			Main.smsChannel = "03E";
		}
		if (Main.smsNumber == null || Main.smsNumber.length() <= 0) {
			Main.smsNumber = "10000000";
		}
		if (Main.smsOpCode == null || Main.smsOpCode.length() <= 0) {
			Main.smsOpCode = "YX";
		}
		if (Main.smsPriceId == null || Main.smsPriceId.length() <= 0) {
			Main.smsPriceId = "15";
		}
		if (Main.smsPriceText == null || Main.smsPriceText.length() <= 0) {
			Main.smsPriceText = "1.5\u5143";
		}
		if (Main.smsGameId == null || Main.smsGameId.length() <= 0) {
			Main.smsGameId = "GAME_ID_PLACEHOLDER";
		}
		// Only the first constructed instance builds shared state and starts the thread; any later
		// instance only becomes lastInstance.
		if (Main.instance == null) {
			Main.instance = this;
			Main.version = this.getAppProperty("MIDlet-Version");
			Main.random = new Random();
			Main.packLoader = new ResourceLoader();
			Main.canvas = new GameView();
			this.thread = new Thread(this);
			this.thread.start();
			this.thread.setPriority(5);
		}
		Main.lastInstance = this;
	}

	protected final void startApp() throws MIDletStateChangeException {
	}

	protected final void destroyApp(final boolean unconditional)
			throws MIDletStateChangeException {
		this.instance = null;
		this.thread = null;
		this.random = null;
		this.canvas = null;
		Display.getDisplay(this).setCurrent(null);
		this.notifyDestroyed();
	}

	protected final void pauseApp() {
		// Marks the view hidden and stops the current audio before the view handles the lost
		// focus.
		GameView.hiddenFlag = true;
		AudioManager.stopCurrent();
		GameView.handleFocusLost();
		System.out.println("pauseApp()");
	}

	public final void run() {
		try {
			if (Main.canvas != null) {
				// The fixed seed makes the random sequence the same on every run.
				Main.random.setSeed(1234L);
				Display.getDisplay(this).setCurrent(Main.canvas);
				// wait until the canvas is actually shown
				while (Display.getDisplay(this).getCurrent() != Main.canvas) {
					Thread.yield();
				}
				Main.canvas.reset();
				Main.canvas.runLoop();
			}
		} catch (Exception ex) {
			showError(new StringBuffer("Main.run(): ").append(
					ex.toString()).toString());
		}
		// Reached after the loop returns normally or after a caught exception's alert, so either
		// path ends the MIDlet.
		try {
			this.destroyApp(true);
		} catch (MIDletStateChangeException ex2) {
		}
	}

	public static final void showError(final String text) {
		String message = text;
		// With suffix "s", the text "Main.run(): x" becomes "Main.run(): x (s)".
		if (Main.errorSuffix != null) {
			message = new StringBuffer(String.valueOf(message)).append(" (").append(
					Main.errorSuffix).append(")").toString();
		}
		final Alert alert = new Alert("Error", message, null, AlertType.ERROR);
		Display.getDisplay(Main.instance).setCurrent(alert);
		try {
			// The sleep holds the calling thread so the alert stays visible before run goes on to
			// destroyApp.
			Thread.sleep(5000L);
		} catch (Exception ex) {
		}
	}
}
