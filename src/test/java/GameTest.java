/*
 * Plays the game through the emulator that Phone starts, driving keys, taps and frames and
 * checking board kinds, PuzzleScreen fields, painted pixels and the saved record. Every test
 * shares one Screen, PuzzleScreen and board as static state. Tests that need a running level
 * therefore start over with Phone.play() or with their own initLevel, and tests that change
 * Config.debug or GameMain.progress put the value back. The later tests each pin down one rule:
 * run length, swap-back, cursor wrap, text lookup, save capping and sprite decoding.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The game as played, through GameMain as MicroEmulator starts it, its Screen, the PuzzleScreen and Cell's board
public class GameTest {
	static Screen screen = Phone.screen;
	static PuzzleScreen puzzle = Phone.puzzle;

	static int savedInt(int index) throws Exception {
		// The record is read as big-endian ints, 4 bytes each, so index 1 is the int at offset 4;
		// the tests find progress at index 0 and the high score at index 1.
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(GameMain.loadRecord("rms_data")));
		input.skipBytes(index * 4);
		return input.readInt();
	}

	@Test
	public void startShowsIntroWithBlinkingPrompt() {
		// These were captured in Phone's setup, before any test touched the shared puzzle.
		assertEquals(0, Phone.startState);
		assertTrue(Phone.startShown);
		puzzle.initLevel(true);
		Phone.frame();
		// The same pixel must differ between two consecutive frames, so the prompt there blinks.
		int first = Phone.pixel(60, 114);
		Phone.frame();
		assertNotEquals(first, Phone.pixel(60, 114));
		assertEquals(200, Screen.getFrameDelay());
	}

	@Test
	public void savedProgressStartsAtSavedLevelAndHighScore() {
		// Phone saved 2 and 77 but reset the fields to 1 and 0 before the start, so these values
		// prove the record was loaded.
		assertEquals(2, Phone.startLevel);
		assertEquals(77, Phone.startHighScore);
	}

	@Test
	public void fireStartsLevelAndTimerCountsDown() {
		puzzle.level = 1;
		puzzle.initLevel(true);
		Phone.key(Canvas.FIRE);
		Phone.frame();
		assertEquals(2, puzzle.state);
		int time = puzzle.timeLeft;
		Phone.frames(10);
		// Each frame is 0.1 s of game time and takes 1638 units off the timer, so ten frames take
		// off 16380.
		assertEquals(time - 10 * 1638, puzzle.timeLeft);
		assertEquals(0xFFFFFF, Phone.pixel(PuzzleScreen.TIMER_LEFT, PuzzleScreen.HUD_TOP));
		assertEquals(0xFFFFFF, Phone.pixel(PuzzleScreen.SCREEN_WIDTH - PuzzleScreen.HUD_MARGIN - 9, PuzzleScreen.HUD_TOP));
	}

	@Test
	public void keypadSwapClearsRefillsAndCascades() {
		Phone.play();
		Phone.lineUp();
		Phone.swapByKeys();
		// After the swap, (2,3) holds the kind 5 that lineUp put at (2,4); settling clears that
		// run and the kind 3 run that falls in after it, at least 6 gems.
		assertEquals(5, Phone.kind(2, 3));
		Phone.settle();
		assertTrue(puzzle.matchedCount >= 6);
		for (int i = 0; i < 64; i++) {
			assertTrue(Phone.kind(i % 8, i / 8) < 6);
		}
		// Frames whose times add up to the flash exactly still refill
		Phone.play();
		Phone.cell(0, 0).setState(5, false);
		Phone.cell(1, 0).setState(5, false);
		Phone.cell(2, 0).setState(5, false);
		assertTrue(Phone.cell(1, 0).clearMatches(false));
		// Sixteen steps of 1024 add up to 16384 with no extra time left over.
		for (int i = 0; i < 16; i++) {
			Cell.updateBoard(Phone.image.getGraphics(), 1024);
		}
		Phone.frame();
		assertTrue(Phone.kind(1, 0) < 6);
	}

	@Test
	public void touchDragAndTapTapSwap() {
		Phone.play();
		// Cells are 21 px apart, so this is the centre of column 2, row 4, and dragging up 21 px
		// reaches row 3. On the play board, (2,4) holds (2+8)%6 = 4 and (2,3) holds (2+6)%6 = 2.
		// The swap forms no run, so settling restores the 2.
		int x = PuzzleScreen.BOARD_LEFT + 2 * 21 + 10;
		int y = PuzzleScreen.BOARD_TOP + 4 * 21 + 10;
		screen.pointerPressed(x, y);
		Phone.frame();
		screen.pointerDragged(x, y - 21);
		Phone.frame();
		screen.pointerReleased(x, y - 21);
		Phone.frame();
		assertEquals(4, Phone.kind(2, 3));
		Phone.settle();
		assertEquals(2, Phone.kind(2, 3));
		Phone.tap(x, y);
		Phone.tap(x, y - 21);
		assertEquals(4, Phone.kind(2, 3));
	}

	@Test
	public void fourInARowLeavesHighlightedGemThatClearsItsNeighbours() {
		Phone.play();
		Phone.lineUp();
		// With (3,3) also set to kind 5, the swap makes a run of four across columns 0 to 3 of row
		// 3.
		Phone.cell(3, 3).setState(5, false);
		Phone.swapByKeys();
		Phone.settle();
		Cell special = Phone.cell(2, 3);
		assertTrue(special.highlighted);
		assertEquals(5, special.kind);
		Phone.cell(0, 3).setState(5, false);
		Phone.cell(1, 3).setState(5, false);
		assertTrue(special.clearMatches(false));
		Cell.processRecycled();
		// Clearing the highlighted gem also clears cells touching it, diagonals included, while
		// (4,3), two columns away, stays.
		assertTrue(Phone.cell(3, 2).respawn && Phone.cell(3, 4).respawn && Phone.cell(2, 4).respawn);
		assertFalse(Phone.cell(4, 3).respawn);
	}

	@Test
	public void clearedGemsAddProgressAndTime() {
		Phone.play();
		Phone.lineUp();
		Phone.swapByKeys();
		int time;
		do {
			// time is saved before each frame, so after the loop it holds the value from just
			// before the frame that counted the matches. The bonus added is matchTimeBonus[0]
			// shifted left by 12. Three gems against a target of 40 would give 300/40 = 7 percent.
			time = puzzle.timeLeft;
			Phone.frame();
		}
		while (puzzle.matchedCount == 0 && puzzle.timeLeft > 0);
		assertEquals(3, puzzle.matchedCount);
		assertEquals(300 / puzzle.targetCount, puzzle.progressPercent);
		assertEquals(time + (puzzle.matchTimeBonus[0] << 12), puzzle.timeLeft);
	}

	@Test
	public void levelCompleteTurnsTimeIntoScoreAndGoesOn() throws Exception {
		Phone.play();
		int progress = GameMain.progress;
		// A target of 3 lets the single run of three finish the level.
		puzzle.targetCount = 3;
		Phone.lineUp();
		Phone.swapByKeys();
		for (int i = 0; i < 300 && puzzle.state != 4; i++) {
			Phone.frame();
		}
		assertEquals(4, puzzle.state);
		// Shifted right by 14, the time left is zero, so under 16384 units remain once it has been
		// turned into score.
		assertEquals(0, puzzle.timeLeft >> 14);
		assertTrue(puzzle.score > 0);
		assertEquals(progress + 1, savedInt(0));
		Phone.key(Canvas.FIRE);
		assertEquals(5, puzzle.state);
		Phone.key(Canvas.FIRE);
		Phone.frame();
		Phone.frame();
		assertEquals(0, puzzle.state);
		assertEquals(2, puzzle.level);
	}

	@Test
	public void timeUpEndsGameSavesHighScoreAndFireRestarts() throws Exception {
		Phone.play();
		puzzle.score = GameMain.highScore + 500;
		// 1000 is less than the 1638 one frame takes, so time runs out within two frames.
		puzzle.timeLeft = 1000;
		Phone.frames(2);
		assertEquals(8, puzzle.state);
		assertEquals(puzzle.score, GameMain.highScore);
		assertEquals(puzzle.score, savedInt(1));
		Phone.key(Canvas.FIRE);
		Phone.frame();
		assertEquals(0, puzzle.state);
		assertEquals(0, puzzle.score);
		assertEquals(1, puzzle.level);
	}

	@Test
	public void softKeyDoubleTapAndPauseAppPause() {
		Phone.play();
		screen.keyPressed(Screen.leftSoftKey);
		assertEquals(3, puzzle.state);
		screen.keyPressed(Screen.leftSoftKey);
		assertEquals(2, puzzle.state);
		// One tap at the top does nothing; a second tap soon after toggles pause.
		Phone.tap(88, 5);
		assertEquals(2, puzzle.state);
		Phone.tap(88, 5);
		assertEquals(3, puzzle.state);
		screen.keyPressed(Screen.leftSoftKey);
		((GameMain)GameMain.sMain).pauseApp();
		// pauseApp takes effect on another thread, so the test polls; after startApp the game must
		// stay paused until the soft key is pressed.
		Phone.waitFor(() -> puzzle.state == 3);
		assertEquals(3, puzzle.state);
		((GameMain)GameMain.sMain).startApp();
		Phone.waitFor(() -> screen.state == 1);
		Phone.frame();
		assertEquals(3, puzzle.state);
		screen.keyPressed(Screen.leftSoftKey);
		Phone.frame();
		assertEquals(2, puzzle.state);
	}

	@Test
	public void tappingPauseLabelHighlightsItAndResumes() {
		Phone.play();
		screen.keyPressed(Screen.leftSoftKey);
		Phone.frame();
		Phone.frame();
		screen.pointerPressed(3, 203);
		Phone.frame();
		// The label blinks, so one more frame is painted when blinkOn is set, and the highlight is
		// checked on a frame drawn with blinkOn off.
		if (puzzle.blinkOn) {
			Phone.frame();
		}
		assertEquals(0x000000, Phone.pixel(2, 200));
		screen.pointerReleased(3, 203);
		assertEquals(2, puzzle.state);
	}

	@Test
	public void debugBuildSkipsLevelByStarOrCornerTap() {
		Phone.play();
		// Without the debug flag the star key leaves the level running.
		screen.keyPressed(Canvas.KEY_STAR);
		assertEquals(2, puzzle.state);
		Config.debug = true;
		try {
			screen.keyPressed(Canvas.KEY_STAR);
			assertEquals(4, puzzle.state);
			Phone.play();
			Phone.tap(5, 5);
			assertEquals(4, puzzle.state);
		}
		finally {
			// Put back even on failure, because the flag is static and shared by every test.
			Config.debug = false;
		}
	}

	// The rules that play rests on

	@Test
	public void runOfThreeClearsAndRunOfTwoDoesNot() {
		Phone.play();
		// Row 0 of the play board holds kinds 0 to 5, so (3,0) holds 3 and does not extend the run
		// of 5.
		Phone.cell(0, 0).setState(5, false);
		assertFalse(Phone.cell(1, 0).clearMatches(false));
		Phone.cell(1, 0).setState(5, false);
		assertFalse(Phone.cell(1, 0).clearMatches(false));
		Phone.cell(2, 0).setState(5, false);
		assertTrue(Phone.cell(1, 0).clearMatches(false));
		assertTrue(Phone.cell(0, 0).respawn && Phone.cell(2, 0).respawn);
		assertFalse(Phone.cell(3, 0).respawn || Phone.cell(1, 1).respawn);
		Phone.cell(4, 2).setState(3, false);
		Phone.cell(4, 3).setState(3, false);
		assertFalse(Phone.cell(4, 3).clearMatches(false));
		Phone.cell(4, 4).setState(3, false);
		assertTrue(Phone.cell(4, 3).clearMatches(false));
		assertTrue(Phone.cell(4, 2).respawn && Phone.cell(4, 4).respawn);
	}

	@Test
	public void swapWithoutMatchSwapsBack() {
		Phone.play();
		// Without lineUp, the swap brings kind 4 into (2,3), forms no run, and is undone within
		// six frames.
		Phone.swapByKeys();
		assertEquals(4, Phone.kind(2, 3));
		Phone.frames(6);
		assertEquals(0, puzzle.boardState);
		assertEquals(2, Phone.kind(2, 3));
		assertEquals(4, Phone.kind(2, 4));
		assertEquals(0, puzzle.matchedCount);
	}

	@Test
	public void cursorWrapsAtBothEdges() {
		Phone.play();
		// Starting from cursor (3,4), three LEFT presses and four UP presses reach (0,0). The
		// values are pixel offsets, so wrapping lands on the last cell at 7*21 = 147.
		for (int i = 0; i < 3; i++) {
			Phone.key(Canvas.LEFT);
		}
		for (int i = 0; i < 4; i++) {
			Phone.key(Canvas.UP);
		}
		assertEquals(0, puzzle.gemCursorCol);
		assertEquals(0, puzzle.gemCursorRow);
		Phone.key(Canvas.LEFT);
		Phone.key(Canvas.UP);
		assertEquals(147, puzzle.gemCursorCol);
		assertEquals(147, puzzle.gemCursorRow);
		Phone.key(Canvas.RIGHT);
		Phone.key(Canvas.DOWN);
		assertEquals(0, puzzle.gemCursorCol);
		assertEquals(0, puzzle.gemCursorRow);
	}

	@Test
	public void readLinePicksEntryBetweenSemicolons() {
		// Entry 4 is empty, so two separators sit next to each other.
		assertEquals("", GameMain.readText(4));
		assertEquals("RESUME", GameMain.readText(5));
		assertEquals("QUIT", GameMain.readText(15));
	}

	@Test
	public void saveStateCapsUnlockedLevels() {
		int progress = GameMain.progress;
		GameMain.progress = 50;
		GameMain.saveState();
		GameMain.progress = progress;
		// The in-memory progress is restored first, and the cap is still checked after.
		assertEquals(Screen.levelCount + 1, GameMain.unlocked);
	}

	@Test
	public void spriteFramesWidthsTransparencyAndPalettes() {
		Sprite cursor = Sprite.fromFile("/k21.hex");
		assertEquals(23, cursor.getWidth());
		assertEquals(23, cursor.getHeight());
		int[] rgb = new int[2];
		// (10,0) in the first frame is opaque white, and (10,10) has alpha 0, so it uses palette
		// index 0.
		cursor.toImage(0).getRGB(rgb, 0, 2, 10, 0, 2, 1);
		assertEquals(0xFFFFFFFF, rgb[0]);
		cursor.toImage(0).getRGB(rgb, 0, 2, 10, 10, 2, 1);
		assertEquals(0, rgb[0] >>> 24);
		puzzle.cursorSprites[15].toImage(0).getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFFF7F7F7, rgb[0]);
		assertEquals(GameMain.readText(19).length(), GameMain.font.widths.length);
		GameMain.highlightFont.toImage(0).getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF000000, rgb[0]);
	}
}
