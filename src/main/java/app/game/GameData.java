/*
 * Provides the world's fixed tables as public static arrays. initialFlags has 32 entries, all 0
 * except flag 3 at 1 and flags 28 to 31 at 100. In triggers, each row repeats its block's state at
 * index 3 and holds -1 at index 2. Index 1 starts at 3 in each block and never goes down, and
 * every type-0 row has ten entries with 130 at index 7. keyMap sends keypad 4, 6, 2 and 8 and
 * GameScreen's four direction codes to the same four walker actions. Each texts row uses the
 * colour index, x offset and glyph layout that MenuScreen.drawText reads, and unused indexes hold
 * null.
 */
package app.game;

import cat.screen.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The world's tables: starting flags, triggers, the walker's keys and the texts.
 */
public class GameData {
    /** Flags 28 to 31 are the four sockets, filled at 100; flag 3 is the chosen option. */
    public static byte[] initialFlags = new byte[] {
        0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 100, 100, 100
    };

    /** Layout in GameView.runTriggers; type 8 is read by Walker.onCollide. */
    public static short[][] triggers = new short[][] {
        // state 4: the start
        { 1, 3, -1, 4, 0, 0 },
        { 10, 4, -1, 4, 1, 14, 1 },
        { 0, 5, -1, 4, 3, 0, 40, 130, 0, -1 },
        { 0, 6, -1, 4, 0, 0, 12, 130, 0, 14 },
        // state 3
        { 2, 3, -1, 3, 1, 3, 14, 9 },
        { 0, 4, -1, 3, 4, 1, 136, 130, 0, -1 },
        { 0, 5, -1, 3, 2, 0, 20, 130, 0, -1 },
        // state 2
        { 5, 3, -1, 2, 23 },
        { 0, 4, -1, 2, 3, 1, 216, 130, 0, -1 },
        { 7, 5, -1, 2, 1, 10, 5, 6, 2, -1, 2 },
        { 8, 6, -1, 2, 5 },
        { 0, 7, -1, 2, 5, 0, 24, 130, 0, -1 },
        // state 5
        { 0, 3, -1, 5, 2, 1, 228, 130, 0, -1 },
        { 9, 4, -1, 5, 2, 6, 8, 11 },
        { 6, 5, -1, 5, 3, 8, 12 },
        { 3, 6, -1, 5, 0, 0, -1 },
        { 3, 7, -1, 5, 0, 4, 3 },
        // state 0
        { 0, 3, -1, 0, 4, 0, 136, 130, 0, -1 },
        { 10, 4, -1, 0, 5, 11, 13 },
        { 11, 5, -1, 0, 3, 28, 38 },
        { 11, 5, -1, 0, 4, 29, 38 },
        { 11, 5, -1, 0, 5, 30, 38 },
        { 11, 5, -1, 0, 15, 31, 38 },
        { 3, 6, -1, 0, 19, 3, -1 },
        { 0, 7, -1, 0, 1, 0, 24, 130, 0, -1 },
        // state 1
        { 0, 3, -1, 1, 0, 1, 136, 130, 0, -1 },
        { 3, 4, -1, 1, 0, 1, 100 },
        { 4, 5, -1, 1, 9, 4, 7, 14 },
        { 3, 6, -1, 1, 0, 2, 200 },
        // state 6
        { 0, 3, -1, 6, 1, 1, 200, 130, 0, -1 },
        { 3, 4, -1, 6, 14, 5, -1 },
        { 3, 5, -1, 6, 0, 2, 105 },
        { 3, 6, -1, 6, 11, 6, -1 },
        { 3, 7, -1, 6, 11, 2, 300 }
    };

    /** {key code, walker action}: 1 left, 2 right, 3 up, 4 down. */
    public static int[][] keyMap = new int[][] {
        { Canvas.KEY_NUM4, 1 }, { Canvas.KEY_NUM6, 2 }, { Canvas.KEY_NUM2, 3 }, { Canvas.KEY_NUM8, 4 },
        { GameScreen.keyLeft, 1 }, { GameScreen.keyRight, 2 }, { GameScreen.keyUp, 3 }, { GameScreen.keyDown, 4 }
    };

