/*
 * Runs the puzzle on its own thread: start builds a PuzzleScreen and a thread whose loop repaints
 * synchronously, ends the game once the puzzle reports next screen 3, and otherwise sleeps the
 * shared frame delay. Key and touch events go straight to that puzzle, so start must come before
 * painting or input. Touches on the soft-key label rectangles, recorded through markLeftKey and
 * markRightKey, become soft-key presses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 全屏画布：主循环运行拼图界面，并转发按键与触摸
public final class Screen extends Canvas implements Runnable {
	public static final int leftSoftKey = -6;
	public static final int rightSoftKey = -7;
	public static final int levelCount = 10;		//k30.hex 的关数
	public static final int backgroundCount = 3;	//背景图 k1.hex 至 k3.hex
	public static int frameDelay;
	public int state;					//1 运行中，3 待暂停
	public boolean keysHighlighted;
	public boolean leftKeyDown;
	public boolean rightKeyDown;
	public int[] leftKey = new int[4];	//左软键标签的位置
	public int[] rightKey = new int[4];
	public PuzzleScreen puzzle;
	public Thread thread;

	public Screen(int state) {
		setFullScreenMode(true);
		this.state = state;
		keysHighlighted = hasPointerEvents();
	}

	public static final void setFrameDelay(int delay) {
		frameDelay = delay;
	}

	public static final int getFrameDelay() {
		return frameDelay;
	}

	public final void start() {
		puzzle = new PuzzleScreen();
		thread = new Thread(this);
		thread.start();
	}

	public final void stop() {
		thread = null;
	}

	public final void run() {
		// The loop ends once stop clears thread or start replaces it, because the running thread
		// then no longer matches.
		while (thread == Thread.currentThread()) {
			// A pending pause request (state 3) is taken once per frame: state returns to 1 and
			// the puzzle gets pause(false).
			if (state == 3) {
				state = 1;
				puzzle.pause(false);
			}
			repaint();
			// serviceRepaints waits until paint has run, so each frame is drawn before the
			// next-screen check and the sleep.
			serviceRepaints();
			if (puzzle.getNextScreen() == 3) {
				GameMain.quit();
			}
			else {
				try {
					Thread.sleep(getFrameDelay());
				}
				catch (InterruptedException e) {
				}
			}
		}
	}

	protected final void paint(Graphics g) {
		puzzle.paint(g);
	}

	protected final void keyPressed(int keyCode) {
		puzzle.keyPressed(keyCode, gameAction(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		puzzle.keyReleased(keyCode, gameAction(keyCode));
	}

	public final int gameAction(int keyCode) {
		// Soft keys map to game action 0, so the puzzle sees them only by their key code.
		return keyCode == leftSoftKey || keyCode == rightSoftKey ? 0 : getGameAction(keyCode);
	}

	public final void markLeftKey(int x, int y, int width, int height) {
		leftKey = new int[] { x, y, width, height };
	}

	public final void markRightKey(int x, int y, int width, int height) {
		rightKey = new int[] { x, y, width, height };
	}

	// 标签只在暂停画面上可点
	public final boolean onKey(int[] key, int x, int y) {
		// A rectangle is x, y, width, height and the test is half-open: key {0, 300, 40, 20}
		// accepts x from 0 to 39 and y from 300 to 319.
		return puzzle.state == 3 && x >= key[0] && y >= key[1] && x < key[0] + key[2] && y < key[1] + key[3];
	}

	protected final void pointerPressed(int x, int y) {
		GameMain.pointer.setPressed(x, y, 1, 0);
		leftKeyDown = onKey(leftKey, x, y);
		rightKeyDown = onKey(rightKey, x, y);
		puzzle.pointerPressed(x, y, false);
	}

	protected final void pointerDragged(int x, int y) {
		GameMain.pointer.setPressed(x, y, 1, 1);
		// With &=, dragging off a label cancels it for the whole gesture, and dragging back onto
		// it does not arm it again.
		leftKeyDown &= onKey(leftKey, x, y);
		rightKeyDown &= onKey(rightKey, x, y);
		puzzle.pointerPressed(x, y, true);
	}

	protected final void pointerReleased(int x, int y) {
		Pointer pointer = GameMain.pointer;
		pointer.setReleased(x, y, 1, pointer.dragged ? 1 : 0);
		// A touch counts as a soft key only if it began and ended on the same label; left is
		// checked first.
		int key = leftKeyDown && onKey(leftKey, x, y) ? leftSoftKey : (rightKeyDown && onKey(rightKey, x, y) ? rightSoftKey : 0);
		leftKeyDown = false;
		rightKeyDown = false;
		// The soft key goes through keyPressed with action 0 and gets no keyReleased; any other
		// release reaches the puzzle with the gesture's drag flag.
		if (key != 0) {
			puzzle.keyPressed(key, 0);
		}
		else {
			puzzle.pointerReleased(x, y, pointer.dragged);
		}
	}
}
