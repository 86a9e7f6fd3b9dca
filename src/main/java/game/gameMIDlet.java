/*
 * Starts the MIDlet by showing a new MenuScreen and lets screens switch the display; a static
 * instance lets exitApp end the app from anywhere.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet
extends MIDlet {
    private static gameMIDlet instance;
    public static int screenWidth;
    public static int screenHeight;

    public gameMIDlet() {
        instance = this;
    }

    /**
     * Each call, including a resume after pauseApp, builds a new MenuScreen.
     */
    public void startApp() {
        this.showScreen(new MenuScreen(this));
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean bl) {
    }

    public static void exitApp() {
        // Runs destroyApp itself, since notifyDestroyed does not call it, then drops the static
        // reference.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void showScreen(Displayable displayable) {
        Display.getDisplay(this).setCurrent(displayable);
    }

}
