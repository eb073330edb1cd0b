/*
 * Runs one level of a timed swap-matching puzzle on a MIDP canvas. paint drives a screen state
 * machine covering the intro, play, pause, level complete, loading and game over screens. During
 * play, drawBoard advances a second state machine that selects, swaps and resolves cells on a
 * 168-pixel board of 21-pixel cells. Time, progress and score are changed by
 * startCounterAnimation, and drawHud eases the shown values toward them in 1/16384-second ticks.
 * Key and pointer handlers only move the cursor or set state codes; the swap, timing and level
 * changes happen on the next paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level tables and the off-screen buffer are static and are filled only while null, so later
 * levels and later instances reuse them.
 */
public final class PuzzleScreen
{

    /**
     * Matches needed per level. All three tables are indexed by level - 1, clamped to the last
     * entry, so levels past the end of a table reuse its final value.
     */
    public static byte[] levelTargets;
    /**
     * Starting time of each level in whole seconds; it is shifted left by 14 into timeLeft.
     */
    public static byte[] levelTimes;
    public static final int TIMER_LEFT;
    public static final int HUD_MARGIN;
    public static final int HUD_TOP;
    public static final int BOARD_LEFT;
    public static final int BOARD_TOP;
    /**
     * Ascending limits in seconds. The number of limits that the remaining time exceeds picks the
     * entry of BONUS_DURATIONS.
     */
    public static final int[] TIME_THRESHOLDS;
    /**
     * Time added per spawn batch, in quarter seconds: startCounterAnimation shifts it left by 12,
     * so a value of 8 adds 2 << 14, which is two seconds.
     */
    public static byte[] matchTimeBonus;
    /**
     * Durations in whole seconds of the time-to-score animation, shifted left by 14 at use. Six
     * entries cover the 0 to 5 limits that can be exceeded.
     */
    public static final long[] BONUS_DURATIONS;
    public static final int BACKGROUND_COUNT;
    public static final int SCREEN_HEIGHT;
    /**
     * Set by its own initializer, which runs before the static block below because it comes
     * earlier, so BOARD_LEFT can use it.
     */
    public static final int SCREEN_WIDTH = GameMain.getDisplayWidth();
    /**
     * The two cells of the current swap: firstCell is at the cursor and secondCell at the
     * selection.
     */
    public Cell firstCell;
    public Cell secondCell;
    /**
     * Count added from Cell.spawnCount toward targetCount; their ratio gives progressPercent.
     */
    public int matchedCount;
    public int targetCount;
    public boolean firstHighlighted;
    public boolean secondHighlighted;
    /**
     * Kinds and highlight flags of both cells before the swap, kept so that a swap with no match
     * can be undone.
     */
    public int firstKind;
    public int secondKind;
    /**
     * Sixteen cursor images loaded with rising palette levels; drawBoard steps through them to
     * make the cursor pulse.
     */
    public Sprite cursorSprites[];
    /**
     * Cursor position as a pixel offset inside the board. It is a multiple of 21 from 0 to 147 for
     * keypad play, or -1 to hide it after pointer play.
     */
    public int gemCursorCol;
    public int gemCursorRow;
    /**
     * Both are in 1/16384-second ticks. drawHud clamps animElapsed to animDuration when an
     * animation ends, and boardState 8 waits for that equality.
     */
    public long animDuration;
    public long animElapsed;
    /**
     * Countdown in 1/16384-second ticks for the timed board states: 6553 is about 0.4 s, 13107
     * about 0.8 s and 32768 two seconds.
     */
    public long stateTimer;
    // Time left in seconds, 14-bit fixed point
    public int timeLeft;
    /**
     * Play sub-state: 0 idle, 1 one cell selected, 2 swap requested, 3 delay before the match
     * check, 4 board resolving, 6 to 10 the level-end sequence, 11 time up.
     */
    public int boardState;
    public Sprite background;
    public Sprite tileSprite;
    public int level = GameMain.progress;
    /**
     * Percent of targetCount reached, capped at 100. Reaching 100 ends the level once the board is
     * idle.
     */
    public int progressPercent;
    public int prevProgressPercent;
    /**
     * Screen state read by paint: 0 intro, 1 start, 2 play, 3 paused, 4 level complete, 5
     * next-level prompt, 7 loading text, 6 level rebuild, 8 game over, 9 restart.
     */
    public int state;
    public boolean blinkOn;
    /**
     * Frame delay and state captured on entering pause, and restored by resume or quit.
     */
    public int savedFrameDelay;
    public int savedState;
    /**
     * Time of the previous drawBoard call; a value of 0 makes the next call use a delta of 0.
     */
    public long lastTickTime;
    public boolean repaint = true;
    public int score;
    public int prevScore;
    /**
     * Pixel offsets of the first chosen cell, on the same grid as the cursor. A swap needs them
     * exactly 21 pixels, one cell, from the cursor.
     */
    public int selectedCol;
    public int selectedRow;
    public String leftSoftkeyText;
    public String gameOverText;
    public String highScoreText;
    public String levelText;
    public String loadingText;
    public String continueText;
    public String rightSoftkeyText;
    public String scoreText;
    public String levelCompleteText;
    public Sprite digitSprite;
    /**
     * Kept in whole seconds, unlike timeLeft, because drawHud interpolates the shown seconds from
     * it.
     */
    public int prevTimeLeft;
    /**
     * True after pointer input. It hides the keypad cursor, and the cursor is parked at -1
     * whenever play returns to idle.
     */
    public boolean usingPointer;
    /**
     * Time of the last tap outside the board, used for the 400 ms double-tap pause.
     */
    public long lastTapTime;
    public int nextScreen = 0;
    /**
     * Off-screen image created once at screen size. The background and board are drawn into it and
     * then copied to the screen.
     */
    public static Graphics bufferGraphics;
    public static Image bufferImage;

