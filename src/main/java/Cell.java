/*
 * Runs an 8x8 match-three board of Cell objects kept in the static grid, indexed grid[col][row].
 * clearMatches recycles runs of three or more. A highlighted cell caught in a run is queued, and
 * processRecycled spreads the clearing to its eight neighbours. animateFall turns recycled cells
 * empty, and once flashTimer runs out, startFall drops cells down each column and spawns new ones
 * above. updateBoard drives this each frame and draws sparkle and pulse overlays in a shuffled
 * cell order, while paintBoard repaints only what is dirty; vertical positions are fixed-point
 * with 14 fractional bits.
 */
import javax.microedition.lcdui.Graphics;

public class Cell
{
	/**
	 * Tile frame offsets that drawWave adds to a cell's kind; pulse frames go on highlighted
	 * cells, sparkle frames on the rest.
	 */
	public static final byte[] pulseFrames = new byte[] { 35, 42, 49, 56, 49, 42, 35 };
	public static final byte[] sparkleFrames = new byte[] { 7, 14, 21, 14, 7 };
	public int kind;					//种类，6 表示空位
	public int baseKind;				//原始类型
	public int col;						//列
	public int row;						//行
	/**
	 * Fixed-point with 14 fractional bits: posY >> 14 is the pixel row being drawn, and it equals
	 * screenY once the cell has landed.
	 */
	public long posY;					//掉落高度
	public long velocity;				//掉落速度
	public int screenX;					//屏幕位置
	public int screenY;					//屏幕位置
	public boolean respawn;
	public boolean highlighted;			//高亮状态
	public boolean pendingMark;			//标记开
	public boolean needsCheck;
	public boolean redraw;
	public Cell next;					//回收队列中的下一个

	public static int pulsePhase;		//脉动相位
	/**
	 * Random permutation of the values 1..64; an entry minus one is a grid position, with the
	 * column in its high three bits and the row in its low three.
	 */
	public static byte[] shuffleOrder;
	public static Cell[][] grid;		//棋盘格子
	public static Cell recycleHead;		//回收队列
	public static int spawnCount;		//生成个数
	public static long pulseTimer;
	public static long flashTimer;
	public static long waveTimer;
	public static Sprite tiles;
	public static boolean backdropDirty;	//背面图
	public static boolean boardDirty;
	public static boolean scanNeeded;
	public static int waveFrame;		//波浪序号

	public Cell(int col, int row) {
		this.kind = -1;
		this.respawn = false;
		this.highlighted = false;
		this.needsCheck = false;
		this.redraw = false;
		this.next = null;
		this.col = col;
		this.row = row;
		// Cells sit on a 21-pixel pitch, so column 2, row 3 is 42 and 63 pixels from the board's
		// corner.
		this.screenX = PuzzleScreen.BOARD_LEFT + col * 21;
		this.screenY = PuzzleScreen.BOARD_TOP + row * 21;
		this.posY = this.screenY << 14;
	}

	static {
		grid = new Cell[8][8];
		spawnCount = 0;
		flashTimer = 0L;
		scanNeeded = false;
		backdropDirty = true;
		boardDirty = true;
		waveFrame = 32;
		pulsePhase = 0;
		recycleHead = null;
	} 

	/**
	 * waveIndex can reach 119 (pulsePhase 63 plus offset 56), so one subtraction of 64 brings it
	 * back into range. The frame index is frames.length * timer / period, which stays below
	 * frames.length while timer < period: timer 2457 of 4915 on the five sparkle frames gives
	 * index 2, offset 21.
	 */
	public static final void drawWave(Graphics graphics, int waveIndex, byte[] frames, long timer, long period, boolean highlighted) {
		if (waveIndex >= 64) {
			waveIndex -= 64;
		}
		int gridPos = Cell.shuffleOrder[waveIndex] - 1;
		Cell cell = Cell.grid[gridPos >> 3][gridPos & 7];
		if (cell.highlighted == highlighted) {
			Cell.tiles.draw(graphics, cell.kind + frames[(int)(frames.length * timer / period)], cell.screenX, (int)(cell.posY >> 14));
		}
	} 

