/*
 * Plays scripted sessions of the puzzle tasks through a live GameView and checks flags, inventory
 * and the open task's private state. Each test starts a new game, presses -4 once and sets flags
 * 19 and 20. It places the walker with the Handset helpers and then drives the task by key code,
 * where 50, 52, 53, 54 and 56 are the keypad codes for 2, 4, 5, 6 and 8. Fields such as task,
 * index, tiles and board are read by reflection, so renaming them breaks these tests.
 */
package app.game;

import static game.Handset.*;
import static org.junit.Assert.*;

import game.MenuScreen;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class TasksTest {
    private GameView view;

    @Before
    public void newGameAndCloseTheIntro() throws Exception {
        view = newGame();
        view.keyPressed(-4);
        GameView.flagValues[19] = 1;
        GameView.flagValues[20] = 1;
    }

    private SlidingPuzzle task() throws Exception {
        // A null task casts without error, so assertNull(task()) detects that no task is open,
        // while a task of another class would throw ClassCastException here.
        return (SlidingPuzzle) get(view, "task");
    }

    private int index() throws Exception {
        // Reflection hands back the byte field boxed as a Byte.
        return ((Byte) get(task(), "index")).intValue();
    }

    private void keys(int key, int count) {
        for (int i = 0; i < count; i++) {
            view.keyPressed(key);
        }
    }

    private int recordLength() throws Exception {
        // Opens the store without creating it, so a missing store throws. Record 1 is compared
        // against the two toggle bytes that MenuScreen.saveSettings writes ahead of savedData.
        RecordStore store = RecordStore.openRecordStore("game2005", false);
        int length = store.getRecord(1).length;
        store.closeRecordStore();
        return length;
    }

    @Test
    public void theOptionMenuOffersOptionZeroOnceFlagFourteenIsSetAndTakesItsItem() throws Exception {
        at(view, 5, 150, 130);
        use(view, 0);
        frames(view, 2);
        assertEquals(0, task().getMode());
        assertEquals(1, index());
        keys(56, 2);
        assertEquals(1, index());
        view.keyPressed(-1);
        assertNull(task());

        at(view, 4, 214, 130);
        use(view, 0);
        at(view, 5, 150, 130);
        use(view, 0);
        keys(56, 2);
        assertEquals(0, index());
        view.keyPressed(-1);
        // AnimData.menuItems[0] is 10, so choosing option 0 stores 0 in flag 3 and takes item 10
        // away.
        assertEquals(0, GameView.flagValues[3]);
        assertFalse(holds(view, 10));
        assertNull(task());
    }

    @Test
    public void theWeightsPuzzleGivesItemNineForExactlyOneHundred() throws Exception {
        at(view, 1, 50, 130);
        use(view, 0);
        assertEquals(0, index());
        view.keyPressed(-4);
        at(view, 0, 40, 130);
        use(view, 0);
        at(view, 1, 50, 130);
        use(view, 0);
        assertEquals(4, index());
        view.keyPressed(-4);
        view.addInventory((byte) 6);
        use(view, 0);
        assertEquals(1, task().getMode());

        byte[] tiles = (byte[]) get(task(), "tiles");
        byte[] weights = (byte[]) get(task(), "tileWeights");
        for (int row = 0; row < 10; row++) {
            int weight = weights[tiles[row]];
            // Around the -1 press, row 0 gets two presses of 5, which must leave the task open and
            // row 0 as it was before the weight check below.
            if (row == 0) {
                view.keyPressed(53);
                view.keyPressed(-1);
                assertNotNull(task());
                view.keyPressed(53);
            }
            // Picks the rows weighing 24, 14, 28 and 34, since 24 + 14 + 28 + 34 = 100.
            if (weight == 24 || weight == 14 || weight == 28 || weight == 34) {
                view.keyPressed(53);
            }
            view.keyPressed(56);
        }
        frame(view);
        view.keyPressed(-1);
        assertNull(task());
        assertTrue(holds(view, 9));
        assertEquals(1, GameView.flagValues[13]);
    }

    @Test
    public void panelsFollowTheirTriggerVariants() throws Exception {
        at(view, 1, 150, 130);
        use(view, 0);
        assertEquals(33, index());
        view.keyPressed(-4);
        GameView.flagValues[13] = 1;
        GameView.flagValues[20] = 0;
        use(view, 0);
        frames(view, 3);
        assertEquals(6, GameView.state);
        assertEquals(2, index());
        view.keyPressed(-4);

        at(view, 6, 190, 130);
        use(view, 0);
        assertEquals(5, index());
        view.keyPressed(-4);
        view.addInventory((byte) 11);
        at(view, 6, 290, 130);
        use(view, 11);
        assertEquals(3, index());
    }

    @Test
    public void theSlidingPuzzleSolvedGivesItemElevenForNineteen() throws Exception {
        view.addInventory((byte) 19);
        at(view, 0, 116, 130);
        use(view, 19);
        frame(view);
        assertEquals(3, task().getMode());
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                // Fills the board column by column, so slideTiles[r][c] = c * 4 + r. For example,
                // [2][3] gets 14 and [3][3] gets 15, and the next two lines swap them so the gap
                // sits one step from its corner.
                AnimData.slideTiles[row][col] = (byte) (col * 4 + row);
            }
        }
        AnimData.slideTiles[2][3] = 15;
        AnimData.slideTiles[3][3] = 14;
        view.keyPressed(53);
        assertEquals(0, AnimData.slideTiles[0][0]);
        keys(54, 3);
        keys(56, 3);
        frames(view, 10);
        view.keyPressed(-1);
        assertEquals(3, task().getMode());
        // With the cursor beside the gap, 5 moves the gap into [3][3], which completes the board.
        view.keyPressed(53);
        assertEquals(15, AnimData.slideTiles[3][3]);
        frames(view, 10);
        view.keyPressed(-1);
        assertTrue(holds(view, 11));
        assertFalse(holds(view, 19));
        assertEquals(1, GameView.flagValues[22]);
        assertEquals(24, index());
    }

    private void pick(int row, int col) throws Exception {
        // Five presses of 4 and four of 2 push the cursor back to cell 0,0 before it steps by the
        // given counts with 6 and 8.
        keys(52, 5);
        keys(50, 4);
        keys(54, row);
        keys(56, col);
        view.keyPressed(53);
        frames(view, 3);
    }

    @Test
    public void theMemoryGameMatchesPairsAndGivesItemFifteen() throws Exception {
        GameView.flagValues[3] = 0;
        at(view, 5, 196, 130);
        use(view, 0);
        frames(view, 5);
        byte[][] board = (byte[][]) get(task(), "board");
        String preview = Arrays.deepToString(board);
        view.keyPressed(53);
        assertEquals(preview, Arrays.deepToString(board));
        frames(view, 25);
        view.keyPressed(-1);
        assertFalse(holds(view, 15));
        frames(view, 35);
        assertEquals(4, task().getMode());
        int[] cell = new int[20];
        for (int i = 0; i < 20; i++) {
            // Hidden cards hold their face plus 100, so a board value of 103 gives face 3.
            cell[i] = board[i / 4][i % 4] - 100;
        }
        int other = 1;
        while (cell[other] == cell[0]) {
            other++;
        }
        pick(0, 0);
        pick(other / 4, other % 4);
        assertEquals(100 + cell[0], board[0][0]);
        assertEquals(cell[other], board[other / 4][other % 4]);
        for (int i = 0; i < 20; i++) {
            if (i != other && cell[i] == cell[other]) {
                pick(i / 4, i % 4);
            }
        }
        assertEquals(cell[other], board[other / 4][other % 4]);
        for (int i = 0; i < 20; i++) {
            for (int j = i + 1; j < 20; j++) {
                // Picks only pairs that are still hidden, with values of 100 or more, so matched
                // pairs are not reopened.
                if (cell[i] == cell[j] && board[i / 4][i % 4] >= 100) {
                    pick(i / 4, i % 4);
                    pick(j / 4, j % 4);
                }
            }
        }
        frames(view, 10);
        view.keyPressed(-1);
        assertTrue(holds(view, 15));
        assertEquals(1, GameView.flagValues[21]);
        assertEquals(35, index());
        view.keyPressed(-4);

        use(view, 0);
        frames(view, 65);
        Field start = SlidingPuzzle.class.getDeclaredField("startTime");
        start.setAccessible(true);
        // Moves startTime 60001 ms into the past, and after one frame the test expects timer to
        // read 60 and card 0,0 to be hidden again.
        start.setLong(task(), System.currentTimeMillis() - 60001);
        frame(view);
        assertEquals(60, ((Integer) get(task(), "timer")).intValue());
        assertTrue(((byte[][]) get(task(), "board"))[0][0] >= 100);
    }

    @Test
    public void theFirstTrailTakesItemFourteenAndEndsOnItsPanel() throws Exception {
        view.addInventory((byte) 14);
        at(view, 6, 140, 130);
        use(view, 14);
        view.keyPressed(-4);
        assertEquals(5, task().getMode());
        frames(view, 30);
        assertFalse(holds(view, 14));
        assertEquals(2, task().getMode());
        assertEquals(42, index());
    }

    @Test
    public void theSecondTrailEndsTheGameAndClearsTheSave() throws Exception {
        view.keyPressed(-4);
        frame(view);
        waitFor(MenuScreen.class, view);
        assertTrue(recordLength() > 2);
        // 53 is KEY_NUM5, which MenuScreen.keyMap sends to slot 4 of the current page's menu row.
        menu.keyPressed(53);
        waitFor(GameView.class, menu);

        view.addInventory((byte) 11);
        at(view, 6, 240, 130);
        use(view, 11);
        frames(view, 30);
        assertEquals(3, index());
        view.keyPressed(-4);
        frame(view);
        assertSame(menu, waitFor(MenuScreen.class, view));
        // Exactly two bytes means only the toggles were written, so no saved game remains.
        assertEquals(2, recordLength());
        assertEquals(0, ((Integer) get(menu, "page")).intValue());
    }
}
