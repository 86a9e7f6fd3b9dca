/*
 * Runs one of several small puzzles or displays chosen by the mode byte: a menu (0), a
 * weight-selection puzzle (1), a panel (2), a 4x4 sliding tile puzzle (3), a timed pair-matching
 * board (4) and trail animations (5 and 6). The constructor prepares state for the mode, handleKey
 * applies input and paint draws through GameView. paint also advances timers, card flips and
 * trails, so these move only as often as paint is called. Solving mode 3 or 4 grants an item, sets
 * a flag in GameView.flagValues and switches to mode 2 to show a panel, and each trail mode also
 * ends in mode 2.
 */
package app.game;

import cat.screen.GameScreen;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SlidingPuzzle {

    /**
     * Current mode; handleKey and paint switch it to 2 when a puzzle is solved or a trail ends.
     */
    private byte mode;

    private GameView view;

    /**
     * Menu choice in mode 0, highlighted slot 0 to 9 in mode 1, and panel number in mode 2.
     */
    private byte index;

    /**
     * Mode 1: 1 where the slot at that position is switched on, 0 where it is off.
     */
    private byte[] toggles = new byte[10];

    /**
     * Weight of each tile id; tileScore adds tileWeights[tiles[m]] for every switched-on slot m.
     */
    private byte[] tileWeights = {24, 14, 16, 15, 19, 12, 31, 28, 4, 34};

    /**
     * Mode 1: a permutation of tile ids 0 to 9, one per slot, mixed by the constructor's 20 random
     * swaps.
     */
    private byte[] tiles = new byte[10];

    /**
     * Static, so every instance draws from one generator.
     */
    private static Random random = new Random();

    /**
     * Cursor for modes 3 and 4. In mode 4 both are -1 while the cards are previewed, which blocks
     * cursor moves and picks.
     */
    private int cursorRow;

    private int cursorCol;

    /**
     * Shared counter: checkSolved and checkFinished rescan only once it reaches 10 and otherwise
     * return the cached result.
     */
    private int tick = 0;

    private boolean solved = false;

    /**
     * Mode 4 cards, indexed [cursorRow 0..4][cursorCol 0..3]; the note above the mode 4 branch of
     * paint gives the value encoding.
     */
    private byte[][] board = new byte[5][4];

    /**
     * Mode 4 preview countdown in paints: 60 on reset, cards turn up at 40 and back down at 0,
     * then it stays at -1 during play.
     */
    private int timer = 0;

    /**
     * Mode 4 position {row, col} of the one picked, unmatched card, or {-1, -1} when none is
     * picked.
     */
    private int[] selected = {-1, -1};

    private boolean finished = false;

    /**
     * Mode 4 start of play from view.loop.now(), or -1 during the preview, so paint passes -1 as
     * the elapsed time.
     */
    private long startTime = 0l;

    /**
     * Modes 5 and 6: animIndex is how many trail points drawPath shows; it grows on every second
     * paint, counted by frameCounter.
     */
    private int animIndex = 0;
    private int frameCounter = 0;

    /**
     * The panel byte is used only in mode 2, as the panel index.
     */
    public SlidingPuzzle(byte mode, GameView view, byte panel) {

        this.mode = mode;
        this.view = view;

        if (mode == 2) {
            index = panel;
        }

    }

    /**
     * Mode 0 starts at the stored menu choice, 1 shuffles the tiles, 3 scrambles the shared
     * slideTiles only when view.dirty is set, so an unsolved layout carries over to the next
     * instance, 4 deals the cards, and 5 and 6 pick the trail.
     */
    public SlidingPuzzle(byte mode, GameView view) {

        this.mode = mode;
        this.view = view;

        int m = 0;

        if (mode == 0) {
            index = GameView.flagValues[3];
        }

        if (mode == 1) {
            for (m = 0; m < 10; m++) {
                tiles[m] = (byte) m;
            }

            for (m = 0; m < 20; m++) {
                // A swap may repeat or pick the same slot twice; tiles stays a permutation of 0 to
                // 9 either way.
                swapTiles(randomBelow(10), randomBelow(10));
            }

            index = 0;
        }

        if (mode == 3) {
            if (view.dirty) {
                scramble();
                view.dirty = false;
            }
        }

        if (mode == 4) {
            reset();
        }

        if (mode == 5) {
            GameView.trail = AnimData.firstTrail;
        }
        if (mode == 6) {
            GameView.trail = AnimData.secondTrail;
        }


    }

    /**
     * Starts a mode 4 round: deal face down (every value plus 100), restart the 60-paint preview,
     * clear the clock, hide the cursor and drop any pick. paint also calls it when 60 seconds pass
     * without finishing.
     */
    private void reset() {
        finished = false;
        shuffleBoard();
        timer = 60;
        addToBoard(100);
        startTime = -1;
        setCursorHome(false);
        selected[0] = -1;
        selected[1] = -1;
    }

    private void shuffleBoard() {
        byte b = 0;
        boolean flip = true;

        // Fills pairs: b grows after every second cell, giving 0,0,1,1,...,9,9 over the 20 cells
        // before 100 random swaps mix them.
        for (int m = 0; m < 5; m++) {
            for (int n = 0; n < 4; n++) {
                board[m][n] = b;
                flip = !flip;
                if (flip) {
                    b++;
                }
            }
        }

        for (int i = 0; i < 100; i++) {
            swapCells(randomBelow(5), randomBelow(4), randomBelow(5), randomBelow(4), false);

        }
    }

    private void addToBoard(final int amount) {
        for (int m = 0; m < 5; m++) {
            for (int n = 0; n < 4; n++) {
                board[m][n] += amount;
            }
        }
    }


    /**
     * Solved means slideTiles holds 0 to 15 in column-major order, slideTiles[row][col] == col * 4
     * + row, as scramble first fills it. handleKey reads the cached flag, so the reward needs a
     * paint that has rescanned.
     */
    private boolean checkSolved() {
        tick++;
        if (tick == 10) {
            tick = 0;
            boolean isSolved = true;
            int correct = 0;
            for (int col = 0; col < 4; col++) {
                for (int row = 0; row < 4; row++) {
                    if (AnimData.slideTiles[row][col] != correct++) {
                        isSolved = false;
                        break;
                    }
                }
            }
            solved = isSolved;
            return isSolved;
        }

        return solved;
    }


    /**
     * Starts from the solved layout with the blank, 15, at [3][3] and walks the blank 50 random
     * steps, so only legal slides are applied and the result can be solved.
     */
    private void scramble() {
        int[] deltas = {-1, 0, 1, 0, 0, -1, 0, 1};

        byte b = 0;
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                AnimData.slideTiles[row][col] = b++;
            }
        }
        int curR = 3, curC = 3;
        for (int m = 0; m < 50; m++) {
            byte r = randomBelow(4);
            // Pairs deltas[r] with deltas[r + 4]: r 0 moves row -1, 1 moves col -1, 2 moves row
            // +1, 3 moves col +1. Steps off the grid are skipped, so fewer than 50 swaps may
            // happen.
            int swapR = curR + deltas[r];
            int swapC = curC + deltas[r + 4];
            if (swapR >= 0 && swapR < 4 && swapC >= 0 && swapC < 4) {
                swapCells(curR, curC, swapR, swapC, true);
                curR = swapR;
                curC = swapC;
            }

        }
    }


    /**
     * Finished when no card value is above 9, that is every card has settled face up. It reuses
     * tick but does not reset it, so from the tenth call on it scans on every call.
     */
    private boolean checkFinished() {
        tick++;

        if (tick >= 10) {
            boolean isFinished = true;
            for (int col = 0; col < 5; col++) {
                for (int row = 0; row < 4; row++) {
                    if (board[col][row] > 9) {
                        isFinished = false;
                        break;
                    }
                }
            }
            finished = isFinished;
            return isFinished;
        }

        return finished;
    }

    /**
     * The slideTiles flag picks the shared AnimData.slideTiles grid instead of board.
     */
    private void swapCells(int r1, int c1, int r2, int c2, boolean slideTiles) {
        byte tmp;

        if (slideTiles) {
            tmp = AnimData.slideTiles[r1][c1];
            AnimData.slideTiles[r1][c1] = AnimData.slideTiles[r2][c2];
            AnimData.slideTiles[r2][c2] = tmp;
        } else {
            tmp = board[r1][c1];
            board[r1][c1] = board[r2][c2];
            board[r2][c2] = tmp;
        }
    }

    /**
     * Returns true on soft-right outside modes 5 and 6, on a mode 0 confirm and on the mode 1
     * reward; otherwise false, also when a solved puzzle switches to a panel.
     */
    public boolean handleKey(final int key) {
        if ((key == GameScreen.keySoftRight) && mode != 5 && mode != 6) {

            if (mode == 2 && index == 3) {
                GameView.ready = false;
            }

            return true;
        }

        // menu
        if (mode == 0) {

            if (key == GameScreen.keySoftLeft || key == GameScreen.keyFire) {
                if (GameView.flagValues[3] != index) {
                    view.removeInventory(AnimData.menuItems[index]);
                    GameView.flagValues[3] = index;
                }
                return true;
            }

            // Any other key cycles the choice; past 2 it wraps to 1 while flagValues[14] is 0, so
            // choice 0 is reached by wrapping only once that flag is set.
            index++;
            if (index > 2) {
                if (GameView.flagValues[14] == 0) {
                    index = 1;
                } else {
                    index = 0;
                }
            }
        }

        // weights puzzle

        if (mode == 1) {

            if (key == GameScreen.keySoftLeft) {
                // a score of exactly 100 gives the reward
                if (tileScore() == 100) {
                    view.addInventory((byte) 9);
                    GameView.flagValues[13] = 1;
                    return true;
                }
            }

            if (key == Canvas.KEY_NUM5 || key == GameScreen.keyFire) {
                toggles[index] = (byte) (1 - toggles[index]);
            }
            // Keeps index within slots 0 to 9.
            if ((key == Canvas.KEY_NUM8 || key == GameScreen.keyDown) && index != 9) {
                index++;
            }
            if ((key == Canvas.KEY_NUM2 || key == GameScreen.keyUp) && index != 0) {
                index--;
            }
        }


        //  sliding tile puzzle

        if (mode == 3) {

            if (key == GameScreen.keySoftLeft) {
                if (solved) {
                    // The reward is given only while flagValues[22] is not 1; the instance then
                    // shows panel 24.
                    if (GameView.flagValues[22] != 1) {
                        view.addInventory((byte) 11);
                        view.removeInventory((byte) 19);
                        GameView.flagValues[22] = 1;
                        mode = 2;
                        index = 24;
                        return false;
                    }
                }
            }

            // Slides the tile under the cursor into the blank (15) if it is next to it, checking
            // row - 1, row + 1, col - 1 then col + 1; one swap at most, none when no neighbour is
            // blank.
            if (key == Canvas.KEY_NUM5 || key == GameScreen.keyFire) {
                if (cursorRow != 0 && AnimData.slideTiles[cursorRow - 1][cursorCol] == 15) {
                    swapCells(cursorRow, cursorCol, cursorRow - 1, cursorCol, true);
                } else if (cursorRow != 3 && AnimData.slideTiles[cursorRow + 1][cursorCol] == 15) {
                    swapCells(cursorRow, cursorCol, cursorRow + 1, cursorCol, true);
                } else if (cursorCol != 0 && AnimData.slideTiles[cursorRow][cursorCol - 1] == 15) {
                    swapCells(cursorRow, cursorCol, cursorRow, cursorCol - 1, true);
                } else if (cursorCol != 3 && AnimData.slideTiles[cursorRow][cursorCol + 1] == 15) {
                    swapCells(cursorRow, cursorCol, cursorRow, cursorCol + 1, true);
                }
            }

            moveCursor(key, 4, 4);
        }

        if (mode == 4) {
            if (key == GameScreen.keySoftLeft) {

                // All cards are also face up during the preview, so finished counts only after it.
                if (finished && timer == -1) {
                    // The reward is given only while flagValues[21] is not 1; the instance then
                    // shows panel 35.
                    if (GameView.flagValues[21] != 1) {
                        view.addInventory((byte) 15);
                        GameView.flagValues[21] = 1;
                        mode = 2;
                        index = 35;
                        return false;
                    }
                }
            }

            // Ignored while the cursor is hidden during the preview.
            if ((key == Canvas.KEY_NUM5 || key == GameScreen.keyFire) && !((cursorRow == -1) && (cursorCol == -1))) {
                // A value above 10 is a face-down card or a flip stage; subtracting 70 starts it
                // turning up, e.g. 103 becomes 33 and advanceFlips brings it to 3.
                if ((board[cursorRow][cursorCol] > 10) && selected[0] == -1 && selected[1] == -1) {
                    board[cursorRow][cursorCol] -= 70;
                    selected[0] = cursorRow;
                    selected[1] = cursorCol;
                } else if ((board[cursorRow][cursorCol] > 10)
                        && !(selected[0] == -1 || selected[1] == -1)) {
                    // A match needs the picked card settled at the same face value, e.g. 103 - 100
                    // == 3: both stay up and the pick clears. Otherwise the new card turns up, the
                    // old one gets +70 (3 to 73, settling at 103) and the new one becomes the
                    // pick.
                    if (board[cursorRow][cursorCol] - 100 == board[selected[0]][selected[1]]) {
                        board[cursorRow][cursorCol] -= 70;
                        selected[0] = -1;
                        selected[1] = -1;
                    } else {
                        board[cursorRow][cursorCol] -= 70;
                        board[selected[0]][selected[1]] += 70;
                        selected[0] = cursorRow;
                        selected[1] = cursorCol;
                    }
                }
            }

            moveCursor(key, 5, 4);
        }

        return false;

    }

    /**
     * rows bounds cursorRow and cols bounds cursorCol; up and down keys move cursorCol, left and
     * right move cursorRow, one step per key, stopping at the edges.
     */
    private void moveCursor(final int key, final int rows, final int cols) {
        if ((cursorRow == -1) && (cursorCol == -1)) {
            return;
        }

        if ((key == Canvas.KEY_NUM2 || key == GameScreen.keyUp) && cursorCol != 0) {
            cursorCol--;
        }
        if ((key == Canvas.KEY_NUM8 || key == GameScreen.keyDown) && cursorCol < cols - 1) {
            cursorCol++;
        }
        if ((key == Canvas.KEY_NUM4 || key == GameScreen.keyLeft) && cursorRow != 0) {
            cursorRow--;
        }
        if ((key == Canvas.KEY_NUM6 || key == GameScreen.keyRight) && cursorRow < rows - 1) {
            cursorRow++;
        }
    }

    /**
     * Always returns false.
     */
    public boolean paint(final Graphics g) {

        if (mode == 0) {
            view.drawMenuScreen(g, index);
        }

        if (mode == 1) {
            view.drawStatus(g, 24, 5, tileScore(), index, toggles, tiles);
        }

        if (mode == 2) {
            view.drawPanel(g, index);
        }

        if (mode == 3) {
            view.drawGrid(g, 26, 48, cursorRow, cursorCol, AnimData.slideTiles, checkSolved());

        }

        // Cell values encode state: 0 to 9 is face up, 100 to 109 is face down, and values in
        // between are flip stages that advanceFlips moves by 10 per paint. At timer 40 every
        // card is shown, e.g. 104 becomes 34 and settles at 4 after three paints. At timer 0 it
        // turns back, 4 becomes 74 and settles at 104.
        if (mode == 4) {
            if (timer > 0) {
                timer--;
            }
            if (timer == 40) {
                addToBoard(-70);
            }
            if (timer == 0) {
                timer = -1;
                addToBoard(70);
                startTime = view.loop.now();
                setCursorHome(true);
            }
            int timeElapsed = -1;
            if (startTime != -1 && !finished) {
                timeElapsed = (int) (view.loop.now() - startTime);
            }
            // After 60000 ms without finishing, the round restarts with a fresh deal and preview.
            if (timeElapsed >= 60000 && !finished) {
                reset();
            }
            // As in handleKey, the board counts as finished only after the preview.
            view.drawTimedGrid(g, 14, 38, cursorRow, cursorCol, board, checkFinished() && timer == -1, timeElapsed);

            advanceFlips();
        }

        if (mode == 5 || mode == 6) {

            frameCounter++;
            // E.g. a trail of 10 points is fully shown after 20 paints.
            if (frameCounter % 2 == 0) {
                if (animIndex < GameView.trail.length) {
                    animIndex++;
                }
            }
            view.drawPath(g, animIndex);
            if (animIndex >= GameView.trail.length) {
                // Mode 6 ends on panel 3 after one more drawPath with -1; mode 5 removes item 14
                // and ends on panel 42.
                if (mode == 6) {
                    mode = 2;
                    index = 3;
                    view.drawPath(g, -1);
                } else {
                    view.removeInventory((byte) 14);
                    mode = 2;
                    index = 42;
                }
            }
        }

        return false;
    }

    /**
     * Moves each flip stage one step per paint: 10 to 39 step down toward face up 0 to 9, and 70
     * to 99 step up toward face down 100 to 109; values 40 to 69 are left alone.
     */
    private void advanceFlips() {
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 4; row++) {
                if (board[col][row] >= 10 && board[col][row] < 40) {
                    board[col][row] -= 10;
                }
                if (board[col][row] >= 70 && board[col][row] < 100) {
                    board[col][row] += 10;
                }
            }
        }
    }

    /**
     * false hides the cursor as -1, -1 for the preview; true puts it at 0, 0 when play starts.
     */
    private void setCursorHome(final boolean home) {
        if (home) {
            cursorRow = 0;
            cursorCol = 0;
        } else {
            cursorRow = -1;
            cursorCol = -1;
        }
    }

    private int tileScore() {
        int score = 0;
        for (int m = 0; m < 10; m++) {
            if (toggles[m] != 0) {
                score += tileWeights[tiles[m]];
            }
        }
        return score;
    }

    private void swapTiles(int r1, int r2) {
        byte tmp = tiles[r1];
        tiles[r1] = tiles[r2];
        tiles[r2] = tmp;
    }


    /**
     * Makes nextInt non-negative and returns its remainder by range, e.g. -17 with range 5 gives
     * 17 - 3 * 5 = 2.
     */
    public byte randomBelow(int range) {
        int r = random.nextInt();
        if (r < 0) r *= -1;
        return (byte) (r - (r / range) * range);
    }

    public byte getMode() {
        return mode;
    }




}
