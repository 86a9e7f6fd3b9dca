/*
 * Holds one game object's position, size, animation state and collision records, and draws it from
 * its level's sprite sheet. Level builds actors from its tables, then each frame calls resetRows,
 * update, isNear and collidesWith, and fills the grid with partners' spawn info before calling
 * onCollide and draw. update either steps a scripted animation from AnimData, which moves the
 * actor as well as choosing its frame, or cycles frames on a timer. getFrame lets a GameView flag
 * override the timed frame, and tile queries go through Level.getTileFlags in pixel coordinates.
 */
package app.game;

import cat.screen.GameScreen;

import javax.microedition.lcdui.Graphics;

public class Actor {

    public byte index = 0;

    protected byte frameCount = 1;

    private byte priority = 9;

    protected byte frameDelay = 1;

    protected int posX = 0;

    protected int posY = 0;

    public int width = 0;

    public int height = 0;

    public int halfWidth = 0;

    public int halfHeight = 0;

    public boolean solid = false;

    protected byte frame = 0;

    protected byte frameTick = 0;

    public Level level;

    /**
     * Collision records gathered in one frame: up to six rows of up to six ints, each row a
     * partner's {index, kind} from getSpawnInfo, with rowCount giving the filled rows.
     */
    private int[][] grid = new int[6][6];

    private int rowCount = 0;

    private int anchorY = 0;

    private int savedX;

    private int savedY;

    /**
     * Once finish sets this, Level.drawActors no longer updates, collides or draws the actor.
     */
    protected boolean finished = false;

    public int animIndex = -1;

    /**
     * Step count of the current scripted animation; for animation 66 it holds the vertical
     * direction instead, +1 or -1.
     */
    private int frameEnd = -1;

    private int stepIndex = 0;

    private boolean paused = false;

    /**
     * A value of -1 makes the scripted animation loop, while any other value ends it after one
     * pass; getFrame also reads it for kind 2.
     */
    private int scriptArg = 0;

    /**
     * Index into GameView.flagValues whose value can replace the timed frame in getFrame; -1 turns
     * this off.
     */
    private int forcedFrame = -1;

    /**
     * Source rectangle on the sprite sheet as {x, y, width, height}; the width is also the spacing
     * between frames.
     */
    private short[] bounds;

    private byte kind;

    private boolean visible = true;

    public Actor(byte type, byte frames, byte drawPriority, byte delay, int x, int y, short[] bounds,
            Level level, byte kind) {
        // Stores type minus one, so when Level passes typeIdx + 1 the index becomes typeIdx.
        index = (byte) (type - 1);
        frameCount = frames;
        priority = drawPriority;
        frameDelay = delay;
        posX = x;
        posY = y;
        this.bounds = bounds;
        this.kind = kind;

        solid = false;

        // Kinds 3 to 11 take part in collisions. With visible cleared, draw() skips them.
        if (kind >= 3 && kind <= 11) {
            visible = false;
            solid = true;
        }

        this.level = level;

        updateSize();
    }

    /**
     * If bounds is null or has fewer than four entries, the exception is swallowed and width and
     * height keep their current values, which are 0 when called from the constructor. Halves round
     * down, so a width of 9 gives halfWidth 4.
     */
    public void updateSize() {
        try {
            width = bounds[2];
            height = bounds[3];
        } catch (Exception err) {
        }

        halfWidth = width / 2;
        halfHeight = height / 2;
    }

