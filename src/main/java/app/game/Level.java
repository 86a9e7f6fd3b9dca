/*
 * Loads one level from resources and runs it each frame: the map and actor placements, the shared
 * actor-type and tile-flag tables, and the images, then draws tiles, background and actors
 * relative to a camera. initLevel fixes the order: screen size, tables from /g.b, the level file,
 * pixel extent, actors, then images. The map is a nibble-packed grid of indices into a per-level
 * table of 16 tile types, and a type selects both the tile image and the tileFlags entry that
 * Actor uses for blocking. drawActors is the per-frame actor pass: update, culling, pairwise
 * collisions, priority sort and drawing. Loaders and drawing swallow exceptions, so failures show
 * up as missing content.
 */
package app.game;

import game.gameMIDlet;
import cat.screen.GameScreen;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {

    private int levelIndex;

    private int mapWidth;

    private int mapHeight;

    private int actorCount;

    /**
     * Indexed [x][y]; each entry is a 0 to 15 index into tileTypes.
     */
    private byte[][] tileMap;

    /**
     * Three ints per placed actor: type index, x and y in pixels.
     */
    private int[] actorData;

    /**
     * Maps this level's 16 nibble values to global tile types, which index tileFlags and the tile
     * image strip.
     */
    private int[] tileTypes = new int[16];

    private byte[] tileFlags;

    /**
     * Four bytes per type from /g.b: frames or animation id, draw priority, frame delay and kind,
     * in the order createActors passes them to Actor.
     */
    private byte[][] actorTypes;

    /**
     * Scratch buffer shared by both loaders and readTileNibble, set to null after each load.
     */
    private byte[] loadBuffer;

    private Actor[] actors;

    /**
     * Holds c * TILE_SIZE for each slot, so drawTiles only has to subtract the sub-tile scroll.
     */
    private int[] tileOffsets;

    private int[] columnX;

    private int[] rowY;

    public int halfScreenW;

    public int halfScreenH;

    public final static int TILE_SIZE = 24;

    public final static int TILE_DIM = 24;

    /**
     * Tile slots drawn per axis: the screen's tile count plus two, so partial tiles at both edges
     * stay covered while scrolling.
     */
    private int columns;

    private int rows;

    public int pixelWidth = 0;

    public int pixelHeight = 0;

    private Image tileImage;

    public Image[] images;

    /**
     * Set by the four-argument constructor; createActors then places the walker at spawnX and
     * spawnY with spawnFacing instead of the file values.
     */
    private boolean fixedLayout = false;

    private int spawnFacing = 0;

    private int spawnX = 0;

    private int spawnY = 0;

    /**
     * Source rectangles {x, y, width, height} in the background image, used by drawBackground.
     */
    private short[][] backgroundRects = { { 0, 20, 132, 33 }, { 0, 69, 132, 33 },
            { 0, 0, 144, 124 } };

    public Level(int levelIndex, int spawnFacing, int spawnX, int spawnY) {
        fixedLayout = true;
        this.spawnFacing = spawnFacing;
        this.spawnX = spawnX;
        this.spawnY = spawnY;

        initLevel(levelIndex);
    }

    public Level(int levelIndex) {
        initLevel(levelIndex);
    }

    /**
     * The order matters. Screen size sets the array sizes. Tile data must come before
     * createActors, which reads actorTypes. loadLevel must come before pixelWidth and
     * pixelHeight, which use the map size.
     */
    private void initLevel(int levelIndex) {
        this.levelIndex = levelIndex;
        computeScreenSize();

        columnX = new int[columns];
        rowY = new int[rows];
        tileOffsets = new int[Math.max(columns, rows)];

        for (int i = 0; i < tileOffsets.length; i++) {
            tileOffsets[i] = i * TILE_SIZE;
        }

        loadTileData();
        loadLevel();

        pixelWidth = mapWidth * TILE_SIZE;
        pixelHeight = mapHeight * TILE_SIZE;
        actors = createActors();

        loadImages(this.levelIndex);
        GameView.running = true;
    }

    /**
     * -1 drops all images and the tile image. The values 100, 200, 300 and 400 replace only
     * images[0], the sprite sheet, and need images to be allocated already; otherwise the
     * NullPointerException is caught and nothing loads. Any other value is treated as a level
     * index. images[1] is released and a collection requested before the new sheet loads, while
     * the tile image, images[2] and images[3] load only once.
     */
    public void loadImages(int imageSet) {
        if (imageSet == -1) {
            images = null;
            tileImage = null;

            System.gc();
            return;
        }

        if (imageSet == 100) {
            try {
                images[0] = Image.createImage("/i.png");
            } catch (Exception err) {
            }
            return;
        }
        if (imageSet == 200) {
            try {
                images[0] = Image.createImage("/g.png");
            } catch (Exception err) {
            }
            return;
        }
        if (imageSet == 300) {
            try {
                images[0] = Image.createImage("/b.png");
            } catch (Exception err) {
            }
            return;
        }
        if (imageSet == 400) {
            try {
                images[0] = Image.createImage("/j.png");
            } catch (Exception err) {
            }
            return;
        }

        try {
            if (images == null) {
                images = new Image[4];
            }

            images[1] = null;

            System.gc();
            int levelNumber = imageSet;
            String backgroundResource = "";

            // Sheets stop at /l6.png: index 7 is capped to 5 and loads /l6.png.
            if (levelNumber > 5) {
                levelNumber = 5;
            }

            // Only indexes up to 1 and index 6 get a background, which matches the levels
            // drawBackground handles.
            if (imageSet <= 1) {
                backgroundResource = "/bg.png";
            }

            if (imageSet == 6) {
                backgroundResource = "/bg2.png";
            }

            String spriteSheetResource = "/l" + (levelNumber + 1) + ".png";
            images[0] = Image.createImage(spriteSheetResource);

            // With no background, images[1] stays null after the reset above.
            if (backgroundResource.length() > 0) {
                images[1] = Image.createImage(backgroundResource);
            }

            if (tileImage == null) {
                tileImage = Image.createImage("/tile.png");
            }

            if (images[2] == null) {
                images[2] = Image.createImage("/h.png");
            }

            if (images[3] == null) {
                images[3] = Image.createImage("/o.png");
            }
        } catch (Exception err) {
        }
    }

    /**
     * Reads the sizes the GameScreen constructor stores in gameMIDlet. Example: a 176 by 208
     * screen gives halves 88 and 104, 9 columns (176 / 24 = 7, plus 2) and 10 rows (208 / 24 = 8,
     * plus 2).
     */
    private void computeScreenSize() {
        halfScreenW = gameMIDlet.screenWidth / 2;
        halfScreenH = gameMIDlet.screenHeight / 2;
        columns = gameMIDlet.screenWidth / TILE_SIZE + 2;
        rows = gameMIDlet.screenHeight / TILE_SIZE + 2;
    }

    // Level file: 19-byte header (width, height, actor count, 16 tile type
    // mappings), the packed tile map, then 5-byte actor records
    private boolean loadLevel() {
        InputStream is = null;

        try {
            // Level index 0 reads /1.b. A missing resource returns false, and initLevel ignores
            // the result.
            String dataSource = "/" + (levelIndex + 1) + ".b";
            is = getClass().getResourceAsStream(dataSource);

            if (is == null)
                return false;

            byte[] header = new byte[19];
            is.read(header);

            // Width, height and count are signed bytes, so each is at most 127.
            mapWidth = header[0];
            mapHeight = header[1];
            actorCount = header[2];

            for (int i = 0; i < 16; i++) {
                tileTypes[i] = header[i + 3];
            }

            // Two cells per byte, so a 20 by 10 map takes 100 bytes.
            loadBuffer = new byte[mapWidth * mapHeight / 2];
            is.read(loadBuffer);
            tileMap = new byte[mapWidth][mapHeight];

            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    tileMap[x][y] = readTileNibble(x, y);
                }
            }

            loadBuffer = new byte[actorCount * 5];
            actorData = new int[actorCount * 3];
            is.read(loadBuffer);

            int idx = 0;

            for (int i = 0; i < actorCount; i++) {
                // Record bytes are type, x high, x low, y high and y low. Low bytes are made
                // unsigned while high bytes stay signed, so x high 1 and x low -56 (200) give 1 *
                // 256 + 200 = 456.
                actorData[idx++] = loadBuffer[i * 5 + 0];

                int xLow = loadBuffer[i * 5 + 2];
                if (xLow < 0) {
                    xLow += 256;
                }

                int yLow = loadBuffer[i * 5 + 4];
                if (yLow < 0) {
                    yLow += 256;
                }

                actorData[idx++] = loadBuffer[i * 5 + 1] * 256 + xLow;
                actorData[idx++] = loadBuffer[i * 5 + 3] * 256 + yLow;
            }

            is.close();
            loadBuffer = null;

            return true;
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    /**
     * Reads /g.b: a count of actor types and a count of tile flags, then four bytes per type and
     * one flag byte per global tile type. It returns false when the resource is missing or on any
     * exception, and initLevel ignores the result.
     */
    private boolean loadTileData() {
        InputStream is = null;

        try {
            is = getClass().getResourceAsStream("/g.b");

            if (is == null) {
                return false;
            }

            byte[] header = new byte[2];
            is.read(header);

            byte typeCount = header[0];
            byte flagCount = header[1];

            loadBuffer = new byte[typeCount * 4];
            is.read(loadBuffer);
            actorTypes = new byte[typeCount][4];

            int idx = 0;

            for (int r = 0; r < typeCount; r++) {
                for (int c = 0; c < 4; c++) {
                    actorTypes[r][c] = loadBuffer[idx++];
                }
            }

            tileFlags = new byte[flagCount];
            is.read(tileFlags);

            is.close();
            loadBuffer = null;

            return true;
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    // Each byte holds two 4-bit tile indices, the high nibble first
    private byte readTileNibble(int x, int y) {
        // shift is 2 for an even cell and 1 for an odd one. Each loop pass keeps the low nibble
        // and drops it, so two passes yield the high nibble. Example: byte -93 becomes 163; cell 0
        // gives 10 and cell 1 gives 3.
        int index = (y * mapWidth + x) / 2;
        int shift = 2 - (y * mapWidth + x - index * 2);

        int value = loadBuffer[index];
        if (value < 0) {
            value = 256 + value;
        }

        byte result = 0;

        for (int s = 0; s < shift; s++) {
            byte high = (byte) (value / 16);
            result = (byte) (value - high * 16);
            value = high;
        }

        return result;
    }

    public void drawTiles(Graphics gc, int cameraX, int cameraY) {
        // Splits the camera into a tile index and a sub-tile offset: cameraX 50 gives tileCol 2
        // and subX 2, so columns start at x -2, 22, 46 and so on.
        int tileCol = cameraX / TILE_SIZE;
        int tileRow = cameraY / TILE_SIZE;

        int subX = cameraX - tileCol * TILE_SIZE;
        int subY = cameraY - tileRow * TILE_SIZE;

        for (int c = 0; c < columns; c++) {
            columnX[c] = tileOffsets[c] - subX;
        }

        for (int r = 0; r < rows; r++) {
            rowY[r] = tileOffsets[r] - subY;
        }

        short[] bounds = { 0, 0, TILE_SIZE, TILE_SIZE };

        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                try {
                    // Cells past the map edge throw and are caught per tile, so they stay undrawn
                    // without stopping the loop.
                    int type = tileTypes[tileMap[c + tileCol][r + tileRow]];

                    // Tile type 6 is empty
                    if (type != 6) {
                        // The tile image is a horizontal strip of 24-pixel tiles, so the source x
                        // is type * 24; the one bounds array is reused for every tile.
                        bounds[0] = (short) (TILE_SIZE * type);

                        // Skips slots whose top-left corner lies past the screen, where the two
                        // extra columns or rows often fall.
                        if (columnX[c] < gameMIDlet.screenWidth
                                && rowY[r] < gameMIDlet.screenHeight) {
                            GameScreen.drawImageFrame(gc, tileImage, 0,
                                    columnX[c], rowY[r], bounds);
                        }
                    }
                } catch (Exception err) {
                }
            }
        }
    }

    /**
     * Kind 1 becomes the Walker, which also sets the camera focus, the camera at 50 and 80 pixels
     * up-left of it, and GameView.walkerIndex to its index. A fixed layout overrides its position
     * and facing, which otherwise defaults to 3.
     */
    private Actor[] createActors() {
        Actor[] result = new Actor[actorCount];

        for (int i = 0; i < actorCount; i++) {
            int typeIdx = actorData[i * 3];

            if (actorTypes[typeIdx][3] == 1) {
                int startX = actorData[i * 3 + 1];
                int startY = actorData[i * 3 + 2];
                short facing = 3;

                if (fixedLayout) {
                    startX = spawnX;
                    startY = spawnY;
                    facing = (short) spawnFacing;
                }

                result[i] = new Walker((byte) (typeIdx + 1),
                        actorTypes[typeIdx][0], actorTypes[typeIdx][1],
                        actorTypes[typeIdx][2], startX, startY, this, facing);

                GameView.walkerIndex = (short) i;
                GameView.focusX = startX;
                GameView.focusY = startY;
                GameView.cameraX = GameView.focusX - 50;
                GameView.cameraY = GameView.focusY - 80;
            } else {
                if (actorTypes[typeIdx][3] != 3 && actorTypes[typeIdx][3] != 4
                        && actorTypes[typeIdx][3] != 5
                        && actorTypes[typeIdx][3] != 6
                        && actorTypes[typeIdx][3] != 7
                        && actorTypes[typeIdx][3] != 8
                        && actorTypes[typeIdx][3] != 9
                        && actorTypes[typeIdx][3] != 10
                        && actorTypes[typeIdx][3] != 11) {
                    // Ordinary kinds pass typeIdx - 1, so Actor stores typeIdx - 2 as the index.
                    // They take sprite bounds from AnimData.sprites at typeIdx - 10, so their type
                    // indexes start at 10. Kind 2 gets a frame count of 1 because its frame comes
                    // from the looping animation.
                    result[i] = new Actor((byte) (typeIdx - 1),
                            actorTypes[typeIdx][3] == 2 ? (byte) 1
                                    : actorTypes[typeIdx][0],
                            actorTypes[typeIdx][1], actorTypes[typeIdx][2],
                            actorData[i * 3 + 1], actorData[i * 3 + 2],
                            AnimData.sprites[typeIdx - 10], this,
                            actorTypes[typeIdx][3]);

                    // Kind 2 loops animation [0] and uses [2] as a flag index for getFrame when it
                    // is non-zero. Animation 66 is always set, which makes the actor solid kind
                    // 11, and always takes [2] as its flag index.
                    if (actorTypes[typeIdx][0] != 66) {
                        if (actorTypes[typeIdx][3] == 2) {
                            result[i].setAnimationArg(actorTypes[typeIdx][0], -1);

                            if (actorTypes[typeIdx][2] != 0) {
                                result[i].setForcedFrame(actorTypes[typeIdx][2]);
                            }
                        }
                    } else {
                        result[i].setAnimationArg(actorTypes[typeIdx][0], -1);
                        result[i].setForcedFrame(actorTypes[typeIdx][2]);
                    }

                    // Kind 12 uses [0] as its flag index instead.
                    if (actorTypes[typeIdx][3] == 12) {
                        result[i].setForcedFrame(actorTypes[typeIdx][0]);
                    }
                } else {
                    // Kinds 3 to 11 are invisible solid 9 by 9 boxes, with index typeIdx and width
                    // and height set again to 9.
                    result[i] = new Actor((byte) (typeIdx + 1),
                            actorTypes[typeIdx][0], actorTypes[typeIdx][1],
                            actorTypes[typeIdx][2], actorData[i * 3 + 1],
                            actorData[i * 3 + 2], new short[] { 10, 10, 9, 9 },
                            this, actorTypes[typeIdx][3]);

                    result[i].width = 9;
                    result[i].height = 9;
                }
            }
        }

        return result;
    }

    /**
     * Goes from map cell to level tile type to global flags; cells outside the map throw, which
     * Actor.getTileAt turns into 0.
     */
    public byte getTileFlags(int x, int y) {
        return tileFlags[tileTypes[tileMap[x][y]]];
    }

    /**
     * Actor 0 is not updated in this pass. Visible actors and collision entries are each capped at
     * 30; overflowing either throws, and the catch ends the whole pass, so nothing more is drawn
     * that frame.
     */
    public void drawActors(Graphics gc, int cameraX, int cameraY) {
        try {
            byte[] visible = new byte[30];
            int visibleCount = 0;
            byte[] pairs = new byte[30];
            int pairCount = 0;

            for (int i = 0; i < actors.length; i++) {
                if (!actors[i].isFinished()) {
                    actors[i].resetRows();

                    if (i != 0) {
                        actors[i].update();
                    }

                    if (actors[i].isNear(cameraX, cameraY)) {
                        visible[visibleCount++] = (byte) i;
                    }
                }
            }

            // Checks every ordered pair of distinct solid visible actors, so an overlap is
            // recorded on both sides. An actor enters pairs once per partner, so onCollide can run
            // several times for it in one frame.
            for (int i = 0; i < visibleCount; i++) {
                for (int j = 0; j < visibleCount; j++) {
                    if (actors[visible[i]].isSolid()
                            && actors[visible[j]].isSolid()) {
                        if (i != j) {
                            if (actors[visible[i]]
                                    .collidesWith(actors[visible[j]])) {
                                actors[visible[i]].addGridRow(actors[visible[j]]
                                        .getSpawnInfo());
                                pairs[pairCount++] = visible[i];
                            }
                        }
                    }
                }
            }

            // Cleared just before the collision callbacks run.
            GameView.selectedSlot = -1;

            for (int i = 0; i < pairCount; i++) {
                actors[pairs[i]].onCollide();
            }

            // Sort visible actors by descending priority
            for (int i = 0; i < visibleCount; i++) {
                for (int j = visibleCount - 1; j > i; j--) {
                    if (actors[visible[j - 1]].getPriority() < actors[visible[j]]
                            .getPriority()) {
                        byte tmp = visible[j - 1];
                        visible[j - 1] = visible[j];
                        visible[j] = tmp;
                    }
                }
            }

            // Drawn in sorted order, so higher priority values go first and lower ones end up on
            // top; equal priorities keep scan order because the swap test is strict.
            for (int i = 0; i < visibleCount; i++) {
                Actor a = actors[visible[i]];
                a.draw(gc, a.getX() - cameraX, a.getY() - cameraY);
            }
        } catch (Exception err) {
        }
    }

    public void updateActor(short index) {
        actors[index].update();
    }

    public void setActorAnim(short index, byte anim) {
        actors[index].setAnimation(anim);
    }

    /**
     * Only levels 0, 1 and 6 draw a background, the ones loadImages gives an images[1]. Level 0
     * draws two 132 by 33 strips, taken from y 20 and y 69, at screen y 39 and 160 shifted by
     * parallaxY. Level 6 also scrolls horizontally, starting 288 pixels to the right.
     */
    public void drawBackground(Graphics gc, int parallaxX, int parallaxY) {
        if (levelIndex == 0) {
            GameScreen.drawImageFrame(gc, images[1], 0, 0, -parallaxY + 39,
                    backgroundRects[0]);
            GameScreen.drawImageFrame(gc, images[1], 0, 0, -parallaxY + 160,
                    backgroundRects[1]);
        }

        if (levelIndex == 1) {
            GameScreen.drawImageFrame(gc, images[1], 0, 0, -parallaxY,
                    backgroundRects[2]);
        }

        if (levelIndex == 6) {
            GameScreen.drawImageFrame(gc, images[1], 0, 288 - parallaxX,
                    -parallaxY - 4, backgroundRects[2]);
        }
    }
}