    static
    {
        SCREEN_HEIGHT = GameMain.getDisplayHeight();
        BACKGROUND_COUNT = Screen.backgroundCount;
        BONUS_DURATIONS = new long[] {
            1L, 2L, 3L, 4L, 5L, 5L
        };
        TIME_THRESHOLDS = new int[] {
            10, 30, 60, 90, 120
        };
        // Centres a 185-pixel-tall block vertically and the 168-pixel board horizontally. For a
        // 240 by 320 display: HUD_TOP = 135 >> 1 = 67, BOARD_LEFT = 72 >> 1 = 36, TIMER_LEFT = 38,
        // BOARD_TOP = 87.
        HUD_TOP = SCREEN_HEIGHT - 185 >> 1;
        BOARD_LEFT = SCREEN_WIDTH - 168 >> 1;
        TIMER_LEFT = BOARD_LEFT + 2;
        // The timer's left inset is reused as the right inset for the right-aligned counters.
        HUD_MARGIN = TIMER_LEFT;
        BOARD_TOP = HUD_TOP + 17 + 3;
    }

    public PuzzleScreen()
    {
        // Zero makes the first drawBoard tick use a delta of 0. usingPointer must be false before
        // initLevel so that a new game places the keypad cursor.
        lastTickTime = 0L;
        usingPointer = false;
        initLevel(true);
        resetPointer();
    }

    public static final Image newImage(int width, int height)
    {
        return Image.createImage(width, height);
    }

    /**
     * Saves the high score only when it is beaten. State 8 then shows game over until FIRE sets
     * state 9, which restarts through initLevel(true).
     */
    public final void timeUp()
    {
        if(score > GameMain.highScore)
        {
            GameMain.highScore = score;
            GameMain.saveState();
        }
        state = 8;
    }

    /**
     * Undoes pause by restoring the frame delay and state saved on entry. It then zeroes the
     * shared pointer record through resetPointer and flags a repaint.
     */
    public final void resume()
    {
        Screen.setFrameDelay(savedFrameDelay);
        state = savedState;
        resetPointer();
        requestRepaint();
    }

    /**
     * While an animation runs, each counter shows prev + (target - prev) * elapsed / duration. For
     * example, score 100 rising to 160 over 9830 ticks shows 130 at tick 4915. The clock counts
     * down only after the animation ends.
     */
    public final void drawHud(Graphics g, long delta)
    {
        int seconds = timeLeft >> 14;
        animElapsed += delta;
        int shownTime;
        int shownProgress;
        int shownScore;
        if(animElapsed < animDuration)
        {
            shownTime = (int)(prevTimeLeft + ((seconds - prevTimeLeft) * animElapsed) / animDuration);
            shownProgress = (int)(prevProgressPercent + ((progressPercent - prevProgressPercent) * animElapsed) / animDuration);
            shownScore = (int)(prevScore + ((score - prevScore) * animElapsed) / animDuration);
        } else
        {
            animElapsed = animDuration;
            // The clock stops once the level is complete or while the board resolves (boardState
            // 4). It is clamped at zero, which drawBoard reads as time up.
            if(progressPercent < 100 && boardState != 4)
                timeLeft = (int)(timeLeft - delta);
            if(timeLeft < 0)
                timeLeft = 0;
            shownTime = timeLeft >> 14;
            shownProgress = progressPercent;
            shownScore = score;
        }
        // Each counter is drawn twice, with digit frames offset by 0 and by 12.
        drawTime(g, shownTime, 0);
        drawTime(g, shownTime, 12);
        // In boardState 6, bit 8 of the millisecond clock skips the progress counter every other
        // 256 ms, so it blinks.
        if(boardState == 6 && (System.currentTimeMillis() >> 8 & 1L) == 1L)
            return;
        // From boardState 7 on, the level-end sequence shows the score as a four-digit,
        // zero-padded number instead of progress.
        if(boardState != 7 && boardState != 8 && boardState != 9 && boardState != 10)
        {
            drawPercent(g, shownProgress, 0);
            drawPercent(g, shownProgress, 12);
        } else
        {
            drawNumber(g, shownScore, 0, 4, 0);
            drawNumber(g, shownScore, 0, 4, 12);
        }
    }