	/**
	 * Each run count includes this cell twice, once per direction, so a count above 3 means a run
	 * of at least three: the middle cell of three in a row gives 2 + 2 = 4. A count above 4 (a run
	 * of four or more) also sets pendingMark, and any match starts the 16384-unit flash countdown
	 * that updateBoard waits out before dropping cells.
	 */
	public final boolean clearMatches(boolean mark) {
		int hRun = horizontalRun();
		int vRun = verticalRun();
		if (hRun > 3) {
			recycleRunLeft(kind);
			recycleRunRight(kind);
		}
		if (vRun > 3) {
			recycleRunUp(kind);
			recycleRunDown(kind);
		}
		if (hRun > 4 || vRun > 4) {
			pendingMark = mark;
		}
		if (hRun > 3 || vRun > 3) {
			Cell.flashTimer = 16384L;
			return true;
		}
		return false;
	} 

	/**
	 * Turns a mark left by clearMatches into the highlighted state.
	 */
	public final void commitMark() {
		if (pendingMark) {
			pendingMark = false;
			highlighted = true;
		}
	}

	/**
	 * Counts consecutive cells of the given kind from here downward, stopping at the board edge or
	 * the first different kind; runLeft, runRight and runUp do the same in their directions.
	 */
	public final int runDown(int kind, int length) {
		if (kind == this.kind) {
			length++;
			if (row < 7) {
				return grid[col][row + 1].runDown(kind, length);
			}
		}
		return length;
	} 

	public final int horizontalRun() {
		return runLeft(kind, 0) + runRight(kind, 0);
	}

	public final int runLeft(int kind, int length) {
		if (kind == this.kind) {
			length++;
			if (col > 0) {
				return grid[col - 1][row].runLeft(kind, length);
			}
		}
		return length;
	} 

	public final int runRight(int kind, int length) {
		if (kind == this.kind) {
			length++;
			if (col < 7) {
				return grid[col + 1][row].runRight(kind, length);
			}
		}
		return length;
	} 

	public final int runUp(int kind, int length) {
		if (kind == this.kind) {
			length++;
			if (row > 0) {
				return grid[col][row - 1].runUp(kind, length);
			}
		}
		return length;
	} 

	public final int verticalRun() {
		return runUp(kind, 0) + runDown(kind, 0);
	} 

	/**
	 * Recycles up to eight surrounding cells, checking each edge so no index leaves 0..7.
	 */
	public final void recycleNeighbors() {
		if (col > 0) {
			grid[col - 1][row].recycle();
			if (row > 0) {
				grid[col - 1][row - 1].recycle();
			}
			if (row < 7) {
				grid[col - 1][row + 1].recycle();
			}
		}
		if (col < 7) {
			grid[col + 1][row].recycle();
			if (row > 0) {
				grid[col + 1][row - 1].recycle();
			}
			if (row < 7) {
				grid[col + 1][row + 1].recycle();
			}
		}
		if (row > 0) {
			grid[col][row - 1].recycle();
		}
		if (row < 7) {
			grid[col][row + 1].recycle();
		}
	} 

	/**
	 * recycle appends to the tail of this same list, so highlighted neighbours reached here are
	 * visited later in the same loop, letting clearing chain across touching highlighted cells.
	 * Each cell joins at most once, because recycle clears highlighted.
	 */
	public static final void processRecycled() {
		for (Cell cell = recycleHead; cell != null; cell = cell.next) {
			cell.recycleNeighbors();
		}
		recycleHead = null;
	} 

	public final int getKind() {
		return kind;
	} 

	/**
	 * Marks the cell to become empty on its next animateFall. Only a highlighted cell is queued,
	 * and the tail walk keeps the queue in arrival order.
	 */
	public final void recycle() {
		respawn = true;
		if (highlighted) {
			if (recycleHead != null) {
				Cell cell;
				for (cell = recycleHead; cell.next != null; cell = cell.next) {
				}
				cell.next = this;
			} 
			else {
				recycleHead = this;
			}
			next = null;
			highlighted = false;
		}
	} 

