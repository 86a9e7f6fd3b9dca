/*
 * Runs the game's front-end menu: a splash image, then a title image, then pages drawn from a
 * packed resource table, where keys move between pages, flip two saved toggles, or hand control to
 * a GameView. The constructor reads settings from SaveStore before anything else, because they
 * choose the start page and the player flag; it then loads the first image and the table. loadData
 * unpacks the table into rect, colour, sprite, group, menu, text and label arrays, plus the shared
 * AnimData.sequences. render and keyPressed both branch on screenState: states 1 and 3 show a
 * whole image, and other states draw the current page through drawGroup, drawLabel and drawText.
 */
package game;

import app.game.AnimData;
import app.game.GameView;
import cat.screen.GameScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen
extends GameScreen {
    private gameMIDlet midlet = null;
    private GameView gameView = null;
    /**
     * X offset of each glyph in the font image, indexed by glyph code; glyph 1 starts at 7, after
     * glyph 0's 6 pixels and a 1-pixel gap.
     */
    private static final int[] glyphX = new int[]{0, 7, 14, 21, 28, 35, 42, 49, 56, 61, 68, 75, 82, 90, 97, 104, 111, 118, 125, 132, 139, 146, 153, 162, 169, 176, 183, 190, 197, 204, 210, 218, 225, 236, 243, 250, 257, 264, 272, 279, 285, 292, 299, 306, 313, 320, 327, 335, 341, 349, 358, 365, 373, 379, 384, 392, 399, 406, 410, 417, 424, 431, 438, 445, 452, 459, 466, 470, 473, 480, 487, 494, 497, 500, 504, 511, 517, 523, 530, 0};
    /**
     * Pixel width of each glyph, indexed like glyphX; drawText also uses it to measure a word
     * before drawing it.
     */
    private static final byte[] glyphWidths = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 6, 6, 6, 5, 7, 6, 10, 6, 6, 6, 6, 7, 6, 5, 6, 6, 6, 6, 6, 6, 6, 5, 7, 8, 6, 7, 5, 4, 7, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 3, 2, 6, 6, 4, 2, 2, 3, 6, 6, 6, 6, 3, 0};
    /**
     * Two 0/1 flags saved as the first two bytes of record 1; drawGroup entries coded from 40 or
     * from 80 pick the next rect when the matching flag is 1.
     */
    public static int[] toggles = new int[]{0, 0};
    /**
     * Bytes stored in record 1 after the two toggles; loading any such bytes also sets unlocked,
     * and continueGame passes them to a new GameView.
     */
    private static byte[] savedData = null;
    private static boolean unlocked = false;
    /**
     * 0 means no screen image, 1 and 3 mean a full-screen image, 2 means the paged menu; only
     * loadScreen sets it.
     */
    private int screenState = 0;
    private static Image screenImage = null;
    private static Image fontImage = null;
    /**
     * Cursor into data, advanced by readByte and by the colour loop.
     */
    int readPos = 0;
    private int rectCount;
    private short[][] rects;
    private static int colorCount;
    private static int[] colors;
    private int spriteCount;
    private int[][] sprites;
    private int groupCount;
    private int[][] groups;
    private int menuCount;
    private int[][] menuItems;
    private int textCount;
    private byte[][] texts;
    private int labelCount;
    private byte[][] labels;
    private int[] startPages;
    private int page = 1;
    public int textWidth = 0;
    private byte[] data;
    /**
     * Pairs of key code and menu slot, where the slot is a column of menuItems for the current
     * page; the 4 key and the left key both use slot 2.
     */
    public static final int[][] keyMap = new int[][]{{KEY_NUM4, 2}, {KEY_NUM6, 3}, {KEY_NUM2, 0}, {KEY_NUM8, 1}, {keyLeft, 2}, {keyRight, 3}, {keyUp, 0}, {keyDown, 1}, {KEY_NUM5, 4}, {keyFire, 4}, {keySoftLeft, 4}, {keySoftRight, 5}};
    private Timer splashTimer = null;

    public MenuScreen(gameMIDlet midlet) {
        this.midlet = midlet;
        // Settings must be read before the page is picked and the player flag is passed, since
        // both depend on them.
        this.loadSettings();
        this.loadScreen(3);
        // If the first image did not load, the splash and its timer are skipped and the title
        // shows at once.
        if (screenImage != null) {
            this.startSplashTimer();
        } else {
            this.loadScreen(1);
        }
        this.loadData();
        // startPages holds the two page numbers read first from the table; index 1 is used once
        // unlocked.
        this.page = this.startPages[unlocked ? 1 : 0];
        try {
            this.loadPlayer(0, "/1.m", "audio/midi");
            // toggles[0] of 0 gives true, the same mapping keyPressed uses when it flips that
            // toggle; any failure loading or starting the player is ignored.
            this.playPlayer(0, toggles[0] == 0);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Reads the next table byte as an unsigned value from 0 to 255 and advances readPos; a stored
     * -1 becomes 255.
     */
    private short readByte() {
        short s = (short)this.data[this.readPos++];
        if (s < 0) {
            s = (short)(256 + s);
        }
        return s;
    }

    /**
     * Same unsigned read, but at an absolute index and without moving readPos.
     */
    private short peekByte(int n) {
        short s = (short)this.data[n];
        if (s < 0) {
            s = (short)(256 + s);
        }
        return s;
    }

    /**
     * Parses the table in a fixed order, each section led by a one-byte count, so every count must
     * match its entries or all later sections are read from the wrong place.
     */
    private void loadData() {
        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream("/m.d");
            this.data = new byte[inputStream.available()];
            new DataInputStream(inputStream).readFully(this.data);
        }
        catch (Exception exception) {
            // empty catch block
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException iOException) {
                    // empty catch block
                }
            }
        }
        short s;
        int n;
        this.readPos = 0;
        // The two start pages come before any count.
        this.startPages = new int[2];
        this.startPages[0] = this.readByte();
        this.startPages[1] = this.readByte();
        this.rectCount = this.readByte();
        // Each rect is four values, the same shape drawText builds from a glyph's x, row and
        // width.
        this.rects = new short[this.rectCount][4];
        int n2 = 0;
        while (n2 < this.rectCount) {
            n = 0;
            while (n < 4) {
                s = this.readByte();
                this.rects[n2][n] = (short)s;
                ++n;
            }
            ++n2;
        }
        colorCount = this.readByte();
        colors = new int[colorCount];
        n2 = 0;
        while (n2 < colorCount) {
            // Three bytes per colour, high to low, so bytes 0x12, 0x34, 0x56 give 0x123456.
            MenuScreen.colors[n2] = (this.peekByte(1 + this.readPos) * 256 + this.peekByte(this.readPos) * 65536) + this.peekByte(2 + this.readPos);
            this.readPos += 3;
            ++n2;
        }
        this.spriteCount = this.readByte();
        // Each sprite holds [0] a rect index (plus 120 when it shows only once unlocked), [1] and
        // [2] its drawing position, and [3] a colour index, or 100 to pass -1.
        this.sprites = new int[this.spriteCount][4];
        n2 = 0;
        while (n2 < this.spriteCount) {
            for (n = 0; n < 4; ++n) {
                this.sprites[n2][n] = this.readByte();
            }
            ++n2;
        }
        this.groupCount = this.readByte();
        this.groups = new int[this.groupCount][];
        n2 = 0;
        while (n2 < this.groupCount) {
            // A group is a length byte followed by length+1 values: a background colour index,
            // then the entry codes drawGroup decodes.
            int[] nArray = new int[this.readByte() + 1];
            n = 0;
            while (n < nArray.length) {
                nArray[n] = this.readByte();
                ++n;
            }
            this.groups[n2] = nArray;
            ++n2;
        }
        // One row of seven slots per group, so a page number indexes both groups and menuItems;
        // slots 0 to 5 follow keyMap, and keyPressed checks slot 6 for 120.
        this.menuItems = new int[this.groupCount][7];
        n2 = 0;
        while (n2 < this.groupCount) {
            for (n = 0; n < 7; ++n) {
                this.menuItems[n2][n] = this.readByte();
            }
            ++n2;
        }
        this.textCount = this.readByte();
        this.texts = new byte[this.textCount][];
        n2 = 0;
        while (n2 < this.textCount) {
            // A text is a length byte followed by length+2 bytes: colour index, x offset, then
            // glyph codes.
            byte[] byArray = new byte[this.readByte() + 2];
            n = 0;
            while (n < byArray.length) {
                s = this.readByte();
                byArray[n] = (byte)s;
                ++n;
            }
            this.texts[n2] = byArray;
            ++n2;
        }
        this.labelCount = this.readByte();
        this.labels = new byte[this.labelCount][];
        n2 = 0;
        while (n2 < this.labelCount) {
            // A label is a length byte followed by length+3 bytes: x, y, line step, then text
            // indices.
            byte[] byArray = new byte[this.readByte() + 3];
            n = 0;
            while (n < byArray.length) {
                s = this.readByte();
                byArray[n] = (byte)s;
                ++n;
            }
            this.labels[n2] = byArray;
            ++n2;
        }
        // the remaining bytes hold sequences, each terminated by 0xFF
        n2 = this.data.length - this.readPos;
        n = 0;
        s = 0;
        byte[] byArray = new byte[50];
        for (int i = 0; i < n2; ++i) {
            ++n;
            if (this.peekByte(this.readPos + i) != 255) continue;
            byArray[s] = (byte)n;
            n = 0;
            ++s;
        }
        AnimData.sequences = new byte[s][];
        n2 = 0;
        while (n2 < s) {
            // Each sequence gets two header bytes, 3 and 0, then its data without the terminator;
            // bytes 5, 9, 0xFF give a count of 3 and the array {3, 0, 5, 9}.
            AnimData.sequences[n2] = new byte[byArray[n2] + 1];
            AnimData.sequences[n2][0] = 3;
            AnimData.sequences[n2][1] = 0;
            int n3 = 0;
            while (n3 < byArray[n2]) {
                byte by = (byte)this.readByte();
                // Only the terminator reads as -1, because the counting pass split at every 0xFF.
                if (by != -1) {
                    AnimData.sequences[n2][n3 + 2] = by;
                }
                ++n3;
            }
            ++n2;
        }
    }

    /**
     * screenState is set before the image loads, so it changes even if loading fails; the font
     * image is loaded once and kept for every state.
     */
    private void loadScreen(int n) {
        this.screenState = n;
        try {
            if (fontImage == null) {
                fontImage = Image.createImage("/f.png");
            }
            switch (n) {
                case 0: {
                    // State 0 drops the image and asks for collection, so the next image is not
                    // created while the old one is still held.
                    screenImage = null;
                    System.gc();
                    break;
                }
                case 1: {
                    screenImage = Image.createImage("/t.png");
                    break;
                }
                case 2: {
                    screenImage = Image.createImage("/m.png");
                    break;
                }
                case 3: {
                    screenImage = Image.createImage("/p.png");
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Fills the screen with the group's background colour, then draws entries in order, so later
     * entries paint over earlier ones. An entry from 160 is a label (code minus 160); from 80 it
     * is a sprite whose rect shifts by toggles[1]; from 40 a sprite shifted by toggles[0];
     * anything lower is a plain sprite. For example, 85 draws sprite 5 with rect sprites[5][0] +
     * toggles[1].
     */
    private void drawGroup(Graphics graphics, int n) {
        GameScreen.fillScreen(graphics, colors[this.groups[n][0]]);
        for (int i = 1; i < this.groups[n].length; ++i) {
            int n2;
            int n3;
            boolean visible = true;
            int n4 = 0;
            n2 = 0;
            n3 = this.groups[n][i];
            int n5 = 0;
            if (n3 >= 160) {
                n3 -= 160;
                n4 = 1;
            } else if (n3 >= 80) {
                n3 -= 80;
                n5 = toggles[1];
            } else if (n3 >= 40) {
                n3 -= 40;
                n5 = toggles[0];
            }
            // A rect index of 120 or more marks a sprite shown only when unlocked; 120 is removed
            // to get the real index.
            if ((n2 = this.sprites[n3][0]) >= 120) {
                n2 -= 120;
                visible = unlocked;
            }
            if (n4 != 0) {
                this.drawLabel(graphics, n3);
                continue;
            }
            if (visible) {
                GameScreen.drawImageClipped(graphics, screenImage, this.sprites[n3][1], this.sprites[n3][2], this.rects[n2 + n5], this.sprites[n3][3] != 100 ? MenuScreen.colors[this.sprites[n3][3]] : -1);
            }
        }
    }

    /**
     * Exceptions during drawing are swallowed, so a failing draw ends only that frame's drawing.
     */
    public void render(Graphics graphics) {
        try {
            if (this.screenState != 1 && this.screenState != 3) {
                this.drawGroup(graphics, this.page);
            } else {
                graphics.drawImage(screenImage, 0, 0, 0);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Frees the screen image before the game view takes memory. An existing view is resumed rather
     * than rebuilt.
     */
    private void continueGame() {
        screenImage = null;
        System.gc();
        if (this.gameView != null) {
            this.gameView.resume();
        } else {
            this.gameView = new GameView(this.midlet, this, savedData);
        }
        this.midlet.showScreen(this.gameView);
    }

    /**
     * Nulls the old view and the image and asks for collection before building a fresh GameView
     * without saved data.
     */
    private void startNewGame() {
        screenImage = null;
        this.gameView = null;
        System.gc();
        this.gameView = new GameView(this.midlet, this);
        this.midlet.showScreen(this.gameView);
    }

    /**
     * Calls notifyDestroyed directly, so destroyApp does not run on this path.
     */
    private void exitGame() {
        this.midlet.notifyDestroyed();
    }

    /**
     * Slot values: 100 means no action, above 180 resumes the game (page value-180), above
     * 140 starts a new game (page value-140), 66 exits, and 40 and 80 flip a toggle and save.
     * Any other value is a page number, so 40, 66 and 80 can't be plain page targets.
     */
    public void keyPressed(int key) {
        // Keys are ignored during the splash; only the timer moves on to the title.
        if (this.screenState == 3) {
            return;
        }
        if (this.screenState == 1) {
            // Any key leaves the title, and the title image is dropped before the menu image
            // loads, so both are never held at once.
            this.loadScreen(0);
            this.loadScreen(2);
            GameScreen.flushCanvas(this);
            return;
        }
        // Only the first matching keyMap entry acts; a break or return ends the loop.
        for (int i = 0; i < keyMap.length; ++i) {
            if (keyMap[i][0] != key) continue;
            int n2 = this.menuItems[this.page][MenuScreen.keyMap[i][1]];
            if (n2 == 100) break;
            if (n2 > 180) {
                this.page = n2 - 180;
                GameScreen.flushCanvas(this);
                this.continueGame();
                return;
            }
            if (n2 > 140) {
                this.page = n2 - 140;
                GameScreen.flushCanvas(this);
                this.startNewGame();
                return;
            }
            if (n2 == 66) {
                this.exitGame();
            } else if (n2 == 40) {
                toggles[0] = 1 - toggles[0];
                this.playPlayer(0, toggles[0] == 0);
                this.saveSettings();
            } else if (n2 == 80) {
                toggles[1] = 1 - toggles[1];
                this.saveSettings();
            } else {
                this.page = n2;
            }
            // If the new page has 120 in slot 6 while locked, the same key is replayed from that
            // page, skipping it in that key's direction; this repeats until an unflagged page or a
            // 100 slot is reached.
            if (this.menuItems[this.page][6] == 120 && !unlocked) {
                this.keyPressed(key);
            }
            GameScreen.flushCanvas(this);
            break;
        }
    }

    /**
     * Draws the glyph codes from text[2] on, at x plus text[1] and a running offset, and returns
     * the number of lines used; textWidth gets the width of the last line. Codes of 79 or more act
     * as spaces: the widths of the following word are summed up to the next 79, and if they would
     * push the offset past 115 the text wraps to offset 0, 8 pixels lower; otherwise the offset
     * grows by 3. With an offset of 100, a word of widths 6+6+6 wraps, since 118 > 115.
     */
    public int drawText(Graphics graphics, byte[] text, int x, int y, int mode) {
        int n4 = 1;
        short[] sArray = new short[]{0, 0, 7, 7};
        short[] sArray2 = new short[]{536, 0, 7, 7};
        short[] sArray3 = new short[]{545, 0, 7, 7};
        int n5 = 0;
        int n6 = 2;
        while (n6 < text.length) {
            if (text[n6] >= 79) {
                int n7 = 0;
                for (int i = n6 + 1; i < text.length; ++i) {
                    n7 += glyphWidths[text[i]];
                    if (text[i] != 79) continue;
                    break;
                }
                if (n7 + n5 > 115) {
                    n5 = 0;
                    y += 8;
                    ++n4;
                } else {
                    n5 += 3;
                }
            } else {
                sArray[0] = (short)glyphX[text[n6]];
                sArray[2] = (short)glyphWidths[text[n6]];
                sArray2[2] = (short)glyphWidths[text[n6]];
                sArray3[2] = (short)glyphWidths[text[n6]];
                // Mode 5 draws nothing but still advances, so it only measures. Modes 0 and 2 tint
                // with colour text[0] from font rows 7 and 0; mode 3 uses row 14 untinted; mode 4
                // and every other mode first draw a cell from x 545 or 536 at the glyph's width,
                // then the glyph on top.
                if (mode != 5) {
                    if (mode == 0) {
                        sArray[1] = 7;
                        GameScreen.drawImageClipped(graphics, fontImage, x + n5 + text[1], y, sArray, colors[text[0]]);
                    } else if (mode == 2) {
                        GameScreen.drawImageClipped(graphics, fontImage, x + n5 + text[1], y, sArray, colors[text[0]]);
                    } else if (mode == 3) {
                        sArray[1] = 14;
                        GameScreen.drawImageClipped(graphics, fontImage, x + n5 + text[1], y, sArray, -1);
                    } else {
                        if (mode == 4) {
                            GameScreen.drawImageClipped(graphics, fontImage, x + n5 + text[1], y, sArray3, -1);
                        } else {
                            GameScreen.drawImageClipped(graphics, fontImage, x + n5 + text[1], y, sArray2, -1);
                        }
                        GameScreen.drawImageClipped(graphics, fontImage, x + n5 + text[1], y, sArray, -1);
                    }
                }
                // Each glyph advances the offset by its width plus a 1-pixel gap.
                n5 += sArray[2] + 1;
            }
            ++n6;
        }
        this.textWidth = n5;
        return n4;
    }

    /**
     * Draws each listed text at the label's x and y, moving down by byte 2 per text; y 20 with a
     * step of 9 puts texts at 20, 29 and 38.
     */
    private void drawLabel(Graphics graphics, int n) {
        byte[] byArray = this.labels[n];
        int n2 = 0;
        int n3 = 3;
        while (n3 < byArray.length) {
            this.drawText(graphics, this.texts[byArray[n3]], byArray[0], byArray[1] + n2, 0);
            n2 += byArray[2];
            ++n3;
        }
    }

    /**
     * Picks the start page and saves before setting unlocked; reloading the current state's image
     * restores the screen image that continueGame or startNewGame dropped.
     */
    public void setUnlocked(boolean bl) {
        if (bl) {
            this.page = this.startPages[1];
        } else {
            this.page = this.startPages[0];
        }
        this.saveSettings();
        this.loadScreen(this.screenState);
        unlocked = bl;
    }

    /**
     * The data stays in memory only until the next saveSettings call, such as from setUnlocked or
     * a toggle key.
     */
    public void setSavedData(byte[] byArray) {
        savedData = byArray;
    }

    /**
     * Record 1 holds the toggles in bytes 0 and 1 and any saved data after them; any failure keeps
     * the defaults and whatever was read before it.
     */
    private void loadSettings() {
        int n;
        try {
            SaveStore saveStore = SaveStore.getInstance();
            SaveStore.openStore();
            String string = saveStore.readRecord(1);
            SaveStore.closeStore();
            byte[] byArray = string.getBytes();
            MenuScreen.toggles[0] = byArray[0];
            MenuScreen.toggles[1] = byArray[1];
            if (byArray.length > 2) {
                unlocked = true;
                n = 0;
                savedData = new byte[byArray.length - 2];
                for (int i = 2; i < byArray.length; ++i) {
                    MenuScreen.savedData[n++] = byArray[i];
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Rebuilds record 1 in the layout loadSettings reads: two toggle bytes, then savedData;
     * failures are ignored.
     */
    private void saveSettings() {
        int n;
        byte[] byArray;
        int n2 = 0;
        if (savedData != null) {
            n2 = MenuScreen.savedData.length;
        }
        byArray = new byte[2 + n2];
        byArray[0] = (byte)MenuScreen.toggles[0];
        byArray[1] = (byte)MenuScreen.toggles[1];
        if (n2 != 0) {
            for (n = 0; n < n2; ++n) {
                byArray[n + 2] = savedData[n];
            }
        }
        try {
            SaveStore saveStore = SaveStore.getInstance();
            SaveStore.openStore();
            saveStore.writeRecord(1, new String(byArray));
            SaveStore.closeStore();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * 4000 ms after the splash appears, the timer thread switches to the title, repaints and ends.
     */
    private void startSplashTimer() {
        TimerTask timerTask = new TimerTask(){
            public void run() {
                loadScreen(1);
                repaintScreen();
                splashTimer.cancel();
            }
        };
        // The timer is kept in a field so the task can cancel it after its single run.
        this.splashTimer = new Timer();
        this.splashTimer.schedule(timerTask, 4000L);
    }

    private void repaintScreen() {
        GameScreen.flushCanvas(this);
    }

}
