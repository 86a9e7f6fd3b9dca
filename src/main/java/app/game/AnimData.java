package app.game;

/**
 * Animation and task tables. frames[id] holds the steps {frame, dx, dy} of script id; 66 is
 * handled by Actor itself and has no row.
 */
public class AnimData {
    /** Filled from the sequences at the end of /m.d. */
    public static byte[][] sequences;

    public static byte[][][] frames = new byte[][][] {
        { { 0, 0, -1 }, { 1, 0, 1 } },
        { { 1, 0, -3 }, { 2, 0, -3 }, { 1, 0, 3 }, { 2, 0, 3 } },
        { { 0, 0, -6 }, { 0, 0, -6 }, { 0, 0, -6 }, { 0, 0, -6 }, { 0, 0, -6 } },
        null, null, null, null, null, null, null, null, null, null, null, null,
        { { 0, 0, -2 }, { 1, 0, -2 }, { 0, 0, 2 }, { 1, 0, 2 } },
        { { 7, 0, 0 }, { 8, 0, 0 }, { 7, 0, 0 }, { 6, 0, 0 } }
    };

    /** Rects {x, y, w, h} in the level sheet for actor types 10 and up. */
    public static short[][] sprites = new short[][] {
        { 0, 0, 12, 12 }, { 0, 12, 12, 12 }, { 0, 24, 12, 12 }, { 0, 36, 12, 12 }, { 0, 48, 12, 12 }
    };

    /** The item that choosing option i of the option menu takes away. */
    public static byte[] menuItems = new byte[] { 10, 12, 13 };

    /** Steps {dx, dy} of the two trails. */
    public static byte[][] firstTrail = new byte[][] {
        { 9, 2 }, { 9, -2 }, { 9, 2 }, { 9, -2 }, { 9, 2 }, { 9, -2 },
        { 9, 2 }, { 9, -2 }, { 9, 2 }, { 9, -2 }, { 9, 2 }, { 9, -2 }
    };

    public static byte[][] secondTrail = new byte[][] {
        { 9, 3 }, { 9, 3 }, { 9, 3 }, { 9, 3 }, { 9, 3 }, { 9, 3 }, { 9, 3 }, { 9, 3 }, { 9, 3 }, { 9, 3 }
    };

    /** The sliding puzzle, scrambled by its first start; 15 is the gap. */
    public static byte[][] slideTiles = new byte[4][4];
}
