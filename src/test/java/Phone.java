/*
 * Runs once per JVM, on the first use of Phone, and leaves the started game's Screen and
 * PuzzleScreen in static fields shared by every test. The setup saves the record, resets the
 * in-memory values, starts the MIDlet, then waits for the game screen to become current before
 * reading it. After that it swaps in an empty Form, so nothing but frame() paints, always into one
 * off-screen image. The remaining helpers are small steps on this shared state: key and tap input,
 * fixed-time frames, a known board and a known swap.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helper: MicroEmulator's default device without a window (as org.microemu.app.Headless sets it up),
// a saved record of level 2 and high score 77, then GameMain started by the emulator.
public final class Phone {
	public static Screen screen;
	public static PuzzleScreen puzzle;
	public static int startState;
	public static int startLevel;
	public static boolean startShown;
	public static int startHighScore;
	public static Image image;

	static {
		// Resources are loaded through GameMain's class, so the game's files come from the test
		// classpath.
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return GameMain.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common emulator = new Common(context);
		// "--rms memory" selects an in-memory record store, so the record saved below lasts only
		// as long as this JVM.
		emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--usesystemclassloader", "GameMain")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		GameMain.progress = 2;
		GameMain.highScore = 77;
		GameMain.saveState();
		GameMain.progress = 1;
		GameMain.highScore = 0;
		emulator.initMIDlet(true);
		image = Image.createImage(PuzzleScreen.SCREEN_WIDTH, PuzzleScreen.SCREEN_HEIGHT);
		// The MIDlet may make its screen current on another thread, so this polls.
		waitFor(() -> GameMain.screen != null && Display.getDisplay(GameMain.sMain).getCurrent() == GameMain.screen);
		screen = GameMain.screen;
		puzzle = screen.puzzle;
		// Read before the Form replaces the screen.
		startState = puzzle.state;
		startLevel = puzzle.level;
		startShown = Display.getDisplay(GameMain.sMain).getCurrent() == screen;
		// The emulator stops painting the canvas: the tests paint each frame themselves
		Display.getDisplay(GameMain.sMain).setCurrent(new Form(""));
		startHighScore = GameMain.highScore;
	}

	public static void waitFor(BooleanSupplier condition) {
		// Polls up to 100 times at 50 ms, about 5 s, then returns without failing; callers assert
		// afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
			}
		}
	}

	// One frame of 0.1 s of game time, painted into an off-screen image
	public static void frame() {
		// Moving lastTickTime 100 ms into the past makes paint count exactly 0.1 s, however long
		// the test really took.
		puzzle.lastTickTime = System.currentTimeMillis() - 100;
		screen.paint(image.getGraphics());
	}

	public static void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	public static void key(int gameAction) {
		// getKeyCode turns the game action into this device's key code.
		screen.keyPressed(screen.getKeyCode(gameAction));
		screen.keyReleased(screen.getKeyCode(gameAction));
	}

	public static void tap(int x, int y) {
		screen.pointerPressed(x, y);
		// A frame between press and release lets the game handle the press on a painted frame, as
		// on a phone.
		frame();
		screen.pointerReleased(x, y);
		frame();
	}

	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha, so callers compare plain 0xRRGGBB values.
		return rgb[0] & 0xFFFFFF;
	}

	// Level 1 started and playing, on a board without runs: kind (col + 2 * row) % 6
	public static void play() {
		// The fixed seed makes refills repeat from run to run. The next lines clear pause, tap
		// timing and pointer mode left by earlier tests.
		GameMain.random = new Random(7);
		GameMain.paused = false;
		puzzle.lastTapTime = 0;
		puzzle.usingPointer = false;
		puzzle.level = 1;
		puzzle.initLevel(true);
		key(Canvas.FIRE);
		frame();
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				// Neighbours in a row differ by 1 and in a column by 2, so no run of three can
				// form. Column 0 goes 0,2,4,0,2,4 and row 0 goes 0,1,2,3,4,5,0,1.
				Cell.grid[col][row].setState((col + 2 * row) % 6, false);
			}
		}
	}

	// Swapping (2, 4) with (2, 3) lines up kind 5 in row 3; the gems that fall then line up kind 3 in row 3
	public static void lineUp() {
		cell(0, 3).setState(5, false);
		cell(1, 3).setState(5, false);
		cell(2, 4).setState(5, false);
		cell(1, 2).setState(3, false);
		cell(2, 2).setState(3, false);
		cell(3, 3).setState(3, false);
	}

	// From the start cursor (3, 4): select (2, 4), then FIRE on (2, 3)
	public static void swapByKeys() {
		// LEFT moves to (2,4), FIRE selects it, UP moves to (2,3), FIRE swaps, and one frame
		// starts the swap.
		key(Canvas.LEFT);
		key(Canvas.FIRE);
		key(Canvas.UP);
		key(Canvas.FIRE);
		frame();
	}

	public static void settle() {
		// Stops once the board is idle and the flash is over, or after 300 frames.
		for (int i = 0; i < 300 && (puzzle.boardState != 0 || Cell.flashTimer > 0); i++) {
			frame();
		}
	}

	public static Cell cell(int col, int row) {
		return Cell.grid[col][row];
	}

	public static int kind(int col, int row) {
		return Cell.grid[col][row].kind;
	}
}
