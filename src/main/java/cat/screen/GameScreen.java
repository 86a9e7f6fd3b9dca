/*
 * Full-screen game canvas that stores the screen size in gameMIDlet and offers static helpers for
 * clipped sprite-sheet drawing, filling the screen and forcing a repaint. It also loads and
 * replays looping sound through a one-slot Player table. The drawing helpers clip to the
 * destination rectangle and shift the whole image so the wanted region lands inside it.
 */
package cat.screen;

import game.gameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas {

    public static final int keyFire = -26;

    public static final int keySoftRight = -4;

    public static final int keySoftLeft = -1;

    public static final int keyUp = -59;

    public static final int keyDown = -60;

    public static final int keyLeft = -61;

    public static final int keyRight = -62;

    /**
     * One slot, created in the static initializer; loadPlayer and playPlayer index it directly, so
     * any index other than 0 throws ArrayIndexOutOfBoundsException.
     */
    private static Player[] players;

    public GameScreen() {
        super(true);
        setFullScreenMode(true);

        // fillScreen, flushCanvas and Level read the screen size back from gameMIDlet, so it holds
        // the full-screen size only after this constructor has run.
        gameMIDlet.screenHeight = getHeight();
        gameMIDlet.screenWidth = getWidth();
    }

    /**
     * paint forwards to render, which is empty here, so this class on its own draws nothing.
     */
    public void paint(Graphics gc) {
        render(gc);
    }

    public void render(Graphics gc) {
    }

    /**
     * Clips to rect's size at (x, y) and fills the area with color unless it is -1. It then draws
     * the image offset by rect's origin so that region lands at (x, y); anchor 20 is TOP | LEFT.
     */
    public static void drawImageClipped(Graphics gc, Image i, int x, int y,
            short[] rect, int color) {
        gc.setClip(x, y, rect[2], rect[3]);

        if (color != -1) {
            gc.setColor(color);
            gc.fillRect(x, y, rect[2], rect[3]);
        }
        gc.drawImage(i, x - rect[0], y - rect[1], 20);
    }

    public static void drawImageFrame(Graphics gc, Image i, int frame, int x,
            int y, short[] rect) {

        // Frame 100 means "draw nothing"
        if (frame == 100) {
            return;
        }

        gc.setClip(x, y, rect[2], rect[3]);

        // Frames sit side by side, each rect[2] wide: with rect {10, 10, 9, 9}, frame 2 draws the
        // image at x - 10 - 18.
        int o = 0;
        if (frame != 0) {
            o = frame * rect[2];
        }

        gc.drawImage(i, x - rect[0] - o, y - rect[1], 20);
    }

    public static void fillScreen(Graphics gc, int background) {
        gc.setColor(background);
        gc.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
    }

    public static void flushCanvas(Canvas c) {
        c.repaint(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        c.serviceRepaints();
    }

    public void loadPlayer(int trackIndex, String resourcePath, String mediaType) {
        players[trackIndex] = createPlayer(resourcePath, mediaType);
    }

    public void playPlayer(int trackIndex, boolean loop) {
        restartPlayer(players[trackIndex], loop);
    }

    /**
     * Always stops the player first; only a looping request rewinds and restarts it with endless
     * looping, so loop false just stops it. A null player from a failed load is ignored.
     */
    private void restartPlayer(Player m, boolean l) {
        if (m != null) {
            try {
                m.stop();
                if (l) {
                    m.setMediaTime(0);
                    m.setLoopCount(-1);
                    m.start();
                }
            } catch (MediaException ee) {
            }
        }
    }

    /**
     * Prefetches so playback can start promptly; an IOException or MediaException leaves either
     * null or a player that was not prefetched.
     */
    private Player createPlayer(String resourcePath, String mediaType) {
        Player m = null;
        try {
            m = Manager.createPlayer(getClass().getResourceAsStream(
                    resourcePath), mediaType);
            m.prefetch();
        } catch (IOException e) {
        } catch (MediaException e) {
        }

        return m;
    }

    static {
        players = new Player[1];
    }
}
