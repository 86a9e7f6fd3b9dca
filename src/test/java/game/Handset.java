package game;

import app.game.GameView;
import cat.screen.GameScreen;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts game.gameMIDlet in MicroEmulator's headless device as
 * org.microemu.app.Headless does (RMS in memory, the handset profile), except that the display
 * ignores repaint requests, so the game loop draws nothing and each test draws its own frames.
 */
public class Handset {
    public static gameMIDlet midlet;
    public static MenuScreen menu;
    private static Image screen;

    /** Starts the MIDlet once per JVM and leaves its menu screen past the splash and title. */
    public static MenuScreen start() throws Exception {
        if (midlet == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent() {
                    public void repaintRequest(int x, int y, int w, int h) {
                    }
                };
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Common emulator = new Common(context);
            emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory",
                "--appclassloader", "system", "game.gameMIDlet" })),
                new DeviceEntry("Handset", null, "org/microemu/device/default/handset.xml", true, false),
                J2SEDevice.class);
            emulator.initMIDlet(true);
            midlet = (gameMIDlet) MIDletBridge.getCurrentMIDlet();
            screen = Image.createImage(176, 220);
            menu = (MenuScreen) waitFor(MenuScreen.class, null);
            pastTitle(menu);
        }
        return menu;
    }

    /** Waits out the 4 s splash, then presses a key on the title. */
    public static void pastTitle(MenuScreen screen) throws Exception {
        for (int i = 0; i < 100 && ((Integer) get(screen, "screenState")).intValue() != 1; i++) {
            Thread.sleep(100);
        }
        screen.keyPressed(49);
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the display shows a screen of the type, other than the one given. */
    public static Displayable waitFor(Class type, Displayable old) throws InterruptedException {
        for (int i = 0; i < 100 && (current() == old || !type.isInstance(current())); i++) {
            Thread.sleep(20);
        }
        return current();
    }

    /** New game from the menu's no-save page, as a player chooses it. */
    public static GameView newGame() throws Exception {
        start();
        menu.setSavedData(null);
        menu.setUnlocked(false);
        Displayable old = current();
        menu.keyPressed(53);
        return (GameView) waitFor(GameView.class, old);
    }

    /** Draws one frame, as the game loop does. */
    public static Image frame(GameScreen canvas) {
        canvas.render(screen.getGraphics());
        return screen;
    }

    public static Image frames(GameScreen canvas, int count) {
        for (int i = 0; i < count; i++) {
            frame(canvas);
        }
        return screen;
    }

    /** The RGB of one pixel of the last frame. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Puts the walker at (x, y) of a state the way a type-0 trigger does, and lets it look. */
    public static void at(GameView view, int state, int x, int y) {
        view.queueLevel(state, 0, x, y);
        frames(view, 2);
    }

    /** Opens the inventory, moves to the item and closes it, which fires the triggers. */
    public static void use(GameView view, int item) throws Exception {
        byte[] inventory = (byte[]) get(view, "inventory");
        view.keyPressed(53);
        frame(view);
        for (int i = 0; inventory[i] != item; i++) {
            view.keyPressed(54);
            frame(view);
        }
        view.keyPressed(53);
    }

    public static boolean holds(GameView view, int item) throws Exception {
        byte[] inventory = (byte[]) get(view, "inventory");
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == item) {
                return true;
            }
        }
        return false;
    }

    public static int message(GameView view) throws Exception {
        return ((Integer) get(view, "messageId")).intValue();
    }

    public static Object get(Object owner, String name) throws Exception {
        Class type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }
}
