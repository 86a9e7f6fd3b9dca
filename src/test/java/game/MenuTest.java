/*
 * Exercises the menu screen shared by the whole JVM through Handset, resetting its save and unlock
 * status before each test. Tests move between pages with key presses, draw one frame to read
 * pixels, and check private fields by reflection. The toggle test also reads record 1 of the store
 * and builds a second MenuScreen to prove the toggles are read back. MenuScreen.toggles is static,
 * so values left by one test are seen by the next.
 */
package game;

import static org.junit.Assert.*;

import app.game.AnimData;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private MenuScreen menu;

    @Before
    public void start() throws Exception {
        menu = Handset.start();
        // With no save and no unlock the menu starts on page 0, with Continue hidden.
        menu.setSavedData(null);
        menu.setUnlocked(false);
    }

    private int page() throws Exception {
        return ((Integer) Handset.get(menu, "page")).intValue();
    }

    private void draw() {
        Handset.frame(menu);
    }

    @Test
    public void startShowsTheMenuPageParsedFromMenuData() throws Exception {
        assertSame(menu, Handset.current());
        assertEquals(7, ((int[][]) Handset.get(menu, "groups")).length);
        assertEquals(0, AnimData.sequences.length);
        assertEquals(2, ((Integer) Handset.get(menu, "screenState")).intValue());
        assertEquals(0, page());
        draw();
        assertEquals(0x204080, Handset.pixel(150, 5));
        assertEquals(0xc8c840, Handset.pixel(40, 42));
    }

    @Test
    public void eachToggleIsSavedAndReadBackByANewMenuScreen() throws Exception {
        Player music = ((Player[]) Handset.get(menu, "players"))[0];
        // Toggling page 2 stops the music player; the second toggle sets toggles[1], and both are
        // stored as record 1.
        assertEquals(Player.STARTED, music.getState());
        menu.keyPressed(56);
        assertEquals(2, page());
        menu.keyPressed(53);
        assertTrue(music.getState() != Player.STARTED);
        menu.keyPressed(56);
        menu.keyPressed(53);
        assertArrayEquals(new int[] { 1, 1 }, MenuScreen.toggles);
        draw();
        assertEquals(0x204080, Handset.pixel(100, 82));

        RecordStore store = RecordStore.openRecordStore("game2005", false);
        assertArrayEquals(new byte[] { 1, 1 }, store.getRecord(1));
        store.closeRecordStore();
        // A new MenuScreen reloads both toggles from the record, overwriting the zeros written
        // here.
        MenuScreen.toggles = new int[] { 0, 0 };
        new MenuScreen(Handset.midlet);
        assertArrayEquals(new int[] { 1, 1 }, MenuScreen.toggles);
        menu.keyPressed(53);
        assertArrayEquals(new int[] { 1, 0 }, MenuScreen.toggles);
        music = ((Player[]) Handset.get(menu, "players"))[0];
        assertTrue(music.getState() != Player.STARTED);
        menu.keyPressed(50);
        menu.keyPressed(53);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void continueIsSkippedAndHiddenWithoutASave() throws Exception {
        draw();
        assertEquals(0x204080, Handset.pixel(40, 62));
        menu.keyPressed(56);
        assertEquals(2, page());
        menu.keyPressed(50);
        assertEquals(0, page());

        // A save moves the menu to page 1, and moving up then down returns to it.
        menu.setSavedData(new byte[] { 4 });
        menu.setUnlocked(true);
        assertEquals(1, page());
        draw();
        assertEquals(0xc8c840, Handset.pixel(40, 62));
        menu.keyPressed(50);
        menu.keyPressed(56);
        assertEquals(1, page());
    }

    @Test
    public void theInfoPageDrawsItsLabelAndLeadsBack() throws Exception {
        for (int i = 0; i < 3; i++) {
            menu.keyPressed(56);
        }
        // Three presses down and a select lead to page 6; the right soft key leads to page 4.
        menu.keyPressed(53);
        assertEquals(6, page());
        draw();
        assertEquals(0, Handset.pixel(11, 41));
        menu.keyPressed(-4);
        assertEquals(4, page());
    }
}