	/**
	 * Recycles this cell and carries on down while the kind keeps matching; the other recycleRun
	 * methods follow the same pattern.
	 */
	public final void recycleRunDown(int kind) {
		if (kind != this.kind) {
			return;
		}
		recycle();
		if (row < 7) {
			grid[col][row + 1].recycleRunDown(kind);
		}
	}

	public final void recycleRunLeft(int kind) {
		if (kind != this.kind) {
			return;
		}
		recycle();
		if (col > 0) {
			grid[col - 1][row].recycleRunLeft(kind);
		}
	}

	public final void recycleRunRight(int kind) {
		if (kind != this.kind) {
			return;
		}
		recycle();
		if (col < 7) {
			grid[col + 1][row].recycleRunRight(kind);
		}
	}

	public final void recycleRunUp(int kind) {
		if (kind != this.kind) {
			return;
		}
		recycle();
		if (row > 0) {
			grid[col][row - 1].recycleRunUp(kind);
		}
	}

	/**
	 * Rows are filled top to bottom and left to right. Unfilled cells still hold kind -1, which no
	 * random kind 0..5 matches, so fillWithoutRuns only compares against cells already set.
	 */
	public static final void initBoard(boolean reset) {
		if (reset) {
			if (tiles == null) {
				tiles = Sprite.loadVariant("/k20.hex", 0);
			} 
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					grid[j][i] = new Cell(j, i);
				} 
			} 
		} 
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (reset) {
					grid[j][i].fillWithoutRuns();
				} 
				grid[j][i].redraw = true;
			} 
		} 
		shuffleOrder = new byte[64];
		// Each value j+1 goes into a random free slot, probing forward with wrap-around; values
		// start at 1 because 0 marks a free slot.
		for (int j = 0; j < 64;) {
			int shuffleIdx = GameMain.randomInt(64);

			for (boolean shuffleDone = false; !shuffleDone;) {
				if (shuffleOrder[shuffleIdx] > 0) {
					shuffleIdx++;
					if (shuffleIdx >= 64) {
						shuffleIdx = 0;
					}
				} else {
					shuffleOrder[shuffleIdx] = (byte)(j + 1);
					shuffleDone = true;
					j++;
				}
			}
		}

		backdropDirty = true;
	}

	/**
	 * A recycled cell becomes empty (kind 6) before anything else. While above its slot, it gains
	 * 500*dt velocity per call and moves velocity*dt >> 14; on reaching or passing screenY it
	 * snaps to it exactly and stops. Returns true only while the cell is still falling.
	 */
	public final boolean animateFall(Graphics graphics, long dt) {
		if (respawn) {
			respawn = false;
			spawnCount++;
			kind = 6;
			redraw = true;
			boardDirty = true;
		}
		if (posY >> 14 < screenY) {
			velocity += 500L * dt;
			posY += velocity * dt >> 14;
			if (posY >> 14 >= screenY) {
				posY = screenY << 14;
				velocity = 0L;
				redraw = true;
				boardDirty = true;
			} 
			tiles.draw(graphics, highlighted ? kind + 28 : kind, screenX, (int)(posY >> 14));
			return true;
		}
		return false;
	} 

	/**
	 * Returns true when the frame had a running flash, a falling cell or a new match, so the
	 * caller knows the board is still busy.
	 */
	public static final boolean updateBoard(Graphics graphics, long dt) {
		boolean matched = false;
		boolean animating = false;
		if (flashTimer > 0L) {
			flashTimer -= dt;
			if (flashTimer <= 0L) {
				flashTimer = 0;
				backdropDirty = true;
				for (int i = 0; i < 8; i++) {
					// Starting at each column's bottom cell lets startFall walk the whole column
					// upward; new cells start 21 to 32 pixels above.
					grid[i][7].startFall((-(21 + GameMain.randomInt(12)) << 14), true);
				}
				// A zero dt keeps cells from moving in the same frame their falls are set up.
				dt = 0;
			} 
			animating = true;
		} 
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				animating |= grid[j][i].animateFall(graphics, dt);
			} 
		} 
		// Matches are scanned only after every cell has landed.
		if (!animating && scanNeeded) {
			scanNeeded = false;
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					if (grid[j][i].needsCheck && grid[j][i].clearMatches(false)) {
						matched = true;
					} 
				} 
			} 
			processRecycled();
		} 
		waveTimer += dt;
		if (waveTimer >= 4915L) {
			waveTimer = 0;
			waveFrame++;
			if (waveFrame >= 64) {
				waveFrame = 0;
			} 
		} 
		drawWave(graphics, waveFrame, sparkleFrames, waveTimer, 4915L, false);
		pulseTimer += dt;
		if (pulseTimer >= 6553L) {
			pulseTimer = 0;
			pulsePhase++;
			if (pulsePhase >= 64) {
				pulsePhase = 0;
			} 
		} 
		// Eight pulse positions, spaced eight apart in the shuffled order, animate at once.
		for (int i = 0; i < 64; i += 8) {
			drawWave(graphics, pulsePhase + i, pulseFrames, pulseTimer, 6553L, true);
		} 
		matched |= animating;
		return matched;
	} 


	public final void paint(Graphics g) {
		if (redraw) {
			redraw = false;
			tiles.draw(g, highlighted ? kind + 28 : kind, screenX, screenY);
		} 
	} 

	/**
	 * A background repaint forces a board pass, but each cell draws only if its own redraw flag is
	 * set.
	 */
	public static final void paintBoard(Graphics g, Sprite background) {
		if (backdropDirty) {
			backdropDirty = false;
			boardDirty = true;
			background.draw(g, 0, 0, 0);
		} 
		if (boardDirty) {
			boardDirty = false;
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					grid[j][i].paint(g);
				}
			}
		}
	}

	/**
	 * Re-rolls a random kind until the cell forms no run of three in either direction.
	 */
	public final void fillWithoutRuns() {
		do {
			setState(GameMain.randomInt(6), false);
		}
		while (horizontalRun() > 3 || verticalRun() > 3);
	}

	/**
	 * A highlighted cell never counts as empty, so the upward search in startFall stops at it.
	 */
	public final boolean isEmpty() {
		if (highlighted) {
			return false;
		}
		return kind == 6;
	}

	/**
	 * Starts at a bottom cell and recurses up the column. An empty highlighted cell gets its
	 * baseKind back. Any other empty cell takes the nearest non-empty cell above, which becomes
	 * empty and is filled in turn when the recursion reaches it; if none is left, it spawns a
	 * random kind at startY.
	 */
	public final void startFall(long startY, boolean instant) {
		if (kind == 6) {
			if (highlighted) {
				kind = baseKind;
			}
			else {
				//向上找第一个非空格子
				int rowPos;
				for (rowPos = row - 1; rowPos >= 0 && grid[col][rowPos].isEmpty(); rowPos--) {
				}

				if (rowPos < 0) {
					kind = GameMain.randomInt(6);
					baseKind = kind;
					highlighted = false;
					posY = startY;
					// Each spawn moves startY up by another 21 to 32 pixels, so stacked new cells
					// fall in spaced apart.
					startY -= (21 + GameMain.randomInt(12)) << 14;
				}
				else {
					Cell above = grid[col][rowPos];
					kind = above.baseKind;
					baseKind = above.baseKind;
					highlighted = above.highlighted;
					posY = above.posY;
					above.kind = 6;
					above.highlighted = false;
				}
				// Once a cell is moved or spawned, redraw is false for it and every cell above it,
				// leaving their drawing to animateFall.
				instant = false;
			}
			scanNeeded = true;
			needsCheck = true;
		}
		redraw = instant;
		if (row > 0) {
			grid[col][row - 1].startFall(startY, instant);
		}
	}

	public final void setState(int newKind, boolean highlighted) {
		kind = newKind;
		baseKind = newKind;
		this.highlighted = highlighted;
		redraw = true;
		boardDirty = true;
	}
}