    /** {colour index, x offset, glyph codes...}; 79 breaks words. */
    public static byte[][] texts = new byte[][] {
        { 1, 0, 12, 40, 31, 79, 5, 28, 44, 79, 19, 33 },
        { 1, 0, 21, 47, 60, 79, 8, 26 },
        null, null, null,
        { 1, 0, 3, 36, 50, 79, 17, 41, 29, 79, 11, 45, 52, 79, 24, 38 },
        { 1, 0, 14, 30, 11, 79, 2 },
        { 1, 0, 21, 43, 52 },
        { 1, 0, 7, 33, 46, 60 },
        { 1, 0, 18, 39, 79, 27, 42, 55 },
        { 1, 0, 9, 44, 32, 79, 13, 35 },
        { 1, 0, 4, 28, 57, 79, 20, 48, 31 },
        { 1, 0, 16, 29, 61, 79, 6, 34 },
        { 1, 0, 25, 37, 79, 10, 49, 53 },
        { 1, 0, 15, 51, 30, 79, 22, 40 },
        null, null, null, null, null, null, null, null, null,
        { 1, 0, 0, 26, 47, 79, 12, 44, 59, 79, 23, 36 },
        null, null, null,
        { 1, 0, 19, 31, 54, 79, 3, 40, 28, 79, 14, 52, 33, 62 },
        null,
        { 1, 0, 8, 42, 35, 79, 21, 30, 56 },
        { 1, 0, 11, 39, 48, 79, 5, 27, 50, 79, 17, 45 },
        { 1, 0, 23, 34, 79, 9, 41, 58, 79, 2, 30 },
        { 1, 0, 6, 46, 29, 79, 24, 33, 51, 79, 13, 37 },
        { 1, 0, 20, 38, 57, 79, 1, 32, 44 },
        { 1, 0, 10, 31, 49, 79, 16, 36, 55, 79, 4, 42 },
        { 1, 0, 13, 30, 50 },
        { 1, 0, 13, 30, 52, 79, 3, 45 },
        { 1, 0, 22, 34, 79, 7, 48, 26 },
        { 1, 0, 1, 37, 62, 79, 18, 43, 29, 79, 25, 47 },
        null, null,
        { 1, 0, 12, 35, 58, 79, 0, 41, 27, 79, 20, 53 },
        null, null,
        { 1, 0, 5, 32, 46, 79, 15, 39, 60, 79, 8, 28, 54 }
    };

    /**
     * Looked up once when the class is initialised and shared through this static field.
     * Font.getFont returns the device's closest match to bold, small system text, so glyph sizes
     * can differ between handsets.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** Rows of the weights puzzle, one per tile; byte 0 is set to colour 2 or 3 when drawn. */
    public static byte[][] optionTexts = new byte[][] {
        { 2, 0, 14, 30 },
        { 2, 0, 21, 43, 52 },
        { 2, 0, 7, 33, 46, 60 },
        { 2, 0, 18, 39, 27, 42, 55 },
        { 2, 0, 9, 44, 32, 13, 35, 40 },
        { 2, 0, 4, 28, 57, 20, 48, 31, 26 },
        { 2, 0, 16, 29, 61, 6, 34, 45, 50, 37 },
        { 2, 0, 25, 37, 10, 49, 53, 30, 41, 22, 58 },
        { 2, 0, 15, 51, 30, 22, 40, 12, 33, 47, 19, 54 },
        { 2, 0, 0, 26, 47, 12, 44, 59, 23, 36, 8, 31, 49 }
    };

    /** x, y of the option menu's three rows. */
    public static int[] menuPositions = new int[] { 20, 12, 20, 27, 20, 42 };
}
