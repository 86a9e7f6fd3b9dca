/*
 * Redraws a canvas at a steady rate on its own thread: start launches run, which calls
 * GameScreen.flushCanvas and then waits out the rest of frameDelay milliseconds, repeating until
 * stop clears the thread field.
 */
package app.game;

import cat.screen.GameScreen;
import javax.microedition.lcdui.Canvas;

public class GameLoop implements Runnable {

    private final Canvas canvas;
    /**
     * Static, so each constructor and setFrameDelay change the delay for every loop at once.
     */
    public static int frameDelay;

    public GameLoop(final Canvas canvas, final int frameDelay) {
        GameLoop.frameDelay = frameDelay;
        this.canvas = canvas;
    }

    public void setFrameDelay(final int frameDelay) {
        GameLoop.frameDelay = frameDelay;
    }



    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * Volatile so run on the loop thread sees stop's null at its next check and leaves the loop.
     */
    private volatile Thread thread = null;

    public synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }

    public synchronized void stop() {
        thread = null;
    }

    public void run() {
        final Thread me = Thread.currentThread();

        try {
            long start;
            while (me == thread) {
                start = System.currentTimeMillis();

                GameScreen.flushCanvas(canvas);

                // Delay so that we flush the canvas at a controlled rate.
                final long elapsed = System.currentTimeMillis() - start;
                if (elapsed < frameDelay) {
                    synchronized (this) {
                        // E.g. frameDelay 50 and a 12 ms flush waits 38 ms; stop sends no notify,
                        // so a running wait lasts until it times out.
                        wait(frameDelay - elapsed);
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interrupted: leave the loop.
        }
    }
}
