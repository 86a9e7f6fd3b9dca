/*
 * Drives a game view inside the emulated handset. Each test starts a fresh game with its intro
 * panel closed, then moves the walker by holding keys or by jumping to a state with at(). It draws
 * frames by hand and checks the static GameView fields (state, focus, camera, facing, flagValues)
 * and private fields read by reflection. Items are used through use(), which opens the inventory,
 * steps to the item and closes it again. Because those GameView fields are static, several tests
 * write flags or state directly before acting.
 */
package app.game;

import static game.Handset.*;
import static org.junit.Assert.*;

import game.MenuScreen;
import game.gameMIDlet;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class WorldTest {
    /**
     * Replaced in setUp by each test's new game; the save test later compares it with the view
     * that Continue shows and with a rebuilt one.
     */
    private GameView view;

    /** A new game from the menu, its intro panel closed with the right soft key. */
    @Before
    public void newGameAndCloseTheIntro() throws Exception {
        view = newGame();
        // Before the key press the new game is showing a task of type 2 with index 1, the panel
        // that the right soft key then closes.
        assertEquals(2, ((Byte) get(view, "taskType")).intValue());
        assertEquals(1, ((Byte) get(get(view, "task"), "index")).intValue());
        view.keyPressed(-4);
        assertNull(get(view, "task"));
        // One frame is drawn so the shared screen image holds the world before any test reads a
        // pixel.
        frame(view);
    }

    /**
     * Reads the current map's private actors array; index 0 moves with the walker, as the lock
     * test checks its x against the walker's path.
     */
    private Actor actor(int index) throws Exception {
        return ((Actor[]) get(get(view, "map"), "actors"))[index];
    }

    /**
     * Movement is advanced by render, so the distance grows with count until something stops it;
     * releasing the key keeps it from being held into the next call or test.
     */
    private void walk(int key, int count) {
        view.keyPressed(key);
        frames(view, count);
        view.keyReleased(key);
    }

    @Test
    public void newGameStartsInStateFourWithTheWalker() throws Exception {
        assertEquals(4, GameView.state);
        assertEquals(136, GameView.focusX);
        assertEquals(130, GameView.focusY);
        assertTrue(holds(view, 10));
        frame(view);
        // Screen position is world position minus camera, so this reads 5 pixels right of and
        // below the walker's focus.
        assertEquals(0xdc2828, pixel(136 - GameView.cameraX + 5, 130 - GameView.cameraY + 5));
    }

    @Test
    public void walkingMovesTheWalkerAndTheCameraUntilATileOrTheEdgeStopsIt() throws Exception {
        walk(54, 3);
        assertEquals(148, GameView.focusX);
        // Three frames of key 54 move the focus from 136 to 148, 4 per frame, and the camera
        // trails it by exactly 50.
        assertEquals(GameView.focusX - 50, GameView.cameraX);
        // One frame of key -62 gives the same 4-pixel step, 148 to 152.
        walk(-62, 1);
        assertEquals(152, GameView.focusX);
        walk(50, 2);
        assertEquals(126, GameView.focusY);
        // Thirty frames left would move 120 pixels, yet the focus stops at 72, so a tile blocks
        // the row.
        walk(52, 30);
        assertEquals(72, GameView.focusX);
        // After moving up 10 frames the same left walk reaches 0, the map edge.
        walk(50, 10);
        walk(52, 30);
        assertEquals(0, GameView.focusX);
        walk(56, 60);
        assertEquals(208, GameView.focusY);
    }

    @Test
    public void actorsAnimate() throws Exception {
        at(view, 3, 40, 130);
        int[] before = { actor(4).getY(), actor(5).getFrame(), actor(6).getFrame() };
        frames(view, 3);
        assertTrue(actor(4).getY() > before[0]);
        assertTrue(actor(5).getFrame() != before[1] || actor(6).getFrame() != before[2]);
        // No frame is drawn between these writes and the checks, so both frames come from the
        // getFrame call itself.
        GameView.flagValues[23] = 1;
        GameView.flagValues[3] = 2;
        assertEquals(1, actor(7).getFrame());
        assertEquals(100, actor(8).getFrame());
    }

    @Test
    public void touchingAHotspotSelectsItAndShowsTheMarker() throws Exception {
        // Nine frames right from 136 reach the hotspot in slot 3 and the marker is drawn at the
        // screen corner; 4 frames more leave it and the slot goes back to -1.
        walk(54, 9);
        assertEquals(3, GameView.selectedSlot);
        assertEquals(0xf0dc00, pixel(5, 5));
        walk(54, 4);
        assertEquals(-1, GameView.selectedSlot);
    }

    @Test
    public void theInventoryOpensMovesAndFiresTheTriggersOfTheChosenItem() throws Exception {
        at(view, 4, 168, 130);
        view.keyPressed(53);
        assertTrue(((Boolean) get(view, "menuOpen")).booleanValue());
        view.keyPressed(54);
        view.keyPressed(54);
        // The cursor ends on 1 after two presses and stays on 1 after a third.
        assertEquals(1, ((Integer) get(view, "menuCursor")).intValue());
        frame(view);
        view.keyPressed(54);
        assertEquals(1, ((Integer) get(view, "menuCursor")).intValue());
        frame(view);
        view.keyPressed(53);
        assertEquals(-1, message(view));
        // use(view, 0) steps to the first slot holding id 0, and from there the trigger gives
        // message 0.
        use(view, 0);
        assertEquals(0, message(view));
    }

    @Test
    public void levelDoorsChangeTheStateWithTheirItemAndFlag() throws Exception {
        // Without item 1 and flag 14 the door at x 90 leaves the state at 4, even after two
        // frames.
        at(view, 4, 90, 130);
        use(view, 0);
        frames(view, 2);
        assertEquals(4, GameView.state);
        at(view, 4, 214, 130);
        use(view, 0);
        assertTrue(holds(view, 1));
        assertEquals(100, GameView.flagValues[14]);
        assertEquals(1, message(view));
        // Once flag 14 is 100 the same spot gives no message.
        use(view, 0);
        assertEquals(-1, message(view));
        at(view, 4, 90, 130);
        use(view, 0);
        frame(view);
        // With the item and flag the door at x 90 moves to state 0 and places the walker at x 12.
        assertEquals(0, GameView.state);
        assertEquals(12, GameView.focusX);
    }

    @Test
    public void pickUpsSwapsAndSwitchesFollowTheirFlags() throws Exception {
        at(view, 3, 130, 130);
        use(view, 0);
        frame(view);
        assertEquals(1, actor(0).animIndex);
        assertEquals(3, GameView.facing);
        assertTrue(holds(view, 14));
        assertEquals(9, message(view));
        frames(view, 4);
        // After the pick-up and four frames the same spot yields nothing.
        use(view, 0);
        assertEquals(-1, message(view));

        at(view, 2, 50, 130);
        use(view, 0);
        assertEquals(1, GameView.flagValues[23]);
        assertEquals(37, message(view));
        // Using the switch a second time gives a different message, 36.
        use(view, 0);
        assertEquals(36, message(view));

        at(view, 5, 100, 130);
        frames(view, 4);
        // While flag 8 is unset, the spot at x 100 does not give item 3.
        use(view, 0);
        assertFalse(holds(view, 3));
        view.addInventory((byte) 2);
        at(view, 5, 50, 130);
        // Trading item 2 for item 6 sets flag 8 to 1, which opens the pick-up at x 100; taking it
        // raises flag 8 to 100.
        use(view, 2);
        assertTrue(holds(view, 6));
        assertFalse(holds(view, 2));
        assertEquals(1, GameView.flagValues[8]);
        at(view, 5, 100, 130);
        use(view, 0);
        assertTrue(holds(view, 3));
        assertEquals(100, GameView.flagValues[8]);

        view.addInventory((byte) 9);
        // Flag 19 must be set for item 9 to be traded for item 4.
        GameView.flagValues[19] = 1;
        at(view, 1, 100, 130);
        use(view, 9);
        assertTrue(holds(view, 4));
        assertFalse(holds(view, 9));
        assertEquals(14, message(view));
    }

    @Test
    public void theLockOpensThePassageThatPushedTheWalkerBack() throws Exception {
        at(view, 2, 160, 130);
        walk(54, 8);
        // Eight frames right from 160 would reach 192, but the walker is pushed back to at most
        // 188.
        assertTrue(actor(0).getX() <= 188);
        view.addInventory((byte) 1);
        at(view, 2, 140, 130);
        int gate = actor(6).getY();
        use(view, 1);
        assertEquals(2, GameView.flagValues[5]);
        assertTrue(holds(view, 2));
        assertFalse(holds(view, 1));
        assertEquals(10, message(view));
        // Over six frames actor 6 rises by exactly 30, and after that the walker can pass x 218.
        frames(view, 6);
        assertEquals(gate - 30, actor(6).getY());
        walk(54, 20);
        assertTrue(GameView.focusX > 218);
    }

    @Test
    public void theFourSocketsGiveItemNineteen() throws Exception {
        at(view, 0, 76, 130);
        // Items 20 to 28 go in first, so use() steps past nine slots to reach each socket item
        // added after them.
        for (int item = 20; item < 29; item++) {
            view.addInventory((byte) item);
        }
        byte[] items = { 3, 4, 5, 15 };
        for (int i = 0; i < 4; i++) {
            view.addInventory(items[i]);
            use(view, items[i]);
            assertFalse(holds(view, items[i]));
            // The first three sockets give message 38 and the fourth gives 39, which also hands
            // over item 19 and sets flag 31 to 100.
            assertEquals(i < 3 ? 38 : 39, message(view));
            frame(view);
        }
        assertTrue(holds(view, 19));
        assertEquals(100, GameView.flagValues[31]);
    }

    @Test
    public void levelsBehaveAsTheCodeNamesThem() throws Exception {
        at(view, 2, 20, 130);
        // The tile at world x 72 reads 0 until flag 23 is set and a frame is redrawn.
        assertEquals(0, pixel(72 - GameView.cameraX + 10, 110));
        GameView.flagValues[23] = 1;
        frame(view);
        assertTrue(pixel(72 - GameView.cameraX + 10, 110) != 0);

        at(view, 3, 216, 130);
        assertEquals(15, actor(23).animIndex);
        assertEquals(16, actor(0).animIndex);
        frames(view, 5);
        // Leaving state 3 and coming back turns actor 23's animIndex from 15 to -1.
        at(view, 3, 40, 130);
        at(view, 4, 136, 130);
        at(view, 3, 40, 130);
        assertEquals(-1, actor(23).animIndex);
        at(view, 5, 24, 130);
        assertEquals(15, actor(5).animIndex);

        for (int level = 0; level < 7; level++) {
            // With flags 19 and 20 set, only states 0, 1 and 6 load a second map image.
            GameView.flagValues[19] = 1;
            GameView.flagValues[20] = 1;
            at(view, level, 100, 130);
            Image[] images = (Image[]) get(get(view, "map"), "images");
            assertEquals(level <= 1 || level == 6, images[1] != null);
        }
        at(view, 1, 100, 130);
        assertEquals(0x3c3c8c, pixel(30, 5));
        GameView.flagValues[19] = 0;
        GameView.flagValues[20] = 0;
        // With both flags cleared, state 1 at x 24 opens task 28; once it is closed, leaving and
        // returning opens no task.
        at(view, 1, 24, 130);
        assertEquals(28, ((Byte) get(get(view, "task"), "index")).intValue());
        view.keyPressed(-4);
        at(view, 0, 24, 130);
        at(view, 1, 24, 130);
        assertNull(get(view, "task"));
        at(view, 6, 100, 130);
        assertEquals(2, ((Byte) get(get(view, "task"), "index")).intValue());
        // State 6 opens task 2 and sets flag 20 to 1.
        assertEquals(1, GameView.flagValues[20]);
    }

    @Test
    public void aLandscapeScreenDrawsTheTilesOfEveryColumn() throws Exception {
        // Width and height are static and the shared screen image is 176 by 220, so the finally
        // block restores those values for the tests that follow.
        gameMIDlet.screenWidth = 320;
        gameMIDlet.screenHeight = 240;
        try {
            Image landscape = Image.createImage(320, 240);
            new Level(6).drawTiles(landscape.getGraphics(), 0, 0);
            int[] rgb = new int[2];
            landscape.getRGB(rgb, 0, 2, 10, 100, 1, 1);
            landscape.getRGB(rgb, 1, 2, 300, 100, 1, 1);
            assertTrue((rgb[0] & 0xffffff) != 0xffffff);
            // Pixels at x 10 and x 300 match and are not white, so the tiles span the full
            // 320-pixel width.
            assertEquals(rgb[0], rgb[1]);
        } finally {
            gameMIDlet.screenWidth = 176;
            gameMIDlet.screenHeight = 220;
        }
    }

    @Test
    public void saveReturnsToTheMenuAndContinueRebuildsTheGameFromTheRecordStore() throws Exception {
        at(view, 0, 40, 130);
        use(view, 0);
        // Two frames left from 40 end at 32, the x and facing that the rebuilt game later reports.
        walk(52, 2);
        view.keyPressed(-4);
        frame(view);
        assertSame(menu, waitFor(MenuScreen.class, view));
        RecordStore store = RecordStore.openRecordStore("game2005", false);
        // The 51-byte record 1 of the store holds the saved game.
        assertEquals(51, store.getRecord(1).length);
        store.closeRecordStore();
        menu.keyPressed(53);
        assertSame(view, waitFor(GameView.class, menu));

        view.keyPressed(-4);
        frame(view);
        waitFor(MenuScreen.class, view);
        // The old menu's saved data is dropped, so only the record store can supply the game that
        // the new MenuScreen continues.
        menu.setSavedData(null);
        MenuScreen restarted = new MenuScreen(midlet);
        pastTitle(restarted);
        // State and flag 11 are overwritten first, so the asserts below can only pass if the load
        // restores them.
        GameView.state = 4;
        GameView.flagValues[11] = 0;
        restarted.keyPressed(53);
        GameView resumed = (GameView) waitFor(GameView.class, menu);
        assertNotSame(view, resumed);
        frame(resumed);
        assertEquals(0, GameView.state);
        assertEquals(32, GameView.focusX);
        assertEquals(130, GameView.focusY);
        assertEquals(1, GameView.facing);
        assertEquals(100, GameView.flagValues[11]);
        assertTrue(holds(resumed, 5));
    }
}