    public int getIndex() {
        return index;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public int getHalfWidth() {
        return halfWidth;
    }

    public int getHalfHeight() {
        return halfHeight;
    }

    public byte getPriority() {
        return priority;
    }

    /**
     * Tests whether this actor's box overlaps the screen box, comparing centers. The screen center
     * is the camera plus half the screen, and the boxes overlap when the center gap on each axis
     * is below the sum of the half sizes. Example: halfScreenW 88, halfWidth 10, cameraX 0 and
     * posX 180 give d = 88 - 190 = -102, made 102, and 98 <= 102, so the actor is off screen.
     */
    public boolean isNear(int cameraX, int cameraY) {
        int i = halfWidth;
        int d = cameraX + level.halfScreenW - (posX + i);

        if (d < 0) {
            d *= -1;
        }

        if (level.halfScreenW + i <= d) {
            return false;
        }

        i = halfHeight;
        d = cameraY + level.halfScreenH - (posY + i);

        if (d < 0) {
            d *= -1;
        }

        if (level.halfScreenH + i <= d) {
            return false;
        }

        return true;
    }

    public void update() {
        if (hasAnimation()) {
            // Animation 66 bounces vertically between y 15 and 110
            if (animIndex == 66) {
                if (posY <= 15) {
                    frameEnd = 1;
                }

                if (posY >= 110) {
                    frameEnd = -1;
                }

                // frameEnd serves as the step direction and is flipped at the limits, so the actor
                // moves one pixel per update and AnimData is never read.
                posY += frameEnd;
                return;
            }

            // After the last step the index wraps to 0. With scriptArg -1 the animation loops;
            // otherwise it is cleared, and timed cycling takes over from the next update.
            if (stepIndex >= frameEnd) {
                stepIndex = 0;

                if (scriptArg != -1) {
                    animIndex = -1;
                    return;
                }
            }

            // Each step is {frame, dx, dy}: it sets the frame and moves the actor by the offset,
            // so a scripted animation is also a movement path.
            frame = AnimData.frames[animIndex][stepIndex][0];
            posX += AnimData.frames[animIndex][stepIndex][1];
            posY += AnimData.frames[animIndex][stepIndex][2];
            stepIndex++;
        } else {
            if (!paused) {
                // The frame advances once every frameDelay updates and wraps at frameCount; with
                // delay 3 and 2 frames, updates one to six leave frames 0, 0, 1, 1, 1, 0. Pausing
                // freezes only this path, not scripted animations.
                frameTick++;

                if (frameTick >= frameDelay) {
                    frame++;
                    frameTick = 0;
                }

                if (frame >= frameCount) {
                    frame = 0;
                }
            }
        }
    }

    public byte getFrame() {
        // The override applies when the kind is not 2, or when the animation loops (scriptArg -1)
        // and the flag is non-zero. A flag value below 2 is returned as the frame, and 2 or more
        // returns 100, which GameScreen.drawImageFrame treats as draw nothing.
        if (forcedFrame != -1) {
            if ((forcedFrame == -1)
                    || (2 != kind || (scriptArg == -1 && GameView.flagValues[forcedFrame] != 0))) {
                return GameView.flagValues[forcedFrame] < 2 ? GameView.flagValues[forcedFrame]
                        : (byte) 100;
            }
        }

        return frame;
    }

    /**
     * Copies into the next free row. A seventh call before resetRows, or a row longer than six,
     * throws ArrayIndexOutOfBoundsException.
     */
    public void addGridRow(int[] row) {
        for (int i = 0; i < row.length; i++) {
            grid[rowCount][i] = row[i];
        }

        rowCount++;
    }

    public void resetRows() {
        rowCount = 0;
    }

    /**
     * Only solid actors report, as {index, kind}; Level calls this only on solid partners, so no
     * null reaches addGridRow there.
     */
    public int[] getSpawnInfo() {
        if (isSolid()) {
            return new int[] { index, kind };
        }
        return null;
    }

    public boolean isFinished() {
        return finished;
    }

    public void finish() {
        finished = true;
    }

    public boolean isSolid() {
        return solid;
    }

    /**
     * Uses the same center-gap test as isNear, applied to two actors. A gap equal to the half-size
     * sum counts as no collision, so boxes that only touch edges do not collide: halfWidths 4 and
     * 4 at x 0 and 8 give d = 8, and 8 <= 8 returns false.
     */
    public boolean collidesWith(Actor other) {
        int i = getHalfWidth();
        int d = getX() + i - (other.getX() + other.getHalfWidth());

        if (d < 0) {
            d *= -1;
        }

        if (i + other.getHalfWidth() <= d) {
            return false;
        }

        i = getHalfHeight();
        d = getY() + i - (other.getY() + other.getHalfHeight());

        if (d < 0) {
            d *= -1;
        }

        if (i + other.getHalfHeight() <= d) {
            return false;
        }

        return true;
    }

    public void onCollide() {
    }

    public int getRowCount() {
        return rowCount;
    }

    public int[] getGridRow(int row) {
        return grid[row];
    }

    /**
     * Saves the position for restoreState and also clears the collision rows.
     */
    public void saveState() {
        savedX = posX;
        savedY = posY;
        rowCount = 0;
    }

    public void restoreState() {
        posX = savedX;
        posY = savedY;
    }

    /**
     * The arguments are pixel coordinates, divided by TILE_SIZE to find the cell; any failure,
     * such as a cell outside the map, returns 0.
     */
    public int getTileAt(int cellX, int cellY) {
        try {
            int[] coords = toTileCoords(cellX, cellY);
            return level.getTileFlags(coords[0], coords[1]);
        } catch (Exception err) {
            return 0;
        }
    }

    private int[] toTileCoords(int wx, int wy) {
        int tx = wx / Level.TILE_SIZE;
        int ty = wy / Level.TILE_SIZE;

        return new int[] { tx, ty };
    }

    // Blocked by a solid tile below or by the level edges
    public boolean isBlocked(int tx, int ty) {
        // tx and ty are pixels. The first probe is the left edge 7 pixels above the bottom, and
        // the second is the right edge 3 pixels below it; tile flag 1 blocks. Height 9 at ty 100
        // probes y 102 and y 112.
        if (getTileAt(tx, ty + height - 7) == 1) {
            return true;
        }

        if (getTileAt(tx + width - 1, ty + height + 3) == 1) {
            return true;
        }

        if (level.pixelHeight < ty + height + 3) {
            return true;
        }

        if (tx < 0) {
            return true;
        }

        if (level.pixelWidth < tx + width) {
            return true;
        }

        return false;
    }

    public void setAnchorY(int y) {
        anchorY = y;
    }

    /**
     * The two coordinates arrive as a screen position, because Level passes world position minus
     * camera. Hidden kinds 3 to 11 return before drawing.
     */
    public void draw(Graphics gc, int cameraX, int cameraY) {
        if (!visible) {
            return;
        }

        GameScreen.drawImageFrame(gc, level.images[0], getFrame(), cameraX,
                cameraY, bounds);
    }

    /**
     * Starts from step 0 with scriptArg 0, so the animation plays once. Animation 66 has no step
     * table: frameEnd becomes the direction, starting at -1, and the actor becomes solid kind 11.
     */
    public void setAnimation(byte animId) {
        animIndex = animId;

        if (animId != 66) {
            frameEnd = AnimData.frames[animId].length;
        } else {
            frameEnd = -1;

            kind = 11;
            solid = true;
        }

        scriptArg = 0;
        stepIndex = 0;
    }

    /**
     * Works like setAnimation but leaves stepIndex as it was, so a new animation resumes at the
     * old step; an arg of -1 loops it.
     */
    public void setAnimationArg(byte animId, int arg) {
        animIndex = animId;

        if (animId != 66) {
            frameEnd = AnimData.frames[animId].length;
        } else {
            frameEnd = -1;

            kind = 11;
            solid = true;
        }

        scriptArg = arg;
    }

    public boolean hasAnimation() {
        if (animIndex == -1) {
            return false;
        }
        return true;
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    public void setForcedFrame(int value) {
        forcedFrame = value;
    }
}
