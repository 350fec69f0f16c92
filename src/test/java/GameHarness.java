import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: MicroEmulator's lcdui without a display, the game's iApp and a new GameCanvas,
 * driven frame by frame with real key events, as the MIDlet's loop drives it.
 */
final class GameHarness {
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static GameCanvas canvas;
	private static Graphics screen;

	static GameCanvas newGame() {
		// The device and MIDlet are set up once per JVM. Later games only reset the statics below.
		if (screen == null) {
			EmulatorContext context = new EmulatorContext() {
				DisplayComponent displayComponent = new NoUiDisplayComponent();
				InputMethod inputMethod = new J2SEInputMethod();
				DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				public java.io.InputStream getResourceAsStream(String name) {
					return getClass().getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			J2SEDevice device = new J2SEDevice();
			device.init(context);
			DeviceFactory.setDevice(device);
			// iApp is made here so that iApp.app exists before any canvas or loader needs it.
			MIDletBridge.setCurrentMIDlet(new iApp());
			screen = Image.createImage(320, 240).getGraphics();
		}
		// These statics outlive a GameCanvas, so each game resets them so that one test's state
		// cannot reach the next.
		GameCanvas.clearKeys();
		GameCanvas.gameState = 0;
		GameCanvas.battleWon = false;
		GameCanvas.hasRevive = false;
		GameCanvas.reviveDisabled = false;
		GameCanvas.annihilateRequested = false;
		GameCanvas.stoneDropEnabled = false;
		GameCanvas.keyCheat = false;
		// Every game starts with the same rolls.
		seed(1);
		canvas = new GameCanvas();
		return canvas;
	}

	/** Makes GraphicsUtil's rolls repeatable. */
	static void seed(long seed) {
		try {
			Field random = GraphicsUtil.class.getDeclaredField("random");
			random.setAccessible(true);
			// This replaces the static Random, so every roll after it follows from the seed. A
			// renamed field fails loudly.
			random.set(null, new Random(seed));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** One pass of the game loop: update, then paint. */
	static void frame() {
		canvas.update();
		canvas.paint(screen);
	}

	/** Paints the current frame once and returns every string drawn, one a line. */
	static String screen() {
		final StringBuilder text = new StringBuilder();
		J2SEMutableImage image = new J2SEMutableImage(320, 240);
		Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
		awt.setClip(0, 0, 320, 240);
		// Only drawString calls are recorded; text drawn any other way is missed.
		Graphics g = new J2SEDisplayGraphics(awt, image) {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
				super.drawString(s, x, y, anchor);
			}
		};
		// Painting without update leaves the game's state where it was.
		canvas.paint(g);
		return text.toString();
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
	}

	/** Runs frames until the condition holds; fails after max frames. */
	static void until(BooleanSupplier condition, int max, String what) {
		for (int i = 0; i < max; i++) {
			if (condition.getAsBoolean())
				return;
			frame();
		}
		// The condition is checked once more after the last of max frames.
		if (!condition.getAsBoolean())
			throw new AssertionError("never happened: " + what);
	}

	/** A key press and release, with a frame in between, as a player taps a key. */
	static void press(int keyCode) {
		// The frame in between lets update see the key held, and the frame after lets it see the
		// release.
		canvas.keyPressed(keyCode);
		frame();
		canvas.keyReleased(keyCode);
		frame();
	}

	static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++)
			press(keyCode);
	}

	static int key(int gameAction) {
		// Key codes come from the device's own mapping for the game action.
		return canvas.getKeyCode(gameAction);
	}

	static void fire() {
		press(key(Canvas.FIRE));
	}

	static void up() {
		press(key(Canvas.UP));
	}

	static void down() {
		press(key(Canvas.DOWN));
	}

	static void left() {
		press(key(Canvas.LEFT));
	}

	static void right() {
		press(key(Canvas.RIGHT));
	}

	static void softLeft() {
		press(SOFT_LEFT);
	}

	static void softRight() {
		press(SOFT_RIGHT);
	}

	/** Picks menu entry index from the canvas's menu with the keys. */
	static void openMenu(int index) {
		// The index must be one the menu reaches by moving down, or this loop never ends.
		if (GameCanvas.gameState != 0)
			throw new AssertionError("not on the menu: " + GameCanvas.gameState);
		while (canvas.menuIndex != index)
			down();
		fire();
	}
}
