/*
 * Moves an actor from the held action in GameView.heldAction and publishes its position and facing
 * as the view's focus. update either lets a scripted animation drive it through Actor's update, or
 * steps 4 pixels sideways or 2 vertically with a walk cycle, undoing the step when isBlocked
 * reports a block. onCollide picks a slot from the grid rows and sets collided when a matching
 * trigger applies, which update turns into a push-back and a vibrate request. draw paints an extra
 * image 24 pixels lower before the walker frame when that frame is below 16.
 */
package app.game;

import cat.screen.GameScreen;
import javax.microedition.lcdui.Graphics;

public class Walker extends Actor {

    /**
     * Static frame table passed to Actor and to the drawImageFrame call for the walker's own
     * frames.
     */
    private static short[] animData = {0, 0, 26, 29};

    /**
     * Facing: 0 when x grows, 1 when x shrinks, 2 when y grows, 3 when y shrinks, as set by
     * heldAction 2, 1, 4 and 3; it indexes startFrames, frames and xOffset.
     */
    private int direction;

    /**
     * Idle frame for each facing, used while no action is held.
     */
    private short[] startFrames = {6, 11, 0, 3};

    private short[] walkFrames = {471, 22, 23, 7};

    private int[] xOffset = {4, -2, 1, 1};

    /**
     * 1000 matches no action, so the first update restarts the walk cycle.
     */
    private int lastKey = 1000;

    private boolean collided = false;

    private int currentFrame;

    /**
     * Walk cycles per facing: eight frames sideways, two vertically; currentFrame wraps at each
     * row's length.
     */
    private byte[][] frames = {{7, 8, 7, 6, 9, 10, 9, 6},
            {12, 13, 12, 11, 14, 15, 14, 11},
            {1, 2},
            {4, 5}};

    public Walker(byte type, byte frames, byte drawPriority, byte delay, int x, int y, Level level, short dir) {
        super(type, frames, drawPriority, delay, x, y, animData, level, (byte) 1);
        direction = dir;
        solid = true;
    }

    public void update() {
        GameView.exitBlocked = false;

        // While a scripted animation runs, the actor's own update moves it and the facing is
        // copied from GameView.facing. exitBlocked stays set only for that time.
        if (hasAnimation()) {
            super.update();

            GameView.focusX = posX;
            GameView.focusY = posY;

            direction = GameView.facing;
            GameView.exitBlocked = true;
        } else {
            int tempX = posX;
            int tempY = posY;

            final int key = GameView.heldAction;

            // A change of action restarts the cycle, which also keeps currentFrame inside the
            // shorter vertical rows.
            if (lastKey != key) {
                currentFrame = 0;
            }

            if (key == 0) {
                frame = (byte) startFrames[direction];
                currentFrame = 0;
            } else if (key == 1) {
                direction = 1;
                posX = posX - 4;

                frame = frames[direction][currentFrame];
                currentFrame++;
                if (currentFrame > 7) {
                    currentFrame = 0;
                }

            } else if (key == 2) {
                direction = 0;
                posX = posX + 4;

                frame = frames[direction][currentFrame];
                currentFrame++;
                if (currentFrame > 7) {
                    currentFrame = 0;
                }

            } else if (key == 3) {
                direction = 3;
                posY = posY - 2;

                frame = frames[direction][currentFrame];
                currentFrame++;
                if (currentFrame > 1) {
                    currentFrame = 0;
                }

            } else if (key == 4) {
                direction = 2;
                posY = posY + 2;

                frame = frames[direction][currentFrame];
                currentFrame++;
                if (currentFrame > 1) {
                    currentFrame = 0;
                }

            }

            // A blocked step is undone, but the walk frame has still advanced.
            if (isBlocked(posX, posY)) {
                posX = tempX;
                posY = tempY;
            }

            // A trigger hit from onCollide undoes the step and pushes the walker 2 pixels right if
            // facing left, otherwise 2 pixels left. It then returns before focus, facing and
            // lastKey are updated.
            if (collided) {
                if (direction == 1) {
                    posX = tempX + 2;
                } else {
                    posX = tempX - 2;
                }

                posY = tempY;

                GameView.vibrateRequest = true;
                collided = false;
                return;
            }

            lastKey = key;

            GameView.focusX = posX;
            GameView.focusY = posY;
            GameView.facing = direction;


        }
    }

    public int[] getSpawnInfo() {
        int[] info = {index, 1, direction, posY, height};
        return info;
    }

    /**
     * Of the grid rows with row[1] in 3 to 11, the last one sets GameView.selectedSlot. A trigger
     * applies when data[0] is 8, data[3] is the current state, data[2] is -1, data[1] is the
     * selected slot and the flag at data[4] is 0.
     */
    public void onCollide() {
        for (int i = 0; i < getRowCount(); i++) {
            int[] row = getGridRow(i);
            if (row != null && row[1] >= 3 && row[1] <= 11) {
                GameView.selectedSlot = row[1];
            }
        }

        for (int i = 0; i < GameData.triggers.length; i++) {
            final short[] data = GameData.triggers[i];
            if (data[0] == 8
                    && data[3] == GameView.state
                    && data[2] == -1
                    && data[1] == GameView.selectedSlot
                    && GameView.flagValues[data[4]] == 0) {
                collided = true;
            }
        }
    }

    public void draw(final Graphics g, final int x, final int y) {
        if (frame != -1) {
            // Frames below 16 also get frame 0 of the walkFrames table, shifted by xOffset for the
            // facing and drawn 24 pixels lower, before the walker itself.
            if (frame < 16) {
                GameScreen.drawImageFrame(g, level.images[2], 0,
                        x + xOffset[direction], y + 24, walkFrames);
            }

            // draw player / walker
            GameScreen.drawImageFrame(g, level.images[2], frame, x, y, animData);
        }
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

}
