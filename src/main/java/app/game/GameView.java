/*
 * Runs the in-game screen, holding the current Level, the player's inventory, a static flag array
 * and an optional SlidingPuzzle task, while a GameLoop keeps calling render. A constructor builds
 * either a fresh game or one restored from saved bytes, then starts the loop. keyPressed either
 * feeds the active task, moves actions and the item bar, or, when fire closes the bar, calls
 * runTriggers, which matches GameData.triggers against the state, slot and phase and changes
 * flags, inventory, messages, tasks and pending level switches. render then applies at most one
 * pending change per frame, in a fixed priority, before drawing the level. The public draw methods
 * paint full-screen panels, grids, timers and paths from the level's images.
 */
package app.game;

import game.MenuScreen;
import game.gameMIDlet;
import cat.screen.GameScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameView extends GameScreen {
    private MenuScreen menuScreen = null;
    private gameMIDlet midlet = null;
    private Level map = null;
    public GameLoop loop;
    /**
     * Current state id, which is also the level id, used to load image sets and as the first saved
     * byte; a new game starts at 4.
     */
    public static int state = 4;
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Actor index of the walking player, animated by type 2 triggers and on entry to levels 5 and
     * 3.
     */
    public static short walkerIndex = 0;
    /**
     * Camera focus point; saved as focusX/8 and focusY/2, so a restore loses precision, e.g.
     * focusX 137 saves as 17 and comes back as 136.
     */
    public static int focusX = 0;
    public static int focusY = 0;
    /**
     * Set from GameData.keyMap on a key press and cleared on any key release.
     */
    public static int heldAction = 0;
    /**
     * Slot argument passed to runTriggers; anything other than -1 also draws a marker icon in the
     * corner.
     */
    public static int selectedSlot = -1;
    public static int facing = 0;
    /**
     * Index into GameData.texts, with -1 meaning no message; any key press clears it.
     */
    private int messageId = -1;
    /**
     * Line count of the current message, measured on its first draw; -1 means not yet measured.
     */
    private int messageLines = -1;
    /**
     * Pending level switch, as {state, direction, x, y}; render consumes it on the next frame.
     */
    private boolean levelChanged = false;
    private int[] levelParams;
    private boolean exitRequested = false;
    /**
     * While false, runTriggers does nothing and render draws nothing; enterState sets it back to
     * true after reloading images.
     */
    public static boolean running = false;
    public static boolean exitBlocked = false;
    public boolean dirty = true;
    public static boolean vibrateRequest = false;
    private byte[] caseFlags = new byte[] { 1, 0, 28, 33, 55, 42, 52 };
    /**
     * Twelve slots filled contiguously from index 0, with -1 marking empty; inventoryCount gives
     * the number used.
     */
    private byte[] inventory = new byte[] { 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    private int inventoryCount = 1;
    /**
     * The item bar; menuCursor indexes inventory, and triggers test either the item under the
     * cursor or menuCursor == 0.
     */
    private boolean menuOpen = false;
    private int menuCursor = 0;
    /**
     * Allows one cursor step per frame; render resets it to true each frame.
     */
    private boolean canMove = true;
    /**
     * -1 means no task; otherwise render paints only the task and keys go to it.
     */
    private byte taskType = -1;
    private SlidingPuzzle task;
    /**
     * Static progress flags, so they are shared by every GameView; triggers treat 100 as a locked
     * or done value and toggle others between 0 and 1.
     */
    public static byte[] flagValues = new byte[GameData.initialFlags.length];
    public static boolean ready = true;
    private int animFrame = 0;
    /**
     * Per-step {dx, dy} offsets read by drawPath.
     */
    public static byte[][] trail;
    /**
     * Image set to load at the start of the next render, or -1 for none.
     */
    private int nextState = -1;

    /**
     * Starts a new game: flags come from GameData.initialFlags, the inventory holds items 0 and
     * 10, and level 4 opens at (136,130). The opening task (animation 1) runs on image set 100.
     */
    public GameView(gameMIDlet midlet, MenuScreen menuScreen) {
        this.menuScreen = menuScreen;
        this.midlet = midlet;
        ready = true;
        running = false;
        dirty = true;
        state = 4;
        for (int i = 0; i < GameData.initialFlags.length; i++) {
            flagValues[i] = GameData.initialFlags[i];
        }
        inventoryCount = 2;
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = -1;
        }
        inventory[0] = 0;
        inventory[1] = 10;
        map = new Level(state, 0, 136, 130);
        levelChanged = false;
        taskType = 2;
        map.loadImages(100);
        task = new SlidingPuzzle(taskType, this, (byte)1);
        loop = new GameLoop(this, 100);
        loop.start();
    }

    /**
     * Defers the switch to the next render, so the level is never replaced while a trigger scan or
     * a frame is in progress.
     */
    public void queueLevel(int targetState, int direction, int x, int y) {
        levelChanged = true;
        levelParams = new int[] {targetState, direction, x, y};
    }

    /**
     * Stores the array as given, without copying; it needs at least four entries.
     */
    public void queueLevel(int[] params) {
        levelChanged = true;
        levelParams = params;
    }

    /**
     * Restores the layout written by saveState: byte 0 is the state, byte 1 the facing (passed as
     * the level direction), bytes 2 and 3 the scaled focus, then the flags, the count and the 12
     * inventory slots. running and taskType are left untouched, so no task is active.
     */
    public GameView(gameMIDlet midlet, MenuScreen menuScreen, byte[] data) {
        this.menuScreen = menuScreen;
        this.midlet = midlet;
        ready = true;
        state = data[0];
        int pos = 4;
        for (int i = 0; i < flagValues.length; i++) {
            flagValues[i] = data[pos++];
        }
        inventoryCount = data[pos++];
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = data[pos++];
        }
        map = new Level(state, data[1], data[2] * 8, data[3] * 2);
        levelChanged = false;
        loop = new GameLoop(this, 100);
        loop.start();
    }

    // Save layout: state, facing, focus x/8, focus y/2, flags, inventory count, inventory slots
    private void saveState() {
        // The loop is stopped and images released before the menu screen is shown, so nothing
        // keeps drawing this view.
        loop.stop();
        map.loadImages(-1);
        // Four header bytes, one per flag, one count byte and one per inventory slot.
        byte[] data = new byte[4 + flagValues.length + inventory.length + 1];
        int pos = 0;
        data[pos++] = (byte)state;
        data[pos++] = (byte)facing;
        // Integer division drops the low bits, e.g. focusX 250 is stored as 31.
        data[pos++] = (byte)(focusX / 8);
        data[pos++] = (byte)(focusY / 2);
        for (int i = 0; i < flagValues.length; i++) {
            data[pos++] = flagValues[i];
        }
        data[pos++] = (byte)inventoryCount;
        for (int i = 0; i < inventory.length; i++) {
            data[pos++] = inventory[i];
        }
        // Hands the bytes to the menu screen, marks it unlocked and switches the display to it.
        menuScreen.setSavedData(data);
        menuScreen.setUnlocked(true);
        midlet.showScreen(menuScreen);
    }

    /**
     * Reached from render when ready is false; it drops any saved data, locks the menu screen and
     * shows it.
     */
    private void clearSave() {
        menuScreen.setSavedData(null);
        menuScreen.setUnlocked(false);
        midlet.showScreen(menuScreen);
    }

    // Trigger layout: [0] type, [1] slot, [2] phase (-1 = any), [3] state, [4..] type-specific arguments
    public boolean runTriggers(int currentState, int slot, int phase, int triggerType) {
        // Ignored while images are being swapped in enterState; every other call returns true,
        // whether or not a trigger matched.
        if (!running) return false;
        int count = 0;
        // Triggers are scanned in table order, and several may fire in one call, with later ones
        // overwriting messageId; only types 0 and 11 stop the scan early.
        for (int triggerIndex = 0; triggerIndex < GameData.triggers.length; triggerIndex++) {
            short[] trigger = GameData.triggers[triggerIndex];
            // Since && binds tighter than ||, the phase test fails only when trigger[2] differs
            // from phase and is not the -1 wildcard.
            if (trigger[3] != currentState || trigger[1] != slot
                    || trigger[2] != phase && trigger[2] != -1) continue;
            // Number of argument fields after the four-field header, used only by type 5, which
            // treats each of them as a flag index.
            int fieldCount = trigger.length - 4;
            // Type 0 switches level when the item under the cursor equals trigger[8] and the
            // optional flag trigger[9] is 100. keyPressed clears menuOpen just before calling
            // here, so !menuOpen holds on that path. In every type test, a triggerType of -1
            // matches any type.
            if (trigger[0] == 0 && (trigger[0] == triggerType || triggerType == -1)) {
                if (!menuOpen && inventory[menuCursor] == trigger[8] && (trigger[9] == -1 || flagValues[trigger[9]] == 100)) {
                    queueLevel(trigger[4], trigger[5], trigger[6], trigger[7]);
                    return true;
                }
                continue;
            }
            // Type 1 shows message trigger[5] when the item under the cursor is trigger[4].
            if (trigger[0] == 1 && inventory[menuCursor] == trigger[4] && (trigger[0] == triggerType || triggerType == -1)) {
                messageId = trigger[5];
                continue;
            }
            // Type 5 flips each listed flag between 0 and 1 unless it is locked at 100; the
            // message becomes 36 plus the new value, e.g. a flag going 0 to 1 shows text 37.
            if (trigger[0] == 5 && menuCursor == 0 && (trigger[0] == triggerType || triggerType == -1)) {
                for (int arg = 0; arg < fieldCount; arg++) {
                    if (flagValues[trigger[4 + arg]] != 100) {
                        flagValues[trigger[4 + arg]] = (byte)(1 - flagValues[trigger[4 + arg]]);
                        messageId = flagValues[trigger[4 + arg]] + 36;
                    }
                }
                continue;
            }
            // Type 6 gives item trigger[4] once, while flag trigger[5] is 1, then locks the flag
            // at 100; type 10 below does the same when the flag is 0.
            if (trigger[0] == 6 && menuCursor == 0 && (trigger[0] == triggerType || triggerType == -1)) {
                if (flagValues[trigger[5]] == 1) {
                    addInventory((byte)trigger[4]);
                    flagValues[trigger[5]] = 100;
                    messageId = trigger[6];
                }
                continue;
            }
            if (trigger[0] == 10 && menuCursor == 0 && (trigger[0] == triggerType || triggerType == -1)) {
                if (flagValues[trigger[5]] == 0) {
                    addInventory((byte)trigger[4]);
                    flagValues[trigger[5]] = 100;
                    messageId = trigger[6];
                }
                continue;
            }
            // Type 11 takes item trigger[4] back while its flag is 100 and resets the flag to 0.
            // Once flags 28 to 31 are all 0, flag 31 is locked, item 19 is given and text 39
            // replaces the message. The scan stops here.
            if (trigger[0] == 11 && inventory[menuCursor] == trigger[4] && (trigger[0] == triggerType || triggerType == -1)) {
                if (flagValues[trigger[5]] == 100) {
                    removeInventory((byte)trigger[4]);
                    flagValues[trigger[5]] = 0;
                    messageId = trigger[6];
                    if (flagValues[28] == 0 && flagValues[29] == 0 && flagValues[30] == 0 && flagValues[31] == 0) {
                        flagValues[31] = 100;
                        addInventory((byte)19);
                        messageId = 39;
                    }
                    return true;
                }
                continue;
            }
            // Type 4 exchanges item trigger[4] for trigger[5] once, with flag trigger[6] set to
            // 100 to stop repeats.
            if (trigger[0] == 4 && !menuOpen && inventory[menuCursor] == trigger[4] && (trigger[0] == triggerType || triggerType == -1)) {
                if (flagValues[trigger[6]] != 100) {
                    removeInventory((byte)trigger[4]);
                    addInventory((byte)trigger[5]);
                    flagValues[trigger[6]] = 100;
                    messageId = trigger[7];
                }
                continue;
            }
            // Type 3 starts a task, and trigger[6] selects the kind. The exact values 300, 200 and
            // 100 are tested before "> 100", so those values never reach the generic offset
            // branch.
            if (trigger[0] == 3 && inventory[menuCursor] == trigger[4] && (trigger[0] == triggerType || triggerType == -1)) {
                if (trigger[6] == 300) {
                    taskType = (byte)trigger[5];
                    nextState = 100;
                    task = new SlidingPuzzle(taskType, this, (byte)3);
                } else if (trigger[6] == 200) {
                    // With flag 13 at 0 or flag 18 at 1, animation 33 plays on the current images;
                    // otherwise level 6 is queued and animation 2 plays on image set 100.
                    if (flagValues[13] == 0 || flagValues[18] == 1) {
                        taskType = 2;
                        task = new SlidingPuzzle(taskType, this, (byte)33);
                    } else {
                        queueLevel(6, 2, 102, 122);
                        taskType = 2;
                        nextState = 100;
                        task = new SlidingPuzzle(taskType, this, (byte)2);
                    }
                } else if (trigger[6] == 100 && (flagValues[11] == 0 || !hasInventory((byte)6))) {
                    taskType = 2;
                    nextState = 100;
                    int animId = 4;
                    if (flagValues[11] == 0) {
                        animId = 0;
                    }
                    task = new SlidingPuzzle(taskType, this, (byte)animId);
                } else if (trigger[6] > 100) {
                    taskType = 2;
                    nextState = 100;
                    task = new SlidingPuzzle(taskType, this, (byte)(trigger[6] - 100));
                } else if (trigger[6] >= 100 || trigger[6] == -1 || trigger[6] != -1 && flagValues[trigger[6]] == 0) {
                    taskType = (byte)trigger[5];
                    if (taskType == 3) {
                        nextState = 200;
                    }
                    if (taskType == 4) {
                        nextState = 300;
                    }
                    if (taskType == 0 || taskType == 5 || taskType == 6) {
                        nextState = 400;
                    }
                    task = new SlidingPuzzle(taskType, this);
                }
                continue;
            }
            // Type 2 animates the walker and sets facing; the optional item trigger[6] is given
            // with message trigger[7] only the first time, because addInventory skips duplicates.
            if (trigger[0] == 2 && menuCursor == 0 && (trigger[0] == triggerType || triggerType == -1)) {
                animateActor(walkerIndex, (byte)trigger[4]);
                facing = trigger[5];
                if (trigger[6] != -1) {
                    if (!hasInventory((byte)trigger[6])) {
                        messageId = trigger[7];
                    }
                    addInventory((byte)trigger[6]);
                }
                continue;
            }

            // Type 7 uses up item trigger[4] when flag trigger[6] is not yet 2 and the optional
            // flag trigger[9] is 2. It then sets the flag to 2, plays animation trigger[8] on
            // actor trigger[7] and gives item trigger[10] unless that is -1.
            if (trigger[0] == 7 && !menuOpen && inventory[menuCursor] == trigger[4] && (trigger[0] == triggerType || triggerType == -1)) {
                if (flagValues[trigger[6]] != 2 && (trigger[9] == -1 || trigger[9] != -1 && flagValues[trigger[9]] == 2)) {
                    removeInventory((byte)trigger[4]);
                    messageId = trigger[5];
                    flagValues[trigger[6]] = 2;
                    animateActor(trigger[7], (byte)trigger[8]);
                    if (trigger[10] != -1) {
                        addInventory((byte)trigger[10]);
                    }
                }
                continue;
            }
            // Type 9 swaps item trigger[4] for trigger[5] once, marking flag trigger[6] with 1.
            if (trigger[0] == 9 && !menuOpen && inventory[menuCursor] == trigger[4] && (trigger[0] == triggerType || triggerType == -1)) {
                if (flagValues[trigger[6]] != 1) {
                    removeInventory((byte)trigger[4]);
                    addInventory((byte)trigger[5]);
                    flagValues[trigger[6]] = 1;
                    messageId = trigger[7];
                }
                continue;
            }
        }
        return true;
    }

    public void animateActor(short actorIndex, byte animId) {
        map.setActorAnim(actorIndex, animId);
    }

    /**
     * Reloads the images that saveState released and restarts the loop; running is not changed
     * here.
     */
    public void resume() {
        exitRequested = false;
        map.loadImages(state);
        loop.start();
    }

    /**
     * Each pending item below is handled on its own frame and then returns, so an image reload, a
     * save reset, a level switch and an exit never happen in the same frame. A vibration request
     * is served even while not running.
     */
    public void render(Graphics g) {
        if (vibrateRequest) {
            vibrate();
        }
        if (!running) return;
        // enterState sets running back to true, so normal drawing resumes on the following frame.
        if (nextState > -1) {
            enterState(nextState);
            nextState = -1;
            return;
        }
        if (!ready) {
            clearSave();
            return;
        }
        // Builds the new level from levelParams, replacing the old one.
        if (levelChanged) {
            int previousState = state;
            state = levelParams[0];
            map = new Level(levelParams[0], levelParams[1], levelParams[2], levelParams[3]);
            levelChanged = false;
            // Entering level 5, or level 3 from any state other than 4, sets animation 15 on actor
            // 5 or 23 respectively and animation 16 on the walker.
            if (state == 5 || previousState != 4 && state == 3) {
                map.setActorAnim(state == 5 ? (short)5 : (short)23, (byte)15);
                map.setActorAnim(walkerIndex, (byte)16);
            }
            // The first entry to level 1 plays animation 28 once, guarded by flag 19, without
            // reloading images.
            if (levelParams[0] == 1 && flagValues[19] == 0) {
                taskType = 2;
                task = new SlidingPuzzle(taskType, this, (byte)28);
                flagValues[19] = 1;
            }
            // The first entry to level 6, guarded by flag 20, plays animation 2 on image set 100.
            if (levelParams[0] == 6 && flagValues[20] == 0) {
                flagValues[20] = 1;
                taskType = 2;
                nextState = 100;
                task = new SlidingPuzzle(taskType, this, (byte)2);
            }
            return;
        }
        if (exitRequested) {
            saveState();
            return;
        }
        // While a task is active it owns the whole frame.
        if (taskType != -1 && task != null) {
            task.paint(g);
            return;
        }
        // Normal frame: the player actor updates first so the camera follows its new position,
        // then background, tiles and actors are drawn, with overlays after them.
        map.updateActor((short)0);
        centerCamera();
        map.drawBackground(g, cameraX, cameraY);
        map.drawTiles(g, cameraX, cameraY);
        map.drawActors(g, cameraX, cameraY);
        if (selectedSlot != -1) {
            drawImageClipped(g, map.images[3], 2, 0, new short[] { 57, 2, 12, 12 }, -1);
        }
        if (state == 2) {
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            g.setColor(0);
            // The rectangle is placed in level coordinates, so the camera offset is subtracted;
            // flag 23 picks x 72 or 240.
            g.fillRect((flagValues[23] == 0 ? 72 : 240) - cameraX, 96 - cameraY, 96, 93);
        }
        if (messageId != -1) {
            drawMessage(g);
        }
        canMove = true;
        if (menuOpen) {
            drawInventory(g, menuCursor);
        }
    }

    public void keyPressed(int key) {
        // Any key dismisses the message and forces the next one to be measured again.
        messageId = -1;
        messageLines = -1;
        if (taskType != -1) {
            // When handleKey returns true the task is over; modes 0, 2, 3 and 4 restore the
            // current state's images through enterState, while other modes skip the reload.
            if (task.handleKey(key)) {
                if (task.getMode() == 0 || task.getMode() == 2 || task.getMode() == 3 || task.getMode() == 4) {
                    enterState(state);
                }
                taskType = -1;
                task = null;
            }
            return;
        }
        // Only sets a request, and render saves on its next frame; exitBlocked suppresses it.
        if (key == keySoftRight && !exitBlocked) {
            exitRequested = true;
            return;
        }
        if (key == KEY_NUM5 || key == keyFire) {
            if (!menuOpen) {
                menuCursor = 0;
                menuOpen = true;
            } else {
                menuOpen = false;
                // facing is passed as the phase argument, so it is matched against trigger[2].
                runTriggers(state, selectedSlot, facing, -1);
            }
        }
        // Runs whenever the bar is closed, including right after fire closed it, so the fire key
        // is also looked up in keyMap; keys not in the map leave heldAction unchanged.
        if (!menuOpen) {
            for (int index = 0; index < GameData.keyMap.length; index++) {
                if (key == GameData.keyMap[index][0]) {
                    heldAction = GameData.keyMap[index][1];
                    return;
                }
            }
            return;
        }
        // Each step is undone if it leaves the range 0 to inventoryCount-1, e.g. with two items,
        // cursor 1 plus right becomes 2 and goes back to 1.
        if (canMove && (key == KEY_NUM4 || key == keyLeft)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor++;
            }
            canMove = false;
        }
        if (canMove && (key == KEY_NUM6 || key == keyRight)) {
            menuCursor++;
            if (menuCursor >= inventoryCount) {
                menuCursor--;
            }
            canMove = false;
        }
    }

    /**
     * Any release clears the action, even if another mapped key is still down.
     */
    public void keyReleased(int key) {
        heldAction = 0;
    }

    private void drawMessage(Graphics g) {
        // The first drawText call measures the line count, and the text is drawn again after the
        // box; e.g. 3 lines give a 26 px tall box.
        if (messageLines == -1) {
            messageLines = menuScreen.drawText(g, GameData.texts[messageId], 5, 4, 1);
        }
        g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.setColor(255, 255, 255);
        g.fillRect(2, 2, gameMIDlet.screenWidth - 5, messageLines * 8 + 2);
        g.setColor(0, 0, 0);
        g.drawRect(2, 2, gameMIDlet.screenWidth - 5, messageLines * 8 + 2);
        menuScreen.drawText(g, GameData.texts[messageId], 5, 4, 1);
    }

    private void drawHud(Graphics g, int x, int y) {
        // Draws four copies of one icon, 30 px apart, with every second copy 15 px lower.
        for (int i = 0; i < 4; i++) {
            drawImageClipped(g, map.images[3], x + i * 30, y + i % 2 * 15, new short[] { 20, 2, 11, 10 }, -1);
        }
    }

    private void centerCamera() {
        // Places the focus 50 px from the left and 80 px from the top, then clamps. The upper
        // clamps run last, so on a level smaller than the screen the camera can end up negative.
        cameraX = focusX - 50;
        cameraY = focusY - 80;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > map.pixelWidth - gameMIDlet.screenWidth) {
            cameraX = map.pixelWidth - gameMIDlet.screenWidth;
        }
        if (cameraY > map.pixelHeight - gameMIDlet.screenHeight) {
            cameraY = map.pixelHeight - gameMIDlet.screenHeight;
        }
    }

    private void drawInventory(Graphics g, int selected) {
        int offset = 0;
        // Shows seven slots and scrolls once the cursor passes slot 6, e.g. cursor 9 gives offset
        // 3 and shows slots 3 to 9; the cursor never exceeds 11, so the indexes stay in range.
        if (selected > 6) {
            offset = selected - 6;
        }
        for (int slot = 0; slot < 7; slot++) {
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            g.setColor(selected == slot + offset ? 16711680 : 15658734);
            g.fillRect(4 + slot * 18, gameMIDlet.screenHeight - 17, 16, 16);
            g.setColor(0);
            g.drawRect(4 + slot * 18, gameMIDlet.screenHeight - 17, 15, 15);
            if (inventory[slot + offset] != -1) {
                drawImageFrame(g, map.images[3], inventory[slot + offset], 6 + slot * 18, gameMIDlet.screenHeight - 16, new short[] { 57, 0, 12, 14 });
            }
        }
    }

    public void drawMenuScreen(Graphics g, int selected) {
        g.setColor(8947848);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        int top = (gameMIDlet.screenHeight - 60) / 2;
        g.setColor(0);
        g.drawRect(0, top - 1, gameMIDlet.screenWidth, 61);
        drawImageClipped(g, map.images[0], 0, top, new short[] { 0, 0, 132, 60 }, -1);
        // Flips between 0 and 1 on every call, making the prompt icons bob by a pixel.
        animFrame = 1 - animFrame;
        drawImageClipped(g, map.images[3], gameMIDlet.screenWidth - 15, gameMIDlet.screenHeight - 8 + animFrame, new short[] { 0, 10, 8, 4 }, -1);
        drawImageClipped(g, map.images[3], 8 + animFrame, gameMIDlet.screenHeight - 11 + animFrame, new short[] { 41, 0, 16, 8 }, -1);
        for (int index = 0; index < 3; index++) {
            // The first of the three entries is shown only when flag 14 is nonzero.
            if (index == 0 && flagValues[14] != 0 || index != 0) {
                drawImageFrame(g, map.images[3], selected == index ? 1 : 0, GameData.menuPositions[index * 2], GameData.menuPositions[index * 2 + 1] + top, new short[] { 0, 0, 10, 10 });
                // This draw leaves menuScreen.textWidth set, which sizes the white box drawn before
                // the text is drawn again on top.
                menuScreen.drawText(g, GameData.texts[index + 6], GameData.menuPositions[index * 2] + 12, GameData.menuPositions[index * 2 + 1] + 2 + top, 5);
                g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
                g.setColor(16777215);
                g.fillRect(GameData.menuPositions[index * 2] + 10, GameData.menuPositions[index * 2 + 1] + top + 1 - 5, menuScreen.textWidth + 3, 8);
                g.setColor(0);
                g.drawRect(GameData.menuPositions[index * 2] + 10, GameData.menuPositions[index * 2 + 1] + top + 1 - 5, menuScreen.textWidth + 3, 8);
                menuScreen.drawText(g, GameData.texts[index + 6], GameData.menuPositions[index * 2] + 12, GameData.menuPositions[index * 2 + 1] + 2 + top - 5, 3);
            }
        }
        drawHud(g, 15, 22);
        drawHud(g, 15, 130);
    }

    public void drawStatus(Graphics g, int x, int y, int percent, int selected, byte[] enabled, byte[] slots) {
        int boxHeight = 60;
        int innerWidth = 44;
        short[][] srcRects = new short[][] {
            { 26, 102, 17, 45 },
            { 0, 146, 19, 11 },
            { 44, 105, 8, 6 },
            { 44, 145, 23, 11 }
        };
        // Maps the percent onto a 32 px gauge, e.g. 50 gives 16 px; above 100 it is capped at 32.
        int fillHeight = 32 * percent / 100;
        if (percent > 100) {
            fillHeight = 32;
        }
        g.setFont(GameData.font);
        String label = percent + "%";
        g.setColor(6591732);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.setColor(10756096);
        g.fillRect(x + 17, y + 9, 58, 40);
        g.setColor(0);
        g.drawRect(x + 16, y + 9, 58, 40);
        g.fillRect(x + 10, y + 11, boxHeight, 1);
        drawImageClipped(g, map.images[0], x, y + 6, srcRects[0], -1);
        drawImageClipped(g, map.images[0], x + boxHeight, y + 6, srcRects[1], -1);
        drawImageClipped(g, map.images[0], x + boxHeight + 10, y + 45, srcRects[2], -1);
        drawImageClipped(g, map.images[0], x + 28, y + 1, srcRects[3], -1);
        animFrame = 1 - animFrame;
        drawImageClipped(g, map.images[3], gameMIDlet.screenWidth - 15, gameMIDlet.screenHeight - 8 + animFrame, new short[] { 0, 10, 8, 4 }, -1);
        // Green at exactly 100, yellow below 100 and red above it, with the confirm icon only at
        // 100.
        if (percent == 100) {
            drawImageClipped(g, map.images[3], 8 + animFrame, gameMIDlet.screenHeight - 13 + animFrame, new short[] { 31, 0, 10, 10 }, -1);
            g.setColor(65280);
        } else if (percent < 100) {
            g.setColor(16776960);
        } else {
            g.setColor(16711680);
        }
        g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.fillRect(x + 15, y + 14 + (32 - fillHeight), 55, fillHeight);
        g.setColor(0);
        g.drawString(label, gameMIDlet.screenWidth / 2, y + 24, 17);
        for (int row = 0; row < 10; row++) {
            byte slot = slots[row];
            byte[] rowSprite = GameData.optionTexts[slot];
            if (selected == row) {
                // Writes into the shared GameData.optionTexts entry, so the selection highlight
                // stays in that array after this call.
                rowSprite[0] = 3;
            } else {
                rowSprite[0] = 2;
            }
            int textX = 10;
            // Rows are 10 px apart, starting 56 px below y.
            int rowY = y + row * 10 + innerWidth + 12;
            // For rows with enabled 0, the first draw sets menuScreen.textWidth, which right-aligns
            // the second draw with a 10 px margin.
            if (enabled[row] == 0) {
                menuScreen.drawText(g, rowSprite, textX, rowY, 5);
                textX = gameMIDlet.screenWidth - menuScreen.textWidth - 10;
            }
            menuScreen.drawText(g, rowSprite, textX, rowY, 0);
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            g.setColor(0);
            g.fillRect(5, rowY + 8, gameMIDlet.screenWidth - 10, 1);
        }
    }

    public void drawPanel(Graphics g, int selected) {
        short[][] panelRects = new short[][] {
            { 0, 0, 132, 60 },
            { 0, 60, 132, 60 },
            { 0, 120, 132, 60 },
            { 0, 180, 132, 60 },
            { 0, 0, 132, 60 }
        };
        byte[] panelIcons = new byte[] { 30, 32, 34, 45, 31 };
        g.setColor(8947848);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        int top = (gameMIDlet.screenHeight - 60) / 2;
        g.setColor(0);
        g.drawRect(0, top - 1, gameMIDlet.screenWidth, 61);
        animFrame = 1 - animFrame;
        drawImageClipped(g, map.images[3], gameMIDlet.screenWidth - 15, gameMIDlet.screenHeight - 6 + animFrame, new short[] { 0, 10, 8, 4 }, -1);
        if (selected < 5) {
            // The first drawText supplies the line count, which centers the 60 px image plus the
            // text box vertically, e.g. 3 lines give a 91 px block.
            int lines = menuScreen.drawText(g, GameData.texts[panelIcons[selected]], 5, top + 62, 5);
            int panelY = (gameMIDlet.screenHeight - (64 + lines * 9)) / 2;
            drawImageClipped(g, map.images[0], 0, panelY, panelRects[selected], -1);
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            g.setColor(0);
            g.drawRect(0, panelY - 1, gameMIDlet.screenWidth, lines * 9 + 64);
            g.setColor(16777215);
            g.fillRect(0, panelY + 60, gameMIDlet.screenWidth, lines * 9 + 3);
            menuScreen.drawText(g, GameData.texts[panelIcons[selected]], 5, panelY + 64, 4);
            drawHud(g, 15, 8);
            drawHud(g, 15, 145);
            return;
        }
        // For selected of 5 or more, selected itself is the text index, drawn in a fixed box.
        g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.setColor(16777215);
        g.fillRect(0, top, gameMIDlet.screenWidth, 60);
        menuScreen.drawText(g, GameData.texts[selected], 5, 69, 4);
        drawHud(g, 15, 22);
        drawHud(g, 15, 130);
    }

    public void drawGrid(Graphics g, int x, int y, int cursorRow, int cursorCol, byte[][] tiles, boolean showCursor) {
        g.setColor(8947848);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.setColor(15658734);
        g.drawRect(x - 1, y - 1, 86, 86);
        g.setColor(0);
        g.fillRect(x - 2, y - 2, 87, 87);
        if (showCursor) {
            drawImageClipped(g, map.images[3], 8 + animFrame, gameMIDlet.screenHeight - 13 + animFrame, new short[] { 31, 0, 10, 10 }, -1);
        }
        animFrame = 1 - animFrame;
        drawImageClipped(g, map.images[3], gameMIDlet.screenWidth - 15, gameMIDlet.screenHeight - 8 + animFrame, new short[] { 0, 10, 8, 4 }, -1);
        // Draws the 4x4 board at a 21 px pitch, then draws the cursor tile (id 100) on top of it.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                drawTile(g, x, y, row, col, tiles[row][col]);
            }
        }
        drawTile(g, x, y, cursorRow, cursorCol, 100);
        drawHud(g, 15, 17);
        drawHud(g, 15, 140);
    }

    /**
     * The third argument sets the x position and the fourth the y position.
     */
    private void drawTile(Graphics g, int x, int y, int col, int row, int tileId) {
        short[] srcRect = new short[] { 0, 0, 20, 20 };
        int px = x + col * 21;
        int py = y + row * 21;
        if (tileId == 100) {
            drawImageClipped(g, map.images[2], px, py, new short[] { 474, 0, 20, 20 }, -1);
        } else {
            // Tiles are read from a four-wide sheet of 20 px cells, e.g. id 6 comes from (40,20).
            srcRect[0] = (short)(tileId % 4 * 20);
            srcRect[1] = (short)(tileId / 4 * 20);
            drawImageClipped(g, map.images[0], px, py, srcRect, -1);
        }
    }

    public void drawTimedGrid(Graphics g, int x, int y, int cursorRow, int cursorCol, byte[][] tiles, boolean showCursor, int timeLeft) {
        g.setColor(8947848);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.setColor(15658734);
        g.drawRect(x - 1, y + 91, 107, 5);
        g.drawRect(x - 1, y - 1, 107, 86);
        g.setColor(0);
        g.drawRect(x - 2, y + 90, 107, 5);
        g.fillRect(x - 2, y - 2, 108, 87);
        drawImageClipped(g, map.images[0], x - 1, y + 91, new short[] { 106, 20, 106, 4 }, -1);
        if (timeLeft != -1) {
            // Grows as time runs out: 60000 gives 0 px and 0 gives 106 px, the full bar width.
            short barLength = (short)((60000 - timeLeft) / 566);
            drawImageClipped(g, map.images[0], x - 1, y + 91, new short[] { 0, 20, barLength, 4 }, -1);
        }
        if (showCursor) {
            drawImageClipped(g, map.images[3], 8 + animFrame, gameMIDlet.screenHeight - 13 + animFrame, new short[] { 31, 0, 10, 10 }, -1);
        }
        animFrame = 1 - animFrame;
        drawImageClipped(g, map.images[3], gameMIDlet.screenWidth - 15, gameMIDlet.screenHeight - 8 + animFrame, new short[] { 0, 10, 8, 4 }, -1);
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 4; col++) {
                drawCell(g, x, y, row, col, tiles[row][col]);
            }
        }
        if (cursorRow != -1 && cursorCol != -1) {
            drawCell(g, x, y, cursorRow, cursorCol, 200);
        }
        drawHud(g, 15, 7);
        drawHud(g, 15, 140);
    }

    private void drawCell(Graphics g, int x, int y, int col, int row, int value) {
        short[] srcRect = new short[] { 0, 0, 20, 20 };
        int px = x + col * 21;
        int py = y + row * 21;
        // Values 90-99 and 30-39 use source x 220 and values 80-89 and 20-29 use 240. Values 70-79
        // and 10-19 use a 10 px strip centred in the cell, e.g. 13 reads from x 290.
        if (value >= 70 && value < 100) {
            srcRect[0] = 220;
            if (value >= 80 && value < 90) {
                srcRect[0] = 240;
            }
            if (value >= 70 && value < 80) {
                srcRect[0] = (short)(260 + (value - 70) * 10);
                srcRect[2] = 10;
                drawImageClipped(g, map.images[0], px + 5, py, srcRect, -1);
            } else {
                drawImageClipped(g, map.images[0], px, py, srcRect, -1);
            }
        } else if (value >= 10 && value < 40) {
            srcRect[0] = 220;
            if (value >= 20 && value < 30) {
                srcRect[0] = 240;
            }
            if (value >= 10 && value < 20) {
                srcRect[0] = (short)(260 + (value - 10) * 10);
                srcRect[2] = 10;
                drawImageClipped(g, map.images[0], px + 5, py, srcRect, -1);
            } else {
                drawImageClipped(g, map.images[0], px, py, srcRect, -1);
            }
        } else if (value == 200) {
            drawImageClipped(g, map.images[2], px, py, new short[] { 474, 0, 20, 20 }, -1);
        } else {
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            // Values below 10 pick a 20 px column by value; 40-69 and other values not handled
            // above use source x 200.
            if (value < 10) {
                srcRect[0] = (short)(value * 20);
                drawImageClipped(g, map.images[0], px, py, srcRect, -1);
            } else {
                srcRect[0] = 200;
                drawImageClipped(g, map.images[0], px, py, srcRect, -1);
            }
        }
    }

    public void drawPath(Graphics g, int trailLength) {
        // -1 ends the path display by queueing image set 100, and nothing is drawn.
        if (trailLength == -1) {
            nextState = 100;
            return;
        }
        g.setColor(8947848);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        int top = (gameMIDlet.screenHeight - 60) / 2;
        g.setColor(0);
        g.drawRect(0, top - 1, gameMIDlet.screenWidth, 61);
        g.setColor(16250792);
        g.fillRect(0, top, gameMIDlet.screenWidth, 60);
        g.setColor(0);
        drawImageClipped(g, map.images[0], 0, top, new short[] { 0, 60, 132, 60 }, -1);
        int px = 10;
        int py = 20;
        // Offsets accumulate from (10,20), so each dot is drawn relative to the previous one.
        for (int step = 0; step < trailLength; step++) {
            px += trail[step][0];
            py += trail[step][1];
            g.fillRect(px, py + top, 2, 2);
        }
        drawHud(g, 15, 17);
        drawHud(g, 15, 140);
    }

    /**
     * Appends at the end of the used slots and skips items already held.
     */
    public void addInventory(byte itemId) {
        if (!hasInventory(itemId)) {
            inventory[inventoryCount++] = itemId;
        }
    }

    /**
     * Searches from the end for the last match, shifts later items left and clears the freed slot,
     * e.g. [0,10,5] without 10 becomes [0,5,-1] with a count of 2. Nothing changes when the item
     * is absent.
     */
    public void removeInventory(byte itemId) {
        int index = inventoryCount;
        while (index > 0) {
            if (inventory[index - 1] != itemId) {
                index--;
                continue;
            }
            for (int shift = index - 1; shift < inventoryCount - 1; shift++) {
                inventory[shift] = inventory[shift + 1];
            }
            inventory[inventoryCount - 1] = -1;
            inventoryCount--;
            break;
        }
    }

    private boolean hasInventory(byte itemId) {
        // Only used slots are searched, so -1 is never reported as held.
        for (int index = 0; index < inventoryCount; index++) {
            if (inventory[index] == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * running stays false while the loop is stopped and images are reloaded, so render and
     * runTriggers ignore calls until the new set is in place.
     */
    private void enterState(int newState) {
        running = false;
        loop.stop();
        map.loadImages(newState);
        loop.start();
        running = true;
    }

    public void vibrate() {
        // Vibrates only when the second menuScreen toggle is 0; the request is dropped either way.
        if (MenuScreen.toggles[1] == 0) {
            // Vibrates for 200 milliseconds.
            Display.getDisplay(midlet).vibrate(200);
        }
        vibrateRequest = false;
    }
}