    /**
     * Restores the frame delay saved by pause and sets nextScreen to 3, which getNextScreen
     * reports.
     */
    public final void quit()
    {
        Screen.setFrameDelay(savedFrameDelay);
        cleanup();
        nextScreen = 3;
    }

    /**
     * Saves the old values first so drawHud can ease from them. Progress is integer-divided: 7 of
     * 20 gives 35, and anything above 99 becomes 100. A call during a running animation starts
     * from the previous targets.
     */
    public final void startCounterAnimation(int timeDelta, int matched, int scoreDelta, long duration)
    {
        prevTimeLeft = timeLeft >> 14;
        timeLeft += timeDelta << 12;
        matchedCount += matched;
        prevProgressPercent = progressPercent;
        progressPercent = (matchedCount * 100) / targetCount;
        if(progressPercent > 99)
            progressPercent = 100;
        prevScore = score;
        score += scoreDelta;
        animElapsed = 0L;
        animDuration = duration;
    }

    /**
     * Resets timers, counters and the board for the current level; newGame also resets the score
     * and cursor. Tables, images and texts are loaded only while their fields are null. The method
     * ends with state 0, the level intro.
     */
    public final void initLevel(boolean newGame)
    {
        state = 0;
        boardState = 0;
        blinkOn = true;
        repaint = true;
        if(levelTimes == null)
        {
            // The resource holds three byte tables in order, each preceded by a length byte:
            // targets, per-spawn time, then level times.
            byte data[] = GameMain.readResource("/k30.hex", false);
            int offset = 1;
            byte length = data[0];
            levelTargets = new byte[length];
            System.arraycopy(data, offset, levelTargets, 0, length);
            offset += length;
            length = data[offset++];
            matchTimeBonus = new byte[length];
            System.arraycopy(data, offset, matchTimeBonus, 0, length);
            offset += length;
            length = data[offset++];
            levelTimes = new byte[length];
            System.arraycopy(data, offset, levelTimes, 0, length);
        }
        // Level 1 reads index 0; levels beyond the table use its last entry.
        timeLeft = levelTimes[Math.min(level - 1, levelTimes.length - 1)] << 14;
        progressPercent = 0;
        matchedCount = 0;
        // The & 0xff reads the target as unsigned, so stored bytes above 127 give 128 to 255.
        targetCount = levelTargets[Math.min(level - 1, levelTargets.length - 1)] & 0xff;
        selectedCol = 0;
        selectedRow = 0;
        stateTimer = 0L;
        animElapsed = 0L;
        animDuration = 0L;
        if(newGame)
        {
            score = 0;
            // The offset 63, 84 is column 3, row 4 in 21-pixel cells.
            gemCursorCol = 63;
            gemCursorRow = 84;
            if(usingPointer)
            {
                gemCursorCol = -1;
                gemCursorRow = -1;
            }
        }
        Cell.initBoard(newGame);
        // Drops the old background before System.gc so its memory can be reclaimed before new
        // images are created.
        background = null;
        System.gc();
        if(bufferImage == null)
        {
            bufferImage = newImage(SCREEN_WIDTH, SCREEN_HEIGHT);
            bufferGraphics = bufferImage.getGraphics();
        }
        // Backgrounds cycle by level: with 4 backgrounds, level 5 gives 1 + 4 % 4 = 1 again.
        background = new Sprite(320, 1 + (level - 1) % BACKGROUND_COUNT);
        clip(bufferGraphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        background.draw(bufferGraphics, 0, 0, 0);
        Sprite sprite = new Sprite(8256, 1 + (level - 1) % BACKGROUND_COUNT);
        // The second image is drawn only into the 166 by 19 strip around the HUD.
        clip(bufferGraphics, BOARD_LEFT + 1, HUD_TOP - 1, 166, 19);
        sprite.draw(bufferGraphics, 0, 0, 0);
        // The board-area clip stays set on bufferGraphics for the board painting that drawBoard
        // does later.
        clip(bufferGraphics, 0, BOARD_TOP, SCREEN_WIDTH, SCREEN_HEIGHT - BOARD_TOP);
        if(tileSprite == null)
        {
            cursorSprites = new Sprite[16];
            digitSprite = Sprite.fromFile("/k23.hex");
            byte palette[] = new byte[9];
            Sprite.setPalette(palette);
            for(int index = 0; index < cursorSprites.length; index++)
            {
                // The array passed to Sprite.setPalette has entries 3 to 5 rewritten before each
                // of the 16 loads. The values go from 128 at index 0 to 128 + (127 * 15 >> 4) =
                // 247 at index 15.
                palette[3] = (byte)(128 + (127 * index >> 4) & 0xff);
                palette[4] = (byte)(128 + (127 * index >> 4) & 0xff);
                palette[5] = (byte)(128 + (127 * index >> 4) & 0xff);
                cursorSprites[index] = new Sprite(16384, "/k21.hex");
            }

            tileSprite = Sprite.fromFile("/k22.hex");
        }
        // Texts are read once per instance; each null check guards its own group.
        if(continueText == null)
        {
            loadingText = GameMain.readText(10);
            leftSoftkeyText = GameMain.readText(5);
            rightSoftkeyText = GameMain.readText(15);
            continueText = GameMain.readText(7);
        }
        if(highScoreText == null)
        {
            levelText = GameMain.readText(6);
            levelCompleteText = GameMain.readText(8);
            gameOverText = GameMain.readText(9);
            scoreText = GameMain.readText(12);
            highScoreText = GameMain.readText(11);
        }
        // Restores the short frame delay used in play; paint sets 200 on the message screens.
        Screen.setFrameDelay(5);
    }

    /**
     * The soft keys act in every state except 4 and 5. Left resumes and right quits when paused;
     * otherwise either one pauses. Other keys are handled by game action and only change state
     * codes or the cursor.
     */
    public final void keyPressed(int keyCode, int gameAction)
    {
        if(isLeftSoftKey(keyCode))
        {
            if(state != 4 && state != 5)
            {
                if(state == 3)
                    resume();
                else
                    pause(true);
            }
            return;
        }
        if(isRightSoftKey(keyCode))
        {
            if(state != 4 && state != 5)
            {
                if(state == 3)
                    quit();
                else
                    pause(false);
            }
            return;
        }
        switch(keyCode)
        {
        case Canvas.KEY_STAR: // skips the level in debug builds
            if(Config.debug)
                nextLevel();
            break;

        default:
            switch(gameAction)
            {
            // Arrows move the cursor one 21-pixel cell only when idle or with one cell selected,
            // wrapping between 0 and 147. Any arrow switches back to keypad mode.
            case Canvas.UP:
                if(boardState == 0 || boardState == 1)
                {
                    gemCursorRow -= 21;
                    if(gemCursorRow < 0)
                        gemCursorRow = 147;
                }
                usingPointer = false;
                break;

            case Canvas.LEFT:
                if(boardState == 0 || boardState == 1)
                {
                    gemCursorCol -= 21;
                    if(gemCursorCol < 0)
                        gemCursorCol = 147;
                }
                usingPointer = false;
                break;

            case Canvas.RIGHT:
                if(boardState == 0 || boardState == 1)
                {
                    gemCursorCol += 21;
                    if(gemCursorCol > 147)
                        gemCursorCol = 0;
                }
                usingPointer = false;
                break;

            case Canvas.DOWN:
                if(boardState == 0 || boardState == 1)
                {
                    gemCursorRow += 21;
                    if(gemCursorRow > 147)
                        gemCursorRow = 0;
                }
                usingPointer = false;
                break;

            case Canvas.FIRE:
                switch(state)
                {
                case 0:
                    state = 1;
                    break;

                case 2:
                    // With a cell selected, FIRE swaps only if the cursor is an orthogonal
                    // neighbour. Selected (63, 84) and cursor (84, 84) give 21 + 0 = 21, which
                    // swaps; any other cell becomes the new selection.
                    if(boardState == 1)
                    {
                        if(Math.abs(selectedCol - gemCursorCol) + Math.abs(selectedRow - gemCursorRow) == 21)
                            boardState = 2;
                        else
                        {
                            selectedCol = gemCursorCol;
                            selectedRow = gemCursorRow;
                        }
                    } else
                    if(boardState == 0)
                    {
                        selectedCol = gemCursorCol;
                        selectedRow = gemCursorRow;
                        boardState = 1;
                    }
                    usingPointer = false;
                    break;

                case 4:
                    // nextLevel has already raised level, so level - 2 picks the background of the
                    // level just finished for the prompt screen in state 5.
                    background = null;
                    System.gc();
                    GameMain.clearResources();
                    background = Sprite.loadImage(1 + (level - 2) % BACKGROUND_COUNT, 64);
                    state = 5;
                    break;

                case 5:
                    // State 7 shows the loading text before state 6 rebuilds the level.
                    state = 7;
                    break;

                case 8:
                    state = 9;
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            break;
        }
    }

    public final boolean isLeftSoftKey(int keyCode)
    {
        return keyCode == Screen.leftSoftKey;
    }

    public final boolean isRightSoftKey(int keyCode)
    {
        return keyCode == Screen.rightSoftKey;
    }

    public final void keyReleased(int keyCode, int gameAction)
    {
        if(!isLeftSoftKey(keyCode) && isRightSoftKey(keyCode)) {}
    }

    public final void paint(Graphics g)
    {
        // In debug builds, a release within the top-left 20 by 20 pixels skips the level, except
        // on the level-complete screen.
        if(GameMain.pointer.released && Config.debug && state != 4 && GameMain.pointer.x < 20 && GameMain.pointer.y < 20)
            nextLevel();
        // The loading text is drawn in this paint and state 6 is set, so the slow initLevel runs
        // in a later paint, after the text is on screen.
        if(state == 7)
        {
            background.draw(g, 0, 0, 0);
            GameMain.drawString(g, loadingText, 10000, (SCREEN_HEIGHT - GameMain.font.getHeight() >> 1) - (Config.fontHeight >> 1));
            state = 6;
        } else
        {
            // State 6 draws nothing because the level is about to be rebuilt; state 5 draws only
            // the background.
            if(state != 6)
            {
                if(state == 5)
                    background.draw(g, 0, 0, 0);
                else
                    drawBoard(g);
            }
            switch(state)
            {
            case 0:
                // Message screens use frame delay 200 and toggle blinkOn each frame, so the prompt
                // blinks.
                Screen.setFrameDelay(200);
                drawTiledBackground(g);
                drawMessage(g, levelText + " " + level, highScoreText + " " + GameMain.highScore, false);
                blinkOn = !blinkOn;
                requestRepaint();
                break;

            case 1:
                // Clears any pause request made before play began, so case 2 does not pause at
                // once.
                Screen.setFrameDelay(5);
                GameMain.paused = false;
                state = 2;
                requestRepaint();
                break;

            case 2:
                // A pause request set on GameMain becomes state 3. The state and frame delay are
                // saved only if the game is not already paused.
                if(GameMain.paused)
                {
                    GameMain.paused = false;
                    if(state != 3)
                    {
                        savedState = state;
                        savedFrameDelay = Screen.getFrameDelay();
                    }
                    state = 3;
                }
                break;

            case 3:
                Screen.setFrameDelay(200);
                if(GameMain.paused)
                    GameMain.paused = false;
                drawTiledBackground(g);
                if(blinkOn)
                {
                    // The soft key labels blink in the bottom corners. The right label is placed
                    // using the width that GameMain.drawString returns when given a null Graphics.
                    GameMain.drawTextLeft(g, leftSoftkeyText, 1, SCREEN_HEIGHT - Config.fontHeight - 1);
                    GameMain.drawTextRight(g, rightSoftkeyText, SCREEN_WIDTH - GameMain.drawString(null, rightSoftkeyText, 0, 0) - 1, SCREEN_HEIGHT - Config.fontHeight - 1);
                }
                blinkOn = !blinkOn;
                requestRepaint();
                break;

            case 4:
                Screen.setFrameDelay(200);
                drawTiledBackground(g);
                drawMessage(g, levelCompleteText, null, false);
                blinkOn = !blinkOn;
                requestRepaint();
                break;

            case 5:
                // An empty first line with the prompt at the bottom, drawn over the background
                // that was drawn above.
                drawMessage(g, "", null, true);
                blinkOn = !blinkOn;
                break;

            case 6:
                // initLevel(false) keeps the score and returns to state 0 for the next level's
                // intro.
                initLevel(false);
                break;

            case 8:
                Screen.setFrameDelay(200);
                drawTiledBackground(g);
                drawMessage(g, gameOverText, scoreText + " " + score, false);
                blinkOn = !blinkOn;
                requestRepaint();
                break;

            case 9:
                initLevel(true);
                break;

            default:
                break;
            }
        }
    }

    // Draws the number right-aligned at the HUD edge and returns the x after its last digit
    public final int drawNumber(Graphics g, int value, int width, int minDigits, int frameBase)
    {
        // Recurses from the least significant digit upward, adding each digit's width minus a
        // 3-pixel overlap. For 57 with minDigits 4, the calls take 57, 5, 0, 0. The last call
        // computes the leftmost x, and each return gives the x for the digit to its right,
        // producing 0057.
        int rest = value / 10;
        int digit = value - rest * 10;
        int digitWidth = digitSprite.frameWidth(digit) - 3;
        int totalWidth = width + digitWidth;
        minDigits--;
        int x;
        if(rest <= 0 && minDigits <= 0)
            x = SCREEN_WIDTH - totalWidth - HUD_MARGIN - 3;
        else
            x = drawNumber(g, rest, totalWidth, minDigits, frameBase);
        digitSprite.draw(g, digit + frameBase, x, HUD_TOP);
        return x + digitWidth;
    }

    /**
     * Covers the whole screen with frame 0 of tileSprite in a grid; the last row and column may
     * run past the edge.
     */
    public final void drawTiledBackground(Graphics g)
    {
        for(int y = 0; y < SCREEN_HEIGHT; y += tileSprite.getHeight())
        {
            for(int x = 0; x < SCREEN_WIDTH; x += tileSprite.getWidth())
                tileSprite.draw(g, 0, x, y);

        }

    }

    /**
     * Draws from right to left starting at the right inset: frame 11 first, then the ones and tens
     * digits, each shifted left by its width minus 3. A value of 7 shows as 07, and 100 is drawn
     * as two 0 digits with a 1 in front.
     */
    public final void drawPercent(Graphics g, int percent, int frameBase)
    {
        int x = SCREEN_WIDTH - HUD_MARGIN - digitSprite.frameWidth(11);
        digitSprite.draw(g, 11 + frameBase, x, HUD_TOP);
        int tens = 0;
        int ones = 0;
        if(percent < 100)
        {
            tens = percent / 10;
            ones = percent - tens * 10;
        }
        x -= digitSprite.frameWidth(ones) - 3;
        digitSprite.draw(g, ones + frameBase, x, HUD_TOP);
        x -= digitSprite.frameWidth(tens) - 3;
        digitSprite.draw(g, tens + frameBase, x, HUD_TOP);
        if(percent == 100)
        {
            x -= digitSprite.frameWidth(1) - 3;
            digitSprite.draw(g, 1 + frameBase, x, HUD_TOP);
        }
    }

    /**
     * Called once per frame. It measures the tick delta, paints the board through the buffer,
     * draws the HUD, adds spawn results, then advances boardState and draws the cursor. Delta is
     * passed on only in state 2, so timers stand still while paused or on message screens.
     */
    public final void drawBoard(Graphics g)
    {
        long now = System.currentTimeMillis();
        long delta;
        if(lastTickTime == 0L)
            delta = 0L;
        else
            delta = Math.min((now - lastTickTime << 14) / 1000L, 1638L);
        lastTickTime = now;
        Cell.paintBoard(bufferGraphics, background);
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawHud(g, state == 2 ? delta : 0L);
        // A false result from Cell.updateBoard ends the resolve phase and returns play to idle.
        if(!Cell.updateBoard(g, state == 2 ? delta : 0L) && boardState == 4)
        {
            boardState = 0;
            if(usingPointer)
            {
                gemCursorCol = -1;
                gemCursorRow = -1;
            }
        }
        if(Cell.spawnCount > 0)
        {
            // Each spawn batch adds the level's per-spawn time and progress, but no score, over
            // 9830 ticks (about 0.6 s). spawnCount is zeroed so each batch counts once.
            startCounterAnimation(matchTimeBonus[Math.min(level - 1, matchTimeBonus.length - 1)], Cell.spawnCount, 0, 9830L);
            Cell.spawnCount = 0;
        }
        if(state == 2)
        {
            // Level end and time up are checked only when idle, so a swap or resolve in progress
            // finishes first.
            if(boardState == 0)
                if(progressPercent == 100)
                {
                    boardState = 6;
                    stateTimer = 32768L;
                } else
                if(timeLeft == 0)
                {
                    boardState = 11;
                    timeUp();
                }
            // A press snaps to a cell: x = BOARD_LEFT + 50 gives (50 / 21) * 21 = 42. Pressing
            // cell A selects it. Dragging onto B makes A the selection and B the cursor, and the
            // release below swaps them if they are neighbours.
            if(GameMain.pointer.down)
                switch(boardState)
                {
                case 0:
                case 1:
                    {
                        int pointerX = GameMain.pointer.x;
                        int pointerY = GameMain.pointer.y;
                        usingPointer = true;
                        if(pointerX >= BOARD_LEFT && pointerY >= BOARD_TOP && pointerX < BOARD_LEFT + 168 && pointerY < BOARD_TOP + 168)
                        {
                            int col = ((pointerX - BOARD_LEFT) / 21) * 21;
                            int row = ((pointerY - BOARD_TOP) / 21) * 21;
                            if(col == gemCursorCol && row == gemCursorRow)
                                break;
                            if(boardState == 0)
                            {
                                selectedCol = col;
                                selectedRow = row;
                            } else
                            {
                                selectedCol = gemCursorCol;
                                selectedRow = gemCursorRow;
                            }
                            gemCursorCol = col;
                            gemCursorRow = row;
                            boardState = 1;
                        }
                        break;
                    }

                default:
                    break;
                }
            // The release flag is consumed here, so each release is acted on once.
            if(GameMain.pointer.released)
            {
                GameMain.pointer.released = false;
                if(boardState == 1 && Math.abs(selectedCol - gemCursorCol) + Math.abs(selectedRow - gemCursorRow) == 21)
                    boardState = 2;
            }
            int cursorX = BOARD_LEFT + gemCursorCol - 1;
            int cursorY = BOARD_TOP + gemCursorRow - 1;
            // pulse steps from 0 to 30 about every 32 ms. Folding it at 16 gives sprite indices 0
            // up to 15 and back down to 1; for example, pulse 20 picks sprite 11.
            int pulse = (int)((now >> 5) % 31L);
            switch(boardState)
            {
            case 0:
                if(!usingPointer)
                    cursorSprites[pulse < 16 ? pulse : 31 - pulse].draw(g, 0, cursorX, cursorY);
                break;

            case 1:
                cursorSprites[pulse < 16 ? pulse : 31 - pulse].draw(g, 0, BOARD_LEFT + selectedCol - 1, BOARD_TOP + selectedRow - 1);
                // When the cursor is next to the selection, a clip trims the one-pixel column or
                // row of the cursor sprite that faces the selected cell. The full-screen clip is
                // restored afterwards.
                if(Math.abs(selectedCol - gemCursorCol) + Math.abs(selectedRow - gemCursorRow) == 21)
                {
                    if(gemCursorCol < selectedCol)
                        clip(g, cursorX, cursorY, cursorSprites[0].getWidth() - 1, cursorSprites[0].getHeight());
                    if(gemCursorCol > selectedCol)
                        clip(g, cursorX + 1, cursorY, cursorSprites[0].getWidth() - 1, cursorSprites[0].getHeight());
                    if(gemCursorRow < selectedRow)
                        clip(g, cursorX, cursorY, cursorSprites[0].getWidth(), cursorSprites[0].getHeight() - 1);
                    if(gemCursorRow > selectedRow)
                        clip(g, cursorX, cursorY + 1, cursorSprites[0].getWidth(), cursorSprites[0].getHeight() - 1);
                }
                cursorSprites[pulse < 16 ? pulse : 31 - pulse].draw(g, 0, cursorX, cursorY);
                clip(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                break;

            case 2:
                // The grid is indexed by cell, so pixel offsets are divided by 21. Swapping kind
                // and highlight in place, with the originals saved, lets case 3 undo the swap
                // after about 0.4 s.
                firstCell = Cell.grid[gemCursorCol / 21][gemCursorRow / 21];
                secondCell = Cell.grid[selectedCol / 21][selectedRow / 21];
                firstKind = firstCell.getKind();
                secondKind = secondCell.getKind();
                firstHighlighted = firstCell.highlighted;
                secondHighlighted = secondCell.highlighted;
                firstCell.setState(secondKind, secondHighlighted);
                secondCell.setState(firstKind, firstHighlighted);
                boardState = 3;
                stateTimer = 6553L;
                break;

            case 3:
                // When the delay ends, a match on either cell moves play to the resolve phase
                // (boardState 4), after Cell.processRecycled and each cell's commitMark. With no
                // match, the saved values are restored and play returns to idle.
                stateTimer -= delta;
                if(stateTimer < 0L)
                {
                    // Both cells must be checked, so no short-circuit here
                    if(firstCell.clearMatches(true) | secondCell.clearMatches(true))
                    {
                        boardState = 4;
                        Cell.processRecycled();
                        firstCell.commitMark();
                        secondCell.commitMark();
                        break;
                    }
                    // No match: swap the cells back
                    firstCell.setState(firstKind, firstHighlighted);
                    secondCell.setState(secondKind, secondHighlighted);
                    boardState = 0;
                    if(usingPointer)
                    {
                        gemCursorCol = -1;
                        gemCursorRow = -1;
                    }
                }
                break;

            case 6:
                // At level end, the progress counter blinks for 2 s, then a 0.8 s wait leads into
                // the time-to-score step.
                stateTimer -= delta;
                if(stateTimer < 0L)
                {
                    boardState = 7;
                    stateTimer = 13107L;
                }
                break;

            case 7:
                stateTimer -= delta;
                if(stateTimer < 0L)
                {
                    boardState = 8;
                    int index = 0;
                    int seconds = timeLeft >> 14;
                    // Counts the limits exceeded. For 45 s, the limits 10 and 30 are passed but
                    // not 60, so index 2 gives a 3 s animation. The time drops by 45 << 2 quarter
                    // seconds, which is 45 s, and at level 5 the score gains 45 * max(5 >> 1, 1) =
                    // 90.
                    for(; index < TIME_THRESHOLDS.length && seconds > TIME_THRESHOLDS[index]; index++) {}
                    // Remaining time is converted into score
                    startCounterAnimation(0 - (seconds << 2), 0, seconds * Math.max(level >> 1, 1), BONUS_DURATIONS[index] << 14);
                }
                break;

            case 8:
                // Waits for drawHud to finish the time-to-score animation, then 0.8 s more before
                // nextLevel sets screen state 4.
                if(animElapsed == animDuration)
                {
                    boardState = 9;
                    stateTimer = 13107L;
                }
                break;

            case 9:
                stateTimer -= delta;
                if(stateTimer < 0L)
                {
                    boardState = 10;
                    nextLevel();
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * With two lines, the offset is a full line step: line1 sits one step above centre, line2 at
     * centre and the prompt one step below. With one line the offset is half a step, so line1 and
     * the prompt sit either side of centre. The prompt appears only while blinkOn.
     */
    public final void drawMessage(Graphics g, String line1, String line2, boolean promptAtBottom)
    {
        int offset = (Config.fontHeight + Config.lineSpacing) / (line2 == null ? 2 : 1);
        int centerY = SCREEN_HEIGHT - Config.fontHeight >> 1;
        GameMain.drawString(g, line1, 10000, centerY - offset);
        if(line2 != null)
            GameMain.drawString(g, line2, 10000, centerY);
        if(blinkOn)
        {
            int y = centerY + offset;
            if(promptAtBottom)
                y = SCREEN_HEIGHT - Config.fontHeight - 1;
            GameMain.drawString(g, continueText, 10000, y);
        }
    }

    /**
     * Shows m:ss with one minute digit, so times above 599 are held at 9:59. For 125 s the frames
     * drawn are 2, frame 10, 0 and 5, each moving x right by its width minus 3.
     */
    public final void drawTime(Graphics g, int seconds, int frameBase)
    {
        int minutes = 0;
        int x = TIMER_LEFT;
        if(seconds > 599)
            seconds = 599;
        while(seconds > 59)
        {
            seconds -= 60;
            minutes++;
        }
        digitSprite.draw(g, minutes + frameBase, x, HUD_TOP);
        x += digitSprite.frameWidth(minutes) - 3;
        digitSprite.draw(g, 10 + frameBase, x, HUD_TOP);
        x += digitSprite.frameWidth(10) - 3;
        int tens = seconds / 10;
        digitSprite.draw(g, tens + frameBase, x, HUD_TOP);
        x += digitSprite.frameWidth(tens) - 3;
        digitSprite.draw(g, seconds - tens * 10 + frameBase, x, HUD_TOP);
    }

    public final void requestRepaint()
    {
        repaint = true;
    }

    public final void cleanup()
    {
    }

    /**
     * Graphics.setClip replaces the current clip rather than intersecting with it, so each call
     * fully sets the drawable area.
     */
    public static final void clip(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    /**
     * State 5 cannot be paused. The state and frame delay are saved only when not already paused,
     * so pausing twice does not store 3 for resume to restore.
     */
    public final void pause(boolean fromLeftKey)
    {
        if(state == 5)
            return;
        if(state != 3)
        {
            savedState = state;
            savedFrameDelay = Screen.getFrameDelay();
        }
        state = 3;
    }

    public final void resetPointer()
    {
        GameMain.pointer.setPressed(0, 0, 0, 0);
        GameMain.pointer.setReleased(0, 0, 0, 0);
    }

    public final boolean pointerPressed(int x, int y, boolean dragged)
    {
        return false;
    }

    /**
     * In states 4 and 5 any release acts as FIRE, and outside play so does a tap that is not a
     * drag. During play, a second tap outside the board within 400 ms pauses; the board edges
     * count as outside. Returns true only when the release became FIRE.
     */
    public final boolean pointerReleased(int x, int y, boolean dragged)
    {
        if(state != 4 && state != 5)
        {
            if(state != 2 && !dragged)
            {
                keyPressed(0, Canvas.FIRE);
                return true;
            }
            // A double tap outside the board pauses the game
            if(state == 2 && (x <= BOARD_LEFT || y <= BOARD_TOP || x >= BOARD_LEFT + 168 || y >= BOARD_TOP + 168))
            {
                long now = System.currentTimeMillis();
                if(now - lastTapTime < 400L)
                    pause(true);
                lastTapTime = now;
            }
            return false;
        }
        keyPressed(0, Canvas.FIRE);
        return true;
    }

    public final int getNextScreen()
    {
        return nextScreen;
    }

    /**
     * Advances both the saved progress and this screen's level, records a beaten high score, and
     * always saves. It then shows the level-complete screen; the next level is built later through
     * states 5, 7 and 6.
     */
    public final void nextLevel()
    {
        GameMain.progress++;
        level++;
        if(score > GameMain.highScore)
            GameMain.highScore = score;
        GameMain.saveState();
        state = 4;
    }
}
